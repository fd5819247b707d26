/*
 * Declares reads, adds, updates and deletes of Information objects keyed by a Long id, plus lookup
 * and deletion by a parent id; every method declares SQLException.
 */
package com.taldelin.cookn.core.persistence.dao;

import com.taldelin.cookn.core.model.Information;

import java.sql.SQLException;
import java.util.List;

public interface InformationDao {

  Information findInformation(Long informationId) throws SQLException;

  List<Information> getAllInformation() throws SQLException;

  int deleteInformation(Long informationId) throws SQLException;

  int deleteParentInformation(Long parentId) throws SQLException;

  /**
   * Add and update return void, unlike the int-returning deletes, so their failures show only as
   * SQLException.
   */
  void addInformation(Information information) throws SQLException;

  void updateInformation(Information information) throws SQLException;

  Information getParentInformation(Long parentId) throws SQLException;
}
