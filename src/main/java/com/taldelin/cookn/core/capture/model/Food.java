/*
 * Holds a food's name, plural form, frequency and interchangeable flag. It is built either by the
 * four-argument constructor or by the nested Builder, which creates its instance only on the first
 * setter call or on build(). Two Foods are equal by name when both have one; otherwise only the
 * same instance matches.
 */
package com.taldelin.cookn.core.capture.model;

/**
 * Model representing a food.
 * 
 */
public class Food {
	private String name;
	private String pluralFor;
	private Integer frequency;
	private Boolean interchangeable;
	
	/**
	 * value stays null until a setter or build() needs it. Every setter calls init() first, so
	 * they can be chained in any order.
	 */
	public static class Builder implements ModelBuilder<Food> {
		private Food value;
		
		public Builder() {
			this.value = null;
		}
		
		public Builder name(String name) {
			init();
			value.name = name;
			return this;
		}
		
		@Override
		public Food build() {
			init();
			Food result = value;
			// Clearing value detaches the returned Food. Otherwise later setter calls on this
			// builder would change an object already handed out.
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

		public Builder frequency(Integer frequency) {
			init();
			value.frequency = frequency;
			return this;
		}

		public Builder interchangeable(Boolean interchangeable) {
			init();
			value.interchangeable = interchangeable;
			return this;
		}
		
		private void init() {
			if (value == null) {
				value = new Food();
			}
		}
	}
	
	/**
	 * Only the Builder can create a Food with every field null.
	 */
	private Food() {}
	
	public Food(String name, String pluralFor, Integer frequency, Boolean interchangeable) {
		this.name = name;
		this.pluralFor = pluralFor;
		this.frequency = frequency;
		this.interchangeable = interchangeable;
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

	public Integer getFrequency() {
		return frequency;
	}

	public void setFrequency(Integer frequency) {
		this.frequency = frequency;
	}

	public Boolean getInterchangeable() {
		return interchangeable;
	}

	public void setInterchangeable(Boolean interchangeable) {
		this.interchangeable = interchangeable;
	}
	
	
	/**
	 * @see Object#equals(Object)
	 */
	public boolean equals(Object subject) {
		Food that;
		
		// Object.equals returns false for null or a non-Food, since neither can be this instance.
		if ((subject == null) || !(subject instanceof Food)) {
			return super.equals(subject);
		} else {
			that = (Food) subject;
			
			// Two Foods named "salt" are equal even if their frequency or flag differ. If either
			// name is null, only the identical instance is equal.
			if (getName() != null && that.getName() != null) {
				return getName().equals(that.getName());
			} else {
				return super.equals(subject);
			}
		}
	}
}
