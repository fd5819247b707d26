/*
 * A recipe subtype that adds nothing to Recipe and carries its own serialization id.
 */
package com.taldelin.cookn.core.model;

public class Menu extends Recipe implements Model {
	private static final long serialVersionUID = -2108091579830914651L;
}
