/*
 * A RemoteClientException subtype carrying a Message, so callers can catch an invalid account salt
 * on its own.
 */
package com.taldelin.cookn.sync.client;

import com.taldelin.cookn.core.Message;

public class InvalidAccountSaltException extends RemoteClientException {
	private static final long serialVersionUID = -4855374769370289339L;

	public InvalidAccountSaltException(Message message) {
		super(message);
	}
}
