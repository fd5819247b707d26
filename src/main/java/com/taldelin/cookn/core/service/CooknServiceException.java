/*
 * Exception for service-layer failures. Each constructor hands its arguments unchanged to the
 * matching CooknCoreException constructor, so the message can be a raw string with format
 * parameters, a Message, or a MessageKey with optional parameters, with or without a cause.
 */
package com.taldelin.cookn.core.service;

import com.taldelin.cookn.core.CooknCoreException;
import com.taldelin.cookn.core.Message;
import com.taldelin.cookn.core.MessageKey;

public class CooknServiceException extends CooknCoreException {

    private static final long serialVersionUID = 83551556153347909L;

    public CooknServiceException(String message, Object... messageParameters) {
        super(message, messageParameters);
    }

    public CooknServiceException(Throwable cause, String message, Object... messageParameters) {
        super(cause, message, messageParameters);
    }

    public CooknServiceException(Message message) {
        super(message);
    }

    public CooknServiceException(Throwable cause, Message message) {
        super(cause, message);
    }

    /**
     * A call with only a MessageKey picks this constructor over the varargs one, since Java
     * prefers the non-varargs overload.
     */
    public CooknServiceException(MessageKey messageKey) {
        super(messageKey);
    }

    public CooknServiceException(MessageKey messageKey, Object... messageParameters) {
        super(messageKey, messageParameters);
    }

    public CooknServiceException(Throwable cause, MessageKey messageKey, Object... messageParameters) {
        super(cause, messageKey, messageParameters);
    }
}
