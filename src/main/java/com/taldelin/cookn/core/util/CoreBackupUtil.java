/*
 * Backs up the application's data folder into a zip archive. When no name is given, performBackup
 * names the archive from the current time. If a progress monitor is given, it sizes the monitor
 * from file counts. zipContents then walks the data folder recursively and writes each file as an
 * entry under the "data" prefix. Cancelling through the monitor stops the walk, and the partial
 * archive is deleted. The two public path fields are read at each call, so changing them redirects
 * later backups.
 */
package com.taldelin.cookn.core.util;

import com.taldelin.cookn.core.support.FileSupport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;

public class CoreBackupUtil {
	/**
	 * Set once at class load from FileSupport; getBackupFileWithDateTime reads it.
	 */
	public static String backupLocation = FileSupport.getBackupFile().getPath();
	public static String dataPath = FileSupport.getDataFile().getPath();
	private static final String DATA = "data";
	
	public static boolean performBackup() {
		return performBackup(null, null);
	}

	public static boolean performBackup(String outputFileName, IProgressMonitor monitor) {
		// A null or empty name falls back to a file in backupLocation named from the current time.
		if (outputFileName == null || outputFileName.isEmpty()) {
			outputFileName = getBackupFileWithDateTime();
		}
		try {
			File dataFolder = new File(dataPath);
			// A missing data folder makes the backup fail before any archive file is created.
			if (!dataFolder.exists()) {
				return false;
			}
			if(monitor != null) {
				File mediaFolder = FileSupport.getMediaFile();
				// The total work is the number of top-level entries in the data folder, plus the
				// media folder's entries, plus the theme files up to one level deep. zipContents
				// calls worked(1) once for each file it zips.
				int count = dataFolder.list().length;
				if(mediaFolder.exists()) {
					count += (mediaFolder.list().length);
				}
				File themesFolder = FileSupport.getDataFile("themes"); 
				if(themesFolder.exists()) {
					count += getFilesCount(themesFolder);
				}
				monitor.beginTask("Compressing Data...", count);
			}
			File outFile = new File(outputFileName);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outFile)));
			// Entries are named DATA, then the platform separator, then the path inside the data
			// folder, for example data/recipes.db on a system that uses slashes.
			out = zipContents(out, dataFolder, outputFileName, DATA, monitor);
			if(monitor != null) {
				monitor.setTaskName("Compressing Media...");
			}
			out.flush();
			out.close();
			// The stream is closed first so that the file is released before the partial archive
			// is deleted.
			if(monitor != null && monitor.isCanceled()) {
				File f = new File(outputFileName);
				f.delete();
				return false;
			}
			if(monitor != null) {
				monitor.done();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Counts files directly in the folder and in its direct subfolders; deeper levels are skipped.
	 * For example, theme.css plus dark/a.png and dark/b.png gives 3.
	 */
	private static int getFilesCount(File themesFolder) {
		int count = 0;
		if(!themesFolder.exists()) {
			return count;
		}
		for(File file: themesFolder.listFiles()) {
			if(file.isFile()) {
				count++;
			} else if(file.isDirectory()) {
				for(File f : file.listFiles()) {
					if(f.isFile()) {
						count++;
					}
				}
			}
		}
		return count;
	}

	private static String getBackupFileWithDateTime(){
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");
		Calendar cal = Calendar.getInstance();

		// Produces backupLocation/cooknbackup<yyyy-MM-dd_HH.mm.ss>.ckn in local time, so two
		// backups started in the same second get the same name.
		return backupLocation + File.separator + "cooknbackup" + dateFormat.format(cal.getTime()) + ".ckn";
	}

	/**
	 * Adds every file under the folder to out, building each entry name by appending file names to
	 * path, and returns the same stream it was given.
	 */
	private static ZipOutputStream zipContents(ZipOutputStream out, File folder,
			String fileName, String path, IProgressMonitor monitor) throws FileNotFoundException, IOException {
		BufferedInputStream in = null;
		byte data[] = new byte[1024];
		String files[] = folder.list();
		
		for (int i = 0; i < files.length; i++) {
			// Returns at once on cancellation; a parent call finishes its current entry and then
			// returns at its own next check.
			if(monitor != null && monitor.isCanceled()) {
				return out;
			}
			if(monitor != null) {
				monitor.setTaskName("Compressing " + files[i]);
			}
			File f = new File(folder.getPath() + "/" + files[i]);

			try {
				if(f.isDirectory()) {
					// A subfolder extends the entry prefix, so files in images go under data,
					// separator, images.
					zipContents(out, f, fileName, path+File.separator
							+f.getName(), monitor);
				} else {
					in = new BufferedInputStream(new FileInputStream(folder.getPath() + "/" + files[i]), 1000);
					ZipEntry zipEntry = new ZipEntry(path+File.separator+files[i]);
					out.putNextEntry(zipEntry);
					int count;
					// Reads at most 1000 bytes per pass into the 1024-byte buffer and writes
					// exactly the count read.
					while ((count = in.read(data, 0, 1000)) != -1) {
						out.write(data, 0, count);
					}
					out.closeEntry();
					if(monitor !=null) {
						monitor.worked(1);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				// The exception is printed and then rethrown, so the catch in performBackup
				// returns false.
				throw e;
			} finally {
				// Closes the input for each file, including when the copy fails.
				if(in != null) {
					in.close();
				}
			}

		}
		return out;
	}
}
