/*
 * Menu persistence over iBATIS, with each call delegated to one statement in the MENU namespace.
 * Creation gives a menu without a UUID a random one before the insert, the two list-all reads turn
 * a null result into an empty list, the paged read accepts null bounds, and the name lookup
 * escapes the name first.
 */
package com.taldelin.cookn.core.persistence.ibatis.dao;

import com.taldelin.cookn.core.model.Menu;
import com.taldelin.cookn.core.persistence.dao.MenuDao;
import com.taldelin.cookn.core.util.StringUtil;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class MenuDaoImpl implements MenuDao {

	private final SqlMapClient sqlMapClient;

	/**
	 * Constructor
	 * 
	 * @param sqlMapClient
	 */
	public MenuDaoImpl(SqlMapClient sqlMapClient) {
		this.sqlMapClient = sqlMapClient;
	}

	public long createMenu(Menu menu) throws SQLException {
            // A null menu skips the UUID step and is handed to insert unchanged.
            if (menu != null) {
                if (menu.getUuid() == null) {
                    menu.setUuid(UUID.randomUUID().toString());
                }
            }
            
            // The generated key is unboxed to long, which throws NullPointerException if the
            // statement yields no key.
            return (Long)this.sqlMapClient.insert("MENU.ADD_MENUDESCRIPTOR", menu);
	}

	 
	public int deleteMenu(long id) throws SQLException {
		return this.sqlMapClient.delete("MENU.DELETE_MENUDESCRIPTOR", id);
	}

	@SuppressWarnings({ "unchecked" })
	 
	public List<Menu> getAllMenus() throws SQLException {
		List<Menu> menuList = null;
		menuList = (List<Menu>) sqlMapClient.queryForList("MENU.GET_ALL_MENU");
		// Collections.EMPTY_LIST is immutable, so a caller that adds to the list returned in this
		// case gets UnsupportedOperationException.
		if(menuList==null){
			menuList=Collections.EMPTY_LIST;
		}
		return menuList;
	}

	@SuppressWarnings("unchecked")
    public List<Menu> selectAllMenus(Integer start, Integer max) throws SQLException {
        List<Menu> menuList = null;
        // A null start means skip no rows and a null max means Integer.MAX_VALUE rows; for example
        // (0, 25) returns at most the first 25 menus.
        menuList = (List<Menu>) sqlMapClient.queryForList("menu.selectAllMenus.includeParentDescriptor",
                (start == null ? 0 : start),
                (max == null ?  Integer.MAX_VALUE : max));
        if(menuList==null){
            menuList=Collections.EMPTY_LIST;
        }
        return menuList;
    }
	
	@SuppressWarnings("unchecked")
	public List<Menu> getAllTempMenus() throws SQLException {
		return  (List<Menu>)sqlMapClient.queryForList("MENU.GET_ALL_TEMP_MENU");
	}
	
	 
	public Menu getMenu(long id) throws SQLException {
		return (Menu)sqlMapClient.queryForObject("MENU.FIND_MENU",id);
	}
	
	public Menu getMenuByUuid(String uuid) throws SQLException {
		return (Menu)sqlMapClient.queryForObject("MENU.FIND_MENU_BY_UUID",uuid);
	}
	
	 
	public Menu getTempMenu(long id) throws SQLException {
		return (Menu)sqlMapClient.queryForObject("MENU.FIND_TEMP_MENU",id);
	}

	 
	public int updateMenu(Menu menu) throws SQLException {
		return this.sqlMapClient.update("MENU.UPDATE_MENUDESCRIPTOR", menu);
	}

	 
	public Menu findMenuByName(String name) throws SQLException {
		// The statement receives the value StringUtil.escape produces, not the raw name.
		name = StringUtil.escape(name);
		return (Menu)sqlMapClient.queryForObject("MENU.FIND_MENU_BY_NAME",name);
	}

	
	public Double getMenuMaxDisplayOrder() throws SQLException {
		return (Double)sqlMapClient.queryForObject("MENU.GET_MENU_MAX_DISPLAY_ORDER");
	}
	
	
	
}
