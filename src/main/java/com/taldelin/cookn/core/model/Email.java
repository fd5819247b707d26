/*
 * Plain mutable bean pairing an e-mail address with its id; unlike the persistable models it has
 * no uuid and no serial version id, and toString prints both fields on separate lines.
 */
package com.taldelin.cookn.core.model;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * An e-mail address kept in the address book, identified by its row id.
 */
public class Email {
	private Long id;
	private String emailAddress;

	public Email() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	@Override
	public String toString() {
		// Null fields print as <null> in this multi-line style.
		return new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE)
			.append("id", this.id)
			.append("emailAddress", this.emailAddress)
			.toString();
	}
}
