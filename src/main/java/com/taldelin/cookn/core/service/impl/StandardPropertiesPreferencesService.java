/*
 * Backs the preferences service with one properties file in the workspace, loaded lazily into a
 * Preferences map on first access and rewritten whole on save. Typed setters format values with
 * the wrapper's toString and tag new entries with a type; typed getters parse with valueOf, and a
 * missing name yields the passed or service-wide default. Removal only marks entries.
 * storePreferences writes every unmarked entry as up to four suffixed properties and then reloads
 * from the file, which drops deleted entries and rebuilds every object.
 */
package com.taldelin.cookn.core.service.impl;

import com.taldelin.cookn.core.persistence.exception.PersistenceException;
import com.taldelin.cookn.core.service.PreferencesService;
import com.taldelin.cookn.core.support.FileSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Preferences are stored within a java.util.Properties object.  The 
 * properties file is stored into the workspace.
 *
 */
public class StandardPropertiesPreferencesService implements PreferencesService
{
	/**
	 * Suffixes added to a preference name to form its keys in the file; e.g. name "font" of type
	 * INTEGER becomes "font.PKEY"=font and "font.PTYPE"=INTEGER, plus value and default keys when
	 * those are set.
	 */
	private static final String COOKN_PREFS_KEY = ".PKEY";
	private static final String COOKN_PREFS_TYPE = ".PTYPE";
	private static final String COOKN_PREFS_VALUE = ".PVALUE";
	private static final String COOKN_PREFS_DEFAULT = ".PDEFAULT";
	private static final String PREFERENCES_STORE_FILENAME="cknprefs.properties";
	
	/**
	 * Null until first accessed; getPreferences loads it, while hasChanged and storePreferences
	 * read the field directly so that they never trigger a load.
	 */
	private Preferences preferences;
	
	@Override
	public String getString(String name)
	{
		Preferences preferences = getPreferences();
		Preference preference = preferences.get(name);
		// A missing name yields the empty string; a present one yields its value or, if that is
		// null, its default.
		return preference == null ? "" : preference.getValue();
	}

	@Override
	public String getString(String name, String defaultValue)
	{
		Preferences preferences = getPreferences();
		Preference preference = preferences.get(name);
		return preference == null ? defaultValue : preference.getValue();
	}

	@Override
	public String getStringDefault(String name)
	{
		Preferences preferences = getPreferences();
		Preference preference = preferences.get(name);
		return preference == null ? "" : preference.getDefaultValue();
	}


	@Override
	public Boolean getBoolean(String name)
	{
		Preferences preferences = getPreferences();
		Preference preference = preferences.get(name);
		// Boolean.valueOf yields false for any text other than "true" in any case, so an odd
		// stored value never throws here.
		return preference == null ? BOOLEAN_DEFAULT : Boolean.valueOf(preference.getValue());
	}

	@Override
	public Boolean getBoolean(String name, Boolean defaultValue)
	{
		Preferences preferences = getPreferences();
		Preference preference = preferences.get(name);
		return preference == null ? defaultValue : Boolean.valueOf(preference.getValue());
	}

	@Override
	public Boolean getBooleanDefault(String name)
	{
		Preferences preferences = getPreferences();
		Preference preference = preferences.get(name);
		return preference == null ? BOOLEAN_DEFAULT : Boolean.valueOf(preference.getDefaultValue());
	}


	@Override
	public Integer getInteger(String name)
	{
		Preferences preferences = getPreferences();
		Preference preference = preferences.get(name);
		// Integer.valueOf throws NumberFormatException when the stored text is not an integer,
		// including the empty string that a STRING entry gets as its fallback default.
		return preference == null ? INTEGER_DEFAULT : Integer.valueOf(preference.getValue());
	}

	@Override
	public Integer getInteger(String name, Integer defaultValue)
	{
		Preferences preferences = getPreferences();
		Preference preference = preferences.get(name);
		return preference == null ? defaultValue : Integer.valueOf(preference.getValue());
	}

	@Override
	public Integer getIntegerDefault(String name)
	{
		Preferences preferences = getPreferences();
		Preference preference = preferences.get(name);
		return preference == null ? INTEGER_DEFAULT : Integer.valueOf(preference.getDefaultValue());
	}

	
	@Override
	public Long getLong(String name)
	{
		Preferences preferences = getPreferences();
		Preference preference = preferences.get(name);
		return preference == null ? LONG_DEFAULT : Long.valueOf(preference.getValue());
	}

	@Override
	public Long getLong(String name, Long defaultValue)
	{
		Preferences preferences = getPreferences();
		Preference preference = preferences.get(name);
		return preference == null ? defaultValue : Long.valueOf(preference.getValue());
	}

	@Override
	public Long getLongDefault(String name)
	{
		Preferences preferences = getPreferences();
		Preference preference = preferences.get(name);
		return preference == null ? (long) INTEGER_DEFAULT : Long.valueOf(preference.getDefaultValue()).longValue();
	}

	
	@Override
	public Double getDouble(String name)
	{
		Preferences preferences = getPreferences();
		Preference preference = preferences.get(name);
		// Double.valueOf likewise throws NumberFormatException on text that does not parse.
		return preference == null ? DOUBLE_DEFAULT : Double.valueOf(preference.getValue());
	}

