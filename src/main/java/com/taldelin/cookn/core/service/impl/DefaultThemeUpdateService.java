/*
 * Keeps locally stored themes in step with a remote theme server and a bundled list of theme
 * dates. retrieveLatestThemes fetches a list of theme names and registers each unknown theme or
 * fills in one that has no files. updateTheme compares the bundled date for one theme with the
 * date stored in its "mdate" file, and skips the download when the theme is hidden (unless
 * updateInvisble is set) or the stored date is at least as recent. Both paths use
 * downloadThemeFiles, which fetches a zip archive, extracts it to temporary files and loads each
 * into a ThemeFile, and addMdate, which attaches the date file. Themes are persisted through the
 * ThemeService from ServiceFactory, and preview images are fetched separately into a preview
 * folder.
 */
package com.taldelin.cookn.core.service.impl;

import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.model.Theme;
import com.taldelin.cookn.core.model.ThemeFile;
import com.taldelin.cookn.core.model.ThemeSource;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.ThemeService;
import com.taldelin.cookn.core.service.ThemeUpdateService;
import com.taldelin.cookn.core.support.FileLocations;
import com.taldelin.cookn.core.support.FileSupport;
import com.taldelin.cookn.core.support.PlatformSupport;
import com.taldelin.cookn.core.support.ThemeFileSupport;
import com.taldelin.cookn.core.util.Timespan;
import com.taldelin.cookn.core.util.adjust.BooleanObj;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.osgi.framework.Bundle;

public class DefaultThemeUpdateService implements ThemeUpdateService
{
    /**
     * Used to encode query parameters, as the fallback content encoding and as the charset for
     * decoding every HTTP response body.
     */
    private static final String CHARSET_UTF8 = "UTF-8";


    /**
     * Returns false when the name list is empty or unreachable, or when any download or service
     * call throws; true only after every name has been processed. A known theme that already has
     * files only gets its source set to USER in memory.
     */
    @Override
    public boolean retrieveLatestThemes (SubMonitor monitor)
    {
        final String		url = "http://vendor.example/themes/theme_names.php";
        final Map<String, String> themeServiceParamsMap = Collections.EMPTY_MAP;
        // getUrl returns null on a protocol or I/O error, which is treated the same as an empty
        // list.
        final String themeNamesResponse = getUrl (url, themeServiceParamsMap);
        if (themeNamesResponse == null || themeNamesResponse.isEmpty ())
            return false;

        // getUrl has already dropped carriage returns and joined lines with '\n', so each element
        // is one line of the response.
        final String[] themeNames = themeNamesResponse.split ("[\n]");
        if (themeNames == null || themeNames.length == 0)
            return false;

        try
        {
            // Each name counts as one unit of work, so the monitor reaches totalWork once the loop
            // ends.
            final int totalWork = themeNames.length;
            if (monitor != null)
                monitor.beginTask ("Updating Themes...", totalWork);

            final ThemeService themeService = ServiceFactory.getInstance ()
                    .getThemeService ();

            for (final String themeName : themeNames)
            {
                Theme theme = themeService.getThemeByName (themeName);
                if (theme == null)
                {
                    System.out.println (MessageFormat.format (
                            "New theme available: {0}", themeName));
                    // Themes found this way start hidden, non-default and with a USER source.
                    theme = new Theme ();
                    theme.setDefaultTheme (false);
                    theme.setDisplayName (themeName);
                    theme.setThemeSource (ThemeSource.USER);
                    theme.setVisible (false);
                    theme.setThemeFiles (this.downloadThemeFiles (themeName));

                    // The new theme has no id yet, so addMdate only appends the date file in
                    // memory and writes nothing to disk; if the download returned null, the date
                    // file is not attached either.
                    addMdate (themeName, theme, getDate (themeName));

                    // A null file list means the archive yielded no files or a retry gave up, and
                    // the theme is not stored.
                    if (theme.getThemeFiles () != null)
                        themeService.addTheme (theme, SyncOption.SYNC);
                }
                else
                {
                    // A known theme is downloaded again only when it has no files.
                    theme.setThemeSource (ThemeSource.USER);

                    if (theme.getThemeFiles () == null
                            || theme.getThemeFiles ().isEmpty ())
                    {
                        theme.setThemeFiles (this.downloadThemeFiles (themeName));

                        addMdate (themeName, theme, getDate (themeName));

                        themeService.updateTheme (theme, SyncOption.SYNC);
                    }
                }

                if (monitor != null)
                    monitor.worked (1);
            }
        } catch (Exception e)
        {
            // Any exception aborts the whole loop, so later names are skipped; the finally block
            // still closes the monitor.
            e.printStackTrace ();
            return false;
        } finally
        {
            if (monitor != null)
                monitor.done ();
        }
        return true;
    }

