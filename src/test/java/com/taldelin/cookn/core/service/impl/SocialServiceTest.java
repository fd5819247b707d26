/*
 * Checks the social calls against the cloud server started by TestHost.startWithCloud. Accounts
 * are made through the sync service, and each social call is then judged by its return value and
 * by what CloudServer keeps in its static collections of print orders, emails and search terms.
 * The services and the account client are fetched once in start and shared by every test, so
 * accounts and recorded requests stay from one test to the next. The sizes asserted on those
 * collections hold only while no other test in the run adds to them.
 */
package com.taldelin.cookn.core.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.taldelin.cookn.core.json.JsonObject;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.SocialService;
import com.taldelin.cookn.core.service.SyncService;
import com.taldelin.cookn.host.TestHost;
import com.taldelin.cookn.stub.CloudServer;
import com.taldelin.cookn.sync.client.CloudAccountMgmtClient;
import com.taldelin.cookn.sync.model.CloudAccount;

import java.util.Arrays;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The social services against the cloud services stand-in (stubs/server).
 */
public class SocialServiceTest
{
	private static SyncService syncService;
	private static CloudAccountMgmtClient client;
	private static SocialService service;

	@BeforeClass
	public static void start() throws Exception
	{
		ServiceFactory factory = TestHost.startWithCloud();
		syncService = factory.getSyncService();
		client = factory.getCloudAccountMgmtClient();
		service = factory.getSocialService();
	}

	/**
	 * Creates the account with the fixed password, logs it in and registers the device, then
	 * returns the account that registerDevice gives back; that copy carries the device id
	 * closeSession needs later.
	 */
	private static CloudAccount account(String email)
	{
		syncService.createCloudAccount(email, "pw", "Ann", "B", "Cook", "555-0100");
		return syncService.registerDevice(syncService.login(email, "pw", true));
	}

	@Test
	public void keepsThePinterestTokenAndWizardFlagPerAccount()
	{
		account("token@example.com");
		CloudAccount other = account("token2@example.com");
		// as PinterestBoardDatastoreMigration hands the token over
		CloudAccount active = syncService.findActiveCloudAccount();
		// The account made last is the active one, so active and other refer to the same account.
		assertEquals("token2@example.com", active.getEmailAddress());
		assertNull(service.getPinterestAuthenticationToken(active));
		assertTrue(service.setPinterestAuthenticationToken(active, "pin-tok-1"));
		// The token written through active is read back through other, so it is kept per account
		// and not per object.
		assertEquals("pin-tok-1", service.getPinterestAuthenticationToken(other));
		CloudAccount first = syncService.findCloudAccount("token@example.com");
		assertNull(service.getPinterestAuthenticationToken(first));
		// an account the server doesn't know is refused
		CloudAccount unknown = new CloudAccount.Builder(first).accountId("no-such-account").build();
		assertFalse(service.setPinterestAuthenticationToken(unknown, "x"));

		assertFalse(service.hasUserSeenPinterestWizard(first));
		service.userSeenPinterestWizard(first, true);
		assertTrue(service.hasUserSeenPinterestWizard(first));
		// Setting the wizard flag on the first account leaves the second unchanged, and the flag
		// can be cleared again.
		assertFalse(service.hasUserSeenPinterestWizard(other));
		service.userSeenPinterestWizard(first, false);
		assertFalse(service.hasUserSeenPinterestWizard(first));
	}

	@Test
	public void givesTheCurrentSessionOrANewOne()
	{
		CloudAccount account = account("session@example.com");
		String sid = service.getAppSessionId(account);
		assertNotNull(sid);
		// While the session stays open, repeated calls give back the same id.
		assertEquals(sid, service.getAppSessionId(account));
		client.closeSession(account.getAccountId(), account.getPasswordSaltedHash(), account.getDeviceId(), sid);
		// Once the server has closed that session, the next call yields a fresh id.
		String next = service.getAppSessionId(account);
		assertNotNull(next);
		assertNotEquals(sid, next);
	}

	@Test
	public void recordsPrintOrdersAndEmails() throws Exception
	{
		JsonObject order = new JsonObject("{\"cookbook\":\"Pies\",\"copies\":2}");
		assertTrue(service.orderCookbookPrint(order));
		JsonObject meta = new JsonObject("{\"cookbook\":\"Soups\",\"copies\":1}");
		String reference = service.orderOneFlowCookbookPrint(meta);
		// Both kinds of order land in the one list in call order: index 0 holds Pies, index 1
		// Soups.
		assertEquals(2, CloudServer.printOrders.size());
		assertEquals("/v3/printOrder", CloudServer.printOrders.get(0).get("path").getAsString());
		assertEquals(2, CloudServer.printOrders.get(0).get("copies").getAsInt());
		assertEquals("Soups", CloudServer.printOrders.get(1).get("cookbook").getAsString());
		// The reference the service returns is the one the server stored with the order.
		assertEquals(reference, CloudServer.printOrders.get(1).get("reference").getAsString());

		assertTrue(service.sendEmail("bob@example.com", "Pie", "Try this pie."));
		// The newest email is read, so the check holds however many came before it.
		com.google.gson.JsonObject mail = CloudServer.emails.get(CloudServer.emails.size() - 1);
		assertEquals("/v3/email", mail.get("path").getAsString());
		assertEquals("bob@example.com", mail.get("to").getAsString());
		assertEquals("Pie", mail.get("subject").getAsString());
		assertEquals("Try this pie.", mail.get("body").getAsString());
	}

	@Test
	public void answersSearchTermsAndPinterestFromTheServer()
	{
		assertTrue(service.getInternetSearchTerms(5).isEmpty());
		// Counts become pie 3, soup 2, stew 1 and bread 1; a limit of 1 keeps only pie.
		CloudServer.searchTerms.addAll(Arrays.asList("pie", "soup", "pie", "stew", "pie", "soup", "bread"));
		Map<String, Integer> top = service.getInternetSearchTerms(1);
		assertEquals(1, top.size());
		assertEquals(Integer.valueOf(3), top.get("pie"));
		// ties with the last term come too
		top = service.getInternetSearchTerms(3);
		// With a limit of 3, pie and soup fill two places and the third count, 1, is shared by
		// bread and stew, so four terms come back; bread comes before stew although stew was added
		// first.
		assertEquals(Arrays.asList("pie", "soup", "bread", "stew"), Arrays.asList(top.keySet().toArray()));
		assertEquals(Integer.valueOf(1), top.get("stew"));

		assertTrue(service.isPinterestEnabled());
		CloudServer.setPinterestEnabled(false);
		assertFalse(service.isPinterestEnabled());
		// The flag is set back so later calls see Pinterest enabled again.
		CloudServer.setPinterestEnabled(true);

		// The target URL follows url= with only its '=' encoded as %3D; its ':', '/' and '?' stay
		// as they are.
		assertEquals("http://" + System.getProperty("cookn_cloud_host") + "/v3/social/friends?url=http://example.com/a?b%3Dc",
			service.getMyFriendsSessionUrl("http://example.com/a?b=c"));
	}
}
