package com.taldelin.cookn.core.persistence.dao;

/**
 * 
 * This interface expose operations used in Export.
 * 
 */
public interface ExportDao {
	
	/**
	 *  Executes Insert or Create Scripts of all models in Product.
	 * @param resourceId Name of the file which contains Insert or CREATE statements
	 * @return true or false
	 */
	public boolean executeInsertScript(String resourceId);

}
