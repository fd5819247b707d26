package com.taldelin.cookn.core.persistence.ibatis.dao;

import com.taldelin.cookn.core.persistence.exception.PersistenceException;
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

/**
 * Base class for DAOs that keep their SqlMapClient here and run SQL scripts.
 */
public abstract class AbstractIbatisDao {

	/** The error message used when a script cannot be run. */
	private static final String ERR_EXECUTING_SCRIPT = "Unable to execute script: ";

	private final SqlMapClient sqlMapClient;

	/**
	 * Constructor - uses the given sql map client for all operations.
	 * 
	 * @param sqlMapClient
	 */
	protected AbstractIbatisDao(SqlMapClient sqlMapClient) {
		this.sqlMapClient = sqlMapClient;
	}

	public SqlMapClient getSqlMapClient() {
		return sqlMapClient;
	}

	/**
	 * Runs the SQL script at the given URL (a platform: or file: URL) on a connection of its own
	 * from the data source, with auto-commit and stop-on-error on, and returns the connection.
	 * 
	 * @param scriptResourceUrl the URL of the script
	 * @return true once the script has run
	 * @throws PersistenceException if the script cannot be read or fails
	 */
	protected boolean executeScript(String scriptResourceUrl) {

		InputStream inStream = null;
		BufferedReader bufReader = null;
		InputStreamReader isReader = null;
		Connection connection = null;

		try {
			// A connection of its own, outside any transaction of the client. With auto-commit on,
			// each script statement commits as it runs.
			connection = sqlMapClient.getDataSource().getConnection();
			ScriptRunner runner = new ScriptRunner(connection, true, true);

			// A scheme with no registered URL handler throws MalformedURLException here.
			URL url = new URL(scriptResourceUrl);
			inStream = url.openConnection().getInputStream();
			isReader = new InputStreamReader(inStream);
			bufReader = new BufferedReader(isReader);

			runner.runScript(bufReader);
			// Returns true on every path that does not throw, so a caller learns of failure only
			// through the exception.
			return true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new PersistenceException(e, ERR_EXECUTING_SCRIPT + scriptResourceUrl);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new PersistenceException(e, ERR_EXECUTING_SCRIPT + scriptResourceUrl);
		} catch (IOException e) {
			e.printStackTrace();
			throw new PersistenceException(e, ERR_EXECUTING_SCRIPT + scriptResourceUrl);
		} finally {
			// Close errors are swallowed so they never replace the script's own exception or the
			// true result.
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
				// the connection goes back to the pool, which has only a few
				if (connection != null) {
					// Each call takes a connection from the data source, so it is handed back here
					// on every path.
					connection.close();
				}
			} catch (IOException e) {
			} catch (SQLException e) {
			}
		}
	}
}
