/*
 * Turns one down-synced Brand JSON string into a stored brand: processJson deserializes it, hands
 * the result to processModel, and on any failure appends the raw JSON to the brand error file.
 * processModel first skips brands marked for deletion or lacking a name, then replaces a group or
 * unit that has no id with a locally created and looked-up copy. Every group, unit and brand write
 * here uses SyncOption.NO_SYNC. A brand without an id is inserted; one with an id is stored after
 * its nutrients take the ids of matching stored nutrients.
 */
package com.taldelin.cookn.sync.processor;

import com.taldelin.cookn.core.model.Brand;
import com.taldelin.cookn.core.model.Group;
import com.taldelin.cookn.core.model.Nutrient;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.model.Unit;
import com.taldelin.cookn.core.model.VolumeWeightConversion;
import com.taldelin.cookn.core.service.BrandService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.SyncService;
import com.taldelin.cookn.core.service.UnitsService;
import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.sync.json.JsonSerialization;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class BrandSyncModelProcessor extends AbstractSyncModelProcessor<Brand> 
{
	private final Logger LOG = Logger.getLogger("ModelProcessor");
	
    private JsonSerialization<Brand> serialization;
    
    public void setSerialization(final JsonSerialization<Brand> serialization)
    {
        this.serialization = serialization;
    }

	/**
	 * Returns true only when processModel returns true; a null deserialization or any exception,
	 * including one thrown inside processModel, yields false.
	 */
	@Override
	public boolean processJson(String json)
	{
	
		boolean result = false;
		
		try
        {
			Brand model = this.serialization.deserialize(json);
			if(model != null)
			{
				result = processModel(model);
			}
			else
			{
				LOG.error(MessageFormat.format("Unable to deserialize Brand {0}", json));
			}
        }
        catch(Exception e)
        {
        	result = false;
        	LOG.error(MessageFormat.format("Exception processing Brand {0}", json), e);
        }
        
        // Every false outcome is appended to dnsync_error_brand.json through logError, whose file
        // name uses the lowercased model type name.
        if(result == false)
        {
        	// toss it in the bucket
        	logError(json, SyncModelType.BRAND);
        	
    		LOG.warn("Unable to process Brand; logged to error file");
        }
        

		return result;
	}

	@Override
	protected boolean processModel(Brand model) {
		
		if(model == null)
		{
			return false;
		}
		
		SyncService syncService = ServiceFactory.getInstance().getSyncService();
        
        // A brand already marked for deletion locally counts as handled and returns true, so it is
        // neither stored nor written to the error file.
        if(syncService.isMarkedForDeletion(model.getUuid(), SyncModelType.BRAND))
        {
        	return true;
        }

        // a brand without a name is skipped
        if(model.getName()==null || model.getName().isEmpty())
        {
        	// Returning true here also keeps nameless brands out of the error file.
        	return true;
        }

        BrandService brandService = ServiceFactory.getInstance().getBrandService();
        
        if(model.getGroup() != null)
        {
        	// A group with no id is created, then fetched back by name to pick up its stored form;
        	// the first match wins, and with no match the brand is left without a group.
        	if(model.getGroup().getId() == null)
        	{
        		brandService.createGroup(model.getGroup(), SyncOption.NO_SYNC);
        	
       	 		List<Group> groups = brandService.findGroupByName(model.getGroup().getName());
       	 		if(groups.size() > 0)
       	 		{
       	 			model.setGroup(groups.get(0));
       	 		}
       	 		else
       	 		{
       	 			model.setGroup(null);
       	 		}
        	}

        }

        UnitsService unitService = ServiceFactory.getInstance().getUnitsService();
    		
		// Same create-then-find-by-name step for the package size unit; only a unit lacking an id
		// is touched, so a unit that already has an id passes through unchanged.
		if(model.getPackageSize() != null && 
				model.getPackageSize().getUnit() != null && 
				model.getPackageSize().getUnit().getId()==null)
		{
			unitService.addUnit(model.getPackageSize().getUnit(), SyncOption.NO_SYNC);
			
       	 	List<Unit> units = unitService.findUnitByName(model.getPackageSize().getUnit().getName());
       	 	if(units.size() > 0)
       	 	{
       	 		model.getPackageSize().setUnit(units.get(0));
       	 	}
       	 	else
       	 	{
       	 		model.getPackageSize().setUnit(null);
       	 	}

		}
		
		// The serving size unit is resolved the same way as the package size unit.
		if(model.getServingSize() != null && 
				model.getServingSize().getUnit() != null && 
				model.getServingSize().getUnit().getId()==null)
		{
			unitService.addUnit(model.getServingSize().getUnit(), SyncOption.NO_SYNC);
			List<Unit> units = unitService.findUnitByName(model.getServingSize().getUnit().getName());
       	 	if(units.size() > 0)
       	 	{
       	 		model.getServingSize().setUnit(units.get(0));
       	 	}
       	 	else
       	 	{
       	 		model.getServingSize().setUnit(null);
       	 	}

		}

        if(model.getVolumeWeightConversions() != null)
        {
        	// The conversions are copied into a new list, with the volume and weight unit of each
        	// resolved as above, and that list replaces the brand's collection.
        	List<VolumeWeightConversion> convSet = new ArrayList<VolumeWeightConversion>();
        	Iterator<VolumeWeightConversion> conversions = model.getVolumeWeightConversions().iterator();
        	while(conversions.hasNext())
        	{
        		VolumeWeightConversion conv = conversions.next();
        		
	    		if(conv.getVolume() != null && conv.getVolume().getUnit() != null && conv.getVolume().getUnit().getId()==null)
	    		{
	    			unitService.addUnit(conv.getVolume().getUnit(), SyncOption.NO_SYNC);
	    			List<Unit> units = unitService.findUnitByName(conv.getVolume().getUnit().getName());
	           	 	if(units.size() > 0)
	           	 	{
	           	 		conv.getVolume().setUnit(units.get(0));
	           	 	}
	           	 	else
	           	 	{
	           	 		conv.getVolume().setUnit(null);
	           	 	}

	    		}

	    		if(conv.getWeight() != null && conv.getWeight().getUnit() != null && conv.getWeight().getUnit().getId()==null)
	    		{
	    			unitService.addUnit(conv.getWeight().getUnit(), SyncOption.NO_SYNC);
	    			List<Unit> units = unitService.findUnitByName(conv.getWeight().getUnit().getName());
	           	 	if(units.size() > 0)
	           	 	{
	           	 		conv.getWeight().setUnit(units.get(0));
	           	 	}
	           	 	else
	           	 	{
	           	 		conv.getWeight().setUnit(null);
	           	 	}

	    		}
        		
        		convSet.add(conv);
        	}
        	model.setVolumeWeightConversions(convSet);
        }

   		// With no id the brand is inserted; otherwise the stored brand is loaded by id so its
   		// nutrient ids can be reused before storing.
   		if(model.getId()==null)
		{
			brandService.insertBrandToDb(model, SyncOption.NO_SYNC);
		}
		else
		{
			// reuse the ids of stored nutrients that have the same type name
			List<Nutrient> nutrients = (List<Nutrient>)model.getNutrients();
			// For each incoming nutrient, the first stored nutrient whose type name is equal gives
			// its id, e.g. an incoming Protein nutrient takes the id of the stored Protein entry;
			// an incoming nutrient with no match keeps its own id.
			Brand brand = brandService.findBrand(model.getId());
			List<Nutrient> brand_nutrients = (List<Nutrient>)brand.getNutrients();
			if(nutrients != null && !nutrients.isEmpty())
			{
				for(Nutrient nutrient : nutrients)
				{
					if(brand_nutrients != null && !brand_nutrients.isEmpty())
					{
						for(Nutrient brand_nutrient : brand_nutrients)
						{
							if(brand_nutrient.getType()!=null&&nutrient.getType()!=null&&nutrient.getType().getName().equals(brand_nutrient.getType().getName()))
							{
								nutrient.setId(brand_nutrient.getId());
								break;
							}
						}
					}
				}
			}
			
			brandService.storeBrandToDatastore(model, SyncOption.NO_SYNC);
		}

        // Every path past the early checks returns true; failures surface only as exceptions,
        // which processJson catches.
        return true;
		
	}

}
