/*
 * A RemoteClientException subtype carrying a Message, so callers can catch a rejected password on
 * its own.
 */
package com.taldelin.cookn.sync.client;

import com.taldelin.cookn.core.Message;

public class IncorrectPasswordException extends RemoteClientException {
	private static final long serialVersionUID = -4855374769370289339L;

	public IncorrectPasswordException(Message message) {
		super(message);
	}
}
