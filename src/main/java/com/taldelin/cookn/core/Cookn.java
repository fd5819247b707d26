package com.taldelin.cookn.core;

import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.util.Version;

import java.util.Locale;

import org.springframework.context.MessageSource;

/**
 * Root {@link Cookn} class that provides access to
 * core services.
 */
public class Cookn {
	
	private static final Version CURRENT_VERSION = Version.valueOf("9.0.0.v20090901-final");

	/**
	 * Parsed once when the class loads; a malformed version string would fail class
	 * initialization, not this call.
	 */
	public static Version getCurrentApplicationVersion() {
		return CURRENT_VERSION;
	}
	
	/**
	 * Returns default service factory for core
	 * services.
	 * 
	 * @return container for all core services
	 */
	public static ServiceFactory getServiceFactory() {
		return ServiceFactory.getInstance();
	}

	/**
	 * Returns default localized application
	 * message source.
	 * 
	 * @return default localized application
	 * message source
	 */
	public static MessageSource getMessageSource() {
		return getServiceFactory().getMessageSource();
	}

	/**
	 * Returns default application locale
	 * given the current jvm ambient locale.
	 * 
	 * @return default application locale
	 */
	public static Locale getLocale() {
		// Reads the JVM default on each call, so a later Locale.setDefault is seen here.
		return Locale.getDefault();
	}
}
