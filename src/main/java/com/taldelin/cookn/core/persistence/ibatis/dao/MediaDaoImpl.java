/*
 * Media persistence that keeps database rows and stored media data in step: writes and deletes go
 * first to a statement in the MEDIA namespace, then to the MediaSupport singleton. createMedia and
 * updateMedia write the data after the row, and deleteMedia reads the row first to learn the UUID
 * that MediaSupport deletes by. Lookups by entity build a parameter map of media type, entity type
 * and entity id, and deleteAllMedia chains those lookups into deleteMedia for each media kind.
 */
package com.taldelin.cookn.core.persistence.ibatis.dao;

import com.taldelin.cookn.core.model.Descriptor;
import com.taldelin.cookn.core.model.Media;
import com.taldelin.cookn.core.persistence.dao.MediaDao;
import com.taldelin.cookn.core.support.MediaSupport;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MediaDaoImpl implements MediaDao {

	private final SqlMapClient sqlMapClient;

	/**
	 * Constructor
	 * 
	 * @param sqlMapClient
	 */
	public MediaDaoImpl(SqlMapClient sqlMapClient) {
		this.sqlMapClient = sqlMapClient;
	}

	 
	/**
	 * media must not be null, since its UUID is read before anything else.
	 */
	@SuppressWarnings("unchecked")
    public long createMedia(Media media) throws SQLException {
		// ensure the new object has a unique UUID
        if (media.getUuid() == null) {
            media.setUuid(UUID.randomUUID().toString());
        }
		// The generated key is stored on the object before the data write, so MediaSupport
		// receives a media that already carries its id.
		long mediaId = (Long)this.sqlMapClient.insert("MEDIA.ADD_MEDIA", media);
                media.setId(mediaId);
                MediaSupport.getInstance().writeMediaData(media);
                return mediaId;
	}

	 
	public int deleteMedia(long mediaId) throws SQLException {
            int count = 0;
            // Loading the row first supplies the UUID needed for the data deletion; an id with no
            // row returns 0 and changes nothing.
            Media media = getMedia(mediaId);
            if (media!=null)
            {
                count = this.sqlMapClient.delete("MEDIA.DELETE_MEDIA", mediaId);
                // The data is removed only after the row delete returns, so if that delete throws,
                // the stored data stays.
                MediaSupport.getInstance().deleteMediaData(media.getUuid());
            }
		return count;
	}

	public int deleteUnused() throws SQLException {
		// The statement takes no parameter; the result is the number of rows it removed.
		return this.sqlMapClient.delete("MEDIA.DELETE_DEAD");
	}

    public int deleteUnusedUsage() throws SQLException {
	    return this.sqlMapClient.delete("MEDIA.DELETE_USAGE_DEAD");
	}
	
  public Media selectMediaByUuid(String uuid) throws SQLException {
      return (Media) sqlMapClient.queryForObject("media.selectMediaByUuid", uuid);
  }

	 
	public Media getMedia(long mediaId) throws SQLException {
		return (Media)sqlMapClient.queryForObject("MEDIA.FIND_MEDIA_BY_MEDIA_ID",mediaId);
	}
	

	public int updateMedia(Media media) throws SQLException {
		int result = this.sqlMapClient.update("MEDIA.UPDATE_MEDIA",media);
		// The row is updated before the data is rewritten, and the returned count comes from the
		// row update alone.
		MediaSupport.getInstance().writeMediaData(media);
		return result;
	}

	 
	public Long getMediaMaxId() throws SQLException {
		// When the query yields null, 0 is returned instead, so callers always get a number.
		Long maxId =  (Long) this.sqlMapClient.queryForObject("MEDIA.GET_MEDIA_MAX_ID");
		if(maxId == null){
			maxId= new Long(0);
		}
		return maxId;
	}

	 
	public Media getImage(Long entityId, Long entityType) throws SQLException {
	    // MEDIA_TYPE selects the kind of media; getAudio and getVideo build the same map and
	    // differ only in this string, and each returns null when nothing matches.
	    Map<Object,Object> eventParams = new HashMap<Object, Object>();
        eventParams.put("MEDIA_TYPE", "IMAGE");
        eventParams.put("ENTITY_TYPE", entityType);
        eventParams.put("ENTITY_ID", entityId);
		return (Media)sqlMapClient.queryForObject("MEDIA.FIND_MEDIA",eventParams);
	}

	 
	public Media getAudio(Long entityId, Long entityType) throws SQLException {
	    Map<Object,Object> eventParams = new HashMap<Object, Object>();
        eventParams.put("MEDIA_TYPE", "AUDIO");
        eventParams.put("ENTITY_TYPE", entityType);
        eventParams.put("ENTITY_ID", entityId);
		return (Media)sqlMapClient.queryForObject("MEDIA.FIND_MEDIA",eventParams);
	}

	 
	public Media getVideo(Long entityId, Long entityType) throws SQLException {
	    Map<Object,Object> eventParams = new HashMap<Object, Object>();
        eventParams.put("MEDIA_TYPE", "VIDEO");
        eventParams.put("ENTITY_TYPE", entityType);
        eventParams.put("ENTITY_ID", entityId);
		return (Media)sqlMapClient.queryForObject("MEDIA.FIND_MEDIA",eventParams);
	}
	
	
	public Media findTempAudio(Long entityId, Long entityType) throws SQLException {
		return (Media)sqlMapClient.queryForObject("MEDIA.FIND_TEMP_AUDIO", entityId);
	}

	
	public Media findTempImage(Long entityId, Long entityType) throws SQLException {
		return (Media)sqlMapClient.queryForObject("MEDIA.FIND_TEMP_IMAGE", entityId);
	}

	public Map findTempMediaUsage(Long mediumId) throws SQLException {
		// The matching row comes back as a map of column values, or null if there is none.
		return (Map)sqlMapClient.queryForObject("MEDIA.FIND_TEMP_MEDIA_USAGE", mediumId);
	}
	
	public Map findMediaUsageByMediaId(Long mediumId) throws SQLException {
		return (Map)sqlMapClient.queryForObject("MEDIA.FIND_MEDIA_USAGE_BY_MEDIA_ID", mediumId);
	}

	
	public Media findTempVideo(Long entityId, Long entityType) throws SQLException {
		return (Media)sqlMapClient.queryForObject("MEDIA.FIND_TEMP_VIDEO", entityId);
	}

	
	@SuppressWarnings("unchecked")
	public List<Map> getAllUpgradeMedia() throws SQLException {
		// Each row comes back as a map of column values rather than as a Media.
		return  (List<Map>)sqlMapClient.queryForList("MEDIA.FIND_ALL_UPGRADE_MEDIA");
	}

	
	 public void deleteAllMedia(Descriptor entity,long entityType) throws SQLException {
			// entity must not be null. Each kind is looked up and removed separately through
			// deleteMedia, so the stored data goes with each row, and a kind with no media is
			// skipped.
			Media media = getAudio(entity.getId(), entityType);
	        if (media != null)
	        {
	            deleteMedia(media.getId());
	        }
	        media = getImage(entity.getId(), entityType);
	        if (media != null)
	        {
	            deleteMedia(media.getId());
	        }
	        media = getVideo(entity.getId(), entityType);
	        if (media != null)
	        {
	            deleteMedia(media.getId());
	        }
	 }

    public Media findMediaByMediaId(long id) throws SQLException {
        return (Media) sqlMapClient.queryForObject("MEDIA.FIND_MEDIA_BY_MEDIA_ID", id);
    }
    
    public void createTempMedia(Media media) throws SQLException {
        // Any generated key is discarded; unlike createMedia, no UUID is assigned and no media
        // data is written.
        sqlMapClient.insert("MEDIA.ADD_TEMP_MEDIA",media);
    }
	
	
}
