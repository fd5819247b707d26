/*
 * Checks the volume-to-weight conversions of a brand through a full cycle on a freshly started
 * program. A brand is stored with one conversion of a cup to grams. The test then looks up weights
 * for a volume and volumes for a weight, updates the conversion, and deletes it again. A second
 * test shows what a lookup of an unknown conversion id does.
 */
package com.taldelin.cookn.core.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.taldelin.cookn.core.model.Amount;
import com.taldelin.cookn.core.model.Brand;
import com.taldelin.cookn.core.model.Nutrient;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.model.Unit;
import com.taldelin.cookn.core.model.VolumeWeightConversion;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.UnitsService;
import com.taldelin.cookn.core.service.VolumeWeightService;
import com.taldelin.cookn.host.TestHost;

import java.util.ArrayList;
import java.util.Set;

import org.junit.Test;

public class VolumeWeightServiceTest
{
	@Test
	public void cupOfFlourToGramsAndBack() throws Exception
	{
		ServiceFactory factory = TestHost.start();
		UnitsService units = factory.getUnitsService();
		VolumeWeightService conversions = factory.getVolumeWeightConverstionService();
		// The test uses unit ids 6 and 12; the assertions below check that these resolve to the
		// units named "cup" and "gram".
		Unit cup = units.findUnit(6L);
		Unit gram = units.findUnit(12L);

		Brand flour = new Brand();
		flour.setName("Flour");
		flour.setNutrients(new ArrayList<Nutrient>());
		flour.setVolumeWeightConversions(new ArrayList<VolumeWeightConversion>());
		flour.getVolumeWeightConversions().add(conversion(amount("1", cup), amount("125", gram)));
		long flourId = factory.getBrandService().insertBrandToDb(flour, SyncOption.NO_SYNC);
		// The brand is read back because only the stored conversion has a database id, and the
		// later calls need that id.
		VolumeWeightConversion cupOfFlour = factory.getBrandService().findBrand(flourId).getVolumeWeightConversions().iterator().next();
		assertEquals(flourId, conversions.getBrandIdForConversion(cupOfFlour.getId()));

		// A volume of exactly 1 cup finds the single weight of 125 g, and that weight in turn
		// finds 1 cup.
		Set<Amount> weights = conversions.getWeightsForVolume(amount("1", cup));
		assertEquals(1, weights.size());
		Amount weight = weights.iterator().next();
		assertEquals("125", weight.getQuantityString());
		assertEquals("gram", weight.getUnit().getName());
		Amount volume = conversions.getVolumesForWeight(weight).iterator().next();
		assertEquals("1", volume.getQuantityString());
		assertEquals("cup", volume.getUnit().getName());
		// Lookups need the volume to match the stored one; 2 cups does not give 250 g, it gives
		// nothing.
		assertTrue(conversions.getWeightsForVolume(amount("2", cup)).isEmpty());

		// half a cup weighs 60 g now
		cupOfFlour.setVolume(amount("1/2", cup));
		cupOfFlour.setWeight(amount("60", gram));
		// The update returns 1, the one row changed, and the re-read entry holds 1/2 cup = 60 g as
		// fraction and integer strings.
		assertEquals(1, conversions.updateConversionEntry(cupOfFlour, SyncOption.NO_SYNC));
		VolumeWeightConversion stored = conversions.getConversion(cupOfFlour.getId());
		assertEquals("1/2", stored.getVolume().getQuantityString());
		assertEquals("60", stored.getWeight().getQuantityString());
		assertEquals(1, conversions.getAllConversions().size());

		assertEquals(1, conversions.deleteVolumeWeightConversionById(flour, cupOfFlour.getId(), SyncOption.NO_SYNC));
		assertNull(conversions.getConversion(cupOfFlour.getId()));
		// Deleting by id already removed the brand's only conversion, so deleting all entries of
		// the brand then reports 0.
		assertEquals(0, conversions.deleteConversionEntry(flour, SyncOption.NO_SYNC));
	}

	/**
	 * Pins the current result for an id with no stored conversion: the call throws
	 * NullPointerException and does not return an id.
	 */
	@Test
	public void unknownConversionHasNoBrand() throws Exception
	{
		VolumeWeightService conversions = TestHost.start().getVolumeWeightConverstionService();
		try {
			conversions.getBrandIdForConversion(9999L);
			fail();
		} catch (NullPointerException e) {
			// the DAO unboxes the missing brand id
		}
	}

	private static VolumeWeightConversion conversion(Amount volume, Amount weight)
	{
		VolumeWeightConversion conversion = new VolumeWeightConversion();
		conversion.setVolume(volume);
		conversion.setWeight(weight);
		return conversion;
	}

	private static Amount amount(String quantity, Unit unit)
	{
		Amount amount = new Amount();
		amount.setQuantityString(quantity);
		amount.setUnit(unit);
		return amount;
	}
}
