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
   * The meaning of the two ids comes from the implementation, and they must be passed in the same
   * order it expects.
   */
  Media getImage(Long id, Long id2) throws SQLException;

  Media getAudio(Long id, Long id2) throws SQLException;

  Media getVideo(Long id, Long id2) throws SQLException;

  Media findTempImage(Long id, Long id2) throws SQLException;

  Media findTempAudio(Long id, Long id2) throws SQLException;

  Media findTempVideo(Long id, Long id2) throws SQLException;

  /**
   * Returns a raw Map, so callers must know the key names the implementation fills in.
   */
  Map findTempMediaUsage(Long id) throws SQLException;

  List<Map> getAllUpgradeMedia() throws SQLException;

  /**
   * The descriptor picks which media type to delete for the given id.
   */
  void deleteAllMedia(Descriptor mediaTypeDescriptor, long id)
      throws SQLException;

  Media selectMediaByUuid(String uuid) throws SQLException;

  Media findMediaByMediaId(long id) throws SQLException;

  Map findMediaUsageByMediaId(Long id) throws SQLException;

  void createTempMedia(Media media) throws SQLException;
}
