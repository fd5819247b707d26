/*
 * Descriptor subclass with no fields or behavior of its own beyond its serialization id.
 */
package com.taldelin.cookn.core.model;

/**
 * Entity identifying information
 * 
 */
public class InformationDescriptor extends Descriptor {
	private static final long serialVersionUID = -2905091063173622412L;

}
