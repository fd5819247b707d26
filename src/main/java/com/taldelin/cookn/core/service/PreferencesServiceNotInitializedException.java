package com.taldelin.cookn.core.service;

import com.taldelin.cookn.core.Message;

/**
 * Exception that can be thrown when trying to use the {@link PreferencesService} when it has not yet been
 * initialized.  The {@link Initializable#isInitialized()} can be used to determine this state.
 */
public class PreferencesServiceNotInitializedException extends CooknServiceException {

	/**
	 * Message pattern plus format arguments, passed to CooknServiceException unchanged.
	 */
	public PreferencesServiceNotInitializedException(final String messagePattern, final Object... args) {
		super(messagePattern, args);
	}

	public PreferencesServiceNotInitializedException(final Throwable t, final String messagePattern, final Object... args) {
		super(t, messagePattern, args);
	}

	/**
	 * Takes a prebuilt Message instead of a pattern and arguments.
	 */
	public PreferencesServiceNotInitializedException(final Throwable t, Message message) {
		super(t, message);
	}
}
