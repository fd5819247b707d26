package com.taldelin.cookn.core.persistence.dao;

import com.taldelin.cookn.core.model.Email;

import java.sql.SQLException;
import java.util.Set;

/**
 * 
 * This class expose Email table operation to interact with database.
 * 
 *
 */
public interface EmailDao {

	/**
	 * Get One Email object from DB 
	 * @param id, Email id
	 * @return Email Object
	 * @throws SQLException
	 */
	public Email getEmail(long id) throws SQLException;

	/**
	 * Get All Email object from DB
	 * @return Set
	 * @throws SQLException
	 */
	public Set<Email> getAllEmail() throws SQLException;

	/**
	 * Delete Email object from DB
	 * @param id
	 * @return int (deleted or not)
	 * @throws SQLException
	 */
	public int deleteEmail(long id) throws SQLException;

	/**
	 * Create Email object in DB
	 * @param email
	 * @throws SQLException
	 */
	public void createEmail(Email email) throws SQLException;

	/**
	 * Update Email object in DB
	 * @param email
	 * @return int
	 * @throws SQLException
	 */
	public int updateEmail(Email email) throws SQLException;

	/**
	 * Find Email Object from database
	 * @param emailAddress
	 * @return Email
	 * @throws SQLException
	 */
	public Email findEmail(String emailAddress) throws SQLException;
}
