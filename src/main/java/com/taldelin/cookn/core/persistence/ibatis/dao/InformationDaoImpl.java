/*
 * Reads and writes Information records through named iBATIS statements on a shared SqlMapClient,
 * looking them up either by their own id or by a parent id. Adds and updates run for effect only
 * and return nothing, while deletes report affected row counts.
 */
package com.taldelin.cookn.core.persistence.ibatis.dao;

import com.taldelin.cookn.core.model.Information;
import com.taldelin.cookn.core.persistence.dao.InformationDao;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.sql.SQLException;
import java.util.List;

public class InformationDaoImpl implements InformationDao {
	private final SqlMapClient sqlMapClient;

	public InformationDaoImpl(SqlMapClient sqlMapClient) {
		this.sqlMapClient = sqlMapClient;
	}

	@Override
	public void addInformation(Information information) throws SQLException {
		// The generated key returned by insert is discarded, so this method does not report the
		// new id.
		this.sqlMapClient.insert("INFORMATIONS.ADD_INFORMATION", information);
	}

	@Override
	public int deleteInformation(Long id) throws SQLException {
		return this.sqlMapClient.delete("INFORMATIONS.DELETE_INFORMATION", id);
	}

	@Override
	public Information findInformation(Long id) throws SQLException {

		return (Information) this.sqlMapClient.queryForObject(
				"INFORMATIONS.FIND_INFORMATION", id);
	}

	@Override
	public void updateInformation(Information information) throws SQLException {
		// The updated row count is discarded, so a caller cannot tell here whether any row
		// matched.
		this.sqlMapClient.update("INFORMATIONS.UPDATE_INFORMATION", information);

	}

	@Override
	public List<Information> getAllInformation() throws SQLException {
		@SuppressWarnings("unchecked")
		List<Information> informations = this.sqlMapClient
				.queryForList("INFORMATIONS.GET_ALL_INFORMATION");
		return informations;
	}

	@Override
	public int deleteParentInformation(Long id) throws SQLException {
		// Deletes by parent id and returns how many rows the statement removed.
		return this.sqlMapClient.delete("INFORMATIONS.DELETE_PARENT_INFORMATION", id);
	}

	@Override
	public Information getParentInformation(Long parent) throws SQLException {
		// Looks up by parent id; queryForObject gives null when no row matches.
		return (Information) this.sqlMapClient.queryForObject(
				"INFORMATIONS.FIND_PARENT_NFORMATION", parent);
	}

}
