package com.taldelin.cookn.core.util;

import com.taldelin.cookn.core.support.FileLocations;
import com.taldelin.cookn.core.support.FileSupport;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class FeatureUtil {
	/**
	 * The presence of the "features" file marks the migration as done, so this runs only while it
	 * is missing. Creating the file first means the migration is attempted once. If creation
	 * fails, it returns and retries on the next call.
	 */
	public static void verifyFlags() {
		
		// get the feature file
		File fTag = FileSupport.getWorkspaceFile("features");
		if (fTag.exists()) {
			return;
		} else {
			try {
				fTag.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return;
				
			}
			
			// iterate over all existing feature flags, 
			// if we find them, add them to the feature file, delete the old file
		
			List<String> flags = getFlags();
			
			for (String flag : flags) {
				File flagFile = FileSupport.getWorkspaceFile(flag);
				// Each old flag file that exists is appended to the feature file as one line. The
				// old file is deleted only after the write succeeds.
				if (flagFile.exists()) {
					try {
						FileUtils.writeLines(fTag, Arrays.asList( new String[] { flag}), true);
						flagFile.delete();
					} catch (IOException e) {
					    e.printStackTrace();
					}
				}
			}
			
			// clean up the old rank flag file
			File rflag = FileSupport.getWorkspaceFile("rankflag");
			// "rankflag" is deleted without being migrated.
			rflag.delete();
			
		}
	}
	
	/**
	 * Names of the old per-file flags that are migrated into the feature file.
	 * @return
	 */
	private static List<String> getFlags() {
		List<String> flags = new ArrayList<String>();
		flags.add("refreshflag0");
		flags.add("ppreviewflag");
		flags.add("debug");
		flags.add("zeroflag");
		flags.add("emptyingflag");
		flags.add("bookimgflag");
		flags.add("duplicatefoodflag");
		flags.add("cstat");
		flags.add("emptybrflag");
		flags.add("emptyutflag");
		flags.add("ivuflag");
		flags.add("wipecl");
		flags.add("ivbflag");
		flags.add("cloudinviteflag");
		flags.add("rank");
		flags.add("bvm");
		flags.add("mvm");
		flags.add("rtemplate");
		flags.add(FileLocations.FILE_ASSOCIATION_FLAG_PLAT);
		
		return flags;
	}
	
	
	/**
	 * Does nothing until verifyFlags has created the feature file. Existing names are not written
	 * again, so each name stays on one line.
	 */
	public static void createFlag(String name) {
		File fTag = FileSupport.getWorkspaceFile("features");
		if (!fTag.exists()) {
			return;
		} else {
			try {
				List<String> flags = FileUtils.readLines(fTag);
				if (!flags.contains(name)) {
					FileUtils.writeLines(fTag, Arrays.asList( new String[] { name}), true);
				} 
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	public static void deleteFlag(String name) {
		File fTag = FileSupport.getWorkspaceFile("features");
		if (!fTag.exists()) {
			return;
		} else {
			try {
				List<String> flags = FileUtils.readLines(fTag);
				if (flags.contains(name)) {
				    flags.remove(name);
				}
				// Rewrites the whole file with the remaining lines. This runs even when the name
				// was absent.
				FileUtils.writeLines(fTag, flags);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * note:  don't store this return one method to the next, because the features file
	 * could get deleted inbetween method calls.
	 * @param name
	 * @return
	 */
	public static boolean flagExists(String name) {
		File fTag = FileSupport.getWorkspaceFile("features");
		if (!fTag.exists()) {
			return false;
		} else {
			try {
				// Matches whole lines exactly, so case and whitespace must agree.
				List<String> flags = FileUtils.readLines(fTag);
				return flags.contains(name);
			} catch (IOException e) {
			    e.printStackTrace();
				return false;
			}
		}
	}
}
