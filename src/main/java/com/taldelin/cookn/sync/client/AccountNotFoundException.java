/*
 * Exception type that passes a Message to RemoteClientException, letting callers catch this case
 * apart from others.
 */
package com.taldelin.cookn.sync.client;

import com.taldelin.cookn.core.Message;

public class AccountNotFoundException extends RemoteClientException {

  private static final long serialVersionUID = 4356846553636133566L;

  public AccountNotFoundException(Message message ) {
    super(message);
  }
}