    /**
     * Returns null when nothing was extracted, otherwise one ThemeFile per extracted file with its
     * content loaded.
     */
    private List<ThemeFile> downloadThemeFiles (String name) throws Exception
    {
        List<File> downloadedFiles = null;
        // Tries the exact name, then its lower-case form, then its trimmed form, and moves on only
        // when the previous attempt failed with FileNotFoundException. For " Garden " the attempts
        // are " Garden ", " garden " and "Garden". Other errors are rethrown on the first attempt
        // but swallowed on the second, which leaves the list null so the method returns null.
        // Errors from the third attempt propagate.
        try
        {
            downloadedFiles = downloadFile (name);
        } catch (Exception firstError)
        {
            if (firstError instanceof FileNotFoundException)
            {
                // try to download a lower-case theme name
                try
                {
                    downloadedFiles = downloadFile (name.toLowerCase ());
                } catch (Exception e)
                {
                    if (e instanceof FileNotFoundException)
                    {
                        // try one more time by trimming the name
                        downloadedFiles = downloadFile (name.trim ());
                    }
                }
            } else
                throw firstError;
        }

        if (downloadedFiles == null || downloadedFiles.isEmpty ())
            return null;

        final List<ThemeFile> files = new ArrayList<> ();
        for (final File downloadedFile : downloadedFiles)
        {
            ThemeFile file = new ThemeFile ();
            file.setFileName (downloadedFile.getName ());
            file.setContentType (ThemeFileSupport.getContentType (downloadedFile
                    .getName ()));
            file.setBinary (ThemeFileSupport
                    .isBinary (downloadedFile.getName ()));
            // The theme name comes from the directory holding the extracted file, not from the
            // name argument.
            file.setThemeName (downloadedFile.getParentFile ().getName ());
            file.setThemeSource (ThemeSource.USER);

            try
            {
                // An IOException while loading any file aborts the whole theme, so a partly loaded
                // list is never returned.
                downloadFile (file, downloadedFile);
                files.add (file);
            } catch (Exception e)
            {
                throw e;
            }
        }

        return files;
    }

    /**
     * Downloads the theme's zip archive and extracts its entries, returning the extracted files in
     * archive order.
     */
    private static List<File> downloadFile (String themeName) throws IOException
    {
        final String zipName = themeName + ".zip";
        // Because ".zip" is appended, only names containing a path separator fail this check; they
        // are rejected before any download.
        if (!isPlainFileName (zipName))
            throw new IOException ("Invalid theme name: " + themeName);

        final File f = FileSupport.getTempFile (zipName);
        final List<File> files = new ArrayList<> ();

        // replace spaces with %20 for URL download
        String encThemename = themeName.replace (" ", "%20").replace ("'",
                "%27");

        // Only spaces and apostrophes are escaped, so "Chef's Table" becomes "Chef%27s%20Table"
        // while other reserved characters pass through unchanged.
        final URL url = new URL ("https://www.vendor.example/themes/"+encThemename+".zip");
        // Connection and read timeouts are both ten seconds, and any earlier copy of the temporary
        // zip is overwritten.
        FileUtils.copyURLToFile (url, f, (int) Timespan.TEN_SECONDS
                .milliseconds (), (int) Timespan.TEN_SECONDS.milliseconds ());

        // now, extract contents of zip file
        final ZipFile zipFile = new ZipFile (f);
        // Raw Enumeration, hence the cast to ZipEntry below.
        Enumeration entries = zipFile.entries ();
        while (entries.hasMoreElements ())
        {
            final ZipEntry entry = (ZipEntry) entries.nextElement ();

            String entry_name = entry.getName ();
            // Entry paths are flattened to their last segment, so "images/bg.png" becomes "bg.png"
            // and a directory entry such as "images/" becomes the empty string, which the next
            // check skips.
            if (entry_name.contains ("/"))
                entry_name = entry_name.substring (entry_name.lastIndexOf ("/") + 1);

            // Entries whose flattened name is not a single plain file name are ignored rather than
            // failing the archive.
            if (!isPlainFileName (entry_name))
            	continue;

            final String fileName = FileSupport.getTempFile (entry_name)
                    .getAbsolutePath ();

            InputStream in = zipFile.getInputStream (entry);
            OutputStream out = new BufferedOutputStream (new FileOutputStream (
                    fileName));
            IOUtils.copy (in, out);

            IOUtils.closeQuietly (in);
            IOUtils.closeQuietly (out);

            files.add (new File (fileName));
        }

        return files;
    }

