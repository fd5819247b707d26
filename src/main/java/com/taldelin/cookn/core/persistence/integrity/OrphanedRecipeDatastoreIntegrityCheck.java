/*
 * Finds recipe descriptors that a named DAO query reports as orphaned and deletes each one
 * together with its attached media. For each id, the image, audio and video media linked under the
 * recipe, chapter and cook book descriptor types are deleted first. The recipe itself is then
 * deleted through the recipe service when the service can load the descriptor, and through direct
 * DAO deletes when it cannot. All deletions are local only, the matching pending sync events are
 * removed, and the counts are reported to syncWork. The DAO must be set before use, and the orphan
 * count is fetched once and kept.
 */
package com.taldelin.cookn.core.persistence.integrity;

import com.taldelin.cookn.core.model.DescriptorType;
import com.taldelin.cookn.core.model.Media;
import com.taldelin.cookn.core.model.RecipeDescriptor;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.persistence.dao.DatastoreMigrationDao;
import com.taldelin.cookn.core.service.DatastoreIntegrityService;
import com.taldelin.cookn.core.service.MediaService;
import com.taldelin.cookn.core.service.RecipeService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.SyncService;
import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.sync.model.SyncEvent;
import com.taldelin.cookn.sync.model.SyncWork;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * DataStore Integrity check for orphaned recipe descriptors
 * 
 * 
 */
public class OrphanedRecipeDatastoreIntegrityCheck implements DatastoreIntegrityService.DatastoreIntegrityCheck {

	/**
	 * Statement names passed to the migration DAO for the count, for the id list and for the two
	 * direct deletes.
	 */
	private static final String GET_INVALID_DESCRIPTOR_COUNT = "migrate.integrityCheck.getInvalidDescriptorCount";
	private static final String GET_INVALID_DESCRIPTOR_IDS = "migrate.integrityCheck.getInvalidDescriptorIds";
	private static final String DELETE_INVALID_DESCRIPTOR = "migrate.integrityCheck.deleteInvalidDescriptorById";
	private static final String DELETE_INVALID_RECIPE = "migrate.integrityCheck.deleteInvalidRecipeById";

	private Integer orphanedCount = null;
	private DatastoreMigrationDao migrationDao;

	public OrphanedRecipeDatastoreIntegrityCheck() {
	}

	public void setDatastoreMigrationDao(DatastoreMigrationDao migrationDao) {
		this.migrationDao = migrationDao;
	}

	/**
	 * Get the number of orphaned descriptors to be processed
	 */
	@Override
	public int getTaskCount() {
		return getOrphanedCount();
	}

	@Override
	public boolean hasIntegrity() {
		if (getOrphanedCount() < 1) {
			return true;
		}
		return false;
	}

	@Override
	public boolean restoreIntegrity(IProgressMonitor monitor, SyncWork syncWork) {
		RecipeService recipeService = ServiceFactory.getInstance().getRecipeService();
		ServiceFactory.getInstance().getSyncService();
		boolean resolved = true;

		List<Long> list = migrationDao.queryForList(GET_INVALID_DESCRIPTOR_IDS, null, null);

		if (list.isEmpty()) {
			return true;
		}

		// Each id runs in its own try. A failure, including one thrown while deleting media, skips
		// the rest of that id, sets the result to false and still ticks the monitor.
		for (Long id : list) {
			try {
				// Null ids are skipped, but because the check is inside the try, they still count
				// one monitor tick.
				if (id == null) {
					continue;
				}

				RecipeDescriptor desc;

				deleteAllMediaForDescriptorId(id, syncWork);

				desc = recipeService.findRecipeDescriptor(id);
				if (desc != null) {
					recipeService.deleteRecipe(desc, SyncOption.NO_SYNC);
					int value = ServiceFactory.getInstance().getSyncService()
							.removeSyncEvents(id, SyncModelType.RECIPE.value());
					if (syncWork != null) {
						syncWork.worked(SyncModelType.RECIPE, value);
					}
				} else {
					// When the service can't load the descriptor, the recipe row and then the
					// descriptor row are deleted directly by id.
					migrationDao.delete(DELETE_INVALID_RECIPE, id);
					migrationDao.delete(DELETE_INVALID_DESCRIPTOR, id);
					int value = ServiceFactory.getInstance().getSyncService()
							.removeSyncEvents(id, SyncModelType.RECIPE.value());
					if (syncWork != null) {
						syncWork.worked(SyncModelType.RECIPE, value);
					}
				}
			} catch (Exception e) {
				resolved = false;
			} finally {
				if (monitor != null) {
					monitor.worked(1);
				}
			}
		}
		return resolved;
	}

	private void deleteAllMediaForDescriptorId(long id, SyncWork syncWork) {
		deleteMedia(id, DescriptorType.RECIPE, syncWork);
		deleteMedia(id, DescriptorType.CHAPTER, syncWork);
		deleteMedia(id, DescriptorType.COOK_BOOK, syncWork);
	}

	/**
	 * Looks up at most one image, one audio and one video item for this id and descriptor type, so
	 * one descriptor id can remove up to nine media across the three types. Each removed item's
	 * up-sync event is found by its uuid and deleted by id alone. When no such event exists,
	 * nothing is reported to syncWork.
	 */
	private void deleteMedia(long id, DescriptorType type, SyncWork syncWork) {
		MediaService mediaService = ServiceFactory.getInstance().getMediaService();
		SyncService syncService = ServiceFactory.getInstance().getSyncService();
		Media media = mediaService.findImage(id, (long) type.value());
		if (media != null) {
			mediaService.deleteMedia(media, SyncOption.NO_SYNC);
			Long syncId = syncService.findUpSyncEventId(SyncModelType.MEDIA, media.getUuid());
			if (syncId != null) {
				SyncEvent event = new SyncEvent();
				event.setId(syncId);
				int value = syncService.deleteSyncEvent(event);
				if (syncWork != null) {
					syncWork.worked(SyncModelType.MEDIA, value);
				}
			}
		}
		media = mediaService.findAudio(id, (long) type.value());
		if (media != null) {
			mediaService.deleteMedia(media, SyncOption.NO_SYNC);
			Long syncId = syncService.findUpSyncEventId(SyncModelType.MEDIA, media.getUuid());
			if (syncId != null) {
				SyncEvent event = new SyncEvent();
				event.setId(syncId);
				int value = syncService.deleteSyncEvent(event);
				if (syncWork != null) {
					syncWork.worked(SyncModelType.MEDIA, value);
				}
			}
		}
		media = mediaService.findVideo(id, (long) type.value());
		if (media != null) {
			mediaService.deleteMedia(media, SyncOption.NO_SYNC);
			Long syncId = syncService.findUpSyncEventId(SyncModelType.MEDIA, media.getUuid());
			if (syncId != null) {
				SyncEvent event = new SyncEvent();
				event.setId(syncId);
				int value = syncService.deleteSyncEvent(event);
				if (syncWork != null) {
					syncWork.worked(SyncModelType.MEDIA, value);
				}
			}
		}
	}

	private int getOrphanedCount() {
		if (orphanedCount == null) {
			orphanedCount = migrationDao.queryForCount(GET_INVALID_DESCRIPTOR_COUNT);
		}

		// A null result reads as 0, and the count is queried again on the next call.
		return orphanedCount == null ? 0 : orphanedCount.intValue();
	}

}
