/*
 * Downloads the content of a synced media record and stores it against the local descriptor it
 * belongs to. In an incremental sync, processJson skips units whose device id matches this
 * account's device and counts them as done. In any other sync type every unit is processed.
 * processModel skips media marked for deletion and fetches the bytes, either from the serving URL
 * or through the account. storeMedia then finds the descriptor through syncDao, replaces any media
 * with the same uuid, and adds the new record. Failures reach logError with the MEDIA type,
 * without the warning the other processors also log.
 */
package com.taldelin.cookn.sync.processor;

import com.taldelin.cookn.core.model.Descriptor;
import com.taldelin.cookn.core.model.DescriptorType;
import com.taldelin.cookn.core.model.Media;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.persistence.dao.SyncDao;
import com.taldelin.cookn.core.service.MediaService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.SyncService;
import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.core.sync.SyncType;
import com.taldelin.cookn.sync.json.JsonSerialization;
import com.taldelin.cookn.sync.model.MediaSyncUnit;
import com.taldelin.cookn.sync.model.SyncContext;

import java.sql.SQLException;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class MediaSyncModelProcessor extends
		AbstractSyncModelProcessor<MediaSyncUnit> {

	private final Logger LOG = Logger.getLogger("ModelProcessor");
	
	/**
	 * Logged when the owning descriptor cannot be found, a case that still counts as success.
	 */
	private static final Object
		MSG_DESCRIPTOR_NOT_FOUND =
			"Unable to process media: referenced descriptor not found; assuming descriptor deleted by user action and ignoring media item.";

	/**
	 * Used only by selectDescriptor, so it must be injected before media is stored.
	 */
	private SyncDao syncDao;
	private JsonSerialization<MediaSyncUnit> serialization;

	public void setSyncDao(SyncDao syncDao) {
		this.syncDao = syncDao;
	}
	
	public void setSerialization(
			JsonSerialization<MediaSyncUnit> serialization) {
		this.serialization = serialization;
	}
	
	@Override
	public boolean processJson(String json) {
		boolean result = false;

		try {
			MediaSyncUnit model = serialization.deserialize(json);

			if (model != null) {
				// The device id comparison ignores case. A match returns true without any
				// download.
				if (SyncContext.get().getSyncType() == SyncType.INCREMENTAL) {
					String deviceId = SyncContext.get().getAccount().getDeviceId();
					if (!deviceId.equalsIgnoreCase(model.getDeviceId())) {
						result = processModel(model);
					} else {
						result = true;
					}
				} else {
					result = processModel(model);
				}
			} else {
				result = false;
				LOG.error(MessageFormat.format(
						"Unable to deserialize Media {0}", json));
			}
		} catch (Exception e) {
			result = false;
			LOG.error(MessageFormat.format("Exception processing Media {0}",
					json), e);
		}

		if (!result) {
			logError(json, SyncModelType.MEDIA);
		}

		return result;
	}
	
	@Override
	protected boolean processModel(MediaSyncUnit model) {
		if (model == null) {
			return false;
		}
		
		SyncService syncService = ServiceFactory.getInstance().getSyncService(); 
		
		if (syncService.isMarkedForDeletion(model.getUuid(), 
				SyncModelType.MEDIA)) {
			return true;
		}
		
		byte[] media;
		
		// A non-empty serving URL is used first. Otherwise the data is fetched through the sync
		// service with the current account.
		if (model.getServingUrl() != null && 
				!model.getServingUrl().isEmpty()) {
			media = syncService.downloadMediaContent(model.getServingUrl());
		} else {
			media = syncService.downloadMediaData(
					SyncContext.get().getAccount(), model);
		}
		
		model.setMediaData(media);

		return storeMedia(model);
	}

	/*
	 * store the downloaded media against its descriptor
	 */
	private boolean storeMedia(MediaSyncUnit mediaSyncUnit) {
		Descriptor descriptor = selectDescriptor(mediaSyncUnit.getModelUuid(), 
				mediaSyncUnit.getModelContentType());
		
		// Returning true keeps a media item whose owner no longer exists locally out of the error
		// log.
		if (descriptor == null) {
			LOG.warn(MSG_DESCRIPTOR_NOT_FOUND);
			return true;
		}

		MediaService mediaService = 
				ServiceFactory.getInstance().getMediaService();
		
		// assumption is that uuid is unique
		Media existingMedia = mediaService.findMediaByUuid(
				mediaSyncUnit.getUuid());
		// Deleting the old record first means a re-synced uuid replaces its media instead of
		// adding a second copy.
		if (existingMedia != null) {
			mediaService.deleteMedia(existingMedia, SyncOption.NO_SYNC);
		}

		Media newMedia = new Media();
		
		newMedia.setMediaContentType(mediaSyncUnit.getMediaContentType());
		newMedia.setMediaData(mediaSyncUnit.getMediaData());
		newMedia.setMediaType(mediaSyncUnit.getMediaType());
		// The descriptor's id and type tie the new media to the recipe or other item that owns it.
		newMedia.setEntityId(descriptor.getId());
		newMedia.setEntityType(descriptor.getType());
		newMedia.setUuid(mediaSyncUnit.getUuid());
		
		mediaService.addMedia(newMedia, SyncOption.NO_SYNC);

		return true;
	}
	
	private Descriptor selectDescriptor(String uuid, 
			DescriptorType contentType) {
		// A SQLException is printed and turned into null. storeMedia then treats it as a missing
		// descriptor and returns true.
		try {
			return syncDao.selectDescriptor(uuid, contentType);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return null;
	}
}
