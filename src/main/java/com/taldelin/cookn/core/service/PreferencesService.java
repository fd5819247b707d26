package com.taldelin.cookn.core.service;

/**
 * Typed preference store; each type has three getters: one returning null for a missing key, one
 * taking a caller default, and one using the stored default.
 */
public interface PreferencesService {

	/**
	 * Fallback values per type: empty string, false, and zero in each numeric type; a stored value
	 * equal to one of these cannot be told apart from an unset key through the getters that use
	 * them.
	 */
	public static final String STRING_DEFAULT = "";
	public static final Boolean BOOLEAN_DEFAULT = false;
	public static final Integer INTEGER_DEFAULT = 0;
	public static final Long LONG_DEFAULT = 0L;
	/**
	 * Written as 0.00, but this is just 0.0 as a Double; the decimal places carry no meaning.
	 */
	public static final Double DOUBLE_DEFAULT = 0.00;
	public static final Float FLOAT_DEFAULT = 0.00f;

	/**
	 * Gets the preference value as String. Returns null if key is not found.
	 */
	public String getString(String key);

	/**
	 * Gets the preference value as String. Returns the provided default if key is not found.
	 */
	public String getString(String key, String defaultValue);

	/**
	 * Gets the preference value as String. Returns the internal default if key is not found.
	 */
	public String getStringDefault(String key);

	/**
	 * Gets the preference value as Boolean. Returns null if key is not found.
	 */
	public Boolean getBoolean(String key);

	/**
	 * Gets the preference value as Boolean. Returns the provided default if key is not found.
	 */
	public Boolean getBoolean(String key, Boolean defaultValue);

	/**
	 * Gets the preference value as Boolean. Returns the internal default if key is not found.
	 */
	public Boolean getBooleanDefault(String key);

	/**
	 * Gets the preference value as Integer. Returns null if key is not found.
	 */
	public Integer getInteger(String key);

	/**
	 * Gets the preference value as Integer. Returns the provided default if key is not found.
	 */
	public Integer getInteger(String key, Integer defaultValue);

	/**
	 * Gets the preference value as Integer. Returns the internal default if key is not found.
	 */
	public Integer getIntegerDefault(String key);

	/**
	 * Gets the preference value as Long. Returns null if key is not found.
	 */
	public Long getLong(String key);

	/**
	 * Gets the preference value as Long. Returns the provided default if key is not found.
	 */
	public Long getLong(String key, Long defaultValue);

	/**
	 * Gets the preference value as Long. Returns the internal default if key is not found.
	 */
	public Long getLongDefault(String key);

	/**
	 * Gets the preference value as Double. Returns null if key is not found.
	 */
	public Double getDouble(String key);

	/**
	 * Gets the preference value as Double. Returns the provided default if key is not found.
	 */
	public Double getDouble(String key, Double defaultValue);

	/**
	 * Gets the preference value as Double. Returns the internal default if key is not found.
	 */
	public Double getDoubleDefault(String key);

	/**
	 * Gets the preference value as Float. Returns null if key is not found.
	 */
	public Float getFloat(String key);

	/**
	 * Gets the preference value as Float. Returns the provided default if key is not found.
	 */
	public Float getFloat(String key, Float defaultValue);

	/**
	 * Gets the preference value as Float. Returns the internal default if key is not found.
	 */
	public Float getFloatDefault(String key);

	/**
	 * Check whether the given preference key has a default value.
	 */
	public boolean isDefault(String key);

	/**
	 * Restore the default value for a given preference key.
	 */
	public void setToDefault(String key);

	/**
	 * Check if the given preference key exists.
	 */
	public boolean contains(String key);

	/**
	 * Set a String preference value by its key.
	 */
	public void setValue(String key, String value);

	/**
	 * Set the default value for a String preference.
	 */
	public void setDefault(String key, String defaultValue);

	/**
	 * Set a Boolean preference value by its key.
	 */
	public void setValue(String key, Boolean value);

	/**
	 * Set the default value for a Boolean preference.
	 */
	public void setDefault(String key, Boolean defaultValue);

	/**
	 * Set a Integer preference value by its key.
	 */
	public void setValue(String key, Integer value);

	/**
	 * Set the default value for a Integer preference.
	 */
	public void setDefault(String key, Integer defaultValue);

	/**
	 * Set a Long preference value by its key.
	 */
	public void setValue(String key, Long value);

	/**
	 * Set the default value for a Long preference.
	 */
	public void setDefault(String key, Long defaultValue);

	/**
	 * Set a Double preference value by its key.
	 */
	public void setValue(String key, Double value);

	/**
	 * Set the default value for a Double preference.
	 */
	public void setDefault(String key, Double defaultValue);

	/**
	 * Set a Float preference value by its key.
	 */
	public void setValue(String key, Float value);

	/**
	 * Set the default value for a Float preference.
	 */
	public void setDefault(String key, Float defaultValue);

	/**
	 * Whether any preferences have changed since they were last stored.
	 */
	public boolean hasChanged();

	/**
	 * Removes the preference with the given key.
	 */
	public boolean removePreference(String key);

	/**
	 * Removes all preferences with the given prefix.
	 */
	public boolean removePreferencesWithPrefix(String prefix);

	/**
	 * Store the current values of the preferences and defaults to the underlying storage.
	 */
	public boolean storePreferences();

	/**
	 * See {@link Initializable#isInitialized()}.
	 */
	public boolean isInitialized();

}
