/*
 * Stores, reads and updates groups by running one named iBATIS statement per method on a shared
 * SqlMapClient. Inserts give a group a random UUID when it lacks one and return the generated key.
 * Listing accepts optional skip and take bounds, and name searches pass the text through
 * StringUtil.escape first. Counts and the maximum order come back from single-row queries.
 */
package com.taldelin.cookn.core.persistence.ibatis.dao;

import com.taldelin.cookn.core.model.Group;
import com.taldelin.cookn.core.persistence.dao.GroupDao;
import com.taldelin.cookn.core.util.StringUtil;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Dao implementation for group specific functions
 * 
 */
public class GroupDaoImpl implements GroupDao {

	private final SqlMapClient sqlMapClient;

	public GroupDaoImpl(SqlMapClient sqlMapClient) {
		this.sqlMapClient = sqlMapClient;
	}

	/**
	 * Inserts a group into database
	 */
	@Override
	public long insertGroup(Group group) throws SQLException {
		// The UUID is written onto the caller's object before the insert; a group that already has
		// one keeps it.
		if (group != null && group.getUuid() == null) {
			group.setUuid(UUID.randomUUID().toString());
		}
		// The generated key is cast to Long and unboxed to the long return type, so a null key
		// throws NullPointerException.
		return (Long) this.sqlMapClient.insert("GROUPS.ADD_GROUP", group);
	}

	/**
	 * Deletes a group from database
	 */
	@Override
	public int deleteGroup(long groupId) throws SQLException {
		return this.sqlMapClient.delete("GROUPS.DELETE_GROUP", groupId);
	}

	/**
	 * Returns all groups
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<Group> selectAllGroups() throws SQLException {
		return this.sqlMapClient.queryForList("GROUPS.GET_ALL_GROUP");
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Group> selectAllGroups(Integer skip, Integer take) throws SQLException {
		// Same statement as the unpaged overload; a null skip means 0 and a null take means
		// Integer.MAX_VALUE, so selectAllGroups(null, null) returns the same rows as
		// selectAllGroups().
		return this.sqlMapClient.queryForList("GROUPS.GET_ALL_GROUP",
				skip == null ? 0 : skip.intValue(),
				take == null ? Integer.MAX_VALUE : take.intValue());
	}

	/**
	 * Returns a group selected by its id
	 */
	@Override
	public Group selectGroup(long groupId) throws SQLException {
		return (Group) this.sqlMapClient.queryForObject("GROUPS.FIND_GROUP",
				groupId);
	}

	/**
	 * Updates a group to database
	 */
	@Override
	public int updateGroup(Group group) throws SQLException {
		return this.sqlMapClient.update("GROUPS.UPDATE_GROUP", group);
	}

	@Override
	public void updateOrder(Map<Long, Long> map) throws SQLException {
		// The whole map goes to the statement as its parameter, and the updated row count is
		// discarded.
		this.sqlMapClient.update("GROUPS.UPDATE_GROUP_ORDER", map);
	}

	@Override
	public Integer selectMaxOrder() throws SQLException {
		// Left boxed, so the caller gets null when the query returns no row.
		return (Integer) this.sqlMapClient.queryForObject("GROUPS.GET_MAX_GROUP_ORDER");
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Group> selectGroupByName(String search) throws SQLException {
		// The escaped value replaces the argument, so the statement never receives the raw search
		// text.
		search = StringUtil.escape(search);
		
		return this.sqlMapClient.queryForList("GROUPS.FIND_GROUP_BY_NAME",
				search);
	}

	@Override
	public Group selectGroupByUuid(String uuid) throws SQLException {
		return (Group) this.sqlMapClient.queryForObject(
				"group.selectGroupByUuid", uuid);
	}

	@Override
	public int getInvalidGroupsCount() throws SQLException {
		// Unboxed to int, so a null count throws NullPointerException.
		return (Integer) this.sqlMapClient.queryForObject(
				"GROUPS.COUNT_INVALID_GROUPS");
	}

	@Override
	public List<Long> selectInvalidGroups() throws SQLException {
		@SuppressWarnings("unchecked")
		final List<Long> l = this.sqlMapClient.queryForList(
				"GROUPS.GET_ALL_INVALID_GROUPS");

		return l;
	}
	
}
