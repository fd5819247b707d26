/*
 * Drives the email service through a full address-book cycle on one started host. Two addresses
 * are added and read back as a set, one is found by address and then by id, renamed, and the other
 * is deleted by id. Lookups come in two forms, by address string and by numeric id. After a rename
 * the old address finds nothing while the id still resolves.
 */
package com.taldelin.cookn.core.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.taldelin.cookn.core.model.Email;
import com.taldelin.cookn.core.service.EmailService;
import com.taldelin.cookn.host.TestHost;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class EmailServiceTest
{
	@Test
	public void addressBookRoundTrip() throws Exception
	{
		EmailService emails = TestHost.start().getEmailService();
		emails.addEmail(email("ann@example.com"));
		emails.addEmail(email("bob@example.com"));
		// Both sides are TreeSets of plain addresses, so the check ignores the order and the Email
		// objects of whatever set findAllEmails returns.
		assertEquals(new TreeSet<String>(java.util.Arrays.asList("ann@example.com", "bob@example.com")), addresses(emails.findAllEmails()));

		Email bob = emails.findEmail("bob@example.com");
		assertEquals("bob@example.com", emails.findEmail(bob.getId()).getEmailAddress());
		bob.setEmailAddress("robert@example.com");
		// updateEmail reports one changed row; the rename goes through the id kept on the object
		// that was found by address.
		assertEquals(1, emails.updateEmail(bob));
		assertEquals("robert@example.com", emails.findEmail(bob.getId()).getEmailAddress());
		assertNull(emails.findEmail("bob@example.com"));

		Long annId = emails.findEmail("ann@example.com").getId();
		assertEquals(1, emails.deleteEmail(annId));
		assertEquals(new TreeSet<String>(java.util.Arrays.asList("robert@example.com")), addresses(emails.findAllEmails()));
		// an unknown id deletes nothing and finds nothing
		assertEquals(0, emails.deleteEmail(annId));
		assertNull(emails.findEmail(annId));
	}

	private static Email email(String address)
	{
		Email email = new Email();
		email.setEmailAddress(address);
		return email;
	}

	/**
	 * Reduces the found Email objects to their addresses in a sorted set; two rows with the same
	 * address would collapse to one entry.
	 */
	private static Set<String> addresses(Set<Email> emails)
	{
		Set<String> addresses = new TreeSet<String>();
		for (Email email : emails) addresses.add(email.getEmailAddress());
		return addresses;
	}
}
