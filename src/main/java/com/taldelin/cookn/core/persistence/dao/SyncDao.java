/*
 * Declares the persistence side of cloud sync. Implementations write, query, change the state of
 * and delete SyncEvent records, filtered by uuid, model type, model id, action and state. They
 * also page through sync units for themes, deletions, media and category membership, and keep
 * CloudAccount records. Other methods store and check deletions and create or shut down the
 * database. Most methods declare SQLException; deleteDatastoreContent declares
 * PersistenceException, and setLogSyncEventsFlag, selectLoggedDownSyncWork, createNewDatabase and
 * shutdownDatabase declare no checked exception.
 */
package com.taldelin.cookn.core.persistence.dao;

import com.taldelin.cookn.core.model.Descriptor;
import com.taldelin.cookn.core.model.DescriptorType;
import com.taldelin.cookn.core.model.Persistable;
import com.taldelin.cookn.core.persistence.exception.PersistenceException;
import com.taldelin.cookn.core.sync.SyncAction;
import com.taldelin.cookn.core.sync.SyncEventState;
import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.core.sync.SyncType;
import com.taldelin.cookn.sync.model.CategoryMemberSyncUnit;
import com.taldelin.cookn.sync.model.CloudAccount;
import com.taldelin.cookn.sync.model.DeletionSyncUnit;
import com.taldelin.cookn.sync.model.MediaSyncUnit;
import com.taldelin.cookn.sync.model.SyncEvent;
import com.taldelin.cookn.sync.model.SyncWork;
import com.taldelin.cookn.sync.model.ThemeSyncUnit;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public interface SyncDao {
  /**
   * The only setter in the interface; it declares no exception, so callers need no try block.
   */
  void setLogSyncEventsFlag(boolean val);

  /**
   * The overloads delete events by state, by model type and state, by model id and type, by uuid,
   * or all of them.
   */
  int deleteSyncEvents(SyncEventState state) throws SQLException;

  int deleteSyncEvents(SyncModelType type, SyncEventState eventState)
      throws SQLException;

  /**
   * modelType here is a raw long rather than the SyncModelType enum the other overloads take.
   */
  int deleteSyncEvents(long modelId, long modelType) throws SQLException;

  int deleteSyncEvents(String uuid, SyncModelType modelType)
      throws SQLException;

  int deleteSyncEvents() throws SQLException;

  int deleteAllAccounts() throws SQLException;

  /**
   * There are three state-update overloads. With two arguments, Java picks by the first argument's
   * type: a SyncModelType binds to the second overload and a SyncEventState to the third.
   */
  int updateSyncEventState(SyncModelType modelType, SyncEventState oldState,
      SyncEventState newState) throws SQLException;

  int updateSyncEventState(SyncModelType modelType, SyncEventState newState)
      throws SQLException;

  int updateSyncEventState(SyncEventState oldState, SyncEventState newState)
      throws SQLException;

  /**
   * The next three methods each set one new state, selected by uuid plus model type, by uuid plus
   * action, or by event id.
   */
  int updateSyncEventStateByUuidAndModelType(String uuid, SyncModelType modelType,
      SyncEventState syncEventState) throws SQLException;

  int updateSyncEventStateByUuidAndAction(String uuid, SyncAction syncAction, SyncEventState syncEventState)
      throws SQLException;

  int updateSyncEventStateByEventId(Long eventId, SyncEventState syncEventState)
      throws SQLException;

  /**
   * Overloaded on argument type, so passing a SyncModelType or a SyncAction chooses the filter.
   */
  int selectSyncEventCount(SyncModelType modelType) throws SQLException;

  int selectSyncEventCount(SyncAction action) throws SQLException;

  List<Long> selectInProgressSyncEventIds(SyncModelType modelType, SyncAction action)
      throws SQLException;

  SyncEvent selectSyncEvent(String uuid, SyncModelType modelType,
      SyncAction action) throws SQLException;

  /**
   * pageOffset and maxLimit are boxed, so null is a legal argument.
   */
  List<SyncEvent> selectSyncEvents(SyncModelType modelType,
      SyncEventState state, SyncAction action, Integer pageOffset, Integer maxLimit)
      throws SQLException;

  List<Long> selectSyncEventIds(SyncModelType modelType, SyncEventState state,
      SyncAction action) throws SQLException;

  List<String> selectSyncEventUuids(SyncEventState state, SyncAction action)
      throws SQLException;

  List<Long> selectSyncEventModelIds(SyncModelType modelType,
      SyncEventState state) throws SQLException;

  /**
   * Takes no state argument, unlike writeSyncEvent; both return the SyncEvent.
   */
  SyncEvent writeUpSyncEvent(Persistable persistable, SyncModelType modelType, SyncAction action)
      throws SQLException;

  SyncEvent writeSyncEvent(Persistable persistable, SyncModelType modelType, SyncAction action, SyncEventState state)
      throws SQLException;

  /**
   * Takes a complete SyncEvent rather than building one from a Persistable.
   */
  SyncEvent writeSyncEvent(SyncEvent syncEvent) throws SQLException;

  int deleteSyncEvent(SyncEvent syncEvent) throws SQLException;

  int updateLastSyncTime(Date lastSyncTime) throws SQLException;

  CloudAccount writeCloudAccount(CloudAccount cloudSettings) throws SQLException;

  /**
   * Returns a boolean rather than an int count.
   */
  boolean deleteCloudAccount(CloudAccount cloudSettings) throws SQLException;

  List<CloudAccount> selectCloudAccounts() throws SQLException;

  CloudAccount selectCloudAccount(String email) throws SQLException;

  CloudAccount selectActiveCloudAccount() throws SQLException;

  /**
   * Declares PersistenceException, not SQLException.
   */
  boolean deleteDatastoreContent() throws PersistenceException;

  SyncWork selectUpSyncWork(SyncType type) throws SQLException;

  SyncWork selectUpSyncWork(SyncType type, SyncModelType modelType) throws SQLException;

  /**
   * Declares no checked exception, unlike the selectUpSyncWork overloads.
   */
  SyncWork selectLoggedDownSyncWork();

  ThemeSyncUnit selectThemeSyncUnit(Long themeId) throws SQLException;

  List<ThemeSyncUnit> selectAllThemeSyncUnits(Integer pageOffset, Integer maxLimit)
      throws SQLException;

  List<DeletionSyncUnit> selectAllDeletionSyncUnits(Integer pageOffset, Integer maxLimit)
      throws SQLException;

  List<MediaSyncUnit> selectAllMediaSyncUnits(Integer pageOffset, Integer maxLimit)
      throws SQLException;

  /**
   * mediaId is an Integer, while selectCategoryMemberSyncUnit takes a Long id.
   */
  MediaSyncUnit selectMediaSyncUnit(Integer mediaId) throws SQLException;

  List<CategoryMemberSyncUnit> selectAllCategoryMemberSyncUnits(Integer pageOffset, Integer maxLimit)
      throws SQLException;

  CategoryMemberSyncUnit selectCategoryMemberSyncUnit(Long memberId) throws SQLException;

  CategoryMemberSyncUnit selectCategoryMemberShipByUuid(String uuid)
      throws SQLException;

  SyncEvent selectSyncEvent(Long syncEventId) throws SQLException;

  Descriptor selectDescriptor(String uuid, DescriptorType descriptorType)
      throws SQLException;

  /**
   * Overloaded by the second argument, a long model id or a String uuid; the boxed Long result can
   * be null.
   */
  Long selectUpSyncEventId(SyncModelType modelType, long modelId)
      throws SQLException;

  Long selectUpSyncEventId(SyncModelType modelType, String uuid)
      throws SQLException;

  SyncEvent selectSyncEventByModelStateIdUuid(SyncModelType modelType, SyncEventState state,
      String uuid, long modelId) throws SQLException;

  SyncEvent writeMediaSyncEvent(long mediaId, String uuid, SyncAction action)
      throws SQLException;

  SyncEvent createCategoryMemberShipUpSyncEvent(String uuid, SyncAction action)
      throws SQLException;

  int updateEmail(String accountId, String newEmail) throws SQLException;

  SyncEvent writeThemeListUpSyncEvent(SyncEventState state) throws SQLException;

  void storeDeletion(DeletionSyncUnit deletionSyncUnit)
      throws SQLException;

  /**
   * modelTypeId is a plain int here, while other methods take a SyncModelType or a long.
   */
  boolean isMarkedForDeletion(String uuid, int modelTypeId)
      throws SQLException;

  void deleteAllSyncDeletions() throws SQLException;

  boolean updatePassword(CloudAccount cloudAccount)
      throws SQLException;

  /**
   * Neither this method nor shutdownDatabase declares a checked exception, so any failure can
   * surface only as an unchecked exception.
   */
  void createNewDatabase();

  void shutdownDatabase();
}
