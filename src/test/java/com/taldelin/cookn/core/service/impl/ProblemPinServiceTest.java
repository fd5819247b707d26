/*
 * Creates a problem pin with a caller-chosen string id, reads it back, and updates its
 * failed-import count and dead-link flag. An unknown id finds nothing, and creating the same pin
 * object again throws a PersistenceException.
 */
package com.taldelin.cookn.core.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.taldelin.cookn.core.model.ProblemPin;
import com.taldelin.cookn.core.persistence.exception.PersistenceException;
import com.taldelin.cookn.core.service.ProblemPinService;
import com.taldelin.cookn.host.TestHost;

import org.junit.Test;

public class ProblemPinServiceTest
{
	@Test
	public void pinRoundTrip() throws Exception
	{
		ProblemPinService pins = TestHost.start().getProblemPinService();
		ProblemPin pin = new ProblemPin();
		pin.setId("pin-4711");
		pin.setNumFailedImports(1);
		pins.createProblemPin(pin);

		ProblemPin found = pins.findProblemPinById("pin-4711");
		assertEquals(Integer.valueOf(1), found.getNumFailedImports());
		// A new pin whose flag was never set reads back as not dead.
		assertFalse(found.isLinkDead());

		found.setNumFailedImports(2);
		found.setLinkDead(true);
		// updateProblem persists both the count and the flag, as the reread object shows.
		pins.updateProblem(found);
		found = pins.findProblemPinById("pin-4711");
		assertEquals(Integer.valueOf(2), found.getNumFailedImports());
		assertTrue(found.isLinkDead());

		assertNull(pins.findProblemPinById("pin-0"));
		// the pin id is the key: a second pin with the same id is refused
		try {
			pins.createProblemPin(pin);
			fail();
		} catch (PersistenceException expected) {
		}
	}
}
