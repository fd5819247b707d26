/*
 * Declares lookup of a ProblemPin by a String id plus void create and update, which report failure
 * only through SQLException.
 */
package com.taldelin.cookn.core.persistence.dao;

import com.taldelin.cookn.core.model.ProblemPin;

import java.sql.SQLException;

public interface ProblemPinDao {

  ProblemPin findProblemPinById(String pinId) throws SQLException;

  void createProblemPin(ProblemPin problem) throws SQLException;

  void updateProblem(ProblemPin problemPin) throws SQLException;
}
