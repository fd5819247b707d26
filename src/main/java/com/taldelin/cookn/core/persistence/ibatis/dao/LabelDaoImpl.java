/*
 * Label persistence over iBATIS, with each call delegated to one statement in the LABEL namespace.
 * Creation gives a label without a UUID a random one before the insert, the paged read turns null
 * bounds into an unbounded range, and the name lookup escapes the name first.
 */
package com.taldelin.cookn.core.persistence.ibatis.dao;

import com.taldelin.cookn.core.model.Label;
import com.taldelin.cookn.core.persistence.dao.LabelDao;
import com.taldelin.cookn.core.util.StringUtil;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class LabelDaoImpl implements LabelDao {

  private final SqlMapClient sqlMapClient;


  public LabelDaoImpl(SqlMapClient sqlMapClient) {
    this.sqlMapClient = sqlMapClient;
  }



  public long createLabel(Label label) throws SQLException {
    // A null label skips the UUID step and is passed to insert as is.
    if (label!=null && label.getUuid() == null) {
        label.setUuid(UUID.randomUUID().toString());
    }
    return (Long) sqlMapClient.insert("LABEL.ADD_LABEL", label);
  }



  public int deleteLabel(long id) throws SQLException {
    return sqlMapClient.delete("LABEL.DELETE_LABEL", id);
  }



  @SuppressWarnings("unchecked")
  public List<Label> getAllLabel(long type) throws SQLException {
    return (List<Label>) sqlMapClient.queryForList("LABEL.GET_ALL_LABEL_BY_TYPE",type);
  }
  
  @SuppressWarnings("unchecked")
  public List<Label> getAllLabels() throws SQLException {
    return (List<Label>) sqlMapClient.queryForList("LABEL.GET_ALL_LABEL");
  }
  
    /**
     * A null start means skip 0 rows and a null max means Integer.MAX_VALUE rows, so (null, null)
     * returns the same rows as getAllLabels, while (20, 10) skips 20 rows and returns at most the
     * next 10.
     */
    @SuppressWarnings("unchecked")
    public List<Label> selectAllLabels(Integer start, Integer max) throws SQLException {
        return sqlMapClient.queryForList("LABEL.GET_ALL_LABEL",
                (start == null ? 0 : start),
                (max == null ?  Integer.MAX_VALUE : max));
    }
    
  public Label getLabel(long id) throws SQLException {
    return (Label) sqlMapClient.queryForObject("LABEL.FIND_LABEL", id);
  }
  
  public Label getLabelByUuid(String uuid) throws SQLException {
    return (Label) sqlMapClient.queryForObject("LABEL.FIND_LABEL_BY_UUID", uuid);
  }



  public int updateLabel(Label label) throws SQLException {
    return sqlMapClient.update("LABEL.UPDATE_LABEL", label);
  }

  public int updateLabelParentType(Map map) throws SQLException {
    return sqlMapClient.update("LABEL.UPDATE_PARENT_TYPE", map);
  }

  public Label getLabelByName(String name) throws SQLException {
    // The statement receives the value StringUtil.escape produces, not the raw name.
    name = StringUtil.escape(name);
    return (Label) sqlMapClient.queryForObject("LABEL.FIND_LABEL_BY_NAME", name);
  }
  
  /**
   * The boxed Integer return lets a null query result reach the caller without an unboxing error.
   */
  public Integer getLabelMaxDisplayOrder(long type) throws SQLException {
    return (Integer) sqlMapClient.queryForObject("LABEL.GET_LABEL_MAX_DISPLAY_ORDER",type);
  }
  
}
