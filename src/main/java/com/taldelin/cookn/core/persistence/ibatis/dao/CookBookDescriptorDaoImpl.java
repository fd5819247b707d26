/*
 * Runs cookbook-descriptor queries and updates against named iBatis SQL map statements through one
 * SqlMapClient fixed at construction. Most methods pass their id, descriptor or caller-built map
 * straight through and return the mapped object, list or affected-row count. A few methods prepare
 * their input first: an insert fills in a random UUID when the descriptor has none and returns the
 * generated key, a name search escapes the filter and bundles it with an id to exclude, and a
 * display-order update packs its primitives into a map. One lookup swallows SQLException and
 * returns an empty list instead.
 */
package com.taldelin.cookn.core.persistence.ibatis.dao;

import com.taldelin.cookn.core.model.CookBookDescriptor;
import com.taldelin.cookn.core.persistence.dao.CookBookDescriptorDao;
import com.taldelin.cookn.core.util.StringUtil;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * the iBatis implementation of cookbookdescriptor operations.
 */
public class CookBookDescriptorDaoImpl implements CookBookDescriptorDao {

    /**
     * It is final and assigned only in the constructor, so every call goes through the same
     * client.
     */
    private final SqlMapClient sqlMapClient;



    /**
     * Constructor - uses the given sql map client for all operations.
     * 
     * @param client
     */
    public CookBookDescriptorDaoImpl(SqlMapClient client) {
	sqlMapClient = client;
    }


    @SuppressWarnings("unchecked")
    @Override
    public List<CookBookDescriptor> getAllCookBookDescriptors() throws SQLException {
	return sqlMapClient.queryForList(
		"COOKBOOKSDESCRIPTORS.GET_ALL_COOKBOOKDESCRIPTOR");
    }

    @SuppressWarnings("unchecked")

    @Override
    public List<CookBookDescriptor> getChildCookBookDescriptorsByParent(
	    Long parentId) throws SQLException {
	// A parent with no matching rows yields an empty list, not null.
	return sqlMapClient.queryForList(
		"COOKBOOKSDESCRIPTORS.GET_CHILDS_BY_PARENT_ID", parentId);
    }
    
    @Override
    public CookBookDescriptor findCookBookDescriptor(Long id) throws SQLException {
	// Returns null when no row matches the id.
	return (CookBookDescriptor) sqlMapClient.queryForObject(
		"COOKBOOKSDESCRIPTORS.FIND_COOKBOOKDESCRIPTOR", id);
    }
    
    @Override
    public int deleteCookBookDescriptor(Long id) throws SQLException {
    	// Returns the number of deleted rows; 0 means the id matched nothing.
    	return sqlMapClient.delete("COOKBOOKSDESCRIPTORS.DELETE_COOKBOOKDESCRIPTOR", id);
    }

    @Override
    public int deleteCookBookDescriptorChilds(Long id) throws SQLException {
    	return sqlMapClient.delete("COOKBOOKSDESCRIPTORS.DELETE_COOKBOOKDESCRIPTOR_CHILD", id);
    }

    @Override
    public long addCookBookDescriptor(CookBookDescriptor cookBookDescriptor) throws SQLException {
        //if uuid is not set, generate it
        if (cookBookDescriptor != null && cookBookDescriptor.getUuid() == null) {
            // A UUID is generated only when the caller left it null, so an existing one is kept; a
            // null descriptor skips this step and is passed to insert as it is.
            cookBookDescriptor.setUuid(UUID.randomUUID().toString());
        }
    	// The result is cast to Long and then unboxed to the long return type, so a null key from
    	// the insert throws NullPointerException.
    	return (Long) sqlMapClient.insert("COOKBOOKSDESCRIPTORS.ADD_COOKBOOKDESCRIPTOR", cookBookDescriptor);
    }

    @Override
    public int updateCookBookDescriptor(CookBookDescriptor cookBookDescriptor) throws SQLException {
    	return sqlMapClient.update("COOKBOOKSDESCRIPTORS.UPDATE_COOKBOOKDESCRIPTOR", cookBookDescriptor);
    }

