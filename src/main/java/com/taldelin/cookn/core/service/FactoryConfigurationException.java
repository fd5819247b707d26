/*
 * Exception for failures while a service factory is being set up. Its constructors accept a
 * Message or a MessageKey, with optional cause and parameters, and pass them on to
 * CooknCoreException.
 */
package com.taldelin.cookn.core.service;

import com.taldelin.cookn.core.CooknCoreException;
import com.taldelin.cookn.core.Message;
import com.taldelin.cookn.core.MessageKey;

/**
 * Indicates problems during service factory setup.
 *
 */
public class FactoryConfigurationException extends CooknCoreException {

    private static final long serialVersionUID = -2040924690066044267L;

    public FactoryConfigurationException(Message message) {
        super(message);
    }

    public FactoryConfigurationException(Throwable cause, Message message) {
        super(cause, message);
    }

    /**
     * A call with only a MessageKey binds here, not to the varargs overload below.
     */
    public FactoryConfigurationException(MessageKey messageKey) {
        super(messageKey);
    }

    public FactoryConfigurationException(Throwable cause, MessageKey messageKey) {
        // This overload calls the superclass constructor that takes the key first and the cause
        // second.
        super(messageKey, cause);
    }

    public FactoryConfigurationException(MessageKey messageKey, Object... messageParameters) {
        super(messageKey, messageParameters);
    }

    public FactoryConfigurationException(Throwable cause, MessageKey messageKey, Object... messageParameters) {
        super(cause, messageKey, messageParameters);
    }
}
