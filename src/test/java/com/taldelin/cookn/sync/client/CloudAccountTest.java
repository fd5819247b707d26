/*
 * Checks account management against the local CloudServer: creation, login, device registration,
 * sessions, notices, credits, phone prompts, name and e-mail changes. Some calls go through the
 * sync service and others straight through the management client; both come from one program
 * started for the class. Each test uses its own e-mail addresses, and the mail count check assumes
 * that no other test in this JVM has sent mail.
 */
package com.taldelin.cookn.sync.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.taldelin.cookn.core.service.CooknServiceException;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.SyncService;
import com.taldelin.cookn.host.TestHost;
import com.taldelin.cookn.stub.CloudServer;
import com.taldelin.cookn.sync.model.CloudAccount;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Account management against the cloud services stand-in (stubs/server), through the sync
 * service and the management client of a started program.
 */
public class CloudAccountTest
{
	/**
	 * Set once by the class setup and shared by every test.
	 */
	private static SyncService syncService;
	private static CloudAccountMgmtClient client;

	@BeforeClass
	public static void start() throws Exception
	{
		ServiceFactory factory = TestHost.startWithCloud();
		syncService = factory.getSyncService();
		client = factory.getCloudAccountMgmtClient();
	}

	@Test
	public void createsLogsInRegistersAndOpensASession()
	{
		CloudAccount created = syncService.createCloudAccount("ann@example.com", "s3cret", "Ann", "B", "Cook", "555-0100");
		assertNotNull(created.getAccountId());
		assertNotNull(created.getSalt());
		assertNotNull(created.getDeviceId());
		// Right after creation the account is already activated and complete, with no activation
		// step in between.
		assertTrue(syncService.isAccountActivated("ann@example.com"));
		assertTrue(syncService.isAccountComplete(created));

		CloudAccount account = syncService.login("ann@example.com", "s3cret", true);
		assertEquals(created.getAccountId(), account.getAccountId());
		// Registering the device keeps the device id that account creation assigned.
		account = syncService.registerDevice(account);
		assertEquals(created.getDeviceId(), account.getDeviceId());
		assertTrue(syncService.deviceExists(account));

		// Logging in makes this the active account, found again by e-mail, account id and device
		// id.
		CloudAccount active = syncService.findActiveCloudAccount();
		assertNotNull(active);
		assertEquals("ann@example.com", active.getEmailAddress());
		assertEquals(created.getAccountId(), active.getAccountId());
		assertEquals(created.getDeviceId(), active.getDeviceId());

		CloudAccountConfiguration configuration = syncService.getCloudAccountConfiguration(account);
		assertEquals(account.getAccountId(), configuration.getAccountId());
		assertEquals(account.getDeviceId(), configuration.getDeviceId());
		assertNotNull(client.requestConfiguration().getRequiredDesktopV11Version());

		// The session calls authenticate with the salted password hash of the logged-in account,
		// not the plain password.
		String hash = account.getPasswordSaltedHash();
		AccountManagementResult session = client.createSession(account.getAccountId(), hash, account.getDeviceId(), Boolean.FALSE);
		assertEquals(AccountServiceResponseKey.SESSION_CREATED, session.responseKey());
		assertNotNull(session.getId());
		assertEquals(AccountServiceResponseKey.SESSION_UPDATED, client.touchSession(account.getAccountId(), session.getId()).responseKey());
		assertEquals(AccountServiceResponseKey.SESSION_CLOSED,
			client.closeSession(account.getAccountId(), hash, account.getDeviceId(), session.getId()).responseKey());
		// closing is idempotent; a closed session can't be touched
		assertEquals(AccountServiceResponseKey.SESSION_CLOSED,
			client.closeSession(account.getAccountId(), hash, account.getDeviceId(), session.getId()).responseKey());
		// Touching the closed session gives some key other than SESSION_UPDATED; the test does not
		// check which one.
		assertFalse(client.touchSession(account.getAccountId(), session.getId()).responseKey() == AccountServiceResponseKey.SESSION_UPDATED);
		session = client.createSession(account.getAccountId(), hash, account.getDeviceId(), Boolean.FALSE);
		// Aborting a freshly created session answers SESSION_CLOSED, just as closing does.
		assertEquals(AccountServiceResponseKey.SESSION_CLOSED,
			client.abortSession(account.getAccountId(), hash, account.getDeviceId(), session.getId()).responseKey());

		assertEquals(AccountServiceResponseKey.ACTIVATION_NOTICE_RESENT, syncService.resendActivationNotice(account));
		assertEquals(AccountServiceResponseKey.CHANGE_PASSWORD_EMAIL_SENT, syncService.sendPwordChangeNotice("ann@example.com"));
		// The two mails are the activation notice and the password change notice just sent.
		assertEquals(2, CloudServer.emails.size());

		// Credits are 0 until the server is given a count; the next read returns the 2 set there.
		assertEquals(0, syncService.getCookbookCredits(account.getAccountId()));
		CloudServer.setCredits("ann@example.com", 2);
		assertEquals(2, syncService.getCookbookCredits(account.getAccountId()));

		assertFalse(syncService.hasBeenPromptedForPhoneNumber(account));
		// Setting the flag returns true, and the next read sees it set.
		assertTrue(syncService.setHasBeenPromptedForPhoneNumber(account, true));
		assertTrue(syncService.hasBeenPromptedForPhoneNumber(account));
		assertEquals("555-0100", syncService.getPhoneNumber(account));

		account.setFirstName("Anne");
		syncService.updateAccount(account);
		assertEquals("Anne", syncService.getCloudAccountName(account).getFirstName());
	}

