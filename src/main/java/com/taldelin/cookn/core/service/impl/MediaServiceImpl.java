/*
 * Media records attached to other entities are stored, looked up and removed through the MediaDao,
 * and a change can also be queued as an up-sync event through the SyncService. Every method wraps
 * its DAO call and rethrows any SQLException as a PersistenceException with the same message and
 * cause. Because some methods throw it without declaring it, PersistenceException must be
 * unchecked. Sync events are queued only when the caller passes SyncOption.SYNC, so a null option
 * means no event in this class. Both collaborators are injected through setters and must be set
 * before any method that uses them runs.
 */
package com.taldelin.cookn.core.service.impl;

import com.taldelin.cookn.core.model.Descriptor;
import com.taldelin.cookn.core.model.Media;
import com.taldelin.cookn.core.model.MediaType;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.persistence.dao.MediaDao;
import com.taldelin.cookn.core.persistence.exception.PersistenceException;
import com.taldelin.cookn.core.service.MediaService;
import com.taldelin.cookn.core.service.SyncService;
import com.taldelin.cookn.core.sync.SyncAction;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MediaServiceImpl implements MediaService {
    /**
     * Used only under a SYNC check, to queue CREATE_UPDATE and DELETE events for changed media.
     */
    private SyncService syncService;
    private MediaDao mediaDao;

    public SyncService getSyncService() {
        return syncService;
    }

    public void setSyncService(SyncService syncService) {
        this.syncService = syncService;
    }

    public MediaDao getMediaDao() {
        return mediaDao;
    }

    public void setMediaDao(MediaDao mediaDao) {
        this.mediaDao = mediaDao;
    }

    /**
     * Acts as an upsert keyed on entity id, entity type and media type. If an image, audio or
     * video is already stored for the same entity, its data and content type are overwritten in
     * place instead of a new row being added.
     */
    @Override
    public void addMedia(Media media, SyncOption syncOption) throws PersistenceException {
        try {
            Media oldMedia = null;

            // A missing UUID is filled with a random one before the lookup. In the update branch
            // the stored record keeps its own UUID, so the generated one stays only on the passed
            // object.
            if (media.getUuid() == null) {
                media.setUuid(UUID.randomUUID().toString());
            }

            // Only these three types are looked up. Any other media type leaves oldMedia null and
            // is always inserted as a new row. The entity type is widened to long so it can box to
            // the Long the finders take.
            if (media.getMediaType() == MediaType.IMAGE) {
                oldMedia = findImage(media.getEntityId(), (long) media.getEntityType());
            } else if (media.getMediaType() == MediaType.AUDIO) {
                oldMedia = findAudio(media.getEntityId(), (long) media.getEntityType());
            } else if (media.getMediaType() == MediaType.VIDEO) {
                oldMedia = findVideo(media.getEntityId(), (long) media.getEntityType());
            }

            if (oldMedia == null) {
                // The DAO returns the generated id, which is written back so both the caller and
                // the sync event see it.
                long newId = mediaDao.createMedia(media);
                media.setId(newId);
                if (SyncOption.SYNC == syncOption) {
                    syncService.createUpSyncEvent(media, SyncAction.CREATE_UPDATE);
                }
            } else {
                // Only data and content type are copied, and other fields of the passed media are
                // ignored. The passed object gets no id here, and the sync event carries the
                // stored record instead.
                oldMedia.setMediaData(media.getMediaData());
                oldMedia.setMediaContentType(media.getMediaContentType());
                mediaDao.updateMedia(oldMedia);
                if (SyncOption.SYNC == syncOption) {
                    syncService.createUpSyncEvent(oldMedia, SyncAction.CREATE_UPDATE);
                }
            }
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Deletes by id alone and returns the DAO's count. The sync event is built from the passed
     * object after the row is gone, so that object must already hold what the event needs.
     */
    @Override
    public int deleteMedia(Media media, SyncOption syncOption) throws PersistenceException {
        try {
            int result = mediaDao.deleteMedia(media.getId());
            if (SyncOption.SYNC == syncOption) {
                syncService.createUpSyncEvent(media, SyncAction.DELETE);
            }
            return result;
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public Media findMediaByUuid(String uuid) {
        try {
            return mediaDao.selectMediaByUuid(uuid);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Runs the same DAO query as findMediaByMediaId, but takes a boxed id.
     */
    @Override
    public Media findMedia(Long id) throws PersistenceException {
        try {
            return mediaDao.getMedia(id);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Writes the passed media by its id and returns the DAO's count. Unlike addMedia, it neither
     * looks for an existing record nor assigns a UUID.
     */
    @Override
    public int updateMedia(Media media, SyncOption syncOption) throws PersistenceException {
        try {
            int result = mediaDao.updateMedia(media);
            if (SyncOption.SYNC == syncOption) {
                syncService.createUpSyncEvent(media, SyncAction.CREATE_UPDATE);
            }
            return result;
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public Long getMediaMaxId() throws PersistenceException {
        try {
            return mediaDao.getMediaMaxId();
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * The id is the owning entity's id, since addMedia passes getEntityId() here, not a media id.
     * The audio and video finders take the same pair of arguments.
     */
    @Override
    public Media findImage(Long id, Long entityType) {
        try {
            return mediaDao.getImage(id, entityType);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public Media findAudio(Long id, Long entityType) throws PersistenceException {
        try {
            return mediaDao.getAudio(id, entityType);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public Media findVideo(Long id, Long entityType) throws PersistenceException {
        try {
            return mediaDao.getVideo(id, entityType);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public Media findTempImage(Long id, Long entityType) {
        try {
            return mediaDao.findTempImage(id, entityType);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public Media findTempAudio(Long id, Long entityType) throws PersistenceException {
        try {
            return mediaDao.findTempAudio(id, entityType);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public Media findTempVideo(Long id, Long entityType) throws PersistenceException {
        try {
            return mediaDao.findTempVideo(id, entityType);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Returns the DAO's raw Map unchanged, so its keys are whatever the DAO query produces.
     */
    @Override
    public Map findTempMediaUsage(Long id) {
        try {
            return mediaDao.findTempMediaUsage(id);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public List<Map> getAllUpgradeMedia() {
        try {
            return mediaDao.getAllUpgradeMedia();
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Removes the entity's audio, image and video in that order, each only if one is found. Unlike
     * deleteMedia, the DELETE event is queued before the row is deleted. The finders convert their
     * own SQLException, so this catch covers the deleteMedia calls.
     */
    @Override
    public void deleteAllMedia(Descriptor descriptor, long entityType, SyncOption syncOption) throws PersistenceException {
        try {
            Media media = this.findAudio(descriptor.getId(), entityType);
            if (media != null) {
                if (SyncOption.SYNC == syncOption) {
                    syncService.createUpSyncEvent(media, SyncAction.DELETE);
                }
                mediaDao.deleteMedia(media.getId());
            }

            media = this.findImage(descriptor.getId(), entityType);

            if (media != null) {
                if (SyncOption.SYNC == syncOption) {
                    syncService.createUpSyncEvent(media, SyncAction.DELETE);
                }
                mediaDao.deleteMedia(media.getId());
            }

            media = this.findVideo(descriptor.getId(), entityType);

            if (media != null) {
                if (SyncOption.SYNC == syncOption) {
                    syncService.createUpSyncEvent(media, SyncAction.DELETE);
                }
                mediaDao.deleteMedia(media.getId());
            }
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public Media findMediaByMediaId(long id) throws PersistenceException {
        try {
            return mediaDao.getMedia(id);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Stores the media through the DAO's temporary-media path; no UUID is assigned and no sync
     * event is queued.
     */
    @Override
    public void createTempMedia(Media media) throws PersistenceException {
        try {
            mediaDao.createTempMedia(media);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public Map findMediaUsageByMediaId(Long id) throws PersistenceException {
        try {
            return mediaDao.findMediaUsageByMediaId(id);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }
}
