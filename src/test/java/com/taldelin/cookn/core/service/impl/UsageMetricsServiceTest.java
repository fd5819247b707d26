/*
 * Checks that the usage metrics service sends usage, share, e-mail, user name, avatar and
 * membership requests to the local CloudServer. The checks work by reading what the server
 * recorded in its static lists. The service is taken from a program started once for the whole
 * class, and each test makes its own cloud account through the account helper. The size and
 * position checks on those lists depend on this JVM having sent nothing else to the same lists.
 */
package com.taldelin.cookn.core.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.taldelin.cookn.core.model.UsageFeature;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.SyncService;
import com.taldelin.cookn.core.service.UsageMetricsService;
import com.taldelin.cookn.core.util.Version;
import com.taldelin.cookn.host.TestHost;
import com.taldelin.cookn.stub.CloudServer;
import com.taldelin.cookn.sync.client.AccountServiceResponseKey;
import com.taldelin.cookn.sync.client.RemoteClientException;
import com.taldelin.cookn.sync.model.CloudAccount;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Usage, share events, e-mail relays, user names, avatars and membership against the cloud
 * services stand-in (stubs/server).
 */
public class UsageMetricsServiceTest
{
	/**
	 * Set once by the class setup and shared by every test, so all tests talk to the same started
	 * program and the same server.
	 */
	private static SyncService syncService;
	private static UsageMetricsService service;

	@BeforeClass
	public static void start() throws Exception
	{
		ServiceFactory factory = TestHost.startWithCloud();
		syncService = factory.getSyncService();
		service = factory.getUsageMetricsService();
	}

	/**
	 * Creates the account, logs in and registers this device, and returns the registered account.
	 * The account ids and device ids that the later assertions compare come from this returned
	 * account.
	 */
	private static CloudAccount account(String email)
	{
		syncService.createCloudAccount(email, "pw", "Ann", "B", "Cook", "555-0100");
		return syncService.registerDevice(syncService.login(email, "pw", true));
	}

	/**
	 * Returns the latest recorded request, which is the one the step just before it sent; an empty
	 * list throws IndexOutOfBoundsException.
	 */
	private static JsonObject last(java.util.List<JsonObject> list)
	{
		return list.get(list.size() - 1);
	}

	@Test
	public void logsDailyCurrentAndFeatureUsage()
	{
		CloudAccount account = account("usage@example.com");
		Version version = new Version("12.3.4");
		// The time zone offset is passed in milliseconds and, as the last check shows, reaches the
		// server unchanged, sign included.
		assertTrue(service.logDailyUsage(account, version, true, -18000000));
		JsonObject daily = last(CloudServer.usageEvents);
		assertEquals("/v3/usage", daily.get("path").getAsString());
		assertEquals(account.getAccountId(), daily.get("aid").getAsString());
		// The daily event carries only the major part of the version, "12" from "12.3.4", while
		// the feature event below carries the full string.
		assertEquals("12", daily.get("ver").getAsString());
		assertEquals("true", daily.get("trl").getAsString());
		assertEquals(-18000000, daily.get("timeZoneOffsetMillis").getAsInt());

		assertTrue(service.logCurrentUsage(account, 3600000));
		JsonObject current = last(CloudServer.usageEvents);
		assertEquals("/v3/currentUsage", current.get("path").getAsString());
		assertEquals(3600000, current.get("timeZoneOffsetMillis").getAsInt());

		// The enum constant VIEW_RECIPE arrives on the server as the lower-case name
		// "view_recipe".
		assertTrue(service.logFeatureUsage(account, version, UsageFeature.VIEW_RECIPE));
		JsonObject feature = last(CloudServer.usageEvents);
		assertEquals("/v3/usageFeature", feature.get("path").getAsString());
		assertEquals(account.getAccountId(), feature.get("accountId").getAsString());
		assertEquals("12.3.4", feature.get("version").getAsString());
		assertEquals("view_recipe", feature.get("featureName").getAsString());
		// without an account the event goes out without an account id
		assertTrue(service.logFeatureUsage(null, version, UsageFeature.LAUNCH_APP));
		assertFalse(last(CloudServer.usageEvents).has("accountId"));
		// That makes four events: one daily, one current and two feature events, with none from
		// elsewhere in this JVM.
		assertEquals(4, CloudServer.usageEvents.size());
	}

