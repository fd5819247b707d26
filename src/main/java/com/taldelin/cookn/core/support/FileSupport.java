package com.taldelin.cookn.core.support;

import com.taldelin.cookn.core.util.Version;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.eclipse.core.runtime.Platform;

/**
 * Utility methods for file operations.
 */
public final class FileSupport {

	/** General reference to UTF-8 character set. */
	public static final Charset UTF_8_CHARSET = Charset.forName("UTF-8");

	private static final String ERR_MALFORMED_URL = "A malformed file URL has prevented the file from being read: [{0}]";
	private static final String ERR_URL_IO_FAILURE = "An I/O failure occurred while reading a file from a URL: url=[{0}]; message=[{1}]";
	private static final String ERR_FILE_IO_FAILURE = "An I/O failure occurred while reading a local file: file=[{0}]; message=[{1}]";
	private static final int CHAR_BUFFER_SIZE = 4096;

	/**
	 * Reads and returns the content of the file at the given file URL as a string.
	 * 
	 * @param sourceUrl
	 *            an url to a textual file that should be read
	 * @return the content of the file as a string
	 */
	public static String readUrlToString(final String sourceUrl) {
		InputStream inStream = null;
		InputStreamReader inStreamReader = null;
		BufferedReader reader = null;
		StringBuilder content = new StringBuilder();

		try {

			final URL url = new URL(sourceUrl);
			inStream = url.openStream();
			// No charset is passed, so the bytes are decoded with the platform default charset,
			// not UTF_8_CHARSET.
			inStreamReader = new InputStreamReader(inStream);
			reader = new BufferedReader(inStreamReader);
			final char[] buffer = new char[CHAR_BUFFER_SIZE];

			int read = 0;
			// The text is read in blocks of CHAR_BUFFER_SIZE characters. Only the number of
			// characters actually read is appended, so a partial last block adds no stale data.
			while ((read = reader.read(buffer)) != -1) {
				content.append(buffer, 0, read);
			}

		} catch (final MalformedURLException e) {
			final Object[] logArgs = { sourceUrl };
			System.err.println("[file-support] " + MessageFormat.format(ERR_MALFORMED_URL, logArgs));
			// Clearing the builder marks the failure, so the method returns null instead of
			// partial content.
			content = null;
		} catch (final IOException e) {
			final Object[] logArgs = { sourceUrl, e.getMessage() };
			System.err.println("[file-support] " + MessageFormat.format(ERR_URL_IO_FAILURE, logArgs));
			content = null;
		} finally { // cleanup
			// Closing any one of the three closes the shared underlying stream. Errors during
			// cleanup are ignored so they do not replace the result.
			try {
				if (inStream != null) {
					inStream.close();
				}
				if (inStreamReader != null) {
					inStreamReader.close();
				}
				if (reader != null) {
					reader.close();
				}
			} catch (final IOException e) {
			}
		}

		// Both an empty resource and a failed read return null. Content that is not empty is
		// trimmed, so "  a b \n" becomes "a b".
		return (content != null && content.length() >= 1) ? content.toString().trim() : null;
	}

	/**
	 * Opens and returns an input stream on a file referenced by the given url.
	 * 
	 * @param sourceUrl
	 *            an url to a file that should be read
	 * @return an open input stream on the file at the given url location
	 * @throws IOException
	 *             thrown if an I/O exception occurs
	 * @throws MalformedURLException
	 *             thrown if the given URL is malformed
	 */
	public static InputStream readUrlToInputStream(final String sourceUrl) throws IOException, MalformedURLException {
		// On success the open stream is returned, and the caller must close it.
		InputStream inStream = null;

		try {

			final URL url = new URL(sourceUrl);
			inStream = url.openStream();

		} catch (final MalformedURLException e) {
			final Object[] logArgs = { sourceUrl };
			System.err.println("[file-support] " + MessageFormat.format(ERR_MALFORMED_URL, logArgs));
			// The failure is logged here and then thrown again, so callers see both the log line
			// and the exception.
			throw e;
		} catch (final IOException e) {
			final Object[] logArgs = { sourceUrl, e.getMessage() };
			System.err.println("[file-support] " + MessageFormat.format(ERR_URL_IO_FAILURE, logArgs));
			try {
				if (inStream != null) {
					inStream.close();
				}
			} catch (final IOException e1) {
			}
			throw e;
		}

		return inStream;
	}

	/**
	 * Opens and returns a buffered reader on a file referenced by the given url.
	 * 
	 * @param sourceUrl
	 *            an url to a file that should be read
	 * @return an open reader on the file at the given url location
	 * @throws IOException
	 *             thrown if an I/O exception occurs
	 * @throws MalformedURLException
	 *             thrown if the given URL is malformed
	 */
	public static Reader readUrlToReader(final String sourceUrl) throws IOException, MalformedURLException {
		// On success the returned reader wraps the URL stream, so closing the reader also closes
		// that stream. The caller owns it.
		InputStream inStream = null;
		InputStreamReader inStreamReader = null;
		BufferedReader reader = null;

		try {

			final URL url = new URL(sourceUrl);
			inStream = url.openStream();
			// No charset is passed, so the platform default charset decodes the content.
			inStreamReader = new InputStreamReader(inStream);
			reader = new BufferedReader(inStreamReader);

		} catch (final MalformedURLException e) {
			final Object[] logArgs = { sourceUrl };
			System.err.println("[file-support] " + MessageFormat.format(ERR_MALFORMED_URL, logArgs));
			throw e;
		} catch (final IOException e) {
			final Object[] logArgs = { sourceUrl, e.getMessage() };
			System.err.println("[file-support] " + MessageFormat.format(ERR_URL_IO_FAILURE, logArgs));
			try {
				if (inStream != null) {
					inStream.close();
				}
				if (inStreamReader != null) {
					inStreamReader.close();
				}
				if (reader != null) {
					reader.close();
				}
			} catch (final IOException e1) {
			}
			throw e;
		}

		return reader;
	}

