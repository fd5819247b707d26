/*
 * Maps each cookbook operation onto a named iBatis SQL map statement, run through one SqlMapClient
 * that is set in the constructor. Most methods pass their id, cookbook or small parameter map
 * straight through and return the query result or, for updates and deletes, the affected-row
 * count. Name lookups are escaped first, and paging fills in defaults when offset or limit is
 * null. Clearing temporary tables does not use the statement map: it takes a connection from the
 * client's data source, reads a SQL script from a platform plugin URL, runs it with ScriptRunner
 * and wraps any failure in PersistenceException.
 */
package com.taldelin.cookn.core.persistence.ibatis.dao;

import com.taldelin.cookn.core.model.CookBook;
import com.taldelin.cookn.core.persistence.dao.CookBookDao;
import com.taldelin.cookn.core.persistence.exception.PersistenceException;
import com.taldelin.cookn.core.util.StringUtil;
import com.ibatis.common.jdbc.ScriptRunner;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * CookBookDaoImpl data access for cookbooks
 * 
 */
public class CookBookDaoImpl implements CookBookDao {

	/** the name of the script file that clears the temporary data. */
	private static final String SCRIPTFILE_CLEAR_TEMPORARY_TABLES = "platform:/plugin/com.taldelin.cookn.core/resources/persistence/temp_delete.sql";

	/** The error message used when the temporary tables cannot be cleared. */
	private static final String ERR_CLLEARING_TEMP_DATA = "Unable to clear temporary tables.";

	/**
	 * Every method uses this field; it is final, so it is assigned once in the constructor and
	 * never replaced.
	 */
	private final SqlMapClient sqlMapClient;

	/**
	 * Constructor - uses the given sql map client for all operations.
	 * 
	 * @param client
	 */
	public CookBookDaoImpl(SqlMapClient client) {
		sqlMapClient = client;
	}

	@Override
	public CookBook selectCookBook(Long id) throws SQLException {
		return (CookBook) sqlMapClient.queryForObject("COOKBOOKS.FIND_COOKBOOK",
				id);
	}

        @Override
        public CookBook selectCookBookIncludeParentDescriptor(final Long id)
                throws SQLException {
            return (CookBook) sqlMapClient.queryForObject(
                "cookbook.findCookbookById.includeParentDescriptor",
                     id);
        }
	
	@SuppressWarnings("unchecked")
	@Override
	public List<CookBook> selectAllCookBooks() throws SQLException {
		return sqlMapClient.queryForList("COOKBOOKS.GET_ALL_COOKBOOK");
	}

        @SuppressWarnings("unchecked")
        @Override
        public List<CookBook> selectAllCookBooksIncludeParentDescriptor(final Integer offset,
                final Integer limit) throws SQLException {
            // This overload takes no parameter object, only skip and max. A null offset starts at
            // the first row and a null limit becomes Integer.MAX_VALUE, so passing both as null
            // returns every row; for example, offset 20 and limit 10 skip 20 rows and return at
            // most 10.
            return sqlMapClient.queryForList(
                "cookbook.findAllCookbooks.includeParentDescriptor",
                (offset == null) ? 0 : offset.intValue(),
                (limit == null) ? Integer.MAX_VALUE : limit.intValue());
        }
	
	@Override
	public void addCookBook(CookBook cookBook) throws SQLException {
		sqlMapClient.insert("COOKBOOKS.ADD_COOKBOOK", cookBook);
	}

	@Override
	public int deleteCookBook(Long id) throws SQLException {
		return sqlMapClient.delete("COOKBOOKS.DELETE_COOKBOOK", id);
	}

	@Override
	public int updateCookBook(CookBook cookBook) throws SQLException {
		return sqlMapClient.update("COOKBOOKS.UPDATE_COOKBOOK", cookBook);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<CookBook> getAllTempCookBooks() throws SQLException {
		return sqlMapClient.queryForList("COOKBOOKS.GET_ALL_TEMP_COOKBOOK");
	}
	
	@Override
	public int updateTypeValueForCookBook(long id) throws SQLException {
		// The primitive id is boxed because the statement takes an object parameter; the statement
		// sits in the descriptor namespace even though this DAO issues it.
		return sqlMapClient.update("COOKBOOKSDESCRIPTORS.UPDATE_TYPE_VALUE_FOR_COOKBOOK", Long.valueOf(id));
	}
	
	@Override
	public CookBook findCookBookByName(String filter) throws SQLException {
		//name is varchar, so we escape it
		filter = StringUtil.escape(filter);
		
		// The statement receives the escaped string, not the caller's original.
		return (CookBook) sqlMapClient.queryForObject(
				"COOKBOOKS.FIND_COOKBOOK_BY_NAME", filter);		
	}
	
	@Override
	public Connection getConnection() throws SQLException {
		// Each call opens a new connection from the data source; the caller owns it and has to
		// close it.
		return sqlMapClient.getDataSource().getConnection();		
	}
	
	@Override
	public void clearTemporaryTables() throws SQLException {

		// These are declared outside the try so that finally can close whichever of them were
		// opened before a failure.
		InputStream inStream = null;
		BufferedReader bufReader = null;
		InputStreamReader isReader = null;
		Connection conn = null;
		
		try {
			conn = sqlMapClient.getDataSource().getConnection();
			// The flags are autoCommit and stopOnError, so each statement commits as it runs and
			// the first failing statement aborts the script with SQLException.
			ScriptRunner runner = new ScriptRunner(conn, true, true);

			// If no handler is registered for the platform: protocol, this constructor throws
			// MalformedURLException, which is wrapped below.
			URL url = new URL(SCRIPTFILE_CLEAR_TEMPORARY_TABLES);
			inStream = url.openConnection().getInputStream();
			// No charset is given, so the script is decoded with the platform default.
			isReader = new InputStreamReader(inStream);
			bufReader = new BufferedReader(isReader);

			runner.runScript(bufReader);
		} catch (MalformedURLException e) {
			// Each checked failure is printed and then rethrown as PersistenceException with the
			// same message, carrying the original exception.
			e.printStackTrace();			
			throw new PersistenceException(e, ERR_CLLEARING_TEMP_DATA);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new PersistenceException(e, ERR_CLLEARING_TEMP_DATA);
		} catch (IOException e) {
			e.printStackTrace();
			throw new PersistenceException(e, ERR_CLLEARING_TEMP_DATA);
		} finally {
			// Close errors on the connection are swallowed, so they neither replace the exception
			// thrown above nor stop the stream cleanup that follows.
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
			}
			// All three closes share one try, so an IOException from an earlier close skips the
			// later ones.
			try {
				if (inStream != null) {
					inStream.close();
				}
				if (isReader != null) {
					isReader.close();
				}
				if (bufReader != null) {
					bufReader.close();
				}
			} catch (IOException e) {				
			}
		}
	}
	
	@Override
	public int updateCookbookProductUuid(Long id, String productUuid) throws SQLException {
		// The keys ID and PRODUCT_UUID are the parameter names the update statement reads; a null
		// productUuid is passed through unchanged.
		Map mapVal = new HashMap();
		mapVal.put("ID", id);
		mapVal.put("PRODUCT_UUID", productUuid);
		return sqlMapClient.update("COOKBOOKS.UPDATE_COOKBOOK_PRODUCT_ID", mapVal);
	}
}
