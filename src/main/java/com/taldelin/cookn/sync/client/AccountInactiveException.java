/*
 * Exception type that passes a Message to RemoteClientException, letting callers catch this case
 * apart from others.
 */
package com.taldelin.cookn.sync.client;

import com.taldelin.cookn.core.Message;

public class AccountInactiveException extends RemoteClientException {

  private static final long serialVersionUID = 1955160182189014282L;

  public AccountInactiveException(Message message ) {
    super(message);
  }
}
