/*
 * Backs the cloud capture persistence contract with lookups into the local unit and ingredient
 * services. The two dictionaries act as maps to callers but answer only containsKey and get. Each
 * call queries the services through ServiceFactory instead of holding entries, so results follow
 * whatever the services return at call time. The load methods create one dictionary of each kind
 * per instance on first use and return that same object afterwards. Capture results are only
 * written to the log, and fixed results are neither stored nor found.
 */
package com.taldelin.cookn.core.capture;

import com.taldelin.cloud.model.capture.Recipe;
import com.taldelin.cloud.model.capture.RecipeFormat;
import com.taldelin.cloud.persistence.capture.CapturePersistenceService;
import com.taldelin.cookn.core.model.Food;
import com.taldelin.cookn.core.model.Unit;
import com.taldelin.cookn.core.service.IngredientService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.UnitsService;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CapturePersistenceServiceImpl implements CapturePersistenceService 
{
	private static final Logger LOG = Logger.getLogger(CapturePersistenceServiceImpl.class.getName());
		
	/**
	 * Read-only map base: every Map method except containsKey and get throws
	 * UnsupportedOperationException, so callers must not iterate, size or modify these
	 * dictionaries.
	 */
	private static abstract class AbstractDictionary implements Map<String, Object>
	{
		@Override
		public void clear() {
			throw new UnsupportedOperationException("This method is not implemented.");
		}

		@Override
		public boolean containsValue(Object value) {
			throw new UnsupportedOperationException("This method is not implemented.");
		}

		@Override
		public Set<Map.Entry<String, Object>> entrySet() {
			throw new UnsupportedOperationException("This method is not implemented.");
		}

		@Override
		public boolean isEmpty() {
			throw new UnsupportedOperationException("This method is not implemented.");
		}

		@Override
		public Set<String> keySet() {
			throw new UnsupportedOperationException("This method is not implemented.");
		}

		@Override
		public Object put(String key, Object value) {
			throw new UnsupportedOperationException("This method is not implemented.");
		}

		@Override
		public void putAll(Map<? extends String, ? extends Object> map) {
			throw new UnsupportedOperationException("This method is not implemented.");
		}

		@Override
		public Object remove(Object key) {
			throw new UnsupportedOperationException("This method is not implemented.");
		}

		@Override
		public int size() {
			throw new UnsupportedOperationException("This method is not implemented.");
		}

		@Override
		public Collection<Object> values() {
			throw new UnsupportedOperationException("This method is not implemented.");
		}				
	}
	
	/**
	 * Resolves unit text by trying name, then abbreviation, then plural name; the first non-empty
	 * result list decides.
	 */
	private static class UnitDictionary extends AbstractDictionary
	{
		@Override
		public boolean containsKey(Object key) {
			
			UnitsService unitService = ServiceFactory.getInstance().getUnitsService();

			// The key must be non-null because toString is called on it. containsKey follows the
			// same query order as get below, so a caller that checks first and then fetches runs
			// the queries twice.
			List<Unit> units = unitService.findUnitByName(key.toString());
			List<Unit> testUnits;

			if (!units.isEmpty()) {
				return true;
			}
			
			testUnits = unitService.findUnitByAbbrv(key.toString());
			if (!testUnits.isEmpty()) {
				return true;
			}
			
			testUnits = unitService.findUnitByPluralName(key.toString());
			if (!testUnits.isEmpty()) {
				return true;
			}
			
			return false;
		}

		@Override
		public Object get(Object key) {
			
			UnitsService unitService = ServiceFactory.getInstance().getUnitsService();

			// Returns the first unit of the first non-empty list; for example, "tbsp" with no name
			// match but an abbreviation match yields that abbreviation list's first unit. Returns
			// null when all three lists are empty.
			List<Unit> units = unitService.findUnitByName(key.toString());
			List<Unit> testUnits;

			if (!units.isEmpty()) {
				return units.get(0);
			}
			
			testUnits = unitService.findUnitByAbbrv(key.toString());
			if (!testUnits.isEmpty()) {
				return testUnits.get(0);
			}
			
			testUnits = unitService.findUnitByPluralName(key.toString());
			if (!testUnits.isEmpty()) {
				return testUnits.get(0);
			}
			
			return null;
		}
		
	}
	
	/**
	 * Same scheme for foods, with two steps: name, then plural name.
	 */
	private static class FoodDictionary extends AbstractDictionary
	{
		@Override
		public boolean containsKey(Object key) {

			IngredientService ingredientService = ServiceFactory.getInstance().getIngredientService(); 
			
			List<Food> foods = ingredientService.findFoodByName(key.toString());
			List<Food> ffoods;
			
			if (!foods.isEmpty()) {
				return true;
			}
			
			ffoods = ingredientService.findFoodByPluralName(key.toString());
			if (!ffoods.isEmpty()) {
				return true;
			}
			
			return false;			
		}

		@Override
		public Object get(Object key) {
			
			IngredientService ingredientService = ServiceFactory.getInstance().getIngredientService(); 
			
			// Returns element zero of the first non-empty list, or null after both queries come
			// back empty.
			List<Food> foods = ingredientService.findFoodByName(key.toString());
			List<Food> ffoods;
			
			if (!foods.isEmpty()) {
				return foods.get(0);
			}
			
			ffoods = ingredientService.findFoodByPluralName(key.toString());
			if (!ffoods.isEmpty()) {
				return ffoods.get(0);
			}
			
			return null;			
		}
		
	}

	/**
	 * Created lazily and then reused; the synchronized loaders keep two threads from building
	 * separate instances.
	 */
	private Map<String, Object> foodDict = null;
	private Map<String, Object> unitDict = null;
	
	public CapturePersistenceServiceImpl() 
	{
		
	}

	@Override
	public synchronized Map<String, Object> loadFoodsDictionary() 
	{
		if (foodDict == null) {
			foodDict = new FoodDictionary();
		}
		return foodDict;
	}
	
	@Override
	public synchronized Map<String, Object> loadUnitsDictionary() 
	{	
		if (unitDict == null) {
			unitDict = new UnitDictionary();			
		}
		return unitDict;		
	}

	/**
	 * Returns null for every key.
	 */
	@Override
	public String findFixedCaptureResult(String key) 
	{
		return null;
	}

	/**
	 * Writes one INFO log line per capture; nothing is persisted.
	 */
	@Override
	public void storeCaptureResult(String url, String jsonResult, Recipe recipe) 
	{
		if (LOG.isLoggable(Level.INFO)) {
			// A null recipe is logged with format UNKNOWN instead of being dereferenced.
			RecipeFormat format = (recipe == null ? RecipeFormat.UNKNOWN : recipe.getFormat());
			LOG.info(MessageFormat.format("capture URL: {0}; result code: {1}; recipe format: {2}", url, jsonResult, format));
		}
	}

	@Override
	public void storeFixedCaptureResult(String key, String json) 
	{
	}
	
}
