/*
 * Checks parsing, comparison and formatting of versions, and that the running plug-in reports
 * major version 13.
 */
package com.taldelin.cookn.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTest
{
	@Test
	public void parsesAndComparesOsgiVersions()
	{
		Version v9 = Version.valueOf("9.0.0.v20090901-final");
		assertEquals(9, v9.getMajor());
		assertTrue(v9.compareTo(new Version("13.0.1")) < 0);
		// Versions differ in the third part, so 13.0.1 ranks above 13.0.0 whatever the qualifier.
		// A bare "13" fills the missing parts with zeros.
		assertTrue(new Version("13.0.1").compareTo(new Version("13.0.0.qualifier")) > 0);
		assertEquals("13.0.0", new Version("13").toString());
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesWhatIsNoVersion()
	{
		new Version("thirteen");
	}

	@Test
	public void theCurrentVersionIsThePluginVersion()
	{
		assertEquals(13, Version.getCurrentVersion().getMajor());
		assertTrue(Version.isVersion13());
	}
}
