/*
 * Sets up log4j when the bundle starts. start calls getLoggingProperties, which reads a properties
 * file from a platform plugin URL through FileSupport and then swaps each folder placeholder in
 * every value for an absolute path from FileSupport, using forward slashes. If the file cannot be
 * read, null comes back and log4j is left as it was.
 */
package com.taldelin.cookn.core.plugin;

import com.taldelin.cookn.core.support.FileSupport;

import java.io.IOException;
import java.io.Reader;
import java.net.MalformedURLException;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class PluginActivator extends Plugin {

    /**
     * Subdirectory definitions for config file.
     */
    private static final String SYNC_PATH_VAR = "${sync_folder}";
    /**
     * Placeholders are matched as literal text by String.contains and String.replace, not as
     * regular expressions.
     */
    private static final String TEMP_PATH_VAR = "${temp_folder}";
    private static final String WORKSPACE_PATH_VAR = "${workspace_folder}";
    private static final String DATA_PATH_VAR = "${data_folder}";
    private static final String CONTENT_PATH_VAR = "${content_folder}";
    private static final String BACKUP_PATH_VAR = "${backup_folder}";

    /**
     * Location of logging properties file. This file loaded in Plug-In activator call.
     *
     * @see #start(org.osgi.framework.BundleContext)
     * @see #getLoggingProperties()
     */
    private static final String LOG4J_PROPERTIES_FILE_URL = "platform:/plugin/com.taldelin.cookn.core/resources/sync-logging.properties";

    /**
     * {@inheritDoc}
     */
    @Override
    public void start(BundleContext context) throws Exception {
        // The Plugin superclass is started before logging is configured.
        super.start(context);

        //set up logging by reading a property file
        Properties config = getLoggingProperties();
        // Null means reading failed, and empty means the file had no entries; in either case
        // PropertyConfigurator is not called.
        if (config != null && !config.isEmpty()) {
            PropertyConfigurator.configure(config);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop(BundleContext context) throws Exception {
        super.stop(context);
    }

    /**
     * Get Logging properties from <tt>#LOG4J_PROPERTIES_FILE_URL</tt> file (if exists).
     *
     * @see #start(org.osgi.framework.BundleContext)
     */
    private Properties getLoggingProperties() {

        Reader reader = null;
        Properties props = null;
        try {
            props = new Properties();
            reader = FileSupport.readUrlToReader(LOG4J_PROPERTIES_FILE_URL);
            props.load(reader);

        } catch (MalformedURLException e) {
            // MalformedURLException is an IOException, so both handlers give the same result: no
            // logging configuration.
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            // The reader stays null if readUrlToReader threw, and this close also runs after the
            // early returns above.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }

        //have to manually replace system property with the directory for logging
        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            // Properties.load stores only String values, so the cast holds for entries read from
            // the file.
            String content = (String) entry.getValue();
            // A value may hold several placeholders, and each is replaced in turn. A folder getter
            // runs only when its placeholder is present. For example, "${data_folder}/sync.log"
            // with data folder C:\app\data becomes "C:/app/data/sync.log".
            if (content.contains(SYNC_PATH_VAR)) {
                content = content.replace(SYNC_PATH_VAR,
                        fixSeparators(FileSupport.getSyncFile().getAbsolutePath()));
            }
            if (content.contains(TEMP_PATH_VAR)) {
                content = content.replace(TEMP_PATH_VAR,
                        fixSeparators(FileSupport.getTempFile().getAbsolutePath()));
            }
            if (content.contains(WORKSPACE_PATH_VAR)) {
                content = content.replace(WORKSPACE_PATH_VAR,
                        fixSeparators(FileSupport.getWorkspaceFile().getAbsolutePath()));
            }
            if (content.contains(DATA_PATH_VAR)) {
                content = content.replace(DATA_PATH_VAR,
                        fixSeparators(FileSupport.getDataFile().getAbsolutePath()));
            }
            if (content.contains(BACKUP_PATH_VAR)) {
                content = content.replace(BACKUP_PATH_VAR,
                        fixSeparators(FileSupport.getBackupFile().getAbsolutePath()));
            }
            if (content.contains(CONTENT_PATH_VAR)) {
                content = content.replace(CONTENT_PATH_VAR,
                        fixSeparators(FileSupport.getContentFile().getAbsolutePath()));
            }
            
            // The key already exists, so put only replaces its value during the entrySet loop and
            // does not add a new entry.
            props.put(entry.getKey(), content);
        }
        return props;
    }

    /**
     * Returns a CharSequence because it is passed to String.replace(CharSequence, CharSequence).
     */
    private CharSequence fixSeparators(String filepath) {
        //use forward slash to conform to standardized log4j file path convention
        return filepath.replace('\\', '/');
    }
}
