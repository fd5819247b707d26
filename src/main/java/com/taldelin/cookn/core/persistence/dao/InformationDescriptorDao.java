/*
 * Declares access to InformationDescriptor objects by their own id, by an information id or by a
 * parent id, with add, update, delete and a parent change. Every method declares SQLException.
 */
package com.taldelin.cookn.core.persistence.dao;

import com.taldelin.cookn.core.model.InformationDescriptor;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface InformationDescriptorDao {

  InformationDescriptor findInformationDescriptor(Long information_descriptor_id) throws SQLException;

  List<InformationDescriptor> getAllInformationDescriptor(Long information_id) throws SQLException;

  List<InformationDescriptor> getChildInformationDescriptorsByParent(
      Long parentId) throws SQLException;

  int deleteInformationDescriptor(Long information_descriptor_id) throws SQLException;

  void addInformationDescriptor(InformationDescriptor informationDescriptor) throws SQLException;

  int updateInformationDescriptor(InformationDescriptor informationDescriptor)
      throws SQLException;

  /**
   * The parameters arrive as a raw Map, so the compiler checks neither the key names nor the value
   * types; the implementation decides what it needs.
   */
  int updateInformationDescriptorParent(Map parameters) throws SQLException;
}
