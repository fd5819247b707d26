/*
 * Records one pin that had trouble, with how many imports failed and whether its link is dead. The
 * count is an Integer and stays null until set.
 */
package com.taldelin.cookn.core.model;

public class ProblemPin {
	private String id;
	private Integer numFailedImports;
	private boolean isLinkDead;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Integer getNumFailedImports() {
		return numFailedImports;
	}

	public void setNumFailedImports(Integer numFailedImports) {
		this.numFailedImports = numFailedImports;
	}

	public boolean isLinkDead() {
		return isLinkDead;
	}
	
	/**
	 * Returns the same flag as isLinkDead, so either accessor naming style can read it.
	 */
	public boolean getLinkDead() {
		return isLinkDead;
	}

	public void setLinkDead(boolean isLinkDead) {
		this.isLinkDead = isLinkDead;
	}
}
