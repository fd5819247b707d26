/*
 * Checks the media rows that the migration DAO reports as invalid and either deletes each one or
 * stores a detected content type on it. Media with no data are deleted outright. Otherwise the
 * bytes are sniffed, and the media is kept if it is an image, video or audio type and deleted if
 * not. Deletions are local only and drop the item's pending media sync events, while content-type
 * updates are synced. The DAO must be set through the setter before any other method runs, because
 * both the count and the id list come from it.
 */
package com.taldelin.cookn.core.persistence.integrity;

import com.taldelin.cookn.core.model.Media;
import com.taldelin.cookn.core.model.MediaType;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.persistence.dao.DatastoreMigrationDao;
import com.taldelin.cookn.core.service.DatastoreIntegrityService;
import com.taldelin.cookn.core.service.MediaService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.sync.model.SyncWork;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.sql.SQLException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * DataStore Integrity check for invalid Media
 * 
 * 
 */
public class InvalidMediaDatastoreIntegrityCheck implements DatastoreIntegrityService.DatastoreIntegrityCheck {

	private Integer invalidCount = null;

	private DatastoreMigrationDao migrationDao;

	public InvalidMediaDatastoreIntegrityCheck() {
	}

	public void setDatastoreMigrationDao(DatastoreMigrationDao migrationDao) {
		this.migrationDao = migrationDao;
	}

	/**
	 * Get the number of invalid media to be processed
	 */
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
		MediaService mediaService = ServiceFactory.getInstance().getMediaService();
		ServiceFactory.getInstance().getSyncService();

		boolean resolved = true;
		try {
			List<Long> list = migrationDao.getInvalidMedia();

			if (list.isEmpty()) {
				return true;
			}

			for (long id : list) {
				Media media = mediaService.findMedia(id);
				// Media that are missing or empty leave the loop before the inner try. They do not
				// tick the monitor, and a failure while deleting them is not caught per item.
				if (media == null) {
					continue;
				}
				if (media.getMediaData() == null || media.getMediaData().length == 0) {
					mediaService.deleteMedia(media, SyncOption.NO_SYNC);
					int value = ServiceFactory.getInstance().getSyncService()
							.removeSyncEvents(media.getId(), SyncModelType.MEDIA.value());
					if (syncWork != null) {
						syncWork.worked(SyncModelType.MEDIA, value);
					}
					continue;
				}

				InputStream is = null;
				try {
					is = new BufferedInputStream(new ByteArrayInputStream(media.getMediaData()));
					String mimeType = URLConnection.guessContentTypeFromStream(is);

					// The guess knows no video format, so a video or sound it can't name is kept
					// as it is.
					if (mimeType == null && (media.getMediaType() == MediaType.VIDEO || media.getMediaType() == MediaType.AUDIO)) {
						continue;
					}
					// Anything else not recognized as an image, video or sound is deleted the same
					// way as empty media.
					if (mimeType == null || (!mimeType.toLowerCase().contains("image") && !mimeType.toLowerCase().contains("video")
							&& !mimeType.toLowerCase().contains("audio"))) {
						mediaService.deleteMedia(media, SyncOption.NO_SYNC);
						int value = ServiceFactory.getInstance().getSyncService()
								.removeSyncEvents(media.getId(), SyncModelType.MEDIA.value());
						
						if (syncWork != null) {
							syncWork.worked(SyncModelType.MEDIA, value);
						}

					} else {
						// For example, a guess of "image/png" contains "image", so it is stored as
						// the content type and the update is sent with SYNC.
						media.setMediaContentType(mimeType);
						mediaService.updateMedia(media, SyncOption.SYNC);
					}
				} catch (Exception e) {
					// A failure here marks the run unresolved, but the loop continues with the
					// next id. The finally block still closes the stream and ticks the monitor.
					resolved = false;
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException ioe) {
							// ignore
						}
					}
					if (monitor != null) {
						monitor.worked(1);
					}
				}
			}

		} catch (SQLException sqle) {
			// A failure while reading the id list ends the run with false before any media is
			// touched.
			resolved = false;
		}
		return resolved;
	}

	private int getInvalidCount() {
		if (invalidCount == null) {
			invalidCount = migrationDao.getInvalidMediaCount();
		}

		// A null count reads as 0, so hasIntegrity reports the store as intact.
		return invalidCount == null ? 0 : invalidCount.intValue();
	}

}
