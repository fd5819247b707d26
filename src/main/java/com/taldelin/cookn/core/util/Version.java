package com.taldelin.cookn.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * An immutable version in OSGi syntax (major.minor.micro.qualifier, e.g. "13.0.0.v20190101").
 * The current version is the version of this plug-in.
 */
public final class Version implements Comparable<Version> {

	/** The version of this plug-in, or null when it cannot be read. */
	private static final Version CURRENT_VERSION = readCurrentVersion();

	/**
	 * Comparing and printing are delegated to this value, so qualifiers compare as strings:
	 * 13.0.0.v2 sorts after 13.0.0.v10.
	 */
	private final org.osgi.framework.Version version;

	/**
	 * Parses the given version; an empty string gives 0.0.0.
	 * 
	 * @throws IllegalArgumentException if the text is not a valid version
	 */
	public Version(String version) {
		// A null version also gives 0.0.0.
		this.version = org.osgi.framework.Version.parseVersion(version);
	}

	public static Version valueOf(String version) {
		return new Version(version);
	}

	/**
	 * Returns the version of this plug-in: the bundle version when running in the platform,
	 * otherwise the Bundle-Version of the plug-in's manifest. Returns null when neither can be read.
	 */
	public static Version getCurrentVersion() {
		return CURRENT_VERSION;
	}

	public static boolean isVersion11() {
		// True for 11 and every later major, so it is also true on 13.0.0. False when the current
		// version is unknown.
		return isMajorAtLeast(11);
	}

	public static boolean isVersion12() {
		return isMajorAtLeast(12);
	}

	public static boolean isVersion13() {
		return isMajorAtLeast(13);
	}

	/**
	 * True when running on the Oxygen (4.7) platform, whose org.eclipse.core.runtime is 3.13.
	 */
	public static boolean isOxygenVersion() {
		// Reads the runtime bundle's version, not this plug-in's. Outside the platform no bundle
		// is found and the result is false.
		return isRuntimeVersion(13);
	}

	/**
	 * True when running on the Photon (4.8) platform, whose org.eclipse.core.runtime is 3.14.
	 */
	public static boolean isPhotonVersion() {
		return isRuntimeVersion(14);
	}

	public int getMajor() {
		return version.getMajor();
	}

	@Override
	public int compareTo(Version other) {
		// A null other throws NullPointerException.
		return version.compareTo(other.version);
	}

	@Override
	public String toString() {
		return version.toString();
	}

	private static boolean isMajorAtLeast(int major) {
		return CURRENT_VERSION != null && CURRENT_VERSION.getMajor() >= major;
	}

	private static boolean isRuntimeVersion(int minor) {
		Bundle runtime = FrameworkUtil.getBundle(Platform.class);
		// The major must be 3 and the minor must match; the micro part is ignored, so 3.13.500
		// matches 13.
		return runtime != null && runtime.getVersion().getMajor() == 3 && runtime.getVersion().getMinor() == minor;
	}

	private static Version readCurrentVersion() {
		Bundle bundle = FrameworkUtil.getBundle(Version.class);
		if (bundle != null) {
			// Goes through toString and parsing, so both paths apply the same syntax rules.
			return new Version(bundle.getVersion().toString());
		}
		// Outside the platform, read the manifest next to this class, not the first one on the
		// class path.
		URL location = Version.class.getProtectionDomain().getCodeSource().getLocation();
		try (URLClassLoader loader = new URLClassLoader(new URL[] { location }, null);
				InputStream in = loader.getResourceAsStream("META-INF/MANIFEST.MF")) {
			// A missing manifest or a missing Bundle-Version gives null, not 0.0.0.
			String bundleVersion = in == null ? null : new Manifest(in).getMainAttributes().getValue("Bundle-Version");
			// An invalid Bundle-Version throws IllegalArgumentException, which is not caught here
			// and fails the class's static initialization.
			return bundleVersion == null ? null : new Version(bundleVersion);
		} catch (IOException e) {
			return null;
		}
	}
}
