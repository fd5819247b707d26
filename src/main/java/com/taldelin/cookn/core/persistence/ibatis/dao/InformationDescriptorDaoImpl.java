/*
 * Persists InformationDescriptor records, which can sit under a parent, by issuing one named
 * iBATIS statement per method through a shared SqlMapClient. Single lookups return null when
 * nothing matches, and child lists are fetched by parent id. Re-parenting goes through a
 * caller-built parameter map. Inserts return nothing, while deletes and updates report the
 * affected row count.
 */
package com.taldelin.cookn.core.persistence.ibatis.dao;

import com.taldelin.cookn.core.model.InformationDescriptor;
import com.taldelin.cookn.core.persistence.dao.InformationDescriptorDao;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class InformationDescriptorDaoImpl implements InformationDescriptorDao{
	private final SqlMapClient sqlMapClient;

	public InformationDescriptorDaoImpl(SqlMapClient sqlMapClient) {
		this.sqlMapClient = sqlMapClient;
	}

	@Override
	public void addInformationDescriptor(
			InformationDescriptor information) throws SQLException {
		// The key returned by insert is discarded, so the new id is not reported back by this
		// method.
		this.sqlMapClient.insert("INFORMATIONSDESCRIPTORS.ADD_INFORMATIONDESCRIPTOR", information);

	}

	@Override
	public int deleteInformationDescriptor(Long id) throws SQLException {
		return this.sqlMapClient.delete("INFORMATIONDESCRIPTORS.DELETE_INFORMATIONDESCRIPTOR", id);
	}

	@Override
	public InformationDescriptor findInformationDescriptor(Long id)
			throws SQLException {
		// Casts the single-row result, which is null when no descriptor has this id.
		return (InformationDescriptor) this.sqlMapClient.queryForObject("INFORMATIONDESCRIPTORS.FIND_INFORMATIONDESCRIPTOR", id);
	}

	@Override
	public int updateInformationDescriptor(
			InformationDescriptor information) throws SQLException {
		return this.sqlMapClient.update("INFORMATIONDESCRIPTORS.UPDATE_INFORMATIONDESCRIPTOR", information);

	}

	@Override
	@SuppressWarnings("unchecked")
	public List<InformationDescriptor> getAllInformationDescriptor(Long id)
			throws SQLException {
		return this.sqlMapClient.queryForList("INFORMATIONDESCRIPTORS.GET_ALL_INFORMATIONDESCRIPTOR");
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<InformationDescriptor> getChildInformationDescriptorsByParent(
			Long parentId) throws SQLException {
		// Returns the rows the statement finds for parentId as a list, which is empty when there
		// are none.
		return this.sqlMapClient.queryForList("INFORMATIONDESCRIPTORS.GET_CHILDS_BY_PARENT_ID", parentId);
	}

	@Override
	public int updateInformationDescriptorParent(Map mapVal) throws SQLException {
		// The caller's map is passed unchanged as the parameter object, so its keys must be the
		// names the statement reads; the return is the number of rows changed.
		return this.sqlMapClient.update("INFORMATIONDESCRIPTORS.UPDATE_INFORMATIONDESCRIPTOR_PARENT",mapVal);
	}

}
