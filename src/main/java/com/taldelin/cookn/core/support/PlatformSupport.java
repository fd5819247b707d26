package com.taldelin.cookn.core.support;

import com.taldelin.cookn.core.util.Version;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Scanner;

/** 
 * This class is used to supply system information  
 *
 */
public final class PlatformSupport {
	
	private static final String UNK = "unknown";
	
	public static final String OS_NAME = System.getProperty("os.name", UNK);
	//x86, arm?
	public static final String OS_ARCH = System.getProperty("os.arch", UNK);
	
	//NOTE: for windows, look for PROCESSOR_ARCHITECTURE first to find either AMD64, IA64 or x86 
	//NOTE: check for a 32-bit OS on a 64-bit machine using PROCESSOR_ARCHITEW6432
	public static final String WIN_ARCH = System.getenv("PROCESSOR_ARCHITECTURE");
	
	//only in 32-bit OS on a 64-bit architecture
	public static final String WIN_64ARCH = System.getenv("PROCESSOR_ARCHITEW6432");
	
	
	//examples: 10.8.4 (mac), 6.1 (win 7)
	public static final String OS_VERSION = System.getProperty("os.version", UNK);
	
	//value used to determine if this is a 32-bit or 64-bit jvm
	public static final String JVM_ARCH = System.getProperty("sun.arch.data.model", UNK);
	
	//user locale
	public static final String USER_LOCALE_FULL = Locale.getDefault().getDisplayName();
	
	public static final String USER_LOCALE_SHORT = Locale.getDefault().toString();
	
	//username
	public static final String USER_NAME = System.getProperty("user.name", UNK);
	
	/**
	 * Gives the upper-cased language code, such as "EN". If the property is absent, it falls back
	 * to the locale display name.
	 */
	public static final String USER_LANG = System.getProperty("user.language") == null ?
			Locale.getDefault().getDisplayName() : System.getProperty("user.language").toUpperCase();
	
	public static final String JAVA_VERSION = System.getProperty("java.version", UNK);
	
	/**
	 * The doubled quote is MessageFormat's escape for a literal apostrophe. The result looks like
	 * "Cook'n Desktop {version} (Mac OS X/10.8.4_x86_64; JVM/{java}; en_US)".
	 */
	public static final String COOKN_DESKTOP_USER_AGENT = MessageFormat.format("Cook''n Desktop {0} ({1}/{2}_{3}; JVM/{4}; {5})",
			Version.getCurrentVersion().toString(), OS_NAME, OS_VERSION, OS_ARCH, JAVA_VERSION, USER_LOCALE_SHORT);
	
	
	/**
	 * Any OS whose name lacks "mac" counts as Windows, Linux included. Static fields are set in
	 * textual order. On non-Windows systems this means IS_64_BIT_ARCH below runs "uname -m"
	 * through getArch() at class load.
	 */
	private static final boolean IS_WIN = OS_NAME.toLowerCase().contains("mac") ? false : true;
	
	//check for 64 bit JVM
	private static final boolean IS_64_BIT_JVM = JVM_ARCH.toLowerCase().contains("64");
	
	//check for 64 bit OS
	private static final boolean IS_64_BIT_ARCH = 
			IS_WIN ? (WIN_ARCH != null && WIN_ARCH.endsWith("64")) || 
					(WIN_64ARCH != null && WIN_64ARCH.endsWith("64")) : 
						getArch().toLowerCase().contains("64");
	
	
	/**
	 * check to see if we're in test mode
	 */
	private static final boolean TEST_MODE = !System.getProperty("cookn_test_mode", "FALSE").equalsIgnoreCase("false");
	
	private PlatformSupport() {}
	
	/**
	 * True when the cookn_test_mode property holds anything other than "false" (in any case). An
	 * unset property means false.
	 */
	public static boolean isTestMode() {
		return TEST_MODE;
	}
	
	public static boolean isWin() {
		return IS_WIN;
	}
	
	public static boolean isMac() {
		return IS_WIN ? false : true;
	}
	
	public static String platform() {
		return isWin() ? "win" : "mac";
	}
	
	public static String osName() {
		return OS_NAME;
	}
	
	public static String osArchitecture() {
		return OS_ARCH;
	}
	
	public static String osVersion() {
		return OS_VERSION;
	}
	
	public static String userName() {
		return USER_NAME;
	}
	
	public static String userLanguage() {
		return USER_LANG;
	}
	
	public static String userLocale() {
		return USER_LOCALE_FULL;
	}
	
	public static String userLocaleShort() {
		return USER_LOCALE_SHORT;
	}
	
	public static String javaVersion() {
		return JAVA_VERSION;
	}
	
	public static String userAgent() {
		return COOKN_DESKTOP_USER_AGENT;
	}
	
	public static boolean is64BitJvm() {
		return IS_64_BIT_JVM;
	}
	
	public static boolean is32BitJvm() {
		return IS_64_BIT_JVM ? false : true;
	}
	
	public static boolean is64BitArc() {
		return IS_64_BIT_ARCH;
	}
	
	public static boolean is32BitArc() {
		return IS_64_BIT_ARCH ? false : true;
	}
	
	/**
	 * Returns the whole output of "uname -m", since the \A delimiter reads to the end of the
	 * stream; it may end with a newline. No output gives "", and a failure to start the process
	 * gives OS_ARCH.
	 */
	public static String getArch() {
		try {
			Process p = Runtime.getRuntime().exec("uname -m");
			Scanner s = new Scanner(p.getInputStream()).useDelimiter("\\A");
			String value = s.hasNext() ? s.next() : "";
			p.destroy();
			
			return value;
		} catch (IOException e) {
			return OS_ARCH;
		}
	}
}
