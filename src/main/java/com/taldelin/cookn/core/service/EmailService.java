package com.taldelin.cookn.core.service;

import com.taldelin.cookn.core.model.Email;
import com.taldelin.cookn.core.persistence.exception.PersistenceException;

import java.util.Set;

/**
 * Email storage; every method can throw PersistenceException.
 */
public interface EmailService {

    /**
     * Finds all emails.
     */
    public Set<Email> findAllEmails() throws PersistenceException;

    /**
     * Looks up an email by id.
     */
    public Email findEmail(Long emailId) throws PersistenceException;

    /**
     * Looks up an email by string key.
     */
    public Email findEmail(String key) throws PersistenceException;

    /**
     * Deletes a specified Email by Email id.
     *
     * @param emailId non-null email id to delete.
     * @throws PersistenceException in case of db operation errors.
     */
    public int deleteEmail(Long emailId) throws PersistenceException;

    /**
     * Add a new email to Address Book.
     *
     * @param email the email to be added.
     * @throws PersistenceException in case of an underlying db operation error.
     */
    public void addEmail(Email email) throws PersistenceException;

    /**
     * Updates an email stored in address book.
     *
     * @param email non-null email to update.
     * @throws PersistenceException if there is an underlying persistence error.
     */
    public int updateEmail(Email email) throws PersistenceException;

}
