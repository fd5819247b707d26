package com.taldelin.cookn.core.persistence.ibatis.dao;

import com.taldelin.cookn.core.persistence.dao.ExportDao;
import com.ibatis.sqlmap.client.SqlMapClient;

/**
 * Runs export scripts against the datastore through the base class's script runner.
 */
public class ExportDaoImpl extends AbstractIbatisDao implements ExportDao {

    public ExportDaoImpl(SqlMapClient sqlMapClientParam) {
        super(sqlMapClientParam);
    }

    @Override
    public boolean executeInsertScript(String resourceId) {
        // resourceId must be a URL string, such as a file: URL, because it goes straight to new
        // URL.
        return executeScript(resourceId);
    }
}
