/*
 * Wraps a list of themes with the inherited id and uuid.
 */
package com.taldelin.cookn.core.model;

import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Stores the theme list reference it is given; the list may be null.
 */
public class ThemeList extends AbstractPersistable implements Model {
	private static final long serialVersionUID = -4870126396355810236L;

	private List<Theme> themes;

	public ThemeList() {
		super();
	}

	public List<Theme> getThemes() {
		return themes;
	}

	public void setThemes(List<Theme> themes) {
		this.themes = themes;
	}

	/**
	 * Prints only the themes, each through its own toString; the inherited id and uuid are left
	 * out of this output.
	 */
	@Override
	public String toString() {
		ToStringBuilder toStringBuilder = new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE);
		toStringBuilder.append("themes", themes);
		return toStringBuilder.toString();
	}
}