	/**
	 * Opens and returns a buffered reader on a file referenced by the given URL object.
	 * 
	 * @param sourceUrl
	 *            an url to a file that should be read
	 * @return an open reader on the file at the given url location
	 * @throws IOException
	 *             thrown if an I/O exception occurs
	 */
	public static Reader readUrlToReader(final URL sourceUrl) throws IOException {
		// This overload is like the String version but has no URL parsing step, so only I/O
		// failures can occur.
		InputStream inStream = null;
		InputStreamReader inStreamReader = null;
		BufferedReader reader = null;

		try {

			inStream = sourceUrl.openStream();
			inStreamReader = new InputStreamReader(inStream);
			reader = new BufferedReader(inStreamReader);

		} catch (final IOException e) {
			final Object[] logArgs = { sourceUrl, e.getMessage() };
			System.err.println("[file-support] " + MessageFormat.format(ERR_URL_IO_FAILURE, logArgs));
			try {
				if (inStream != null) {
					inStream.close();
				}
				if (inStreamReader != null) {
					inStreamReader.close();
				}
				if (reader != null) {
					reader.close();
				}
			} catch (final IOException e1) {
			}
			throw e;
		}

		return reader;
	}

	/**
	 * Creates a folder at the specified based on the path name.
	 * <p>
	 * If the folder already exists, nothing occurs and the folder file object is returning as a convenience.
	 * 
	 * @param path
	 *            the path to the folder that needs to exist or be created if not already existing
	 * @return the folder file object corresponding to the path
	 */
	public static File createDirectoryIfNotExists(final String path) {
		if (path == null) {
			return null;
		}
		final File folder = new File(path);
		return createDirectoryIfNotExists(folder);
	}

	/**
	 * Creates a folder at the specified path if it does not already exist.
	 * <p>
	 * If the folder already exists, nothing occurs and the folder is returning as a convenience.
	 * 
	 * @param path
	 *            the path to the folder that needs to exist or be created if not already existing
	 * @return the folder file object corresponding to the path
	 */
	public static File createDirectoryIfNotExists(final File path) {
		if (path == null) {
			return null;
		}
		// An existing path counts as success only if it is a directory. A regular file at that
		// path yields null.
		boolean successful = path.exists();

		if (!successful) {
			// mkdirs also creates any missing parent folders, and null is returned if it cannot
			// create them.
			successful = path.mkdirs();
		} else {
			successful = path.isDirectory();
		}

		return successful ? path : null;
	}

	/**
	 * Reads and returns the string content of a file using the "UTF-8" encoding.
	 * <p>
	 * The filename is used to create the File object used for the reading.
	 * <p>
	 * If the filename is null, empty or no File object exists for the corresponding file, null is returned.
	 * 
	 * @param filename
	 *            the filename of the file to be read
	 * @return the content of the file as a UTF-8-encoded string
	 */
	public static String readTextFileContent(final String filename) {
		// Null, empty and missing files all return null. These checks run before any read is
		// attempted.
		if (filename == null || filename.isEmpty()) {
			return null;
		}

		final File file = new File(filename);
		if (!file.exists()) {
			return null;
		}

		return readTextFileContent(file, UTF_8_CHARSET);
	}

	/**
	 * Reads and returns the string content of a file using the specified encoding character set.
	 * <p>
	 * The filename is used to create the File object used for the reading.
	 * <p>
	 * If the filename is null, empty or no File object exists for the corresponding file, null is returned.
	 * 
	 * @param filename
	 *            the filename of the file to be read
	 * @param charset
	 *            the character set to use for the reading, if null, defaults to UTF-8
	 * @return the content of the file as an encoded string using the specified charset
	 */
	public static String readTextFileContent(final String filename, final Charset charset) {
		if (filename == null || filename.isEmpty()) {
			return null;
		}

		final File file = new File(filename);
		if (!file.exists()) {
			return null;
		}

		return readTextFileContent(file, charset);
	}

	/**
	 * Reads and returns the string content of a file using the "UTF-8" encoding.
	 * <p>
	 * If the file represented by the file is null or does not exist, null is returned.
	 * 
	 * @param file
	 *            the file to be read
	 * @return the content of the file as a UTF-8-encoded string
	 */
	public static String readTextFileContent(final File file) {
		if (file == null || !file.exists()) {
			return null;
		}

		return readTextFileContent(file, UTF_8_CHARSET);
	}

	/**
	 * Reads and returns the string content of a file using the specified encoding character set.
	 * <p>
	 * If the file represented by the file is null or does not exist, null is returned.
	 * 
	 * @param file
	 *            the file to be read
	 * @param charset
	 *            the character set to use for the reading, if null, defaults to UTF-8
	 * @return the content of the file as an encoded string using the specified charset
	 */
	public static String readTextFileContent(final File file, final Charset charset) {
		if (file == null || !file.exists()) {
			return null;
		}

		// A null charset falls back to UTF-8.
		final Charset actualCharset = (charset == null) ? UTF_8_CHARSET : charset;
		String content = null;

		try {
			content = FileUtils.readFileToString(file, actualCharset);
		} catch (final IOException e) {
			// A read failure is not logged, so null is the only sign of it.
			return null;
		}

		return content;
	}

	/**
	 * Opens and returns an open file input stream for the given filename.
	 * 
	 * @param filename
	 *            the filename of the file to open
	 * @return an open file input stream
	 */
	public static FileInputStream openFileInputStream(final String filename) {
		if (filename == null || filename.isEmpty()) {
			return null;
		}

		return openFileInputStream(new File(filename));
	}

	/**
	 * Opens and returns an open file inputs stream for the given file.
	 * 
	 * @param file
	 *            the file to open
	 * @return an open file input stream
	 */
	public static FileInputStream openFileInputStream(final File file) {
		FileInputStream fileIn = null;
		// A null or missing file returns null without logging. Only a failure while opening is
		// logged.
		if (file != null && file.exists()) {
			try {
				fileIn = new FileInputStream(file);
			} catch (final FileNotFoundException e) {
				System.err.println("[file-support] file not found while opening file: " + file.getPath());
				fileIn = null;
			}
		}

		// When the stream is not null, the caller owns it and must close it.
		return fileIn;
	}

