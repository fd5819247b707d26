/*
 * Declares reads, paged listing, creation, updates and deletion of Label objects, plus a
 * parent-type change driven by a raw Map. Every method declares SQLException.
 */
package com.taldelin.cookn.core.persistence.dao;

import com.taldelin.cookn.core.model.Label;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Data access for labels, found by id, uuid, name or type.
 */
public interface LabelDao {

  Label getLabel(long labelId) throws SQLException;

  Label getLabelByUuid(String uuid) throws SQLException;

  /**
   * Filters by a long type, while getAllLabels takes no filter.
   */
  List<Label> getAllLabel(long type) throws SQLException;

  List<Label> getAllLabels() throws SQLException;

  List<Label> selectAllLabels(Integer pageOffset, Integer maxLimit) throws SQLException;

  int deleteLabel(long labelId) throws SQLException;

  long createLabel(Label label) throws SQLException;

  int updateLabel(Label label) throws SQLException;

  /**
   * The raw Map leaves key names and value types unchecked at compile time.
   */
  int updateLabelParentType(Map parameters) throws SQLException;

  Label getLabelByName(String name) throws SQLException;

  /**
   * Returns a boxed Integer per type, which can be null.
   */
  Integer getLabelMaxDisplayOrder(long type) throws SQLException;
}