	@Test
	public void aWrongPasswordIsRefused()
	{
		syncService.createCloudAccount("bob@example.com", "right", "Bob", "C", "Baker", "555-0101");
		try
		{
			syncService.login("bob@example.com", "wrong", true);
			fail("a wrong password logged in");
		}
		catch (IncorrectPasswordException e)
		{
			// A wrong password raises IncorrectPasswordException with the token mismatch key. The
			// right password still logs in afterwards.
			assertEquals(AccountServiceResponseKey.AUTHENTICATION_TOKEN_MISMATCH, AccountServiceResponseKey.fromString(e.key()));
		}
		assertNotNull(syncService.login("bob@example.com", "right", true));
	}

	@Test
	public void anUnknownEmailIsNotFound()
	{
		try
		{
			syncService.login("nobody@example.com", "whatever", true);
			fail("an unknown account logged in");
		}
		catch (CooknServiceException e)
		{
			assertEquals(AccountServiceResponseKey.ACCOUNT_NOT_FOUND_FOR_EMAIL, AccountServiceResponseKey.fromString(e.key()));
		}
	}

	@Test
	public void anEmailInUseIsRefused() throws Exception
	{
		CloudAccount account = syncService.createCloudAccount("cat@example.com", "pw", "Cat", "D", "Chef", "555-0102");
		// Through the client, a duplicate e-mail comes back as the response key
		// ACCOUNT_ALREADY_EXISTS. Through the sync service below, taking an e-mail in use raises
		// RemoteClientException instead.
		AccountManagementResult other = client.createAccount("dan@example.com", "pw", "Dan", "E", "Diner", "555-0103");
		assertEquals(AccountServiceResponseKey.ACCOUNT_CREATED_SUCCESSFULLY, other.responseKey());
		assertEquals(AccountServiceResponseKey.ACCOUNT_ALREADY_EXISTS,
			client.createAccount("dan@example.com", "pw", "Dan", "E", "Diner", "555-0103").responseKey());
		try
		{
			syncService.updateEmail(account.getAccountId(), account.getPasswordSaltedHash(), "dan@example.com");
			fail("an e-mail in use was taken");
		}
		catch (RemoteClientException e)
		{
			// refused
		}
		// A free address is accepted, and the account is then found under the new e-mail.
		syncService.updateEmail(account.getAccountId(), account.getPasswordSaltedHash(), "cat2@example.com");
		assertNotNull(syncService.findCloudAccount("cat2@example.com"));
	}
}