	/**
	 * Writes a the specified array of characters to a file based on a file name, returning the corresponding file resource if the operation was
	 * successful.
	 * <p>
	 * If the filename corresponds to an existing file, the file will be deleted first, and a new, empty file will be created.
	 * 
	 * @param filename
	 *            the filename to be processed
	 * @param content
	 *            the content to write to the file
	 * 
	 * @return the file file object corresponding to the path
	 */
	public static File createOrReplaceFile(final String filename, final char[] content) {

		final File file = new File(filename);

		return createOrReplaceFile(file, content, UTF_8_CHARSET);
	}

	/**
	 * Writes a the specified array of characters to a file based on a file name, using the specified encoding character set, returning the
	 * corresponding file resource if the operation was successful.
	 * <p>
	 * If the filename corresponds to an existing file, the file will be deleted first, and a new, empty file will be created.
	 * 
	 * @param filename
	 *            the filename to be processed
	 * @param content
	 *            the content to write to the file
	 * @param charset
	 *            the character set to use for the reading, if null, defaults to UTF-8
	 * 
	 * @return the file file object corresponding to the path
	 */
	public static File createOrReplaceFile(final String filename, final char[] content, final Charset charset) {

		final File file = new File(filename);

		return createOrReplaceFile(file, content, charset);
	}

	/**
	 * Writes a the specified array of characters to a file based on a File, returning the corresponding file resource if the operation was
	 * successful.
	 * <p>
	 * If the file passed as a parameter exists, the file will be deleted first, and a new, empty file will be created.
	 * 
	 * @param file
	 *            the file to be processed
	 * @param content
	 *            the content to write to the file, if null, defaults to an empty content
	 * 
	 * @return the file file object corresponding to the path
	 */
	public static File createOrReplaceFile(final File file, final char[] content) {
		return createOrReplaceFile(file, content, UTF_8_CHARSET);
	}

	/**
	 * Writes a the specified array of characters to a file based on a file name, using the specified encoding character set, returning the
	 * corresponding file resource if the operation was successful.
	 * <p>
	 * If the file passed as a parameter exists, the file will be deleted first, and a new, empty file will be created.
	 * 
	 * @param file
	 *            the file to be processed
	 * @param content
	 *            the content to write to the file, if null, defaults to an empty content
	 * @param charset
	 *            the character set to use for the reading, if null, defaults to UTF-8
	 * 
	 * @return the file file object corresponding to the path
	 */
	public static File createOrReplaceFile(final File file, final char[] content, final Charset charset) {

		File result = file;

		// A null content writes an empty file instead of failing.
		final char[] actualContent = (content == null) ? new char[0] : content;

		FileOutputStream fileOutStream = null;

		try {

			// delete the existing file if it already exists
			if (file.exists() && !file.delete()) {
				return null;
			}

			// create the file
			if (!file.createNewFile()) {
				// createNewFile returns false if the file appeared again after the delete, and the
				// method then returns null.
				return null;
			}

			final Charset actualCharset = (charset == null) ? UTF_8_CHARSET : charset;

			// write the file
			fileOutStream = new FileOutputStream(file);
			IOUtils.write(actualContent, fileOutStream, actualCharset);

		} catch (final IOException e) {
			System.err.println("[file-support] error writing/replacing file: " + file);
			result = null;
		} finally {
			// flush and close run even after a write failure. A failure while closing also turns
			// the result into null, because the data may not have reached the file.
			if (fileOutStream != null) {
				try {
					fileOutStream.flush();
					fileOutStream.close();
				} catch (final IOException e) {
					result = null;
				}
			}
		}

		return result;
	}

	/**
	 * Writes a the specified String to a file based on a file name, returning the corresponding file resource if the operation was successful.
	 * <p>
	 * If the filename corresponds to an existing file, the file will be deleted first, and a new, empty file will be created.
	 * 
	 * @param filename
	 *            the filename to be processed
	 * @param content
	 *            the content to write to the file
	 * 
	 * @return the file file object corresponding to the path
	 */
	public static File createOrReplaceFile(final String filename, final String content) {

		final File file = new File(filename);

		return createOrReplaceFile(file, content, UTF_8_CHARSET);
	}

	/**
	 * Writes a the specified String to a file based on a file name, using the specified encoding character set, returning the corresponding file
	 * resource if the operation was successful.
	 * <p>
	 * If the filename corresponds to an existing file, the file will be deleted first, and a new, empty file will be created.
	 * 
	 * @param filename
	 *            the filename to be processed
	 * @param content
	 *            the content to write to the file
	 * @param charset
	 *            the character set to use for the reading, if null, defaults to UTF-8
	 * 
	 * @return the file file object corresponding to the path
	 */
	public static File createOrReplaceFile(final String filename, final String content, final Charset charset) {

		final File file = new File(filename);

		return createOrReplaceFile(file, content, charset);
	}

	/**
	 * Writes a the specified String to a file based on a File, returning the corresponding file resource if the operation was successful.
	 * <p>
	 * If the file passed as a parameter exists, the file will be deleted first, and a new, empty file will be created.
	 * 
	 * @param file
	 *            the file to be processed
	 * @param content
	 *            the content to write to the file, if null, defaults to an empty string
	 * 
	 * @return the file file object corresponding to the path
	 */
	public static File createOrReplaceFile(final File file, final String content) {
		return createOrReplaceFile(file, content, UTF_8_CHARSET);
	}

