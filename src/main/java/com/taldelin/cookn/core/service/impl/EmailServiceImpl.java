/*
 * Exposes email create, read, update and delete operations by passing each call straight to an
 * EmailDao and returning its result unchanged. Every method catches SQLException and rethrows it
 * as PersistenceException, keeping the localized message and the original exception as cause, so
 * callers deal with one checked type. The DAO is shared state injected through setEmailDao, which
 * must happen before any operation is called.
 */
package com.taldelin.cookn.core.service.impl;

import com.taldelin.cookn.core.model.Email;
import com.taldelin.cookn.core.persistence.dao.EmailDao;
import com.taldelin.cookn.core.persistence.exception.PersistenceException;
import com.taldelin.cookn.core.service.EmailService;

import java.sql.SQLException;
import java.util.Set;

public class EmailServiceImpl implements EmailService
{
    /**
     * Stays null until setEmailDao is called, so any service method called earlier throws
     * NullPointerException.
     */
    private EmailDao emailDao;

    public EmailServiceImpl ()
    {
        // empty constructor
    }

    /**
     * @return the emailDao
     */
    public EmailDao getEmailDao ()
    {
        return this.emailDao;
    }

    /**
     * @param emailDao
     *            the emailDao to set
     */
    public void setEmailDao (EmailDao emailDao)
    {
        this.emailDao = emailDao;
    }
    
    @Override
    public void addEmail (Email email) throws PersistenceException {
        try {
            this.emailDao.createEmail (email);
        } catch (SQLException ex) {
            // Passing ex as the cause keeps the SQL stack trace available to whoever catches the
            // PersistenceException.
            throw new PersistenceException (ex.getLocalizedMessage(), ex);
        }
    }
    
    @Override
    public int deleteEmail (Long id) throws PersistenceException
    {
        // This 0 is never returned, because the DAO call either assigns the count or the catch
        // rethrows.
        int results = 0;
        try {
            results = this.emailDao.deleteEmail (id);
        } catch (SQLException ex) {
            throw new PersistenceException (ex.getLocalizedMessage(), ex);
        }
        return results;
    }

    @Override
    public Set<Email> findAllEmails () throws PersistenceException
    {
        try {
            return this.emailDao.getAllEmail ();
        } catch (SQLException ex) {
            throw new PersistenceException (ex.getLocalizedMessage(), ex);
        }
    }

    @Override
    public Email findEmail (Long id) throws PersistenceException
    {
        try {
            return this.emailDao.getEmail (id);
        } catch (SQLException ex) {
            throw new PersistenceException (ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * The int comes from the DAO as is, with no check here on whether any row changed.
     */
    @Override
    public int updateEmail (Email email) throws PersistenceException
    {
        try {
            return this.emailDao.updateEmail (email);
        } catch (SQLException ex) {
            throw new PersistenceException (ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * This overload looks up by the string emailId through the DAO's findEmail, not by the numeric
     * key that getEmail uses.
     */
    @Override
    public Email findEmail (String emailId) throws PersistenceException
    {
        try {
            return this.emailDao.findEmail (emailId);
        } catch (SQLException ex) {
            throw new PersistenceException (ex.getLocalizedMessage(), ex);
        }
    }
}
