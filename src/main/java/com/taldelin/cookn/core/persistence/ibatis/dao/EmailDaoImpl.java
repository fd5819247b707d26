/*
 * Maps Email create, read, update and delete calls one-to-one onto named EMAIL statements of an
 * iBatis SqlMapClient, passing each SQLException on to the caller.
 */
package com.taldelin.cookn.core.persistence.ibatis.dao;

import com.taldelin.cookn.core.model.Email;
import com.taldelin.cookn.core.persistence.dao.EmailDao;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

public class EmailDaoImpl implements EmailDao {

    private final SqlMapClient sqlMapClient;

    public EmailDaoImpl(SqlMapClient client) {
        this.sqlMapClient = client;
    }

    @Override
    public void createEmail(Email email) throws SQLException {
        sqlMapClient.insert("EMAIL.ADD_EMAIL", email);
    }

    @Override
    public int deleteEmail(long id) throws SQLException {
        return sqlMapClient.delete("EMAIL.DELETE_EMAIL", id);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Set<Email> getAllEmail() throws SQLException {
        // The rows are copied into a HashSet, so entries that are equal by Email.equals collapse
        // into one and the statement's order is lost.
        return new HashSet<Email>(sqlMapClient.queryForList("EMAIL.GET_ALL_EMAIL"));
    }

    @Override
    public Email getEmail(long id) throws SQLException {
        // Looks up by numeric id and returns null when no row matches; findEmail below looks up by
        // the string emailId instead.
        return (Email) sqlMapClient.queryForObject("EMAIL.FIND_EMAIL", id);
    }

    @Override
    public int updateEmail(Email email) throws SQLException {
        return sqlMapClient.update("EMAIL.UPDATE_EMAIL", email);
    }

    @Override
    public Email findEmail(String emailId) throws SQLException {
        return (Email) sqlMapClient.queryForObject("EMAIL.FIND_EMAIL_BY_EMAILID", emailId);
    }
}
