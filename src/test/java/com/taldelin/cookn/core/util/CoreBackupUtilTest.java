/*
 * Checks that a backup is a zip archive of the workspace data folder. The test adds a media file
 * and makes sure the backup folder exists. It then takes the one file that the backup call added
 * and compares its entries with every regular file under the data folder, each named under
 * "data/". The archive is deleted at the end.
 */
package com.taldelin.cookn.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taldelin.cookn.core.support.FileLocations;
import com.taldelin.cookn.core.support.FileSupport;
import com.taldelin.cookn.host.TestHost;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class CoreBackupUtilTest
{
	@Test
	public void backupHoldsTheWorkspaceDataFiles() throws Exception
	{
		TestHost.start();
		File data = new File(TestHost.workspace(), "data");
		assertEquals(data.getAbsolutePath(), CoreBackupUtil.dataPath);
		// Backups go to a folder next to the workspace, not inside it.
		assertEquals(new File(TestHost.workspace().getAbsoluteFile().getParentFile(), FileLocations.BACKUP_FOLDER_NAME).getPath(), CoreBackupUtil.backupLocation);
		byte[] photo = {(byte) 0xff, (byte) 0xd8, 7, 7};
		Files.write(new File(FileSupport.getMediaFile(), "lentils.jpg").toPath(), photo);
		// nothing in the plug-in makes the backup folder (but on the Mac)
		FileSupport.getBackupFile().mkdirs();
		// Files already in the backup folder are noted first, so exactly one new file can be
		// picked out afterwards.
		List<String> before = Arrays.asList(FileSupport.getBackupFile().list());

		assertTrue(CoreBackupUtil.performBackup());
		List<File> made = new ArrayList<File>();
		for (File file : FileSupport.getBackupFile().listFiles()) if (!before.contains(file.getName())) made.add(file);
		assertEquals(1, made.size());
		// The name is "cooknbackup" followed by the date, an underscore and the time in hours,
		// minutes and seconds separated by dots, with the extension ".ckn".
		assertTrue(made.get(0).getName().matches("cooknbackup\\d{4}-\\d\\d-\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d\\.ckn"));
		try (ZipFile zip = new ZipFile(made.get(0)))
		{
			TreeSet<String> names = new TreeSet<String>();
			for (ZipEntry entry : Collections.list(zip.entries())) names.add(entry.getName());
			TreeSet<String> expected = new TreeSet<String>();
			Files.walk(data.toPath()).filter(Files::isRegularFile).forEach(p -> expected.add("data/" + data.toPath().relativize(p)));
			assertEquals(expected, names);
			assertTrue(names.contains("data/media/lentils.jpg"));
			assertTrue(names.contains("data/dvodb.script"));
			// The four photo bytes come back from the archive unchanged.
			assertArrayEquals(photo, IOUtils.toByteArray(zip.getInputStream(zip.getEntry("data/media/lentils.jpg"))));
		}
		finally
		{
			made.get(0).delete();
		}
	}
}
