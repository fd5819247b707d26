/*
 * Builds service URLs from a protocol, a host and one of two version path parts, one for the base
 * API and one for V3. Each base URL is assembled lazily on first read and cached. Any setter that
 * changes one of its inputs clears that cache so the next read rebuilds it. Full service URLs are
 * the cached base plus a relative path forced to start with a slash.
 */
package com.taldelin.cookn.core.util;

public class UrlProvider {

	private String protocol;
	private String host;
	private String versionPathPart;
	private String version3PathPart;
	/**
	 * Cached results of getBaseUrl and getBaseV3Url; null or empty means the value must be
	 * rebuilt.
	 */
	private String baseUrl;
	private String baseV3Url;

	public void setProtocol(final String protocol) {
		this.protocol = protocol;
		this.baseUrl = null;
		baseV3Url = null;
	}

	public String getProtocol() {
		return (this.protocol == null) ? "http" : this.protocol;
	}

	public void setScheme(final String scheme) {
		setProtocol(scheme);
	}

	public String getScheme() {
		return getProtocol();
	}

	public void setHost(final String host) {
		this.host = host;
		this.baseUrl = null;
		baseV3Url = null;
	}

	public String getHost() {
		return this.host;
	}

	/**
	 * Only the base URL depends on this part, so the V3 cache is left in place.
	 */
	public void setVersionPathPart(final String versionPathPart) {
		this.versionPathPart = versionPathPart;
		this.baseUrl = null;
	}

	public String getVersionPathPart() {
		return this.versionPathPart;
	}

	public void setVersion3PathPart(final String version3PathPart) {
		this.version3PathPart = version3PathPart;
		this.baseV3Url = null;
	}

	public String getVersion3PathPart() {
		return this.version3PathPart;
	}

	public String getBaseUrl() {
		if ((this.baseUrl == null) || (this.baseUrl.isEmpty())) {
			final String _protocol = getProtocol();
			final String _scheme = _protocol.endsWith("://") ? _protocol : _protocol + "://";
			final String _host = stripLeading(stripTrailing(this.host, '/'), '/');
			final String _ver = ensureLeading(stripTrailing(this.versionPathPart, '/'), '/');

			this.baseUrl = _scheme + _host + _ver;
		}
		return this.baseUrl;
	}

	public String getBaseV3Url() {
		if ((this.baseV3Url == null) || (this.baseV3Url.isEmpty())) {
			final String _protocol = getProtocol();
			final String _scheme = _protocol.endsWith("://") ? _protocol : _protocol + "://";
			final String _host = stripLeading(stripTrailing(this.host, '/'), '/');
			final String _ver = ensureLeading(stripTrailing(this.version3PathPart, '/'), '/');

			this.baseV3Url = _scheme + _host + _ver;
		}
		return this.baseV3Url;
	}

	/**
	 * For example, path "recipes" or "/recipes" both become the base URL followed by "/recipes".
	 */
	public String getFullServiceUrl(final String relativeServicePath) {
		return getBaseUrl() + ensureLeading(relativeServicePath, '/');
	}

	public String getFullServiceV3Url(final String relativeServicePath) {
		return getBaseV3Url() + ensureLeading(relativeServicePath, '/');
	}

	/**
	 * Adds the character once if it is absent; null is returned unchanged.
	 */
	private String ensureLeading(final String value, final char leading) {
		String _value = value;
		if (value != null) {
			final String _leading = Character.toString(leading);
			if (!value.startsWith(_leading)) {
				_value = _leading + _value;
			}
		}
		return _value;
	}

	/**
	 * Removes every repeat of the character, so "//svc" becomes "svc"; stripTrailing does the same
	 * at the end.
	 */
	private String stripLeading(final String value, final char leading) {
		String _value = value;
		if (value != null) {
			final String _leading = Character.toString(leading);
			while ((_value != null) && (_value.startsWith(_leading))) {
				_value = _value.substring(1);
			}
		}
		return _value;
	}

	private String stripTrailing(final String value, final char trailing) {
		String _value = value;
		if (value != null) {
			final String _trailing = Character.toString(trailing);
			while ((_value != null) && (_value.endsWith(_trailing))) {
				_value = _value.substring(0, _value.length() - 1);
			}
		}
		return _value;
	}
}