    /**
     * True only for a non-empty name other than "." and ".." that File.getName leaves unchanged,
     * meaning it has no path separator; "a/b.png" gives "b.png" and is rejected.
     */
    private static boolean isPlainFileName (String name)
    {
        return !name.isEmpty () && !name.equals (".") && !name.equals ("..")
                && name.equals (new File (name).getName ());
    }

    /**
     * Loads the file as bytes or as text, depending on the binary flag already set from the file
     * name; an I/O error is printed and then rethrown.
     */
    private static void downloadFile (ThemeFile themeFile, File dfile)
            throws IOException
    {
        try
        {
            if (themeFile.isBinary ())
            {
                // read as binary
                byte[] data = FileUtils.readFileToByteArray (dfile);
                themeFile.setBinaryContent (data);
            } else
            {
                // This overload of readFileToString decodes with the platform default charset.
                String data = FileUtils.readFileToString (dfile);
                themeFile.setTextContent (data);
            }
        } catch (IOException e)
        {
            e.printStackTrace ();
            throw e;
        }
    }

    private String getUrl (String url, Map<String, String> params)
    {
        String responseStr = null;

        HttpClient client = new DefaultHttpClient ();

        List<NameValuePair> nameValuePairs = new ArrayList<> (1);
        if (params != null && !params.isEmpty ())
        {
            for (String key : params.keySet ())
                nameValuePairs.add (new BasicNameValuePair (key, params.get (key)));
        }

        // Form-encoded parameters are appended directly after the url; with null or empty params
        // the url is used unchanged.
        String getURL = url;
        if (params != null && !params.isEmpty ())
        {
            String query = URLEncodedUtils.format (nameValuePairs, CHARSET_UTF8);
            getURL = url + query;
        }

        HttpGet get = new HttpGet (getURL);
        // Each request identifies itself with the platform user agent.
        get.addHeader ("user-agent", PlatformSupport.userAgent ());

        try
        {
            HttpResponse response = client.execute (get);
            HttpEntity entity = response.getEntity ();

            Header encodingHeader = entity.getContentEncoding ();
            String encoding = (encodingHeader == null) ? null
                    : encodingHeader.getValue ();
            encoding = (encoding == null) ? CHARSET_UTF8 : encoding.trim ();

            Header contentTypeHeader = entity.getContentType ();
            String contentType = (contentTypeHeader != null) ? contentTypeHeader
                    .getValue () : null;

            // The body is always decoded as UTF-8, whatever the headers report.
            Charset charset = Charset.forName (CHARSET_UTF8);
            BufferedReader rd = new BufferedReader (new InputStreamReader (
                    entity.getContent (), charset));

            StringBuilder builder = new StringBuilder ();
            String line;
            while ((line = rd.readLine ()) != null)
            {
                // A separator goes only between lines, so a body of "a\r\nb\n" comes back as
                // "a\nb".
                if (builder.length () > 0)
                    builder.append ('\n');
                builder.append (line);
            }

            responseStr = builder.toString ();
        } catch (ClientProtocolException e)
        {
            e.printStackTrace ();
        } catch (IOException e)
        {
            e.printStackTrace ();
        }

        return responseStr;
    }