	/**
	 * Writes a the specified String to a file based on a file name, using the specified encoding character set, returning the corresponding file
	 * resource if the operation was successful.
	 * <p>
	 * If the file passed as a parameter exists, the file will be deleted first, and a new, empty file will be created. Missing parent folders are
	 * created.
	 * 
	 * @param file
	 *            the file to be processed
	 * @param content
	 *            the content to write to the file, if null, defaults to an empty string
	 * @param charset
	 *            the character set to use for the reading, if null, defaults to UTF-8
	 * 
	 * @return the file file object corresponding to the path
	 */
	public static File createOrReplaceFile(final File file, String content, final Charset charset) {

		File result = file;

		// A null content writes an empty file.
		content = (content == null) ? "" : content;

		FileOutputStream fileOutStream = null;

		try {

			// delete the existing file if it already exists, otherwise make sure its parent folder exists
			if (file.exists()) {
				if (!file.delete()) {
					return null;
				}
			} else if (file.getParentFile() != null && !file.getParentFile().exists()) {
				if (!file.getParentFile().mkdirs()) {
					return null;
				}
			}

			// create the file
			if (!file.createNewFile()) {
				return null;
			}

			final Charset actualCharset = (charset == null) ? UTF_8_CHARSET : charset;

			// write the file
			fileOutStream = new FileOutputStream(file);
			IOUtils.write(content, fileOutStream, actualCharset);

		} catch (final IOException e) {
			System.err.println("[file-support] error writing/replacing file: " + file);
			result = null;
		} finally {
			if (fileOutStream != null) {
				try {
					fileOutStream.flush();
					fileOutStream.close();
				} catch (final IOException e) {
					result = null;
				}
			}
		}

		return result;
	}

	/**
	 * Copies a source file or directory tree to a destination file or directory.
	 * <p>
	 * If source is a is a file and destination is a directory, the corresponding file will be copied in the destination directory as well.
	 * 
	 * @param source
	 *            the source file to copy
	 * @param destination
	 *            the destination file of the copy
	 * @return true if the copy was successful
	 */
	public static boolean copyReplace(final File source, final File destination) {
		if (source == null || !source.exists() || destination == null) {
			return false;
		}
		try {
			// handle folders
			if (source.isDirectory() && destination.isDirectory()) {
				FileUtils.copyDirectory(source, destination);
				return true;
			}

			// handle files
			else if (source.isFile() && destination.isFile()) {

				if (destination.exists()) {
					destination.delete();
				}

				FileUtils.copyFile(source, destination);
				return true;
			}

			// if a file into a destination folder
			else if (source.isFile() && destination.isDirectory()) {

				final String filename = source.getName();
				final File destinationFile = new File(destination, filename);

				FileUtils.copyFile(source, destinationFile);
				return true;
			}

			// any other combination is not supported
			else {
				return false;
			}
		}
		// in case of exception, return false
		catch (final IOException e) {
			return false;
		}
	}

	/**
	 * Copies a source file or directory tree to a destination file or directory, protecting the original destination if anything goes wrong.
	 * <p>
	 * If source is a is a file and destination is a directory, the corresponding file will be copied in the destination directory as well.
	 * 
	 * @param source
	 *            the source file to copy
	 * @param destination
	 *            the destination file of the copy
	 * @return true if the copy was successful
	 */
	public static boolean copyReplaceSafely(final File source, final File destination) {
		if (source == null || !source.exists() || destination == null) {
			return false;
		}
		try {
			// handle folders
			if (source.isDirectory() && destination.isDirectory()) {
				return copyReplaceFolderSafely(source, destination);
			}
			// handle files
			else if (source.isFile() && destination.isFile()) {
				return copyReplaceFileSafely(source, destination);
			}
			// if a file into a destination folder
			else if (source.isFile() && destination.isDirectory()) {
				return copyReplaceFileToFolderSafely(source, destination);
			}
			// any other combination is not supported
			else {
				return false;
			}
		}
		// in case of exception, return false
		catch (final Exception e) {
			return false;
		}
	}

	/**
	 * Copies a source file to a destination file safely.
	 * 
	 * @param sourceFile
	 *            the source file to be copied
	 * @param destinationFile
	 *            the destination file to populate from the source
	 * @return true if the copy was successful
	 */
	public static boolean copyReplaceFileSafely(final File sourceFile, final File destinationFile) {
		// Both files must already exist as regular files, because the swap works by moving the
		// current destination aside; a destination that does not exist yet fails this check and
		// returns false.
		if (sourceFile == null || destinationFile == null || !sourceFile.exists() || !sourceFile.isFile() || !destinationFile.isFile()) {
			return false;
		}

		File destTemp = null;
		File sourceTemp = null;
		boolean success = false;

		// destination temp file
		destTemp = new File(destinationFile.getParentFile(), destinationFile.getName() + ".old");
		// A leftover ".old" file from an earlier run is removed first so the destination can later
		// be renamed onto that name. If the delete fails, the file stays and the copy branch below
		// is used instead of the rename.
		if (destTemp.exists()) {
			success = destTemp.delete();
		}

		// source temp file
		sourceTemp = new File(destinationFile.getParentFile(), destinationFile.getName() + ".new");
		if (sourceTemp.exists()) {
			success = sourceTemp.delete();
		}

		// back up a copy of the source file to swap in, to protect the integrity of the source file
		try {
			FileUtils.copyFile(sourceFile, sourceTemp);
			success = sourceTemp.exists();
		} catch (final IOException e) {
			return false;
		}

		// then, move the destination file out of the way
		if (destTemp.exists()) {
			// copy the destination into the temp file, then remove the destination
			try {
				FileUtils.copyFile(destinationFile, destTemp);
				FileUtils.deleteQuietly(destinationFile);
				success = !destinationFile.exists();
			} catch (final IOException e) {
				return false;
			}
		} else { // just rename the existing file, generally the common case
			success = destinationFile.renameTo(destTemp);
		}

		if (success) {

			// The ".new" copy is required here. Without it there is nothing to move into place,
			// and the method fails with the old content still kept in ".old".
			if (sourceTemp.exists()) {

				// put the new content in place, copying if the destination still exists, renaming otherwise
				if (destinationFile.exists()) {
					try {
						FileUtils.copyFile(sourceTemp, destinationFile);
						success = destinationFile.exists();
					} catch (final IOException e) {
						return false;
					}
				} else {
					success = sourceTemp.renameTo(destinationFile);
				}

				// The temporary files are removed only after the new content has been placed. On
				// failure, ".old" and ".new" stay on disk so the previous and new content can
				// still be recovered.
				if (success) {
					// cleanup old files
					FileUtils.deleteQuietly(destTemp);
					FileUtils.deleteQuietly(sourceTemp);
				}
			} else {
				return false;
			}
		} else {
			return false;
		}

		return success;
	}

