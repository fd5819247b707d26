/*
 * Lists the value kinds a preference can hold; forValue matches names ignoring case and falls back
 * to STRING.
 */
package com.taldelin.cookn.core.service.impl;

public enum PreferenceType{
	STRING, BOOLEAN, INTEGER, LONG, FLOAT, DOUBLE;
	
	public static PreferenceType forValue(String value){
		for(PreferenceType type:values()){
			if(type.name().equalsIgnoreCase(value)){
				return type;
			}
		}
		return PreferenceType.STRING;
	}
}