	@Override
	public Double getDouble(String name, Double defaultValue)
	{
		Preferences preferences = getPreferences();
		Preference preference = preferences.get(name);
		return preference == null ? defaultValue : Double.valueOf(preference.getValue());
	}

	@Override
	public Double getDoubleDefault(String name)
	{
		Preferences preferences = getPreferences();
		Preference preference = preferences.get(name);
		return preference == null ? DOUBLE_DEFAULT : Double.valueOf(preference.getDefaultValue());
	}
	
	
	@Override
	public Float getFloat(String name)
	{
		Preferences preferences = getPreferences();
		Preference preference = preferences.get(name);
		return preference == null ? FLOAT_DEFAULT : Float.valueOf(preference.getValue());
	}

	@Override
	public Float getFloat(String name, Float defaultValue)
	{
		Preferences preferences = getPreferences();
		Preference preference = preferences.get(name);
		return preference == null ? defaultValue : Float.valueOf(preference.getValue());
	}

	@Override
	public Float getFloatDefault(String name)
	{
		Preferences preferences = getPreferences();
		Preference preference = preferences.get(name);
		return preference == null ? FLOAT_DEFAULT : Float.valueOf(preference.getDefaultValue());
	}
	
	
	@Override
	public boolean isDefault(String name)
	{
		Preferences preferences = getPreferences();
		Preference preference = preferences.get(name);
		if(preference != null)
		{
			return preference.isDefault();
		}
		//If we don't have a preference object, defaults are being used.
		return true;
	}
	
	@Override
	public void setToDefault(String name)
	{
		Preferences preferences = getPreferences();
		Preference preference = preferences.get(name);
		// Unknown names are ignored, so no entry is created here.
		if(preference != null)
		{
			preference.setToDefault();
		}
	}
	
	@Override
	public boolean contains(String name)
	{
		Preferences preferences = getPreferences();
		return preferences.contains(name);
	}
	
	@Override
	public void setValue(String name,String value)
	{
		// Plain strings are tagged STRING, but the type only takes effect when the name is new.
		setValue(name,value,PreferenceType.STRING);
	}

	@Override
	public void setDefault(String name, String value)
	{
		setDefault(name,value,PreferenceType.STRING);
	}
	
	@Override
	public void setValue(String name,Boolean value)
	{
		// A null argument passes through as null, which clears an existing entry's value so that
		// reads fall back to its default.
		setValue(name,(value == null ? null : Boolean.toString(value)),PreferenceType.BOOLEAN);
	}

	@Override
	public void setDefault(String name, Boolean value)
	{
		setDefault(name,(value == null ? null : Boolean.toString(value)),PreferenceType.BOOLEAN);
	}
	
	@Override
	public void setValue(String name,Integer value)
	{
		setValue(name,(value == null ? null : Integer.toString(value)),PreferenceType.INTEGER);
	}

	@Override
	public void setDefault(String name, Integer value)
	{
		setDefault(name,(value == null ? null : Integer.toString(value)),PreferenceType.INTEGER);
	}
	
	@Override
	public void setValue(String name,Long value)
	{
		setValue(name,(value == null ? null : Long.toString(value)),PreferenceType.LONG);
	}

	@Override
	public void setDefault(String name, Long value)
	{
		setDefault(name,(value == null ? null : Long.toString(value)),PreferenceType.LONG);
	}
	
	@Override
	public void setValue(String name,Double value)
	{
		setValue(name,(value == null ? null : Double.toString(value)),PreferenceType.DOUBLE);
	}

	@Override
	public void setDefault(String name, Double value)
	{
		setDefault(name,(value == null ? null : Double.toString(value)),PreferenceType.DOUBLE);
	}
	
	@Override
	public void setValue(String name,Float value)
	{
		setValue(name,(value == null ? null : Float.toString(value)),PreferenceType.FLOAT);
	}

	@Override
	public void setDefault(String name, Float value)
	{
		setDefault(name,(value == null ? null : Float.toString(value)),PreferenceType.FLOAT);
	}

	@Override
	public boolean isInitialized()
	{
		//Nothing to do for this service.
		return true;
	}

	@Override
	public boolean hasChanged()
	{
		// With nothing loaded nothing can have changed, so answer false rather than reading the
		// file.
		if(preferences == null){
			return false;
		}
		return preferences.hasChanged();
	}

	@Override
	public boolean removePreference(String name)
	{
		Preferences preferences = getPreferences();
		Preference preference = preferences.get(name);
		if(preference != null){
			// Only flags the entry; the getters still return it until the next store reloads from
			// the file.
			preference.markDeleted();
			return true;
		}
		return false;
	}

	@Override
	public boolean removePreferencesWithPrefix(String prefix)
	{
		boolean removed = false;
		if(prefix != null){
			Preferences preferences = getPreferences();
			for(Preference pref : preferences.values()){
				// Matching uses startsWith, so an empty prefix marks every entry.
				if(pref.name != null && pref.name.startsWith(prefix)){
					pref.markDeleted();
					removed = true;
				}
			}
		}
		return removed;
	}