	/**
	 * Copies the content of a source directory to a destination directory safely.
	 * 
	 * @param sourceFolder
	 *            the source folder to be copied
	 * @param destinationFolder
	 *            the destination folder to populate from the source
	 * @return true if the copy was successful
	 */
	public static boolean copyReplaceFolderSafely(final File sourceFolder, final File destinationFolder) {
		// The destination folder does not have to exist; only a regular file at that path is
		// rejected. When the folder is missing, nothing is moved aside and the new tree is renamed
		// into place.
		if (sourceFolder == null || destinationFolder == null || !sourceFolder.exists() || sourceFolder.isFile() || destinationFolder.isFile()) {
			return false;
		}

		File destTemp = null;
		File sourceTemp = null;
		boolean success = false;

		// destination temp file
		destTemp = new File(destinationFolder.getParentFile(), destinationFolder.getName() + "_old");
		if (destTemp.exists()) {
			try {
				FileUtils.deleteDirectory(destTemp);
				success = true;
			} catch (final IOException e) {
				success = false;
			}
		}

		// source temp file
		sourceTemp = new File(destinationFolder.getParentFile(), destinationFolder.getName() + "_new");
		if (sourceTemp.exists()) {
			try {
				FileUtils.deleteDirectory(sourceTemp);
				success = true;
			} catch (final IOException e) {
				// If the recursive delete throws, a quiet delete is tried instead, and its boolean
				// result becomes the status.
				success = FileUtils.deleteQuietly(sourceTemp);
			}
		}

		// back up a copy of the source file to swap in, to protect the integrity of the source
		try {
			FileUtils.copyDirectory(sourceFolder, sourceTemp);
			success = sourceTemp.exists();
		} catch (final IOException e) {
			return false;
		}

		//
		// Then, move the destination folder out of the way
		//

		File lastResort = null;
		// Renaming an existing folder onto an existing "_old" folder does not replace it. When
		// "_old" could not be cleared, the destination is moved to a unique name instead.
		if (destinationFolder.exists()) {
			if (destTemp.exists()) {
				// the destination temp folder is still there, so rename the destination to a unique name instead
				try {
					// The unique name adds nanoTime to the "_old" path, for example
					// "media_old_123456789". If the rename does not move the folder, the copy fails
					// and the destination is left as it is.
					lastResort = new File(destTemp.getPath() + "_" + System.nanoTime());
					destinationFolder.renameTo(lastResort);
					success = !destinationFolder.exists();
					if (!success) {
						return false;
					}
				} catch (final Exception e) {
					return false;
				}
			} else { // just rename the existing folder
				success = destinationFolder.renameTo(destTemp);
			}
		} else {
			// A missing destination needs nothing moved aside, so the swap continues straight to
			// placing the new content.
			success = true;
		}

		if (!success) {
			return false;
		}

		if (sourceTemp.exists()) {

			// put the new content in place, copying if the destination still exists, renaming otherwise
			if (destinationFolder.exists()) {
				// The destination folder can still exist here if it was not moved. copyDirectory
				// merges "_new" into it, so files present only in the old tree are not removed.
				try {
					FileUtils.copyDirectory(sourceTemp, destinationFolder);
					success = true;
				} catch (final IOException e) {
					return false;
				}
			} else {
				success = sourceTemp.renameTo(destinationFolder);
			}
		} else {
			return false;
		}

		if (success) { // cleanup old files
			FileUtils.deleteQuietly(destTemp);
			FileUtils.deleteQuietly(sourceTemp);

			// The uniquely named backup from the fallback path is removed as well, but only after
			// the new content is in place.
			if (lastResort != null && lastResort.exists()) {
				FileUtils.deleteQuietly(lastResort);
			}

		} else {
			return false;
		}

		return success;
	}

	/**
	 * Copies a source file into a destination directory
	 * 
	 * @param sourceFile
	 *            the source file to be copied
	 * @param destinationFolder
	 *            the destination folder for the source file, if not existing, will be created
	 * @return true if the copy was successful
	 */
	public static boolean copyReplaceFileToFolderSafely(final File sourceFile, final File destinationFolder) {
		if (sourceFile == null || destinationFolder == null || !sourceFile.exists() || !sourceFile.isFile() || destinationFolder.isFile()) {
			return false;
		}

		boolean success = true;

		// The destination folder, including any missing parents, is created before the file-level
		// swap. copyReplaceFileSafely needs the folder to hold its ".old" and ".new" files.
		if (!destinationFolder.exists()) {
			try {
				FileUtils.forceMkdir(destinationFolder);
				success = true;
			} catch (final IOException e) {
				success = false;
			}
		}

		if (!success) {
			return success;
		}

		// The copied file keeps the source's name inside the destination folder.
		final File destinationFile = new File(destinationFolder, sourceFile.getName());

		// With no file of that name yet there is nothing to protect, so the source is copied
		// directly; otherwise copyReplaceFileSafely swaps it in.
		if (!destinationFile.exists()) {
			try {
				FileUtils.copyFile(sourceFile, destinationFile);
				return true;
			} catch (final IOException e) {
				return false;
			}
		}
		return copyReplaceFileSafely(sourceFile, destinationFile);
	}

