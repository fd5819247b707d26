package com.taldelin.cookn.core.persistence.dao;

import com.taldelin.cookn.core.model.Descriptor;
import com.taldelin.cookn.core.model.Media;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Data access for media records, their usage rows and temporary copies.
 */
public interface MediaDao {

  Media getMedia(long mediaId) throws SQLException;

  int deleteMedia(long mediaId) throws SQLException;

  /**
   * deleteUnused and deleteUnusedUsage act on different tables, so cleanup may need both.
   */
  int deleteUnused() throws SQLException;

  int deleteUnusedUsage() throws SQLException;

  long createMedia(Media media) throws SQLException;

  int updateMedia(Media media) throws SQLException;

  Long getMediaMaxId() throws SQLException;

  /**
   * The entity id comes first and the entity type second, in the order the implementation
   * expects.
   */
  Media getImage(Long entityId, Long entityType) throws SQLException;

  Media getAudio(Long entityId, Long entityType) throws SQLException;

  Media getVideo(Long entityId, Long entityType) throws SQLException;

  Media findTempImage(Long entityId, Long entityType) throws SQLException;

  Media findTempAudio(Long entityId, Long entityType) throws SQLException;

  Media findTempVideo(Long entityId, Long entityType) throws SQLException;

  /**
   * Returns a raw Map, so callers must know the key names the implementation fills in.
   */
  Map findTempMediaUsage(Long id) throws SQLException;

  List<Map> getAllUpgradeMedia() throws SQLException;

  /**
   * Deletes the audio, image and video media of the entity, using the given entity type.
   */
  void deleteAllMedia(Descriptor entity, long entityType)
      throws SQLException;

  Media selectMediaByUuid(String uuid) throws SQLException;

  Media findMediaByMediaId(long id) throws SQLException;

  Map findMediaUsageByMediaId(Long id) throws SQLException;

  void createTempMedia(Media media) throws SQLException;
}