	@Test
	public void tracksShareEventsAndRelaysEmails()
	{
		assertTrue(service.trackShareEvent("a-1", "friend@example.com", "TC7"));
		JsonObject event = last(CloudServer.shareEvents);
		assertEquals("a-1", event.get("aid").getAsString());
		assertEquals("friend@example.com", event.get("fea").getAsString());
		assertEquals("TC7", event.get("tkc").getAsString());
		// With a null account id, the share event still has the "aid" key, set to JSON null. This
		// differs from feature usage, which leaves its account key out.
		assertTrue(service.trackShareEvent(null, "other@example.com", "TC8"));
		assertTrue(last(CloudServer.shareEvents).get("aid").isJsonNull());

		// Both calls pass the JSON body through as given. The server records the body's own fields
		// next to the request path.
		assertTrue(service.sendEmail("{\"to\":\"ann@example.com\",\"subject\":\"Pie\"}"));
		assertTrue(service.sendShoppingListEmail("{\"to\":\"bob@example.com\",\"items\":[\"eggs\"]}"));
		int size = CloudServer.emails.size();
		// The two mails are read from the end of the list in the order they were sent: the plain
		// mail second to last, the shopping list mail last.
		JsonObject mail = CloudServer.emails.get(size - 2);
		assertEquals("/v3/email", mail.get("path").getAsString());
		assertEquals("Pie", mail.get("subject").getAsString());
		JsonObject list = CloudServer.emails.get(size - 1);
		assertEquals("/v3/shoppingListEmail", list.get("path").getAsString());
		assertEquals("eggs", list.getAsJsonArray("items").get(0).getAsString());
	}

	@Test
	public void checksAndUpdatesUserNamesAndUploadsAnAvatar() throws Exception
	{
		CloudAccount ann = account("names@example.com");
		CloudAccount bob = account("names2@example.com");
		assertTrue(service.isUsernameAvailable("chefann"));
		assertTrue(service.updateUserName(ann, "chefann"));
		// Availability ignores case: once "chefann" belongs to one account, "ChefAnn" is no longer
		// available.
		assertFalse(service.isUsernameAvailable("ChefAnn"));
		try
		{
			// A second account asking for a name already taken gets an exception, not a false
			// result.
			service.updateUserName(bob, "chefann");
			fail("a user name in use was taken");
		}
		catch (RemoteClientException e)
		{
			// refused
		}

		byte[] png = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
		// Returns the URL of the stored photo. The checks below match it against what the server
		// recorded, then read it back over HTTP.
		String url = service.uploadProfilePhoto(ann, "image/png", png);
		JsonObject upload = last(CloudServer.avatarUploads);
		assertEquals(ann.getAccountId(), upload.get("aid").getAsString());
		assertEquals("image/png", upload.get("ctyp").getAsString());
		// The recorded size is the length of the byte array, 7, and the download below returns the
		// same 7 bytes.
		assertEquals(7, upload.get("size").getAsInt());
		assertEquals(url, upload.get("url").getAsString());
		try (InputStream in = new URL(url).openStream())
		{
			assertEquals(7, in.readAllBytes().length);
		}
	}

	@Test
	public void membershipIsUnpaidUntilTheServerSaysOtherwise()
	{
		CloudAccount account = account("member@example.com");
		// The boolean argument is false on every call here. Before the server holds a membership,
		// each membership query answers false and the month count is 0.
		assertFalse(service.isCooknClubPremiumMember(account, false));
		assertFalse(service.isCooknClubActiveMember(account, false));
		assertFalse(service.isAnnualCooknClubMember(account, false));
		assertFalse(service.isCooknClubStandardOrPremiumMember(account, false));
		assertEquals(AccountServiceResponseKey.OK, service.getCurrentMembership(account, false).responseKey());
		assertFalse(service.getCurrentMembership(account, false).isActiveMembershipPlan());
		assertEquals(Integer.valueOf(0), service.getConsecutiveMonthsWithMembership(account));

		// Gives the account a standard annual plan of 14 months. Active, annual and
		// standard-or-premium then answer true, premium stays false, and the month count returns
		// 14.
		CloudServer.setMembership("member@example.com", "STANDARD_ANNUAL", 14);
		assertFalse(service.isCooknClubPremiumMember(account, false));
		assertTrue(service.isCooknClubActiveMember(account, false));
		assertTrue(service.isAnnualCooknClubMember(account, false));
		assertTrue(service.isCooknClubStandardOrPremiumMember(account, false));
		assertNotNull(service.getCurrentMembership(account, false).getPlanType());
		assertEquals(Integer.valueOf(14), service.getConsecutiveMonthsWithMembership(account));
	}
}