	/**
	 * Writes the content of the given string to a temporary file with a random name.
	 * 
	 * @param content
	 *            the string content to write to the file (handled as UTF-8)
	 * @return a temporary file with the content of the string
	 */
	public static File writeTempFile(final String content) {
		// The file goes into the temporary folder under a random 12-character name. getTempFile
		// also creates that folder if needed.
		final File tempFile = new File(getTempFile(), randomTempFileName());
		return createOrReplaceFile(tempFile, content);
	}
	
	/**
	 * Returns a random temporary file name with the ".tmp" extension.
	 * 
	 * @return a composed temporary file name 
	 */
	public static String randomTempFileName() {
		// The name has 12 random letters or digits plus ".tmp", for example "a8K2pQ0zLm3X.tmp".
		return RandomStringUtils.randomAlphanumeric(12) + ".tmp";
	}
	
	/**
	 * Returns a random temporary file name with the given extension.
	 * 
	 * @param extension 
	 * 	the extension to use for the name
	 * 
	 * @return a composed temporary file name 
	 */
	public static String randomTempFileName(String extension) {
		// A missing dot is added, so "png" and ".png" both produce names such as
		// "a8K2pQ0zLm3X.png".
		if(!extension.startsWith(".")) {
			extension = "." + extension;
		}
		return RandomStringUtils.randomAlphanumeric(12) + extension;
	}

	/**
	 * Returns a reference to the main folder used for content files (images, etc.) for given filename.
	 * <p>
	 * If the filename is null or empty, the file corresponding to the folder itself is returned.
	 * 
	 * @param filename
	 *            the name of the file
	 * @return a file reference to the specific content file based on the base folder of the User's content folder
	 */
	public static File getContentFile(final String filename) {
		if (filename == null || filename.isEmpty()) {
			return FileLocations.CONTENT_FOLDER_FILE;
		} else {
			// The filename is joined to CONTENT_FOLDER_PATH by plain string concatenation, with no
			// separator added. The same applies to the data, workspace, installation, temp, sync
			// and media getters.
			return new File(FileLocations.CONTENT_FOLDER_PATH + filename);
		}
	}

	/**
	 * Returns a reference to the main folder used for content files (images, etc.).
	 * 
	 * @return a file reference to the base folder of the User's content folder
	 */
	public static File getContentFile() {
		return getContentFile(null);
	}

	/**
	 * Returns the absolute file path name to the content file represented the given filename.
	 * 
	 * @param filename
	 *            relative path of the filename to the base content folder
	 * @return absolute file path name
	 */
	public static String getContentFileName(final String filename) {
		if (filename == null || filename.isEmpty()) {
			return FileLocations.CONTENT_FOLDER_FILE.getAbsolutePath();
		} else {
			return new File(FileLocations.CONTENT_FOLDER_PATH + filename).getAbsolutePath();
		}
	}

	/**
	 * Returns a reference to the base folder used for data files (database files, etc.) for the given filename.
	 * <p>
	 * If the filename is null or empty, the file corresponding to the folder itself is returned.
	 * 
	 * @param filename
	 *            the name of the file
	 * @return a file reference to the specific data file based on the base folder of the User's content folder
	 */
	public static File getDataFile(final String filename) {
		if (filename == null || filename.isEmpty()) {
			return FileLocations.DATA_FOLDER_FILE;
		} else {
			return new File(FileLocations.DATA_FOLDER_PATH + filename);
		}
	}

	/**
	 * Returns a reference to the database folder used for data files (database files, etc.) .
	 * <p>
	 * 
	 * @return a file reference to the base folder of the User's data folder
	 */
	public static File getDataFile() {
		return getDataFile(null);
	}

	/**
	 * Returns the absolute file path name to the data file represented the given filename.
	 * 
	 * @param filename
	 *            relative path of the filename to the base data folder
	 * @return absolute file path name
	 */
	public static String getDataFileName(final String filename) {
		if (filename == null || filename.isEmpty()) {
			return FileLocations.DATA_FOLDER_FILE.getAbsolutePath();
		} else {
			return new File(FileLocations.DATA_FOLDER_PATH + filename).getAbsolutePath();
		}
	}

	/**
	 * Returns a reference to the folder used to the workspace files for the given filename.
	 * <p>
	 * If the filename is null or empty, the file corresponding to the folder itself is returned.
	 * 
	 * @param filename
	 *            the name of the file
	 * @return a file reference to the specific workspace file based on the base folder of the application workspace
	 */
	public static File getWorkspaceFile(final String filename) {
		if (filename == null || filename.isEmpty()) {
			return FileLocations.WORKSPACE_FOLDER_FILE;
		} else {
			return new File(FileLocations.WORKSPACE_FOLDER_PATH + filename);
		}
	}

	/**
	 * Returns a reference to the workspace base folder.
	 * <p>
	 * 
	 * @return a file reference to the base folder of the application workspace
	 */
	public static File getWorkspaceFile() {
		return getWorkspaceFile(null);
	}

	/**
	 * Returns a reference to the parent folder of the workspace files for the given filename.
	 * <p>
	 * If the filename is null or empty, the file corresponding to the folder itself is returned.
	 * 
	 * @param filename
	 *            the name of the file
	 * @return a file reference to the specific workspace file based on the parent folder of the application workspace folder
	 */
	public static File getWorkspaceParentFile(final String filename) {
		if (filename == null || filename.isEmpty()) {
			return new File(FileLocations.WORKSPACE_PARENT_FOLDER_PATH);
		} else {
			return new File(FileLocations.WORKSPACE_PARENT_FOLDER_PATH + filename);
		}
	}

	/**
	 * Returns the absolute file path name to the workspace file represented the given filename.
	 * 
	 * @param filename
	 *            relative path of the filename to the base workspace folder
	 * @return absolute file path name
	 */
	public static String getWorkspaceFileName(final String filename) {
		if (filename == null || filename.isEmpty()) {
			return FileLocations.WORKSPACE_FOLDER_FILE.getAbsolutePath();
		} else {
			return new File(FileLocations.WORKSPACE_FOLDER_PATH + filename).getAbsolutePath();
		}
	}

