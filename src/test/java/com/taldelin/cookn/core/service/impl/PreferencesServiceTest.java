/*
 * Checks that the properties-backed preferences service keeps typed values and their defaults
 * across a restart. Values are set and read through one service, then written with
 * storePreferences to cknprefs.properties in the host workspace. Fresh
 * StandardPropertiesPreferencesService instances load that file when constructed and read the
 * values back. Removals by prefix likewise reach a later instance only after another store.
 */
package com.taldelin.cookn.core.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.taldelin.cookn.core.service.PreferencesService;
import com.taldelin.cookn.host.TestHost;

import java.io.File;

import org.junit.Test;

public class PreferencesServiceTest
{
	@Test
	public void preferencesSurviveARestart() throws Exception
	{
		PreferencesService prefs = TestHost.start().getPreferencesService();
		prefs.setValue("recipe.font", "Georgia");
		prefs.setValue("recipe.size", 14);
		// Setting a default after the value leaves the value at 14; isDefault is false because 14
		// differs from the default 12.
		prefs.setDefault("recipe.size", 12);
		prefs.setValue("view.ratio", 1.5d);
		prefs.setValue("sync.auto", Boolean.TRUE);
		assertEquals(Integer.valueOf(14), prefs.getInteger("recipe.size"));
		assertEquals(Integer.valueOf(12), prefs.getIntegerDefault("recipe.size"));
		assertFalse(prefs.isDefault("recipe.size"));
		// unknown names read as the defaults
		assertEquals("", prefs.getString("recipe.colour"));
		// An unknown integer reads as INTEGER_DEFAULT unless a fallback is passed, as with 7, and
		// it counts as default.
		assertEquals(PreferencesService.INTEGER_DEFAULT, prefs.getInteger("recipe.width"));
		assertEquals(Integer.valueOf(7), prefs.getInteger("recipe.width", 7));
		assertTrue(prefs.isDefault("recipe.width"));

		assertTrue(prefs.storePreferences());
		assertTrue(new File(TestHost.workspace(), "cknprefs.properties").isFile());

		// next start: a new service loads cknprefs.properties
		PreferencesService next = new StandardPropertiesPreferencesService();
		assertEquals("Georgia", next.getString("recipe.font"));
		assertEquals(Integer.valueOf(14), next.getInteger("recipe.size"));
		// The default 12 is stored along with the value and survives the reload too.
		assertEquals(Integer.valueOf(12), next.getIntegerDefault("recipe.size"));
		assertEquals(Double.valueOf(1.5d), next.getDouble("view.ratio"));
		assertTrue(next.getBoolean("sync.auto"));

		// a string read as another type: Boolean.valueOf gives false, Integer.valueOf throws
		assertFalse(next.getBoolean("recipe.font"));
		try {
			next.getInteger("recipe.font");
			fail();
		} catch (NumberFormatException expected) {
		}

		// Returns true here, where two keys carry the prefix, and false for print., which matches
		// no key.
		assertTrue(next.removePreferencesWithPrefix("recipe."));
		assertFalse(next.removePreferencesWithPrefix("print."));
		assertTrue(next.storePreferences());
		PreferencesService third = new StandardPropertiesPreferencesService();
		assertFalse(third.contains("recipe.font"));
		assertFalse(third.contains("recipe.size"));
		// Only keys under recipe. were dropped; sync.auto survives the second store and reload.
		assertTrue(third.contains("sync.auto"));
	}
}