    /**
     * Returns true when the theme is already current, skipped because hidden, or stored after a
     * download and then found again by name. Returns false when the download throws or the theme
     * cannot be found afterwards. themeModified, if given, is set to true only after new files
     * were downloaded.
     */
    @Override
    public boolean updateTheme (String themeName, IProgressMonitor monitor,
            boolean updateInvisble, BooleanObj themeModified)
    {
        final ThemeService themeService = ServiceFactory.getInstance ()
                .getThemeService ();
        Theme theme = themeService.getThemeByName (themeName);
        ThemeFile mdatefile = null;
        String latestDate = getDate (themeName);

        // Kept so that a source change alone can be persisted when no download is needed.
        ThemeSource oldThemeSource = null;

        if (theme != null)
        {
            oldThemeSource = theme.getThemeSource ();
            theme.setThemeSource (ThemeSource.USER);
        }
        // Hidden themes are skipped unless updateInvisble is set, still counting one unit of work.
        if (theme != null && theme.isVisible () == false && updateInvisble == false)
        {
            if (monitor != null)
                monitor.worked (1);
            return true; // even if it didn't actually update
        }

        boolean createNewFile = false;

        if (theme == null)
        {
            theme = new Theme ();
            // Only one exact fixed name marks a newly created theme as default.
            theme.setDefaultTheme (themeName.equals ("The Default Cook'n Theme"));
            theme.setDisplayName (themeName);
            theme.setVisible (true);
            theme.setThemeSource (ThemeSource.USER);
            createNewFile = true;
        }
        else if (theme.getThemeFiles () != null
                && theme.getThemeFiles ().isEmpty () == false)
        {
            // The stored date is read from disk under themes/<id>/ in the data folder, using the
            // mdate file's name, not from the ThemeFile's in-memory content.
            mdatefile = theme.getThemeFile ("mdate");
            if (mdatefile != null)
            {
                try
                {
                    String date_str = FileUtils
                            .readFileToString (FileSupport.getDataFile ("themes"
                                    + File.separator + theme.getId ()
                                    + File.separator + mdatefile.getFileName ()));
                    // Both dates must use the MM/dd/yyyy pattern.
                    DateTimeFormatter dateFormat = DateTimeFormat
                            .forPattern ("MM/dd/yyyy");
                    if (latestDate != null && date_str != null)
                    {
                        DateTime dateTime1 = dateFormat.parseDateTime (latestDate);
                        DateTime dateTime2 = dateFormat.parseDateTime (date_str);
                        // When the bundled date is the same as or earlier than the stored one,
                        // nothing is downloaded. A hidden theme is made visible if updateInvisble
                        // is set; otherwise a changed source is persisted. If either date is
                        // missing, control falls through to a download that reuses the existing
                        // mdate file.
                        if (dateTime1.isBefore (dateTime2)
                                || dateTime1.equals (dateTime2))
                        {
                            if (theme.isVisible () == false && updateInvisble)
                                themeService.setVisible (theme, SyncOption.SYNC);
                            else if (theme.getThemeSource () != oldThemeSource)
                                themeService.updateThemeSource (theme,
                                        ThemeSource.USER);
                            return true;
                        }
                    }
                } catch (IOException e)
                {
                    // the stored mdate file couldn't be read, so just create
                    // a new file with current date
                    createNewFile = true;
                }
            }
            else
                createNewFile = true;
        }
        else
            createNewFile = true;

        // Reached for new themes, themes without files or without a readable mdate file, and
        // themes whose bundled date is newer or unknown.
        System.out.println ("Updating THEME [" + themeName + "]");

        theme.setThemeSource (ThemeSource.USER);

        try
        {
            // This replaces the whole file list, including the old mdate entry, which is why that
            // entry is added back below.
            theme.setThemeFiles (this.downloadThemeFiles (themeName));
            if (themeModified != null)
                themeModified.value = true;
        } catch (Exception e)
        {
            // On any download error the theme is not persisted.
            return false;
        }

        // createNewFile means there is no reusable mdate ThemeFile, so addMdate builds a new one;
        // for a new theme it is only attached in memory, since there is no id yet.
        if (createNewFile)
        {
            addMdate (themeName, theme, latestDate);
            if (updateInvisble)
                theme.setVisible (true);
        }
        else
        {
            SimpleDateFormat dateFormat = new SimpleDateFormat ("MM/dd/yyyy");
            // Uses the bundled date, or today's date when the bundled list has no entry for this
            // theme.
            String data = latestDate != null ? latestDate : dateFormat.format (new Date (System
                    .currentTimeMillis ()));

            try {
                mdatefile.setTextContent (data);
            } catch (Exception e) {
                e.printStackTrace ();
            }

            // Writing the date to disk makes the next call compare against this date.
            if (theme.getId () != null)
                writeModifiedDate (theme, data);

            if (theme.getThemeFiles () != null)
                theme.getThemeFiles ().add (mdatefile);
        }

        if (monitor != null)
            monitor.worked (1);

        // A null list means the download produced nothing, so the theme is neither added nor
        // updated.
        if (theme.getThemeFiles () != null)
        {
            if (theme.getId () == null)
                themeService.addTheme (theme, SyncOption.SYNC);
            else
                themeService.updateTheme (theme, SyncOption.SYNC);
        }

        // The theme is read back by name to confirm that it is stored.
        theme = themeService.getThemeByName (themeName);

        if (theme != null)
            return true;
        else
            return false;
    }