	/**
	 * Returns a reference to the folder used to the definition files for the given filename.
	 * <p>
	 * If the filename is null or empty, the file corresponding to the folder itself is returned.
	 * 
	 * @param filename
	 *            the name of the file
	 * @return a file reference to the specific system file based on the base folder of the application system files
	 */
	public static File getInstallationFile(final String filename) {
		if (filename == null || filename.isEmpty()) {
			return FileLocations.INSTALLATION_FOLDER_FILE;
		} else {
			return new File(FileLocations.INSTALLATION_FOLDER_PATH + filename);
		}
	}

	/**
	 * Returns a reference to the folder used for system files.
	 * <p>
	 * 
	 * @return a file reference to the base folder of the application controlling the system files
	 */
	public static File getInstallationFile() {
		return getInstallationFile(null);
	}

	/**
	 * Returns the absolute file path name to the installation file represented the given filename.
	 * 
	 * @param filename
	 *            relative path of the filename to the base installation folder
	 * @return absolute file path name
	 */
	public static String getInstallationFileName(final String filename) {
		if (filename == null || filename.isEmpty()) {
			return FileLocations.INSTALLATION_FOLDER_FILE.getAbsolutePath();
		} else {
			return new File(FileLocations.INSTALLATION_FOLDER_PATH + filename).getAbsolutePath();
		}
	}

	/**
	 * Returns a reference to the temporary folder used for files for the given filename.
	 * <p>
	 * The temporary folder is created if missing and marked for deletion on exit. If the filename is null or empty, the file corresponding to the
	 * folder itself is returned.
	 * 
	 * @param filename
	 *            the name of the file
	 * @return a file reference to the specific temp file based on the base folder of the application system files
	 */
	public static File getTempFile(final String filename) {
		try {
			if (!FileLocations.TEMP_FOLDER_FILE.exists()) {
				FileLocations.TEMP_FOLDER_FILE.mkdirs();
			}

			// deleteOnExit removes the folder when the JVM exits only if the folder is empty at
			// that time. Any errors from creating or marking the folder are ignored.
			FileLocations.TEMP_FOLDER_FILE.deleteOnExit();
		} catch (Exception e) {

		}

		if (filename == null || filename.isEmpty()) {
			return FileLocations.TEMP_FOLDER_FILE;
		} else {
			return new File(FileLocations.TEMP_FOLDER_PATH + filename);
		}
	}

	/**
	 * Returns a reference to the temporary folder used for a new temporary file.
	 * <p>
	 * If the extension is null or empty, the file corresponding to the folder itself is returned. Otherwise, the file name will be a randomly given
	 * name with the given extension.
	 * 
	 * @param extension
	 *            an extension for the name to be generated with
	 * 
	 * @return a file reference to the specific temp file based on the base folder of the application system files
	 */
	public static File getTempFileWithExtension(String extension) {
		try {
			if (!FileLocations.TEMP_FOLDER_FILE.exists()) {
				FileLocations.TEMP_FOLDER_FILE.mkdirs();
			}

			FileLocations.TEMP_FOLDER_FILE.deleteOnExit();
		} catch (Exception e) {

		}

		// The extension is expected without a leading dot, because the dot is always added below.
		// "png" gives a name such as "temp/a8K2pQ0zLm3X.png".
		if (extension == null || extension.isEmpty()) {
			return FileLocations.TEMP_FOLDER_FILE;
		} else {
			StringBuilder nameBuilder = new StringBuilder();
			nameBuilder.append(FileLocations.TEMP_FOLDER_PATH);
			nameBuilder.append(RandomStringUtils.randomAlphanumeric(12));
			nameBuilder.append(".");
			nameBuilder.append(extension);

			return new File(nameBuilder.toString());
		}
	}

	/**
	 * Returns a reference to the main folder used for temporary files.
	 * <p>
	 * 
	 * @return a file reference to the base folder of the main temp folder
	 * @see FileLocations
	 * @see #getTempFileWithExtension(String)
	 */
	public static File getTempFile() {
		return getTempFile(null);
	}

	/**
	 * Deletes the temporary directory, if it exists.
	 */
	public static void deleteTempDirectory() {
		if (FileLocations.TEMP_FOLDER_FILE.exists()) {
			FileUtils.deleteQuietly(FileLocations.TEMP_FOLDER_FILE);
		}
	}

	/**
	 * Returns a reference to the main folder used for the server side sync files.
	 * <p>
	 * 
	 * @return a file reference to the base folder of the main sync folder
	 */
	public static File getSyncFile() {
		return getSyncFile(null);
	}

	/**
	 * Returns a reference to the folder used for an existing file, given the filename.
	 * <p>
	 * 
	 * @param filename
	 *            the filename for the file to create
	 * @return a file reference to the specific sync file based on the base folder of the sync folder
	 */
	public static File getSyncFile(final String filename) {
		try {
			if (!FileLocations.SYNC_FOLDER_FILE.exists()) {
				FileLocations.SYNC_FOLDER_FILE.mkdirs();
			}
		} catch (Exception e) {
		}

		if (filename == null || filename.isEmpty()) {
			return FileLocations.SYNC_FOLDER_FILE;
		} else {
			return new File(FileLocations.SYNC_FOLDER_PATH + filename);
		}
	}

	/**
	 * Returns a reference to the main folder used for the sync cache files.
	 * <p>
	 * 
	 * @return a file reference to the base folder of the main sync cache file folder
	 */
	public static File getSyncCacheFile() {
		return getSyncCacheFile(null);
	}

