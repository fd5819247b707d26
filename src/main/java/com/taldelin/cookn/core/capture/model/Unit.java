/*
 * Models a measurement unit: name, plural, abbreviation, type, conversion target and quantity,
 * measure and adjust flag. UnitCollectionDeserializer fills it through the nested Builder, which
 * creates its instance lazily and hands it over on build(). The conversion quantity is kept as
 * text and parsed into a Fraction by NumericSupport each time it is read. Two Units are equal by
 * name when both have one.
 */
package com.taldelin.cookn.core.capture.model;

import com.taldelin.cookn.core.capture.NumericSupport;
import com.taldelin.cookn.core.model.UnitType;

import org.apache.commons.lang.math.Fraction;

/**
 * Model representing a measurement unit.
 * 
 */
public class Unit {
	private String name;
	private String pluralFor;
	private String abbreviationFor;
	private String type;	
	private String conversionUnit;
	/**
	 * Kept as text. A null or empty value is replaced by "0" the first time
	 * getConversionQuantityString runs.
	 */
	private String conversionQuantity;
	private Integer measure;
	private Boolean adjust;
	
	/**
	 * Same lazy pattern as Food.Builder: every setter first calls init(), and build() returns the
	 * instance and clears value so the next Unit starts blank.
	 */
	public static class Builder implements ModelBuilder<Unit> {

		private Unit value;
		
		public Builder() {
			this.value = null;
		}
		
		public Builder name(String name) {
			init();
			value.name = name;
			return this;
		}
		
		@Override
		public Unit build() {
			init();
			Unit result = value;
			// Without this, setters called after build() would alter the Unit already returned.
			value = null;
			return result;
		}

		@Override
		public void reset() {
			this.value = null;
		}

		public Builder pluralFor(String pluralFor) {
			init();
			value.pluralFor = pluralFor;
			return this;
		}

		public Builder abbreviationFor(String abbreviationFor) {
			init();
			value.abbreviationFor = abbreviationFor;
			return this;
		}

		public Builder type(String type) {
			init();
			value.type = type;
			return this;
		}

		public Builder conversionUnit(String conversionUnit) {
			init();
			value.conversionUnit = conversionUnit;
			return this;
		}

		public Builder conversionQuantity(String conversionQuantity) {
			init();
			value.conversionQuantity = conversionQuantity;
			return this;
		}

		public Builder measure(Integer measure) {
			init();
			value.measure = measure;
			return this;
		}

		public Builder adjust(Boolean adjust) {
			init();
			value.adjust = adjust;
			return this;
		}
		
		private void init() {
			if (value == null) {
				value = new Unit();
			}
		}
		
	}
	
	/**
	 * Only the Builder can create a Unit with every field null.
	 */
	private Unit() {}
	
	public Unit(String name, String pluralFor, String abbreviationFor, String type, String conversionUnit, String conversionQuantity, Integer measure, Boolean adjust) {
		this.name = name;
		this.pluralFor = pluralFor;
		this.abbreviationFor = abbreviationFor;
		this.type = type;
		this.conversionUnit = conversionUnit;
		this.conversionQuantity = conversionQuantity;
		this.measure = measure;
		this.adjust = adjust;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPluralFor() {
		return pluralFor;
	}

	public void setPluralFor(String pluralFor) {
		this.pluralFor = pluralFor;
	}

	public String getAbbreviationFor() {
		return abbreviationFor;
	}

	public void setAbbreviation(String abbreviationFor) {
		this.abbreviationFor = abbreviationFor;
	}

	public String getType() {
		return type;
	}

	/**
	 * Takes the UnitType enum but stores its name(), so getType returns a String. A null argument
	 * throws NullPointerException.
	 */
	public void setType(UnitType type) {
		this.type = type.name();
	}

	/**
	 * Parses on every call rather than caching. A missing quantity reaches NumericSupport as "0",
	 * and the result is whatever NumericSupport.getFraction makes of the text.
	 */
	public Fraction getConversionQuantity() {
		return NumericSupport.getFraction(getConversionQuantityString());
	}

	public String getConversionUnit() {
		return conversionUnit;
	}

	public void setConversionUnit(String conversionUnit) {
		this.conversionUnit = conversionUnit;
	}
	
	public Integer getMeasure() {
		return measure;
	}

	public void setMeasure(Integer measure) {
		this.measure = measure;
	}

	public Boolean getAdjust() {
		return adjust;
	}

	public void setAdjust(Boolean adjust) {
		this.adjust = adjust;
	}

	public String getConversionQuantityString() {
		// Reading changes the field: null or "" is stored as "0" from then on, so a later equality
		// or null check on the raw field sees "0".
		if ((conversionQuantity == null) || conversionQuantity.isEmpty()) {
			conversionQuantity = "0";
		}

		return conversionQuantity;
	}

	public void setConversionQuantityString(String conversionQuantity) {
		this.conversionQuantity = conversionQuantity;
	}
	
	/**
	 * @see Object#equals(Object)
	 */
	public boolean equals(Object subject) {
		Unit that;
		
		if ((subject == null) || !(subject instanceof Unit)) {
			return super.equals(subject);
		} else {
			that = (Unit) subject;
			
			// Units with the same name are equal whatever their other fields hold. A null name on
			// either side falls back to identity.
			if (getName() != null && that.getName() != null) {
				return getName().equals(that.getName());
			} else {
				return super.equals(subject);
			}
		}
	}
}
