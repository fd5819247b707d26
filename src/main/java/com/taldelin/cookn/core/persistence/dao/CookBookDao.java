/*
 * Declares the operations for finding, listing, adding, updating and deleting CookBook records.
 * Some lookups also load the parent descriptor. The interface also covers temporary cookbooks and
 * table clearing, and it returns a JDBC Connection for direct access.
 */
package com.taldelin.cookn.core.persistence.dao;

import com.taldelin.cookn.core.model.CookBook;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Handles DAO implementation for retrieval, creation, update, and removal of
 * CookBook objects in the data repository.
 */
public interface CookBookDao {

    public CookBook selectCookBook(Long id) throws SQLException;

    public CookBook selectCookBookIncludeParentDescriptor(Long id) throws SQLException;

    public List<CookBook> selectAllCookBooks() throws SQLException;

    /**
     * Takes a skip count and a maximum result count, the same paging pair used by the other DAOs'
     * selectAll methods.
     */
    public List<CookBook> selectAllCookBooksIncludeParentDescriptor(Integer skipResults, Integer maxResults) throws SQLException;

    public int deleteCookBook(Long id) throws SQLException;

    public void addCookBook(CookBook rootCookBook) throws SQLException;

    public int updateCookBook(CookBook rootCookBook) throws SQLException;

    public int updateTypeValueForCookBook(long id) throws SQLException;

    public CookBook findCookBookByName(String cookBookName) throws SQLException;

    public List<CookBook> getAllTempCookBooks() throws SQLException;

    public Connection getConnection() throws SQLException;

    public void clearTemporaryTables() throws SQLException;

	public int updateCookbookProductUuid(Long id, String productUuid) throws SQLException;

}