	/**
	 * Returns a reference to the folder used for an existing file, given the filename.
	 * <p>
	 * 
	 * @param filename
	 *            the filename for the file to create
	 * @return a file reference to the specific sync cache file based on the base folder of the sync cache file folder
	 */
	public static File getSyncCacheFile(final String filename) {
		try {
			if (!FileLocations.SYNC_CACHE_FOLDER_FILE.exists()) {
				FileLocations.SYNC_CACHE_FOLDER_FILE.mkdirs();
			}
		} catch (Exception e) {
		}

		if (filename == null || filename.isEmpty()) {
			return FileLocations.SYNC_CACHE_FOLDER_FILE;
		} else {
			return new File(FileLocations.SYNC_CACHE_FOLDER_PATH + filename);
		}
	}

	/**
	 * Returns a reference to the backup folder.
	 * <p>
	 * 
	 * @return a file reference to the backup folder
	 */
	public static File getBackupFile() {
		return FileLocations.BACKUP_FOLDER_FILE;
	}

	/**
	 * Returns a reference to the location file of the main configuration file (Cook'n.ini).
	 * <p>
	 * 
	 * @return a file reference to the corresponding main configuration file
	 */
	public static File getCooknIniFile() {

		// The install location is taken as a URL path.
		final String currentFolderName = Platform.getInstallLocation().getURL().getPath();
		final File currentFolder = new File(currentFolderName);

		// On Mac the path is used exactly as it is and the file name is appended directly.
		if (PlatformSupport.isMac()) { // on Mac OS, the install location path is used as is
			return new File(currentFolderName + "Cook'n.ini");
		} else {
			try {
				// On other platforms the path is first made canonical, and if that fails the
				// method returns null instead of a file.
				return new File(currentFolder.getCanonicalPath(), "Cook'n.ini");
			} catch (final IOException e) {
				return null;
			}
		}
	}

	/**
	 * Returns the main media file (or folder) for a given filename
	 * <p>
	 * If the filename is null or empty, the media folder is returned.
	 * 
	 * @param filename
	 *            the media folder name
	 * @return the file representing the media folder
	 */
	public static File getMediaFile(final String filename) {
		try {
			if (!FileLocations.MEDIA_FOLDER_FILE.exists()) {
				FileLocations.MEDIA_FOLDER_FILE.mkdirs();
			}
		} catch (Exception e) {

		}

		if (filename == null || filename.isEmpty()) {
			return FileLocations.MEDIA_FOLDER_FILE;
		} else {
			return new File(FileLocations.MEDIA_FOLDER_PATH + filename);
		}
	}

	/**
	 * Returns the main media folder path
	 * <p>
	 * 
	 * @return the file representing the media folder
	 */
	public static File getMediaFile() {
		return getMediaFile(null);
	}

	/**
	 * Returns a file corresponding to a location for a Pinterest file
	 * <p>
	 * If the filename is null or empty, the Pinterest folder is returned.
	 * 
	 * @param filename
	 *            the name of the file
	 * @return the file corresponding to the given file name
	 */
	public static File getPinterestFile(final String filename) {
		if (filename == null || filename.isEmpty()) {
			return FileLocations.PINTEREST_RSS_FOLDER_FILE;
		} else {
			// Unlike the concatenating getters, the two-argument File constructor inserts the path
			// separator between folder and name.
			return new File(FileLocations.PINTEREST_RSS_FOLDER_PATH, filename);
		}
	}

	/**
	 * Returns a file corresponding to a location for an RSS feed file
	 * <p>
	 * If the filename is null or empty, the feed folder is returned.
	 * 
	 * @param filename
	 *            the name of the feed file
	 * @return the file corresponding to the given file name
	 */
	public static File getFeedFile(final String filename) {
		if (filename == null || filename.isEmpty()) {
			return FileLocations.FEED_RSS_FOLDER_FILE;
		} else {
			return new File(FileLocations.FEED_RSS_FOLDER_PATH, filename);
		}
	}

	/**
	 * Deletes a directory recursively without throwing any exceptions.
	 * <p>
	 * Returns whether the directory was removed successfully. If the operation fails for whatever reason, no exception will be thrown and false
	 * will be returned.
	 * 
	 * @param folder
	 *            the directory to delete
	 * @return whether the directory was removed successfully
	 */
	public static boolean deleteDirectory(final File folder) {
		return FileUtils.deleteQuietly(folder);
	}

	/**
	 * Reads properties and values from a file, closing the file accordingly.
	 * <p>
	 * This method does not throw IO exceptions and does not return null.
	 * 
	 * @param file
	 *            the file to read
	 * @return the read properties
	 */
	public static Properties readProperties(File file) {

		Properties properties = new Properties();
		FileInputStream fileInputStream = null;

		try {

			// A missing file leaves the properties empty. Read errors are printed and whatever was
			// loaded before the error is returned.
			if (file.exists()) {
				fileInputStream = FileUtils.openInputStream(file);
				properties.load(fileInputStream);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (Exception e) {
				}
			}
		}

		return properties;
	}

	/**
	 * Writes the given properties to the given file, creating or replacing a file as needed.
	 * <p>
	 * 
	 * @param properties
	 *            the properties to write out
	 * @param file
	 *            the file to write to - if it exists, it will be delete and replaced
	 * @return true if the operation was successful
	 */
	public static boolean writeProperties(Properties properties, File file) {

		if (properties == null || file == null || file.isDirectory()) {
			return false;
		}

		FileOutputStream fileOutputStream = null;

		try {

			// delete the file if it exists
			if (file.exists()) {
				// The result of the delete is not checked. openOutputStream truncates the file and
				// creates missing parent folders in any case.
				file.delete();
			}

			fileOutputStream = FileUtils.openOutputStream(file);

			// The doubled quote is MessageFormat's escape for a single quote, so the header
			// comment reads "Cook'n " followed by the current version.
			String comments = MessageFormat.format("Cook''n {0}", Version.getCurrentVersion());
			properties.store(fileOutputStream, comments);

		} catch (IOException e) {
			return false;
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (Exception e) {
				}
			}
		}

		// Errors while closing are ignored, so true is returned once store completes without an
		// I/O failure.
		return true;
	}
}
