/*
 * Checks the sync service's local rows on a host without the cloud: cloud accounts are stored,
 * looked up, switched as default and removed, and up-sync events are logged and moved through
 * their states. Each test starts its own host. The second test reads the service's private syncDao
 * by reflection to drive the event states directly: queued, processing, counted as work,
 * completed, then deleted.
 */
package com.taldelin.cookn.core.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.taldelin.cookn.core.model.Label;
import com.taldelin.cookn.core.persistence.dao.SyncDao;
import com.taldelin.cookn.core.service.SyncService;
import com.taldelin.cookn.core.sync.SyncAction;
import com.taldelin.cookn.core.sync.SyncEventState;
import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.core.sync.SyncType;
import com.taldelin.cookn.host.TestHost;
import com.taldelin.cookn.sync.model.CloudAccount;
import com.taldelin.cookn.sync.model.SyncEvent;
import com.taldelin.cookn.sync.model.SyncWork;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;

/**
 * The local rows of the sync service: cloud accounts and the sync log.
 */
public class SyncLocalTest
{
	@Test
	public void storesFindsAndRemovesLocalAccounts() throws Exception
	{
		SyncService sync = TestHost.start().getSyncService();
		CloudAccount ann = sync.storeCloudAccount(new CloudAccount.Builder().accountId("acc-ann").emailAddress("Ann@Example.com")
			.firstName("Ann").password("s3cret").salt("pepper").autoSync(Boolean.TRUE).currentDefault(Boolean.TRUE)
			.lastSyncTimestamp(1000L).build());
		CloudAccount bob = sync.storeCloudAccount(new CloudAccount.Builder().accountId("acc-bob").emailAddress("bob@example.com")
			.password("pw").currentDefault(Boolean.TRUE).build());

		// the newer default account takes the default flag from the older one
		assertEquals("acc-bob", sync.findActiveCloudAccount().getAccountId());
		// The lookup by email ignores case, so this finds the account stored with different
		// capitals.
		CloudAccount found = sync.findCloudAccount("ANN@example.com");
		assertEquals(ann.getId(), found.getId());
		assertEquals("Ann", found.getFirstName());
		assertEquals("s3cret", found.getPasswordPlainText());
		assertEquals("pepper", found.getSalt());
		assertEquals(Long.valueOf(1000L), found.getLastSyncTimestamp());
		assertTrue(found.isAutoSync());
		// Storing the second default account cleared this one's flag.
		assertFalse(found.isCurrentDefault());

		found.setLastName("Lee");
		// setCurrentDefault returns the account, so it is stored with its new last name and the
		// flag; this updates the same row, as the count of 2 below shows.
		sync.storeCloudAccount(found.setCurrentDefault(Boolean.TRUE));
		assertEquals("Lee", sync.findActiveCloudAccount().getLastName());
		List<CloudAccount> accounts = sync.findCloudAccounts();
		assertEquals(2, accounts.size());
		assertEquals("acc-bob", accounts.get(1).getAccountId());
		assertFalse(accounts.get(1).isCurrentDefault());

		assertTrue(sync.removeCloudAccount(bob));
		// A second removal of the same account finds nothing and returns false.
		assertFalse(sync.removeCloudAccount(bob));
		assertNull(sync.findCloudAccount("bob@example.com"));
		sync.deleteAllCloudAccounts();
		assertTrue(sync.findCloudAccounts().isEmpty());
		// With no accounts left there is no active one, so null comes back.
		assertNull(sync.findActiveCloudAccount());
	}

	@Test
	public void logsUpSyncEventsOnlyWithAnActiveAccount() throws Exception
	{
		SyncService sync = TestHost.start().getSyncService();
		Field field = DefaultSyncService.class.getDeclaredField("syncDao");
		field.setAccessible(true);
		// field.get throws IllegalArgumentException unless sync is a DefaultSyncService instance.
		SyncDao dao = (SyncDao) field.get(sync);
		Label label = new Label();
		label.setId(7L);
		label.setUuid("label-7");
		Label other = new Label();
		other.setId(8L);
		other.setUuid("label-8");

		// no active account: nothing is logged
		sync.initializeConfiguration();
		assertNull(sync.createUpSyncEvent(label, SyncAction.CREATE_UPDATE));
		CloudAccount account = sync.storeCloudAccount(new CloudAccount.Builder().accountId("acc-log").emailAddress("log@example.com")
			.password("pw").currentDefault(Boolean.TRUE).build());
		// Run once with no account and again after one is stored; events are expected only after
		// this second run.
		sync.initializeConfiguration();

		SyncEvent created = sync.createUpSyncEvent(label, SyncAction.CREATE_UPDATE);
		// the queued event of the same model is reused and turned into a delete
		SyncEvent deleted = sync.createUpSyncEvent(label, SyncAction.DELETE);
		assertEquals(created.getId(), deleted.getId());
		// The second label adds its own event, making two in all.
		sync.createUpSyncEvent(other, SyncAction.CREATE_UPDATE);
		SyncEvent read = sync.findSyncEvent(created.getId());
		assertEquals(Long.valueOf(7L), read.getModelId());
		assertEquals("label-7", read.getModelUuid());
		assertEquals(SyncModelType.LABEL, read.getModelType());
		assertEquals(SyncAction.DELETE, read.getAction());
		assertEquals(SyncEventState.UPSYNC_QUEUED, read.getState());
		// All-null filters select every event.
		assertEquals(2, dao.selectSyncEvents(null, null, null, null, null).size());

		// queued -> processing, as an incremental up-sync does before counting its work
		assertEquals(2, dao.updateSyncEventState(SyncEventState.UPSYNC_QUEUED, SyncEventState.UPSYNC_PROCESSING));
		// Two rows were just moved to processing; the work counts label-8's create under LABEL and
		// label-7's delete under DELETION.
		SyncWork work = dao.selectUpSyncWork(SyncType.INCREMENTAL);
		assertEquals(1, work.getTotalWork(SyncModelType.LABEL));
		assertEquals(1, work.getTotalWork(SyncModelType.DELETION));
		assertEquals(1, dao.updateSyncEventStateByEventId(created.getId(), SyncEventState.UPSYNC_COMPLETED));
		// Looked up by uuid, type and action, the same event now shows as completed.
		assertEquals(SyncEventState.UPSYNC_COMPLETED, sync.findSyncEvent("label-7", SyncModelType.LABEL, SyncAction.DELETE).getState());

		// The delete of label-7 is stored under the LABEL type, so it is the one row matched here.
		assertEquals(1, dao.deleteSyncEvents(SyncModelType.LABEL, SyncEventState.UPSYNC_COMPLETED));
		assertNull(sync.findSyncEvent(created.getId()));
		// Without filters the rest goes: label-8's event, still processing.
		assertEquals(1, dao.deleteSyncEvents());
		assertTrue(sync.removeCloudAccount(account));
	}
}
