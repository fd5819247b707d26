/*
 * Holds one value of type T, stored with an expiration or taken from a cloud account
 * configuration, and read back with get.
 */
package com.taldelin.cookn.core.util;

import com.taldelin.cookn.sync.client.CloudAccountConfiguration;

public interface Cache<T> {

	boolean put(T data, Timespan expiration);
	boolean put(CloudAccountConfiguration cloudAccountConfig);
	T get();
}