	@Override
	public boolean storePreferences()
	{
		boolean stored = false;
		// Nothing is written unless a load has happened and at least one entry has changed.
		if(preferences != null && preferences.hasChanged() && isInitialized())
		{
			Properties prefStore = new Properties();
			for(Preference preference : preferences.values()){
				if(!preference.delete){
					addPreference(preference,prefStore);
				}
			}
			// Only entries not marked deleted were added above, so the written file omits them.
			persistPreferences(prefStore);
			prefStore.clear();
			prefStore = null;
			// Rebuilds the map from what was just written; the new objects start with hasChanged
			// set, and entries obtained before the store no longer belong to the map.
			loadPreferences();  
			stored = true;
		}
		return stored;
	}

	//***************************** HELPER METHODS *****************************//
	
	/**
	 * Set does not affect the value(may affect hasChanged). 
	 * @param name
	 * @param value
	 */
	private void setDefault(String name, String value, PreferenceType type)
	{
		// Null names are ignored rather than stored.
		if(name == null){
			return;
		}
		Preferences preferences = getPreferences();
		// An existing entry keeps its own type; the type argument is used only when creating one.
		if(preferences.contains(name)){
			Preference preference = preferences.get(name);
			preference.setDefaultValue(value);
		}else{
			// new preference that only has a default, no value yet
			Preference preference = new Preference(name, type, null, value, false);
			preferences.put(name, preference);
		}
	}

	/**
	 * Set does not affect the default(may affect hasChanged). 
	 * @param name
	 * @param value
	 * @param type
	 */
	private void setValue(String name, String value, PreferenceType type)
	{
		if(name == null){
			return;
		}
		Preferences preferences = getPreferences();
		if(preferences.contains(name)){
			Preference preference = preferences.get(name);
			preference.setValue(value);
		}else{
			// new preference; its default is derived from the type
			Preference preference = new Preference(name, type, value, null, false);
			preferences.put(name, preference);
		}
	}

	/**
	 * Loads the preferences from the persistent store on first use.
	 * @return
	 */
	private Preferences getPreferences()
	{
		// Loads once; after this the field is never null again.
		if(preferences == null){
			loadPreferences();
		}
		return preferences;
	}

	/**
	 * Add preference to properties store.
	 * @param preference
	 * @param prefStore
	 * @return
	 */
	private boolean addPreference(Preference preference, Properties prefStore)
	{
		//Up to four(4) entries in store represent a single preference.
		prefStore.put(preference.name+COOKN_PREFS_KEY, preference.name);
		// The type is saved by its enum name so that forValue can read it back.
		prefStore.put(preference.name+COOKN_PREFS_TYPE, preference.type.name());
		// Properties cannot hold null values; a missing entry reads back as null
		if(preference.value != null){
			prefStore.put(preference.name+COOKN_PREFS_VALUE, preference.value);
		}
		if(preference.defaultValue != null){
			prefStore.put(preference.name+COOKN_PREFS_DEFAULT, preference.defaultValue);
		}
		return true;
	}

	/**
	 * Store the properties instance into the workspace
	 * @param prefStore
	 */
	private void persistPreferences(Properties prefStore)
	{
		File prefFile = FileSupport.getWorkspaceFile(PREFERENCES_STORE_FILENAME);
		FileSupport.writeProperties(prefStore, prefFile);
	}
	
	/**
	 * Initialize preference objects with the entries from the store
	 */
	private void loadPreferences()
	{
		// Clearing rather than replacing keeps the same Preferences instance.
		if(preferences != null)
		{
			preferences.clear();
		}
		else
		{
			preferences = new Preferences();
		}
		try
		{
			File prefFile = FileSupport.getWorkspaceFile(PREFERENCES_STORE_FILENAME);
			Properties prefStore = FileSupport.readProperties(prefFile);
			List<String> keys = new ArrayList<>();
			// The first pass collects names from the .PKEY entries, whose values are the names
			// themselves; the other keys are then looked up by adding each suffix to the name.
			for(Object keyObj : prefStore.keySet()){
				String key = (String)keyObj;
				if(key != null && key.endsWith(COOKN_PREFS_KEY)){
					keys.add(prefStore.getProperty(key));
				}
			}
			Preference pref;
			for(String key: keys){
				// A missing value or default key reads as null, and the constructor fills a null
				// default from the type; entries are flagged as stored.
				pref = new Preference(prefStore.getProperty(key+COOKN_PREFS_KEY),
									PreferenceType.forValue(prefStore.getProperty(key+COOKN_PREFS_TYPE)),
									prefStore.getProperty(key+COOKN_PREFS_VALUE),
									prefStore.getProperty(key+COOKN_PREFS_DEFAULT),
									true);
				preferences.put(pref.name,pref);
			}
			prefStore.clear();
			prefStore = null;
		}
		catch(Exception e)
		{
			// Any failure while reading or rebuilding, including a key that is not a String,
			// surfaces as a PersistenceException.
			throw new PersistenceException(e, "An error occurred while reading preferences from the datastore.");
		}
	}
}