    @Override
    public int updateCookBookDescriptorParent(Map mapVal) throws SQLException {
    	// The caller's map is passed unchanged, so its keys have to be the ones the statement
    	// reads.
    	return sqlMapClient.update("COOKBOOKSDESCRIPTORS.UPDATE_COOKBOOKDESCRIPTOR_PARENT", mapVal);
    }

    @Override
    public double getCookBookDisplayOrdersMaxValue() throws SQLException {
    	// The Double is unboxed for the primitive return type, so a null result throws
    	// NullPointerException.
    	return (Double)sqlMapClient.queryForObject("COOKBOOKSDESCRIPTORS.GET_COOKBOOK_DISPLAY_ORDERS_MAX_VALUE");
    }

    @Override
    public int updateCookbookDisplayOrder(long cookbookId, double dispOrder) throws SQLException {
    	// The primitives are autoboxed to Long and Double; for example, (5, 2.5) yields
    	// {BOOK_ID=5, DISP_ORD=2.5}.
    	HashMap mapVal = new HashMap();
    	mapVal.put("BOOK_ID", cookbookId);
    	mapVal.put("DISP_ORD", dispOrder);
    	return sqlMapClient.update("COOKBOOKSDESCRIPTORS.UPDATE_COOKBOOK_DISPLAY_ORDER", mapVal);
    }

    @Override
    public CookBookDescriptor findCookBookDescriptorByChapter(Long id) throws SQLException {
    	return (CookBookDescriptor) sqlMapClient.queryForObject(
    			"COOKBOOKSDESCRIPTORS.FIND_COOKBOOKSDESCRIPTOR_BY_CHAPTER", id);
    }

    @Override
    public CookBookDescriptor findCookBookDescriptorByUuid(String uuid) throws SQLException {
    	return (CookBookDescriptor) sqlMapClient.queryForObject(
    			"cookbookDescriptor.selectDescriptorByUuid", uuid);
    }

    @Override
    public int setCookbookShareState(Map mapVal) throws SQLException{
    	// The caller builds the map, and its keys have to match the statement's parameters.
    	return sqlMapClient.update("COOKBOOKSDESCRIPTORS.UPDATE_COOKBOOK_SHARE_STATE", mapVal);
    }
    
    @Override
    public int setCookbookPublishState(Map mapVal) throws SQLException{
    	return sqlMapClient.update("COOKBOOKSDESCRIPTORS.UPDATE_COOKBOOK_PUBLISH_STATE", mapVal);
    }

    @SuppressWarnings("unchecked")
	@Override
    public List<CookBookDescriptor> findCookBookDescriptorsByName(String filter, Long excludeId) throws SQLException{
    	//name is varchar, so we escape it
    	filter = StringUtil.escape(filter);
    	
    	// excludeId may be null; it goes in under BOOK_ID alongside the escaped filter under
    	// TITLE.
    	Map mapVal = new HashMap();
    	mapVal.put("BOOK_ID", excludeId);
    	mapVal.put("TITLE", filter);
    	
    	return sqlMapClient.queryForList(
				"COOKBOOKSDESCRIPTORS.FIND_COOKBOOKSDESCRIPTORS_BY_NAME", mapVal);    	
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public List<CookBookDescriptor> getNullProductUuidCookbooks() {
    	try{
    		return sqlMapClient.queryForList(
				"migrate.selectnullproductuuidcookbooks");
    	}catch(SQLException exc){    		
    		// Any SQL failure is hidden here, and callers get an empty list that looks the same as
    		// having no matching rows. Collections.EMPTY_LIST is immutable, so adding to it throws
    		// UnsupportedOperationException.
    		return Collections.EMPTY_LIST;
    	}
    }
    
    @Override
    public Integer findCookBookCount() throws SQLException{
    	// The result is returned boxed, so a null result from the query reaches the caller without
    	// being unboxed.
    	return (Integer)sqlMapClient.queryForObject("COOKBOOKSDESCRIPTORS.GET_COOKBOOKDESCRIPTORS_COUNT");
    }
}
