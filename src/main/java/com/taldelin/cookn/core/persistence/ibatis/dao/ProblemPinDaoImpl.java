/*
 * Reads, inserts and updates problem pins by running named iBatis statements through the
 * SqlMapClient passed to the constructor. Each method makes one client call, keeps no state
 * besides that client, and lets any SQLException reach the caller.
 */
package com.taldelin.cookn.core.persistence.ibatis.dao;

import com.taldelin.cookn.core.model.ProblemPin;
import com.taldelin.cookn.core.persistence.dao.ProblemPinDao;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.sql.SQLException;

public class ProblemPinDaoImpl implements ProblemPinDao {

    private final SqlMapClient sqlMapClient;

    public ProblemPinDaoImpl(SqlMapClient sqlMapClientParam) {
        this.sqlMapClient = sqlMapClientParam;
    }

    @Override
    public ProblemPin findProblemPinById(String pinId) throws SQLException {

        return (ProblemPin) sqlMapClient.queryForObject("PROBLEMPIN.FIND_PIN_BY_ID", pinId);
    }

    @Override
    public void createProblemPin(ProblemPin problemPin) throws SQLException {

        sqlMapClient.insert("PROBLEMPIN.ADD_PIN", problemPin);

    }

    @Override
    public void updateProblem(ProblemPin pProblem) throws SQLException {

        sqlMapClient.update("PROBLEMPIN.UPDATE_PIN",pProblem);
    }
}
