/*
 * Declares the contract for Menu objects: lookup by id, uuid or name, listing whole or paged, temp
 * menu reads, create, update and delete, and the highest display order. Every method declares
 * SQLException.
 */
package com.taldelin.cookn.core.persistence.dao;

import com.taldelin.cookn.core.model.Menu;

import java.sql.SQLException;
import java.util.List;

public interface MenuDao {

  Menu getMenu(long menuId) throws SQLException;

  Menu getMenuByUuid(String uuid) throws SQLException;

  Menu getTempMenu(long menuId) throws SQLException;

  Menu findMenuByName(String name) throws SQLException;

  List<Menu> getAllMenus() throws SQLException;

  List<Menu> selectAllMenus(Integer pageOffset, Integer maxLimit) throws SQLException;

  List<Menu> getAllTempMenus() throws SQLException;

  int deleteMenu(long menuId) throws SQLException;

  long createMenu(Menu menu) throws SQLException;

  int updateMenu(Menu menu) throws SQLException;

  /**
   * A boxed Double can be null, unlike the primitive double returned by
   * RecipeDescriptorDao.selectMaxDisplayOrder.
   */
  Double getMenuMaxDisplayOrder() throws SQLException;
}
