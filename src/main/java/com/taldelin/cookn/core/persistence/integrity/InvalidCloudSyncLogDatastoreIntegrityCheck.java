/*
 * Cleans the cloud sync log in two passes. First it deletes events that the migration DAO lists as
 * null entries; then it collapses duplicate pending up-sync events for the same object. The cached
 * invalid count is the sum of the DAO's duplicate and null counts and drives getTaskCount and
 * hasIntegrity. getSimilarLogs groups a seed event with the other listed events for the same
 * model, and processedIds keeps each group from being handled twice.
 */
package com.taldelin.cookn.core.persistence.integrity;

import com.taldelin.cookn.core.persistence.dao.DatastoreMigrationDao;
import com.taldelin.cookn.core.service.DatastoreIntegrityService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.SyncService;
import com.taldelin.cookn.core.sync.SyncAction;
import com.taldelin.cookn.core.sync.SyncEventState;
import com.taldelin.cookn.sync.model.SyncEvent;
import com.taldelin.cookn.sync.model.SyncWork;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class InvalidCloudSyncLogDatastoreIntegrityCheck  implements DatastoreIntegrityService.DatastoreIntegrityCheck {

	private DatastoreMigrationDao migrationDao;
	
	private Integer invalidCount = null;
	
	public InvalidCloudSyncLogDatastoreIntegrityCheck() {
		
	}

	public void setDatastoreMigrationDao(DatastoreMigrationDao migrationDao) {
		this.migrationDao = migrationDao;
	}
	
	@Override
	public int getTaskCount() {
		return getInvalidCount();
	}
	
	@Override
	public boolean hasIntegrity() {
		if (getInvalidCount() < 1) {
			return true;
		}
		return false;
	}

	@Override
	public boolean restoreIntegrity(IProgressMonitor monitor, SyncWork syncWork) {
		SyncService syncService = ServiceFactory.getInstance().getSyncService();
		
		boolean resolved = true;
		try {		
			List<Long> null_logs = migrationDao.getNullCloudSyncLog();
			// An id whose event no longer exists only counts as progress; the others are deleted
			// one by one. A SQLException from either DAO list ends the whole run as unresolved.
			for (long null_log: null_logs) {
				SyncEvent event = syncService.findSyncEvent(null_log);
				if (event == null) {
					if (monitor != null) {
						monitor.worked(1);
					}
					continue;
				}
				syncService.deleteSyncEvent(event);
				if (monitor != null) {
					monitor.worked(1);
				}
			}
			
			List<Long> ids = migrationDao.getDuplicateCloudSyncLog();
			if (ids.isEmpty()) {
				return true;
			}
			
			List<Long> processedIds = new ArrayList<Long>();
			
			for (Long id: ids) {
				try {
					// Skips an id already handled as part of an earlier group. With ids 5, 7 and
					// 9, where 5 and 7 are pending events for the same model, the group built at 5
					// holds 7 and 5. Both enter processedIds, so 7 is skipped.
					if (processedIds.contains(id)) {
						if (monitor != null) {
							monitor.worked(1);
						}
						continue;
					}
					List<SyncEvent> duplicates = getSimilarLogs(id, ids);
					// No group means the id has no pending twin in the list, so it is left alone.
					if (duplicates == null || duplicates.isEmpty() || duplicates.size() == 1) {
						if (monitor != null) {
							monitor.worked(1);
						}
						continue;
					}
					List<SyncEvent> creates = new ArrayList<SyncEvent>();
					List<SyncEvent> deletes = new ArrayList<SyncEvent>();
					for (SyncEvent duplicate: duplicates) {
						processedIds.add(duplicate.getId());
						if (duplicate.getAction() == SyncAction.CREATE_UPDATE) {
							creates.add(duplicate);
						} else if (duplicate.getAction() == SyncAction.DELETE) {
							deletes.add(duplicate);
						}
					}
					// With only create/update events, the one with the latest event date survives
					// and every other event in the group is deleted. On equal or missing dates the
					// earlier one in the list is kept.
					if (!creates.isEmpty() && deletes.isEmpty() && 
						creates.size() > 1) {
						SyncEvent recent = null;
						for (SyncEvent create: creates) {
							if (recent == null) {
								recent = create;
								continue;
							}
							if (create.getEventDate() != null && recent.getEventDate() != null &&
								create.getEventDate().getTime() > recent.getEventDate().getTime()) {
								recent = create;
							}
						}
						for (SyncEvent duplicate: duplicates) {
							if (duplicate.getId().longValue() == recent.getId().longValue()) {
								continue;
							}
							syncService.deleteSyncEvent(duplicate);
						}
					} else  if (!deletes.isEmpty() && creates.isEmpty() && 
							deletes.size() > 1) {
						// With only delete events, the latest delete survives by the same date
						// rule and the rest of the group is deleted.
						SyncEvent recent = null;
						for (SyncEvent delete: deletes) {
							if (recent == null) {
								recent = delete;
								continue;
							}
							if (delete.getEventDate() != null && recent.getEventDate() != null &&
								delete.getEventDate().getTime() > recent.getEventDate().getTime()) {
								recent = delete;
							}
						}
						for (SyncEvent duplicate: duplicates) {
							if (duplicate.getId().longValue() == recent.getId().longValue()) {
								continue;
							}
							syncService.deleteSyncEvent(duplicate);
						}
					} else if (!deletes.isEmpty() && !creates.isEmpty()){
						SyncEvent recent = null;
						for (SyncEvent delete: deletes) {
							if (recent == null) {
								recent = delete;
								continue;
							}
							if (delete.getEventDate() != null && recent.getEventDate() != null &&
								delete.getEventDate().getTime() > recent.getEventDate().getTime()) {
								recent = delete;
							}
						}
						for (SyncEvent delete: deletes) {
							if (delete.getId().longValue() == recent.getId().longValue()) {
								continue;
							}
							syncService.deleteSyncEvent(delete);
						}
						for (SyncEvent create: creates) {
							syncService.deleteSyncEvent(create);
						}				
					}
				} catch (Exception e) {
					e.printStackTrace();
					resolved = false;
				} finally {
					if (monitor != null) {
						monitor.worked(1);
					}
				}
			}			
		} catch (SQLException e) {
			resolved = false;
		}
		return resolved;
	}
	
	/**
	 * Loads the seed event and compares it with each other listed id. A match needs an equal model
	 * id and model type, with both events in UPSYNC_PROCESSING. The seed is appended last, and
	 * null is returned when the seed is missing or has no match.
	 */
	private List<SyncEvent> getSimilarLogs(Long id, List<Long> _ids) {
		SyncService syncService = ServiceFactory.getInstance().getSyncService();
		SyncEvent event = syncService.findSyncEvent(id);
		List<SyncEvent> events = new ArrayList<SyncEvent>();
		if (event == null) {
			return null;
		}
		for (long _id: _ids) {
			if (_id == id) {
				continue;
			}
			SyncEvent _event = syncService.findSyncEvent(_id);
			if (_event == null) {
				continue;
			}
			if (_event.getModelId().longValue() == event.getModelId().longValue() && 
				_event.getModelType() == event.getModelType() && 
				_event.getState() == event.getState() &&
				_event.getState() == SyncEventState.UPSYNC_PROCESSING) {
				events.add(_event);
			}
		}
		if (!events.isEmpty()) {		
			events.add(event);
			return events;
		}
		return null;		
	}
	
	private int getInvalidCount() {
		
		if (invalidCount == null) {
			invalidCount = migrationDao.getDuplicateCloudSyncLogCount();
			// If the duplicate count is null the null count alone is used. If both are null the
			// cache stays empty, 0 is reported and the DAO is asked again on the next call.
			Integer nullCount = migrationDao.getNullCloudSyncLogCount();
			if (nullCount != null) {
				invalidCount = invalidCount == null ? nullCount :  invalidCount + nullCount;
			}
		}
		return invalidCount == null ? 0 : invalidCount;
	}
}