    /**
     * Builds a text "mdate" ThemeFile holding latestDate, or today's date as MM/dd/yyyy when it is
     * null. The file is appended only if the theme already has a file list, and written to disk
     * only if the theme has an id.
     */
    @Override
    public void addMdate (String themeName, Theme theme, String latestDate)
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat ("MM/dd/yyyy");
        String data = latestDate != null ? latestDate : dateFormat.format (new Date (System
                .currentTimeMillis ()));

        ThemeFile themeFile = new ThemeFile ();
        themeFile.setBinary (false);
        themeFile.setContentType ("text/plain");
        themeFile.setFileName ("mdate");
        themeFile.setTextContent (data);
        themeFile.setThemeName (themeName);
        themeFile.setThemeSource (ThemeSource.USER);

        if (theme.getThemeFiles () != null)
            theme.getThemeFiles ().add (themeFile);

        if (theme.getId () != null)
            writeModifiedDate (theme, data);
    }

    /**
     * Writes data to themes/<id>/mdate in the data folder, creating the directory first; I/O
     * errors are printed and otherwise ignored.
     */
    private void writeModifiedDate (Theme theme, String data)
    {
        try
        {
            File mdateFile = FileSupport.getDataFile ("themes" + File.separator
                    + theme.getId () + File.separator + "mdate");
            if (mdateFile.getParentFile ().exists () == false)
                FileUtils.forceMkdir (mdateFile.getParentFile ());
            FileUtils.writeStringToFile (mdateFile, data);
        } catch (IOException e)
        {
            e.printStackTrace ();
        }
    }

    /**
     * Looks up the theme's date in the bundled name=date list, matching names case-insensitively.
     * Returns null when the resource is absent, the name is not listed or the file cannot be read.
     */
    private String getDate (String themeName)
    {
        final Bundle bundle = Platform
                .getBundle ("com.taldelin.cookn.extension");
        final URL url = bundle.getEntry ("resources/themedates.txt");
        if (url == null)
            return null;

        try
        {
            File f = new File (FileLocator.resolve (url).getFile ());
            List<String> lines;
            lines = FileUtils.readLines (f);
            for (String line : lines)
            {
                // Any line that does not split into exactly two parts ends the search with null,
                // even if the name appears later. "Name=" splits to just ["Name"] because split
                // drops trailing empty strings, and a blank line also counts as malformed.
                String[] split = line.split ("[=]");
                if (split.length != 2)
                    return null;
                // The name is compared untrimmed here, while getAllThemeNames trims.
                if (split[0].equalsIgnoreCase (themeName))
                    return split[1];
            }
        } catch (IOException e)
        {
            e.printStackTrace ();
        }

        return null;
    }

    /**
     * Returns the trimmed names from the same bundled list and skips malformed lines. Returns null
     * when the resource is absent and an empty list when it cannot be read.
     */
    @Override
    public List<String> getAllThemeNames ()
    {
        List<String> list = new ArrayList<String> ();
        final Bundle bundle = Platform
                .getBundle ("com.taldelin.cookn.extension");
        URL url = bundle.getEntry ("resources/themedates.txt");
        if (url == null)
            return null;

        try
        {
            File f = new File (FileLocator.resolve (url).getFile ());
            List<String> lines;
            lines = FileUtils.readLines (f);
            for (String line : lines)
            {
                String[] split = line.split ("[=]");
                if (split.length != 2)
                    continue;
                list.add (split[0].trim ());
            }
        } catch (IOException e)
        {
        }

        return list;
    }

    /**
     * Fetches previews for every stored theme by display name, without the user-theme fallback,
     * and ignores each result.
     */
    @Override
    public void updatePreview ()
    {
        final ThemeService themeService = ServiceFactory.getInstance ()
                .getThemeService ();
        final List<Theme> themes = themeService.getAllThemes ();
        if (themes == null || themes.isEmpty ())
            return;

        for (Theme theme : themes)
            updatePreview (theme.getDisplayName (), false);
    }

    /**
     * Returns true when the preview image already exists or has just been written; an existing
     * file is never refreshed.
     */
    @Override
    public boolean updatePreview (String themeName, boolean userTheme)
    {
        File previewDir = FileSupport
                .getDataFile (FileLocations.PREVIEW_FOLDER_NAME);
        if (previewDir.exists () == false)
            try {
                FileUtils.forceMkdir (previewDir);
            } catch (IOException e1) {
                return false;
            }

        // Since ".jpg" is appended, only names containing a path separator are rejected here.
        if (!isPlainFileName (themeName + ".jpg"))
            return false;

        final File previewFile = FileSupport.getDataFile (FileLocations.PREVIEW_FOLDER_NAME
                + File.separator + themeName + ".jpg");
        if (previewFile.exists ())
            return true; // don't need to update

        // replace spaces with %20 for URL download
        String encThemename = themeName.replace (" ", "%20").replace ("'",
                "%27");

        // The large image is tried first, and only an IOException leads to the smaller image.
        boolean updated = false;
        try {
            URL url = new URL ("http://www.vendor.example/themes/"+encThemename+"/previewlg.jpg");
            downloadPreviewFile (previewFile, url);
            updated = true;
        } catch (MalformedURLException e)
        {
            // ignore
        } catch (IOException e)
        {
            try {
                URL url = new URL ("http://www.vendor.example/themes/"+encThemename+"/preview.jpg");
                downloadPreviewFile (previewFile, url);
                updated = true;
            } catch (MalformedURLException e1)
            {
                // ignore
            } catch (IOException e1)
            {
                // ignore
            }
        }
        
        // For user themes, falls back to a preview stored among the theme's own files, preferring
        // previewlg.jpg over preview.jpg.
        if (userTheme && updated == false)
        {
            // couldn't download the preview image, check for jpg files in user (custom) theme
            final ThemeService themeService = ServiceFactory.getInstance ()
                    .getThemeService ();
            Theme theme = themeService.getThemeByName (themeName);
            if (theme != null)
            {
                if (theme.getThemeFiles () != null)
                {
                    ThemeFile file = theme.getThemeFile ("previewlg.jpg");
                    if (file == null)
                        file = theme.getThemeFile("preview.jpg");
                    if (file != null)
                    {
                        try {
                            byte[] data = file.getBinaryContent ();
                            FileUtils.writeByteArrayToFile (previewFile, data);
                            updated = true;
                        } catch (IOException e)
                        {
                            // ignore
                        }
                    }
                }
            }
        }
        

        return updated;
    }
    
    /**
     * Copies the image with ten-second connection and read timeouts. A MalformedURLException is
     * swallowed, so only other I/O errors reach the caller.
     */
    private void downloadPreviewFile (File previewFile, URL url) throws IOException
    {
        try {
            FileUtils.copyURLToFile (url, previewFile, (int) Timespan.TEN_SECONDS
                    .milliseconds (), (int) Timespan.TEN_SECONDS.milliseconds ());
        } catch (MalformedURLException e)
        {
            // just supress the exception
        }
    }

}
