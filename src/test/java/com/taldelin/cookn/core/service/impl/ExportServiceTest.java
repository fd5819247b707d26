/*
 * Runs SQL scripts through the export service and checks their effects through other services on
 * the same host. Each test writes its statements to a temporary file with the script helper and
 * passes that file's path to executeScript. The first test shows that raw INSERT rows, including
 * the UUID they give, become visible to unit and food lookups. The second shows that a bad
 * statement raises a PersistenceException, and which rows before and after it remain.
 */
package com.taldelin.cookn.core.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.taldelin.cookn.core.model.Food;
import com.taldelin.cookn.core.model.Unit;
import com.taldelin.cookn.core.model.UnitType;
import com.taldelin.cookn.core.persistence.exception.PersistenceException;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.host.TestHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class ExportServiceTest
{
	@Test
	public void scriptRowsAreFoundThroughTheServices() throws Exception
	{
		ServiceFactory factory = TestHost.start();
		factory.getExportService().executeScript(script(
				"INSERT INTO UNIT (UUID, NAME, PLURAL_NAME, ABBREVIATION, TYPE, CONVERSION_QUANTITY, CONVERSION_UNIT_ID)"
						+ " VALUES ('0a6c4a07-6a39-4b4e-9e0b-1d2f3a4b5c6d', 'jigger', 'jiggers', 'jig', 0, '0.3', 1);",
				"INSERT INTO FOOD (UUID, NAME, PLURAL_NAME) VALUES ('5e0f1b2c-3d4e-4f50-8a61-72b3c4d5e6f7', 'saffron', 'saffrons');"));

		// Column values map back through the model: TYPE 0 reads as UnitType.VOLUME,
		// CONVERSION_UNIT_ID 1 resolves to the unit named milliliter, and the quantity stays the
		// string 0.3.
		Unit jigger = factory.getUnitsService().findUnitByName("jigger").get(0);
		assertEquals("jiggers", jigger.getPluralName());
		assertEquals(UnitType.VOLUME, jigger.getType());
		assertEquals("milliliter", jigger.getConversionUnit().getName());
		assertEquals("0.3", jigger.getConversionQuantityString());
		Food saffron = factory.getIngredientService().findFoodByPluralName("saffrons").get(0);
		assertEquals("saffron", saffron.getName());
		assertEquals("5e0f1b2c-3d4e-4f50-8a61-72b3c4d5e6f7", saffron.getUuid());
	}

	@Test
	public void failingStatementStopsTheScriptAfterEarlierRowsAreCommitted() throws Exception
	{
		ServiceFactory factory = TestHost.start();
		try
		{
			factory.getExportService().executeScript(script(
					"INSERT INTO UNIT (NAME, TYPE) VALUES ('splash', 0);",
					"INSERT INTO NO_SUCH_TABLE (NAME) VALUES ('x');",
					"INSERT INTO UNIT (NAME, TYPE) VALUES ('smidgen', 0);"));
			// Reached only if executeScript returns normally, which would mean the missing table
			// went unreported.
			fail();
		}
		catch (PersistenceException e)
		{
			// The message is passed as the assertion text, so a failure shows what executeScript
			// actually reported.
			assertTrue(e.getMessage(), e.getMessage().contains("Unable to execute script: file:"));
		}
		// auto-commit keeps the row before the failure; stop-on-error drops the one after it
		assertEquals(1, factory.getUnitsService().findUnitByName("splash").size());
		assertTrue(factory.getUnitsService().findUnitByName("smidgen").isEmpty());
	}

	/**
	 * Joins the lines with newlines into a UTF-8 temp file and returns its absolute path, the form
	 * executeScript takes; the file is not deleted afterwards.
	 */
	private static String script(String... lines) throws Exception
	{
		File file = File.createTempFile("export", ".sql");
		Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
		return file.getAbsolutePath();
	}
}
