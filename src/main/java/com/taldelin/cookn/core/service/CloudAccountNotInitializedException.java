package com.taldelin.cookn.core.service;

import com.taldelin.cookn.core.Message;

/**
 * Indicates Cloud action attempted while the remote Cloud account was not initialized.
 *
 */
public class CloudAccountNotInitializedException extends CooknServiceException {

    /**
     * Fixed serial version id for serialization compatibility.
     */
    private static final long serialVersionUID = -926394551582228426L;

    /**
     * Takes a prepared message only.
     */
    public CloudAccountNotInitializedException(Message message) {
        super(message);
    }
}
