/*
 * Places a Menu in a planner list at a given indent level. The level is a plain int that starts at
 * 0.
 */
package com.taldelin.cookn.core.model;

public class PlannerMenuItem extends Descriptor {
	private static final long serialVersionUID = -623322665944820639L;
	
	private Menu menuItem;
	private int indentLevel;
	
	public Menu getMenuItem() {
		return menuItem;
	}
	
	public void setMenuItem(Menu menuItem) {
		this.menuItem = menuItem;
	}
	
	public int getIndentLevel() {
		return indentLevel;
	}
	
	public void setIndentLevel(int indentLevel) {
		this.indentLevel = indentLevel;
	}

}
