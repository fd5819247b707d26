/*
 * Declares how Group objects are read by id, uuid or name, listed whole or paged, inserted,
 * updated, reordered and deleted. Every method declares SQLException.
 */
package com.taldelin.cookn.core.persistence.dao;

import com.taldelin.cookn.core.model.Group;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface GroupDao {

  Group selectGroupByUuid(String uuid) throws SQLException;

  Group selectGroup(long groupDescriptorId) throws SQLException;

  List<Group> selectAllGroups() throws SQLException;

  List<Group> selectAllGroups(Integer pageOffset, Integer maxLimit) throws SQLException;

  long insertGroup(Group groupDescriptor) throws SQLException;

  int updateGroup(Group groupDescriptor) throws SQLException;

  /**
   * One Map from group id to display order lets many groups change order in a single call; the
   * void return gives no count back.
   */
  void updateOrder(Map<Long, Long> groupIdToDisplayOrderMap) throws SQLException;

  int deleteGroup(long groupDescriptorId) throws SQLException;

  /**
   * The boxed Integer result can be null, so check it before doing arithmetic with it.
   */
  Integer selectMaxOrder() throws SQLException;

  List<Group> selectGroupByName(String groupName) throws SQLException;

  int getInvalidGroupsCount() throws SQLException;

  List<Long> selectInvalidGroups() throws SQLException;
}
