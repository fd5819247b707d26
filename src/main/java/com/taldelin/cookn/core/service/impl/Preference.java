/*
 * Holds one named preference as strings: a current value, a default, a type used to build a
 * default when none is given, and flags used when saving. A null value means the default is in
 * effect, and getValue and isDefault both rely on that. The setters and setToDefault raise
 * hasChanged only when the content actually differs, and nothing here lowers the flag again; a new
 * instance starts with it raised. markDeleted flags the entry for the owning store to skip on save
 * rather than removing it.
 */
package com.taldelin.cookn.core.service.impl;

import com.taldelin.cookn.core.service.PreferencesService;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
* Contains the name, type, default and actual value of a preference
* 
*/
public class Preference{
	final String name;
	String value;
	String defaultValue;
	/**
	 * Fixed at construction; the service passes true for entries read back from the file and false
	 * for ones created in memory.
	 */
	final boolean isStored;
	/**
	 * Marks the entry to be left out of the next save; the object stays in its map until the map
	 * is reloaded.
	 */
	boolean delete;
	boolean hasChanged;
	final PreferenceType type;

	Preference(String name, PreferenceType type, String value,
			String defaultValue, boolean isStored){
		super();
		this.name = name;
		this.value = value;
		this.defaultValue = defaultValue;
		// A null default is replaced by the type's fallback, so the default starts non-null and
		// stays so unless setDefaultValue later stores null.
		if(defaultValue == null){
			this.defaultValue = getDefaultDefaultValue(type);
		}
		this.isStored = isStored;
		this.type = type;
		this.delete = false;
		// Every new instance starts out changed, including one rebuilt from the stored file.
		this.hasChanged = true;
	}

	public String getValue(){
		// With no value the default is returned, filled from the type first if needed; e.g. an
		// INTEGER entry with both null yields INTEGER_DEFAULT as a string.
		if(value == null){
			if(defaultValue == null){
				setToDefault();
			}
			return defaultValue;
		}
		return value;
	}

	public String getDefaultValue(){
		if(defaultValue == null){
			defaultValue = getDefaultDefaultValue(type);
		}
		return defaultValue;
	}

	public boolean hasChanged(){
		return hasChanged;
	}

	public void markDeleted(){
		delete = true;
		hasChanged = true;
	}

	public boolean isDefault(){
		// equals is false against a null default, so a set value counts as default only when it
		// matches a non-null default.
		if(value == null || value.equals(defaultValue)){
			return true;
		}
		return false;
	}

	public void setToDefault(){
		if(value == null){
			// value is already unset; only make sure a default exists
			if(defaultValue == null){
				defaultValue = getDefaultDefaultValue(type);
				hasChanged = true;
			}
		}else{
			if(defaultValue == null){
				defaultValue = getDefaultDefaultValue(type);
			}
			// Clearing the value counts as a change only when it differed from the default; e.g.
			// value "5" with default "5" is cleared without raising the flag.
			if(!value.equals(defaultValue)){
				hasChanged = true;
			}
			value = null;
		}
	}

	public void setValue(String value){
		if(hasChanged){
			// Already marked as changed, so just take the new value.
			this.value = value;
			return;
		}
		if(this.value == null && value == null){
			// No change
			return;
		}
		// Null-aware comparison: null to "x", "x" to null and "x" to "y" each raise the flag,
		// while equal strings leave it as it is.
		if(this.value != null){
			if(!this.value.equals(value)){
				this.value = value;
				hasChanged = true;
			}
		}else{
			if(value != null){
				this.value = value;
				hasChanged = true;
			}
		}
	}

	public void setDefaultValue(String defaultValue){
		if(hasChanged){
			// Already marked as changed, so just take the new default.
			this.defaultValue = defaultValue;
			return;
		}
		if(this.defaultValue == null && defaultValue == null){
			// No change
			return;
		}
		if(this.defaultValue != null){
			if(!this.defaultValue.equals(defaultValue)){
				this.defaultValue = defaultValue;
				hasChanged = true;
			}
		}else{
			if(defaultValue != null){
				this.defaultValue = defaultValue;
				hasChanged = true;
			}
		}
	}

	@Override
	public boolean equals(Object other){
		if(other == null || !(other instanceof Preference)){
			return false;
		}
		Preference rhs = (Preference)other;
		// hasChanged is not compared, so two entries with the same content are equal whatever
		// their change state.
		return new EqualsBuilder().append(name, rhs.name)
				.append(value, rhs.value).append(defaultValue, rhs.defaultValue)
				.append(isStored, rhs.isStored).append(delete, rhs.delete)
				.append(type, rhs.type).isEquals();
	}

	private String getDefaultDefaultValue(PreferenceType type){
		// A null type is treated as STRING, whose fallback is the empty string.
		PreferenceType _type = type == null ? PreferenceType.STRING : type;
		switch(_type){
		case STRING:
			return "";
		case BOOLEAN:
			return PreferencesService.BOOLEAN_DEFAULT.toString();
		case INTEGER:
			return Integer.toString(PreferencesService.INTEGER_DEFAULT);
		case LONG:
			return Long.toString(PreferencesService.LONG_DEFAULT);
		case FLOAT:
			return Float.toString(PreferencesService.FLOAT_DEFAULT);
		case DOUBLE:
			return Double.toString(PreferencesService.DOUBLE_DEFAULT);
		default:
			// shouldn't get here really but just return the empty string value.
			return "";
		}
	}
}
