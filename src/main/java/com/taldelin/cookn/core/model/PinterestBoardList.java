/*
 * Keeps a collection of board names as a persistable model. toString lists them one per line.
 */
package com.taldelin.cookn.core.model;

import java.util.Collection;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class PinterestBoardList extends AbstractPersistable implements Model {
	private static final long serialVersionUID = 8408835673971252252L;

	private Collection<String> boards;

	public Collection<String> getBoards() {
		return boards;
	}

	public void setBoards(Collection<String> boards) {
		this.boards = boards;
	}
	
	/**
	 * MULTI_LINE_STYLE prints each appended field on its own line. Only boards is appended, so
	 * inherited id fields are left out.
	 */
	@Override
	public String toString() {
		ToStringBuilder toStringBuilder = new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE);
		toStringBuilder.append("boards", boards);
		return toStringBuilder.toString();
	}
}
