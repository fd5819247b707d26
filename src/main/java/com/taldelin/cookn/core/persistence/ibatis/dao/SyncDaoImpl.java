/*
 * Keeps the local bookkeeping for cloud synchronisation in the database through iBATIS mapped
 * statements. It records a log of sync events, each tying one model object to an action and a
 * processing state, and it moves those events between queued, processing and error states. It also
 * manages cloud accounts and deletion markers, and counts how much work an up or down sync has.
 * Nearly every method builds a parameter map keyed by Predicates values and hands it with a
 * statement id to the shared SqlMapClient. One instance flag decides whether event writes and
 * state changes reach the database at all.
 */
package com.taldelin.cookn.core.persistence.ibatis.dao;

import com.taldelin.cookn.core.model.Descriptor;
import com.taldelin.cookn.core.model.DescriptorType;
import com.taldelin.cookn.core.model.Persistable;
import com.taldelin.cookn.core.persistence.dao.SyncDao;
import com.taldelin.cookn.core.persistence.exception.PersistenceException;
import com.taldelin.cookn.core.support.MediaSupport;
import com.taldelin.cookn.core.sync.SyncAction;
import com.taldelin.cookn.core.sync.SyncDirection;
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
import com.ibatis.sqlmap.client.SqlMapClient;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.PlatformUI;

/**
 * The statement ids below are only names, resolved by the SqlMapClient passed to the constructor.
 * Renaming a constant's value without changing the mapping makes its calls fail when they run.
 */
public class SyncDaoImpl extends AbstractIbatisDao implements SyncDao {

    /**
     * Uses the Eclipse platform URL scheme, so the script is read from inside the core plug-in
     * bundle rather than from a file system path.
     */
    private static final String SCRIPTFILE_EMPTY_TABLES =
            "platform:/plugin/com.taldelin.cookn.core/resources/persistence/sync_delete.sql";
    private static final String SCRIPTFILE_SHUTDOWN_DB =
            "platform:/plugin/com.taldelin.cookn.core/resources/persistence/shutdown_db.sql";
    private static final String SCRIPTFILE_NEW_DB =
            "platform:/plugin/com.taldelin.cookn.core/resources/cookn_db.sql";

    /**
     * One statement id serves two lookups: selectSyncEvent returns a single row and
     * selectSyncEvents a page, each with only the filters that were given.
     */
    private static final String SELECT_SYNC_EVENTS         = "sync.select.SyncEvents";
    private static final String FIND_IN_PROGRESS_BY_MODEL_AND_ACTION = 
            "sync.findInProgressByModelAndAction";
    private static final String FIND_EVENT_IDS_BY_MODEL_AND_STATE = 
            "sync.findSyncEventIdsByModelAndState";
    /**
     * Query-by-example: the SyncEvent object itself is the parameter, so the properties set on it
     * act as the match criteria.
     */
    private static final String FIND_SYNC_EVENT_QBE        = "sync.select.syncEvent.byExample";
    private static final String FIND_DESCRIPTOR_BY_UUID_TYPE =
            "sync.selectDescriptorByUuidAndType";

    private static final String SELECT_EVENT_COUNT_FOR_MODEL_TYPE =
            "sync.selectEventCountForModelType";
    private static final String SELECT_EVENT_COUNT_FOR_ACTION_TYPE = 
            "sync.selectEventCountForActionType";
    private static final String SELECT_EVENT_BY_ID         = "sync.select.syncEvent.byId";
    private static final String SELECT_EVENT_BY_MODEL_STATE_ID_UUID =
            "sync.select.syncEventIds.byModelAndStateAndModelIdModelUuid";
    private static final String SELECT_EVENT_IDS_BY_MODEL_STATE_ACTION = 
            "sync.select.syncEventIds.byModelAndStateAndAction";
    private static final String SELECT_EVENT_UUIDS_BY_STATE_ACTION = 
            "sync.select.syncEventUuids.byStateAndAction";

    private static final String SELECT_THEME_SYNC_UNIT_BY_DESCRIPTOR_ID = 
            "sync.selectThemeSyncUnitByDescriptorId";
    private static final String SELECT_ALL_THEME_SYNC_UNITS = 
            "sync.selectAllThemeSyncUnits";
    private static final String SELECT_ALL_DELETE_SYNC_UNITS =
            "sync.selectAllDeletionSyncUnits";
    private static final String SELECT_ALL_MEDIA_SYNC_UNITS =
            "sync.selectAllMediaSyncUnits";
    private static final String SELECT_MEDIA_SYNC_UNIT = 
            "sync.selectMediaSyncUnit";
    private static final String SELECT_CLOUD_ACCOUNTS = 
            "sync.selectAllCloudAccounts";
    private static final String SELECT_ACTIVE_CLOUD_ACCOUNT =
            "sync.selectActiveCloudAccount";
    private static final String SELECT_CLOUD_ACCOUNT_FOR_EMAIL =
            "sync.selectCloudAccountByEmail";
    private static final String SELECT_ALL_CATEGORY_MEMBER_SYNC_UNITS =
            "sync.selectAllCategoryMemberSyncUnits";
    private static final String SELECT_CATEGORY_MEMBER_SYNC_UNIT = 
            "sync.selectCategoryMemberSyncUnit";
    private static final String SELECT_CATEGORY_MEMBER_SYNC_UNIT_BY_UUID = 
            "sync.selectCategoryMemberSyncUnitByUuid";

    /**
     * The next-id queries feed selectNextAccountId and selectNextSyncEventId, which fall back to 1
     * when the query yields null.
     */
    private static final String SELECT_NEXT_ACCOUNT_ID            =
            "sync.selectNextAccountIdValue";
    private static final String SELECT_NEXT_SYNC_LOG_ID           = 
            "sync.selectNextSyncLogIdValue";

    private static final String FIND_EVENT_IDS_BY_TYPE_AND_STATE = 
            "sync.selectEventModelIdsByTypeAndState";
    
    private static final String COUNT_ALL_BRANDS     = 
            "sync.countAllBrands";
    private static final String COUNT_ALL_CATEGORIES  =
            "sync.countAllCategories";
    private static final String COUNT_ALL_CHAPTERS    =
            "sync.countAllChapters";
    private static final String COUNT_ALL_COOKBOOKS   = 
            "sync.countAllCookBooks";
    private static final String COUNT_ALL_FOODS       = 
            "sync.countAllFoods";
    private static final String COUNT_ALL_GROUPS      = 
            "sync.countAllGroups";
    private static final String COUNT_ALL_MEDIA       = 
            "sync.countAllMedia";
    private static final String COUNT_ALL_LABELS      = 
            "sync.countAllLabels";
    private static final String COUNT_ALL_MENUS       =
            "sync.countAllMenus";
    private static final String COUNT_ALL_RECIPES     = 
            "sync.countAllRecipes";
    private static final String COUNT_ALL_THEMES      =
            "sync.countAllThemes";
    private static final String COUNT_ALL_UNITS       = 
            "sync.countAllUnits";
    private static final String COUNT_THEME_LIST       = 
            "sync.countThemeList";
    private static final String COUNT_ALL_CATEGORY_MEMBERS = 
            "sync.countAllCategoryMembers";
    
    private static final String COUNT_SYNC_EVENTS    = 
            "sync.select.countSyncEvents";
    private static final String INSERT_SYNC_EVENT       = 
            "sync.insert.syncEvent";
    private static final String INSERT_CLOUD_ACCOUNT    = 
            "sync.insertCloudAccount";

    private static final String UPDATE_LAST_SYNC_TIME   = 
            "sync.updateLastSyncTimestamp";
    private static final String UPDATE_IS_DEFAULT       = 
            "sync.updateCloudAccountIsDefault";
    private static final String UPDATE_IS_DEFAULT_ALL_FALSE = 
            "sync.updateIsDefaultAllFalse";
    private static final String UPDATE_CLOUD_ACCOUNT    = 
            "sync.updateCloudAccount";
    private static final String UPDATE_SYNC_EVENT       = 
            "sync.update.syncEvent";
    private static final String UPDATE_CLOUD_ACCOUNT_EMAIL = 
            "sync.updateCloudAccountEmail";
    private static final String UPDATE_SYNC_EVENT_STATE =
            "sync.updateSyncEventState";

    private static final String DELETE_EVENTS_BY_STATE = 
            "sync.deleteEventsByState";
    private static final String DELETE_EVENTS_BY_MODEL_ID = 
            "sync.deleteEventsByModelId";
    private static final String DELETE_EVENTS           = 
            "sync.deleteEvents";
    private static final String DELETE_EVENTS_BY_EXAMPLE           = 
            "sync.delete.syncEvent.byExample";
    private static final String DELETE_ACCOUNTS         =
            "sync.delete.account.all";
    private static final String DELETE_ACCOUNT_BY_EMAIL = 
            "sync.delete.account.byEmail";
    private static final String DELETE_ACCOUNT_BY_ID     =
            "sync.delete.account.byId";
    private static final String INSERT_DELETION_SYNC_UNIT = 
            "sync.insert.deletionSyncUnit";
    private static final String FIND_SYNC_DELETIONS_BY_UUID_MODELTYPE = 
            "sync.find.deletions.byUuidAndModeltype";
    private static final String DELETE_ALL_SYNC_DELETIONS = 
            "sync.delete.syncDeletions.all";

    private static final String ERR_DELETING_LOCAL_DATASTORE = 
                    "Unable to prepare local datastore to receive account data " +
                    "from the Cook'n Cloud.";
    /**
     * Boxed Long shared as the fallback id, so the id helpers return a Long without boxing a new
     * value on each call.
     */
    private static final Long ONE = 1L;

    /**
     * When false, every event write returns null and every state update returns 0 without touching
     * the database. Selects, deletes, writeMediaSyncEvent and createCategoryMemberShipUpSyncEvent
     * do not check it.
     */
    private boolean LOG_SYNC_EVENTS = true;

    public SyncDaoImpl(SqlMapClient factory) {
        super(factory);
    }

    @Override
    public void setLogSyncEventsFlag(boolean flag) {
        // Affects this instance only; later calls see the new value straight away, including calls
        // made during a sync that is already running.
        LOG_SYNC_EVENTS = flag;
    }

    @Override
    public ThemeSyncUnit selectThemeSyncUnit(Long id) throws SQLException {
        // Single-row lookup; returns null when nothing matches.
        return (ThemeSyncUnit) this.getSqlMapClient().queryForObject(
                SELECT_THEME_SYNC_UNIT_BY_DESCRIPTOR_ID, id);
    }

    @Override
    public List<ThemeSyncUnit> selectAllThemeSyncUnits(Integer offset, Integer limit) throws SQLException {
        // Paging follows the iBATIS skip/max form: a null offset skips no rows and a null limit
        // becomes Integer.MAX_VALUE, so passing both null returns every row.
        return this.getSqlMapClient().queryForList(SELECT_ALL_THEME_SYNC_UNITS,
                offset ==null ? 0 : offset,
                limit == null ? Integer.MAX_VALUE : limit);
    }


    @Override
    public SyncWork selectUpSyncWork(SyncType type)  {
    	
        // A null type is read as INCREMENTAL, and the default branch below sends any other type
        // the switch does not name the same way.
        if (type == null) {
            type = SyncType.INCREMENTAL;
        }
        switch (type) {
        case FULL:
            // A full sync counts every stored object of each type, while an incremental sync
            // counts only logged events that are in processing.
            return findInitialUpSyncWork();
        case INCREMENTAL:
        default:
            return findIncrementalUpSyncWork();
        }
    }

    @Override
    public SyncWork selectUpSyncWork(SyncType type, SyncModelType modelType)
            throws SQLException {
        // Same null handling as the one-argument overload, but only the given model type is
        // counted and stored in the builder.
        if (type == null) {
            type = SyncType.INCREMENTAL;
        }
        SyncWork.Builder builder = null;
        Integer count = null;

        switch (type) {
        case FULL:
            builder = new SyncWork.Builder(SyncDirection.UP, type);
            // For a null modelType both helpers return 0. Unlisted types give 0 in the FULL branch
            // and -1 in the INCREMENTAL branch.
            count = findInitialUpSyncWork(modelType);
            break;
        case INCREMENTAL:
        default:
            builder = new SyncWork.Builder(SyncDirection.UP, type);
            count = findIncrementalUpSyncWork(modelType);
            break;
        }
        return builder.modelCount(modelType, count).build();
    }

    @Override
    public SyncWork selectLoggedDownSyncWork() {
        try {
            SyncWork.Builder builder = new SyncWork.Builder(SyncDirection.DOWN,
                    SyncType.INCREMENTAL);
            // The map is reused across iterations and cleared each time, so no filter from one
            // model type carries into the next query.
            Map<String, Object> predicates = new HashMap<String, Object>();
            // Runs one count query for every constant of SyncModelType, so adding a constant adds
            // a query here with no other change.
            for (SyncModelType modelType : SyncModelType.values()) {
                predicates.clear();
                predicates.put(Predicates.MODEL_TYPE.value(), modelType.value());
                predicates.put(Predicates.STATE.value(),
                        SyncEventState.DOWNSYNC_QUEUED.value());
                Integer count = (Integer) this.getSqlMapClient()
                        .queryForObject(COUNT_SYNC_EVENTS, predicates);
                builder.modelCount(modelType, count);
            }
            return builder.build();
        } catch (SQLException e) {
            e.printStackTrace();
            return new SyncWork(SyncDirection.DOWN, SyncType.INCREMENTAL);
        }
    }

    @Override
    public List<Long> selectInProgressSyncEventIds(SyncModelType modelType,
            SyncAction action) throws SQLException {
        // The literal keys match Predicates.MODEL_TYPE and Predicates.ACTION values. Both
        // arguments are dereferenced, so neither may be null.
        Map<String, Integer> predicates = new HashMap<String, Integer>();
        predicates.put("MODEL_TYPE", modelType.value());
        predicates.put("ACTION_TYPE", action.value());
        return this.getSqlMapClient().queryForList(
                FIND_IN_PROGRESS_BY_MODEL_AND_ACTION, predicates);
    }

    @Override
    public SyncEvent selectSyncEvent(String modelUuid, SyncModelType modelType,
            SyncAction action) throws SQLException {
        // A null argument simply leaves its filter out. With all three null the map is empty and
        // the mapped statement decides what matches.
        Map predicates = new HashMap();
        if (modelType != null) {
            predicates.put(Predicates.MODEL_TYPE.value(), modelType.value());
        }
        if (action != null) {
            predicates.put(Predicates.ACTION.value(), action.value());
        }
        if (modelUuid != null) {
            predicates.put(Predicates.MODEL_UUID.value(), modelUuid);
        }
        // queryForObject expects at most one row. If the filters match several events, iBATIS
        // reports an error instead of picking one.
        return (SyncEvent) this.getSqlMapClient().queryForObject(
                SELECT_SYNC_EVENTS, predicates);
    }

    @Override
    public List<SyncEvent> selectSyncEvents(SyncModelType modelType,
            SyncEventState state, SyncAction action, Integer offset, Integer limit) throws SQLException {
        Map predicates = new HashMap();
        if (modelType != null) {
            predicates.put(Predicates.MODEL_TYPE.value(), modelType.value());
        }
        if (state != null) {
            predicates.put(Predicates.STATE.value(), state.value());
        }
        if (action != null) {
            predicates.put(Predicates.ACTION.value(), action.value());
        }
        // Like selectSyncEvent, each null filter is dropped. Offset and limit default to 0 and
        // Integer.MAX_VALUE as in the other paged selects.
        return this.getSqlMapClient().queryForList(SELECT_SYNC_EVENTS, predicates, 
                offset ==null ? 0 : offset,
                limit == null ? Integer.MAX_VALUE : limit);
    }

    @Override
    public SyncEvent selectSyncEvent(Long id) throws SQLException {
        Map<String, Object> predicates = new HashMap<String, Object>();
        predicates.put(Predicates.ID.value(), id);
        return (SyncEvent) this.getSqlMapClient().queryForObject(
                SELECT_EVENT_BY_ID, predicates);
    }

    @Override
    public SyncEvent selectSyncEventByModelStateIdUuid(
            SyncModelType modelType, SyncEventState state, String uuid,
            long modelId) throws SQLException {
        Map<String, Object> predicates = new HashMap<String, Object>();
        // All four values are required; a null state or modelType throws NullPointerException
        // here, before any query runs.
        predicates.put(Predicates.STATE.value(), state.value());
        predicates.put(Predicates.MODEL_TYPE.value(), modelType.value());
        predicates.put(Predicates.MODEL_UUID.value(), uuid);
        predicates.put(Predicates.MODEL_ID.value(), modelId);
        return (SyncEvent) this.getSqlMapClient().queryForObject(
                SELECT_EVENT_BY_MODEL_STATE_ID_UUID, predicates);
    }
    
    @Override
    public List<Long> selectSyncEventIds(SyncModelType modelType,
            SyncEventState state, SyncAction action) throws SQLException {
        Map<String, Object> predicates = new HashMap<String, Object>();
        // All three filters are mandatory here, unlike selectSyncEvents where nulls widen the
        // match.
        predicates.put(Predicates.STATE.value(), state.value());
        predicates.put(Predicates.MODEL_TYPE.value(), modelType.value());
        predicates.put(Predicates.ACTION.value(), action.value());
        return this.getSqlMapClient().queryForList(
                SELECT_EVENT_IDS_BY_MODEL_STATE_ACTION, predicates);
    }

	@Override
	public List<String> selectSyncEventUuids(SyncEventState state,
			SyncAction action) throws SQLException {
        Map<String, Object> predicates = new HashMap<String, Object>();
        // Returns the model UUIDs, not event ids, of events in the given state with the given
        // action, across all model types.
        predicates.put(Predicates.STATE.value(), state.value());
        predicates.put(Predicates.ACTION.value(), action.value());
        return this.getSqlMapClient().queryForList(
                SELECT_EVENT_UUIDS_BY_STATE_ACTION, predicates);
	}
    
    @Override
    public List<Long> selectSyncEventModelIds(SyncModelType modelType, SyncEventState state)
            throws SQLException {
        Map<String, Object> predicates = new HashMap<String, Object>();
        predicates.put(Predicates.MODEL_TYPE.value(), modelType.value());
        predicates.put(Predicates.STATE.value(), state.value());
        return this.getSqlMapClient().queryForList(
                FIND_EVENT_IDS_BY_TYPE_AND_STATE, predicates);
    }

    @Override
    public int selectSyncEventCount(SyncModelType modelType)
            throws SQLException {
        // Counts events of one model type whatever their state or action; the result is unboxed to
        // int.
        return (Integer) this.getSqlMapClient().queryForObject(
                SELECT_EVENT_COUNT_FOR_MODEL_TYPE, modelType.value());
    }

    @Override
    public int selectSyncEventCount(SyncAction action) throws SQLException {
        return (Integer) this.getSqlMapClient().queryForObject(
                SELECT_EVENT_COUNT_FOR_ACTION_TYPE, action.value());
    }
    
    @Override
    public SyncEvent writeUpSyncEvent(Persistable model, SyncModelType modelType,
            SyncAction action) throws SQLException {
    	// Only fixes the target state at UPSYNC_QUEUED; the flag is checked here and again inside
    	// writeSyncEvent.
    	if (!LOG_SYNC_EVENTS) {
    		return null;
    	}
        return this.writeSyncEvent(model, modelType, action,
        		SyncEventState.UPSYNC_QUEUED);
    }

    @Override
    public SyncEvent writeSyncEvent(Persistable model, SyncModelType modelType,
            SyncAction action, SyncEventState state) throws SQLException {
    	if (!LOG_SYNC_EVENTS) {
    		return null;
    	}
    	
        // The example carries model id, UUID, type and state but no action. An event queued as
        // CREATE_UPDATE is therefore found and reused when the same model is later written with
        // DELETE, and its action is overwritten.
        SyncEvent _event = 
        		new SyncEvent().setModelId(model.getId())
        				.setModelUuid(model.getUuid())
        				.setModelType(modelType)
    		            .setState(state);

        SyncEvent event =
                (SyncEvent) this.getSqlMapClient().queryForObject(
                        FIND_SYNC_EVENT_QBE, _event);
        // Reusing a match keeps at most one event per model and state. Only the date is refreshed
        // before the action is set below.
        if (event != null) {        	
	        _event = event;
	        _event.setEventDate(new Date());
        }
        _event.setAction(action);
        // Media units carry JSON payload data, which is stored on the event so the upload has it.
        // Other models leave the data as it was found.
        if (model instanceof MediaSyncUnit) {
            _event.setData(((MediaSyncUnit) model).getJsonData());
        }

        if (event != null) {
            getSqlMapClient().update(UPDATE_SYNC_EVENT, _event);
        } else {
            // The id is fetched just before insert, so an event found by the lookup keeps its
            // original id.
            _event.setId(selectNextSyncEventId());
            getSqlMapClient().insert(INSERT_SYNC_EVENT, _event);
        } 
        return _event;
    }

    @Override
    public SyncEvent writeSyncEvent(SyncEvent event) throws SQLException {
    	if (!LOG_SYNC_EVENTS) {
    		return null;
    	}
    	// A null event is ignored and null is returned, so callers cannot tell this from the flag
    	// being off.
    	if (event == null) {
    		return null;
    	}
    	boolean isNew = true;
    	SyncEvent _event = event ;
    	
    	// The lookup runs only when the event has an id, model id or model UUID. An event with
    	// none of these is always inserted as new.
    	if (event.getId() != null || 
    			event.getModelId() != null || 
    			event.getModelUuid() != null) {
    		_event = (SyncEvent) this.getSqlMapClient().queryForObject(
                    FIND_SYNC_EVENT_QBE, event);
            if (_event == null) {
            	_event = event;	
            } else {
            	isNew = false;
                _event.setEventDate(new Date());
                _event.setAction(event.getAction());
                _event.setData(event.getData());
            }
    	}
        // New events with no date get the current time; a caller-supplied date is kept.
        if (_event.getEventDate() == null) {
        	_event.setEventDate(new Date());
        }
            
        if (isNew) {
            _event.setId(selectNextSyncEventId());
            getSqlMapClient().insert(INSERT_SYNC_EVENT, _event);
        } else {
            getSqlMapClient().update(UPDATE_SYNC_EVENT, _event);
        }
        return _event;
    }
    
    @Override
    public int deleteSyncEvent(SyncEvent event) throws SQLException {
    	// The event is used as an example, so every property set on it narrows the delete; returns
    	// the number of rows removed.
    	return this.getSqlMapClient().delete(DELETE_EVENTS_BY_EXAMPLE, event);
    }
    @Override
    public int deleteSyncEvents(SyncEventState state) throws SQLException {
        Map<String, Integer> predicates = new HashMap<String, Integer>();
        // Filters on the CURRENT_STATE key, unlike the two-argument overload, which uses STATE
        // ("PROCESSING_STATE") for the same kind of value.
        predicates.put(Predicates.CURRENT_STATE.value(), state.value());
        return this.getSqlMapClient().delete(DELETE_EVENTS, predicates);
    }

    @Override
    public int deleteSyncEvents(SyncModelType modelType,
            SyncEventState state) throws SQLException {
        Map<String, Integer> predicates = new HashMap<String, Integer>();
        predicates.put(Predicates.MODEL_TYPE.value(), modelType.value());
        predicates.put(Predicates.STATE.value(), state.value());
        return this.getSqlMapClient().delete(DELETE_EVENTS, predicates);
    }

    
    @Override
    public int deleteSyncEvents(String uuid, SyncModelType modelType) throws SQLException {
        // Removes events for one model UUID and type regardless of state or action. Used when a
        // model's pending sync history should be dropped.
        Map<String, Object> predicates = new HashMap<String, Object>();
        predicates.put(Predicates.MODEL_TYPE.value(), modelType.value());
        predicates.put(Predicates.MODEL_UUID.value(), uuid );
        return this.getSqlMapClient().delete(DELETE_EVENTS, predicates);
    }

    @Override
    public int deleteSyncEvents() throws SQLException {
        // An empty map is passed, so no filter is supplied and the mapped statement decides which
        // rows are removed. deleteDatastoreContent relies on this call to clear the log.
        Map<String, Object> predicates = new HashMap<String, Object>();
        return this.getSqlMapClient().delete(DELETE_EVENTS, predicates);
    }

    @Override
    public int deleteAllAccounts() throws SQLException {
        return getSqlMapClient().delete(DELETE_ACCOUNTS);
    }

    @Override
    public int updateSyncEventState(SyncModelType modelType,
            SyncEventState state) throws SQLException {
    	if (!LOG_SYNC_EVENTS) {
    		return 0;
    	}
        // Passes null as the current state, so events of this type change whatever state they are
        // in.
        return this.updateSyncEventState(modelType, null, state);
    }

    @Override
    public int updateSyncEventState(SyncModelType modelType,
            SyncEventState current, SyncEventState state) throws SQLException {
    	if (!LOG_SYNC_EVENTS) {
    		return 0;
    	}
    	// A null target state is a no-op returning 0 rather than an error.
    	if (state == null) {
    		return 0;
    	}
        Map<String, Object> predicates = new HashMap<String, Object>();
        predicates.put(Predicates.NEW_STATE.value(), state.value());
        // Both filters are optional. With modelType and current both null, only NEW_STATE is sent,
        // and the mapped statement decides the scope.
        if (modelType != null) {
            predicates.put(Predicates.MODEL_TYPE.value(), modelType.value());
        }
        if (current != null) {
            predicates.put(Predicates.CURRENT_STATE.value(), current.value());
        }
        return this.getSqlMapClient().update(UPDATE_SYNC_EVENT_STATE,
                predicates);
    }
    
    
    @Override
    public int updateSyncEventState(SyncEventState current, SyncEventState state) throws SQLException {
    	if (!LOG_SYNC_EVENTS) {
    		return 0;
    	}
    	if (state == null) {
    		return 0;
    	}
        Map<String, Object> predicates = new HashMap<String, Object>();
        predicates.put(Predicates.NEW_STATE.value(), state.value());
        if (current != null) {
            // The literal key is the same as Predicates.CURRENT_STATE.value(). With current null,
            // only NEW_STATE goes to the statement.
            predicates.put("CURRENT_STATE", current.value());
        }
        return this.getSqlMapClient().update(UPDATE_SYNC_EVENT_STATE, predicates);
    }
    
    @Override
    public int updateSyncEventStateByUuidAndModelType(
            String uuid, SyncModelType modelType, SyncEventState state) throws SQLException {
    	if (!LOG_SYNC_EVENTS) {
    		return 0;
    	} 
        Map<String, Object> predicates = new HashMap<String, Object>();
        // All three arguments are required; state is dereferenced without a null check, unlike the
        // overloads above.
        predicates.put(Predicates.MODEL_UUID.value(), uuid );
        predicates.put(Predicates.MODEL_TYPE.value(), modelType.value());
        predicates.put(Predicates.NEW_STATE.value(), state.value());
        return this.getSqlMapClient().update(UPDATE_SYNC_EVENT_STATE, predicates);
    }
    
    @Override
    public int updateSyncEventStateByEventId(Long id,
        SyncEventState state) throws SQLException {
    	if (!LOG_SYNC_EVENTS) {
    		return 0;
    	}
        Map<String, Object> predicates = new HashMap<String, Object>();
        // Targets a single event by its own id rather than by model.
        predicates.put(Predicates.ID.value(), id);
        predicates.put(Predicates.NEW_STATE.value(), state.value());
        return this.getSqlMapClient().update(UPDATE_SYNC_EVENT_STATE,
                predicates);
    }

    @Override
    public int updateSyncEventStateByUuidAndAction(String uuid,
            SyncAction action, SyncEventState state) throws SQLException {
    	if (!LOG_SYNC_EVENTS) {
    		return 0;
    	}
        Map<String, Object> predicates = new HashMap<String, Object>();
        // Matches on model UUID and action without a model type, so events of every type sharing
        // that UUID are changed.
        predicates.put(Predicates.MODEL_UUID.value(), uuid );
        predicates.put(Predicates.ACTION.value(), action.value());
        predicates.put(Predicates.NEW_STATE.value(), state.value());
        return this.getSqlMapClient().update(UPDATE_SYNC_EVENT_STATE,
                predicates);
    }

    @Override
    public int updateLastSyncTime(Date timestamp) throws SQLException {
        // The timestamp is the whole parameter; the mapped statement decides which account row
        // receives it.
        return this.getSqlMapClient().update(UPDATE_LAST_SYNC_TIME, timestamp);
    }

    @Override
    public CloudAccount writeCloudAccount(CloudAccount account)
            throws SQLException {
        boolean isInsert = false;
        // A null id marks a new account. It gets the next account id before insert, and that id
        // stays set on the passed object, which is also returned.
        if (account.getId() == null) {
            isInsert = true;
            account.setId(selectNextAccountId());
        }
        if (isInsert) {
            // Insert values are mapped column by column, while the update path below passes the
            // account object itself as the parameter.
            Map<String, Object> values = new HashMap<String, Object>();
            values.put("ID", account.getId());
            values.put("ACCOUNT_ID", account.getAccountId());
            values.put("ACCOUNT_CREATED_DATE", account.getDateCreated());
            values.put("EMAIL", account.getEmailAddress());
            values.put("FIRST_NAME", account.getFirstName());
            values.put("MIDDLE_NAME", account.getMiddleName());
            values.put("LAST_NAME", account.getLastName());
            values.put("PASSWORD", account.getPasswordHex());
            values.put("SALT", account.getSalt());
            values.put("AUTO_SYNC", account.isAutoSync());
            values.put("CURRENT_DEFAULT", account.isCurrentDefault());
            values.put("DEVICE_ID", account.getDeviceId());
            values.put("DEVICE_TYPE", account.getDeviceType());
            values.put("DEVICE_DESC", account.getDeviceDescription());
            values.put("ORIGINATING_DEVICE", account.isOriginatingDevice());
            values.put("DEVICE_REGISTERED_DATE", account.getDateRegistered());
            values.put("LAST_SYNC_DATE", account.getLastSyncTimestamp());
            values.put("SESSION_ID", account.getSessionId());
            values.put("SESSION_CREATED_DATE",
                    account.getSessionCreationDate());
            // When this account is the current default, the reset statement runs before the
            // insert, so the flag stored by the insert is written last and is not cleared by the
            // reset.
            if (account.isCurrentDefault()) {
                Integer.valueOf(this.getSqlMapClient().update(
                        UPDATE_IS_DEFAULT_ALL_FALSE));
            }
            this.getSqlMapClient().insert(INSERT_CLOUD_ACCOUNT, values);
        } else {
            // Same ordering on update: reset first, then write this account's values.
            if (account.isCurrentDefault()) {
                Integer.valueOf(this.getSqlMapClient().update(
                        UPDATE_IS_DEFAULT_ALL_FALSE));
            }
            Integer.valueOf(this.getSqlMapClient().update(UPDATE_CLOUD_ACCOUNT,
                    account));
        }
        return account;
    }


    @Override
    public boolean deleteCloudAccount(CloudAccount account)
            throws SQLException {
        // without an id the account is deleted by its email address
        if (account.getId() == null) {
            // Deleting by email and by id both report true only when at least one row was removed;
            // a missing account gives false, not an error.
            if (getSqlMapClient().delete(DELETE_ACCOUNT_BY_EMAIL, account.getEmailAddress()) > 0) {
                return true;
            }
        } else {
        	if (getSqlMapClient().delete(DELETE_ACCOUNT_BY_ID, account.getId()) > 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public CloudAccount selectCloudAccount(String email) throws SQLException {
        if (email == null) {
            return null;
        }
        // The email is lower-cased before the lookup, so "AbC" and "abc" find the same account. A
        // null email returns null without a query.
        CloudAccount account = (CloudAccount) this
                .getSqlMapClient().queryForObject(SELECT_CLOUD_ACCOUNT_FOR_EMAIL, email.toLowerCase());
        return account;
    }

    @Override
    public CloudAccount selectActiveCloudAccount() throws SQLException {
        // Returns null when no account matches.
        CloudAccount account = (CloudAccount) this.getSqlMapClient()
                .queryForObject(SELECT_ACTIVE_CLOUD_ACCOUNT);
        if (account == null) {
            return null;
        }
        return account;
    }
    
    @Override
    public List<CloudAccount> selectCloudAccounts() throws SQLException {
        List<CloudAccount> results = getSqlMapClient().queryForList(SELECT_CLOUD_ACCOUNTS);
        // Callers always get a list, but the empty case is Collections.emptyList(), which is
        // immutable, so adding to it throws UnsupportedOperationException.
        if (results == null || results.isEmpty()) {
            return Collections.emptyList();
        }

        return results;
    }

    @Override
    public boolean deleteDatastoreContent() throws PersistenceException {
        // Events and media data are cleared only after the table script reports success. A failed
        // script leaves them untouched and returns false.
        boolean success = executeScript(SCRIPTFILE_EMPTY_TABLES);
        if (success) {
        	try {
	            // A failure here is swallowed, so the method can return true while sync events
	            // remain.
	            deleteSyncEvents();
        	} catch (SQLException e) {
        		// ignored
        	}
            MediaSupport.getInstance().deleteAllMediaData();
        }
        return success;
    }

    @Override
    public List<DeletionSyncUnit> selectAllDeletionSyncUnits(Integer offset, Integer limit) throws SQLException {
        // Paged like the other unit selects: null offset skips nothing, null limit means no cap.
        return getSqlMapClient().queryForList(SELECT_ALL_DELETE_SYNC_UNITS,
                offset ==null ? 0 : offset,
                limit == null ? Integer.MAX_VALUE : limit);
    }

    @Override
    public List<MediaSyncUnit> selectAllMediaSyncUnits(Integer offset, Integer limit)
            throws SQLException {
        return getSqlMapClient().queryForList(SELECT_ALL_MEDIA_SYNC_UNITS,
                offset ==null ? 0 : offset,
                limit == null ? Integer.MAX_VALUE : limit);
    }

    @Override
    public MediaSyncUnit selectMediaSyncUnit(Integer mediaId) throws SQLException {
        // Looks up one media unit by its media id; null when absent.
        return (MediaSyncUnit) this.getSqlMapClient().queryForObject(
                SELECT_MEDIA_SYNC_UNIT, mediaId);
    }
    
    @Override
    public Descriptor selectDescriptor(String uuid, DescriptorType contentType) throws SQLException {
        // CONTENT_TYPE maps to the "TYPE" key, so the descriptor statement receives the content
        // type under that name.
        Map<String, Object> predicates = new HashMap<String, Object>();
        predicates.put(Predicates.UUID.value(), uuid);
        predicates.put(Predicates.CONTENT_TYPE.value(), contentType.value());
        return (Descriptor) getSqlMapClient().queryForObject(
                FIND_DESCRIPTOR_BY_UUID_TYPE, predicates);
    }

    private SyncWork findIncrementalUpSyncWork() {
        // Fills one count per listed model type. The builder setters used here cover every type
        // handled by the single-type helper, including DELETION.
        SyncWork.Builder builder = new SyncWork.Builder(SyncDirection.UP,
                SyncType.INCREMENTAL);
        builder.brandModelCount(findIncrementalUpSyncWork(SyncModelType.BRAND));
        builder.categoryModelCount(findIncrementalUpSyncWork(SyncModelType.CATEGORY));
        builder.chapterModelCount(findIncrementalUpSyncWork(SyncModelType.CHAPTER));
        builder.cookbookModelCount(findIncrementalUpSyncWork(SyncModelType.COOKBOOK));
        builder.deletionModelCount(findIncrementalUpSyncWork(SyncModelType.DELETION));
        builder.foodModelCount(findIncrementalUpSyncWork(SyncModelType.FOOD));
        builder.groupModelCount(findIncrementalUpSyncWork(SyncModelType.GROUP));
        builder.labelModelCount(findIncrementalUpSyncWork(SyncModelType.LABEL));
        builder.mediaCount(findIncrementalUpSyncWork(SyncModelType.MEDIA));
        builder.menuModelCount(findIncrementalUpSyncWork(SyncModelType.MENU));
        builder.recipeModelCount(findIncrementalUpSyncWork(SyncModelType.RECIPE));
        builder.themeModelCount(findIncrementalUpSyncWork(SyncModelType.THEME));
        builder.themeListModelCount(findIncrementalUpSyncWork(SyncModelType.THEME_LIST));
        builder.unitModelCount(findIncrementalUpSyncWork(SyncModelType.UNIT));

        return builder.build();
    }

    /**
     * Counts events in UPSYNC_PROCESSING, not UPSYNC_QUEUED, so events appear here only after
     * their state has been moved to processing. A null type gives 0. Types the switch does not
     * list, and any SQLException, give -1.
     */
    private Integer findIncrementalUpSyncWork(SyncModelType modelType) {
        if (modelType == null) {
            return 0;
        }
        Map<String, Object> predicates = new HashMap<String, Object>();
        try {
            switch (modelType) {
                case BRAND:
                case CATEGORY:
                case CHAPTER:
                case COOKBOOK:
                case FOOD:
                case GROUP:
                case LABEL:
                case MEDIA:
                case MENU:
                case RECIPE:
                case THEME:
                case UNIT:
                case THEME_LIST:
                    // Content types count CREATE_UPDATE events filtered by their own model type.
                    // For example, RECIPE counts processing CREATE_UPDATE events whose model type
                    // is the RECIPE value.
                    predicates.put(Predicates.STATE.value(), SyncEventState.UPSYNC_PROCESSING.value());
                    predicates.put(Predicates.ACTION.value(), SyncAction.CREATE_UPDATE.value());
                    predicates.put(Predicates.MODEL_TYPE.value(), modelType.value());
                    return (Integer) this.getSqlMapClient().queryForObject(
                                COUNT_SYNC_EVENTS, predicates);
                case DELETION:
                    // Deletions count DELETE events with no model-type filter, so deletions of
                    // every type add up in this one figure.
                    predicates.put(Predicates.STATE.value(), SyncEventState.UPSYNC_PROCESSING.value());
                    predicates.put(Predicates.ACTION.value(), SyncAction.DELETE.value());
                    return (Integer) this.getSqlMapClient().queryForObject(
                                COUNT_SYNC_EVENTS, predicates);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return -1;
        }
        return -1;
    }

    private SyncWork findInitialUpSyncWork() {
        // A full sync counts stored objects directly. DELETION is not counted, since a full upload
        // has no deletion log to send.
        SyncWork.Builder builder = new SyncWork.Builder(SyncDirection.UP,
                SyncType.FULL);
        builder.brandModelCount(findInitialUpSyncWork(SyncModelType.BRAND));
        builder.categoryModelCount(findInitialUpSyncWork(SyncModelType.CATEGORY));
        builder.chapterModelCount(findInitialUpSyncWork(SyncModelType.CHAPTER));
        builder.cookbookModelCount(findInitialUpSyncWork(SyncModelType.COOKBOOK));
        builder.foodModelCount(findInitialUpSyncWork(SyncModelType.FOOD));
        builder.groupModelCount(findInitialUpSyncWork(SyncModelType.GROUP));
        builder.labelModelCount(findInitialUpSyncWork(SyncModelType.LABEL));
        builder.mediaCount(findInitialUpSyncWork(SyncModelType.MEDIA));
        builder.menuModelCount(findInitialUpSyncWork(SyncModelType.MENU));
        builder.recipeModelCount(findInitialUpSyncWork(SyncModelType.RECIPE));
        builder.themeListModelCount(findInitialUpSyncWork(SyncModelType.THEME_LIST));
        builder.themeModelCount(findInitialUpSyncWork(SyncModelType.THEME));
        builder.unitModelCount(findInitialUpSyncWork(SyncModelType.UNIT));
        // The board list counts as 1 when either stored preference string holds text and 0
        // otherwise; it is never counted as a number of items.
        builder.modelCount(SyncModelType.PINTEREST_BOARD_LIST, ispinterestBoardAvailable() ? 1 : 0);

        return builder.build();
    }

    /**
     * Unlike the incremental helper, failures and unlisted types give 0 here, so a database error
     * reads as "nothing to upload".
     */
    private Integer findInitialUpSyncWork(SyncModelType modelType) {
        if (modelType == null) {
            return 0;
        }
        try {
            switch (modelType) {
            case BRAND:
                return (Integer) this.getSqlMapClient().queryForObject(
                        COUNT_ALL_BRANDS);
            case CATEGORY:
                return (Integer) this.getSqlMapClient().queryForObject(
                        COUNT_ALL_CATEGORIES);
            case CHAPTER:
                return (Integer) this.getSqlMapClient().queryForObject(
                        COUNT_ALL_CHAPTERS);
            case COOKBOOK:
                return (Integer) this.getSqlMapClient().queryForObject(
                        COUNT_ALL_COOKBOOKS);
            case FOOD:
                return (Integer) this.getSqlMapClient().queryForObject(
                        COUNT_ALL_FOODS);
            case GROUP:
                return (Integer) this.getSqlMapClient().queryForObject(
                        COUNT_ALL_GROUPS);
            case LABEL:
                return (Integer) this.getSqlMapClient().queryForObject(
                        COUNT_ALL_LABELS);
            case MEDIA:
                return (Integer) this.getSqlMapClient().queryForObject(
                        COUNT_ALL_MEDIA);
            case MENU:
                return (Integer) this.getSqlMapClient().queryForObject(
                        COUNT_ALL_MENUS);
            case RECIPE:
                return (Integer) this.getSqlMapClient().queryForObject(
                        COUNT_ALL_RECIPES);
            case THEME:
                return (Integer) this.getSqlMapClient().queryForObject(
                        COUNT_ALL_THEMES);
            case UNIT:
                return (Integer) this.getSqlMapClient().queryForObject(
                        COUNT_ALL_UNITS);
            case THEME_LIST:
                // The theme list is treated as a single item: any stored count above 0, such as 7,
                // gives 1; 0 gives 0.
                return ((Integer)this.getSqlMapClient().queryForObject(
                        COUNT_THEME_LIST)).intValue() > 0 ? 1 : 0;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
        return 0;
    }

    private boolean ispinterestBoardAvailable() {
        // Reads the workbench preference store, so this needs the Eclipse UI platform to be
        // running.
        IPreferenceStore store = PlatformUI.getPreferenceStore();
        if (store.getString("pinterest_all_boards").isEmpty()
                && store.getString("pinterest_boards").isEmpty()) {
            return false;
        }
        return true;
    }

    private Long selectNextAccountId() throws SQLException {
        // The next id comes from a query rather than a database sequence. A null result falls back
        // to 1, so the first account gets id 1.
        Long id = (Long) this.getSqlMapClient().queryForObject(
                SELECT_NEXT_ACCOUNT_ID);
        if (id == null) {
            id = ONE;
        }
        return id;
    }

    private Long selectNextSyncEventId() throws SQLException {
        // Same fallback for event ids. Every event insert in this class takes its id from here
        // just before the insert.
        Long id = (Long) this.getSqlMapClient().queryForObject(
                SELECT_NEXT_SYNC_LOG_ID);
        if (id == null) {
            id = ONE;
        }
        return id;
    }

    @Override
    public int deleteSyncEvents(long id , long type) throws SQLException {
        Map<String, Object> predicates = new HashMap<String, Object>();
        // The model type comes in as a raw long and goes into the map as it is, not through
        // SyncModelType.value().
        predicates.put(Predicates.MODEL_ID.value(), id);
        predicates.put(Predicates.MODEL_TYPE.value(), type);
        return this.getSqlMapClient().delete(DELETE_EVENTS_BY_MODEL_ID, predicates);
    }

    @Override
    public Long selectUpSyncEventId(SyncModelType type, long id) throws SQLException {
        // Although the statement is named for up-sync, the state filter here is DOWNSYNC_QUEUED. A
        // null type drops the type filter and matches by model id alone.
        Map predicates = new HashMap();
        if (type != null) {
            predicates.put(Predicates.MODEL_TYPE.value(), type.value());
        }
        predicates.put(Predicates.STATE.value(), SyncEventState.DOWNSYNC_QUEUED.value());
        predicates.put(Predicates.MODEL_ID.value(), id);
        return (Long) this.getSqlMapClient().queryForObject(SELECT_UPSYNC_EVENT_ID_BY_MODEL_ID, predicates);
    }
    @Override
    public SyncEvent writeMediaSyncEvent(long id, String uuid, SyncAction action)
            throws SQLException {
        
        try {
	        SyncEvent event;
	        // Looks only for a queued media event with this exact id and UUID; events in other
	        // states are not considered.
	        event = selectSyncEventByModelStateIdUuid(SyncModelType.MEDIA, SyncEventState.UPSYNC_QUEUED, uuid, id);
	
	        // A DELETE for media whose CREATE_UPDATE is still queued cancels that event and queues
	        // nothing, since the server never received the media; null is returned.
	        if (action == SyncAction.DELETE && event != null && event.getAction() == SyncAction.CREATE_UPDATE) {
	        	// if delete action on non uploaded picture-> remove the create or update and no delete is needed
	        	this.getSqlMapClient().delete(DELETE_EVENTS_BY_EXAMPLE, event);
	        	return null;
	        } else if (event != null  && event.getState() != SyncEventState.UPSYNC_ERROR) {
	            event.setModelId(id);
	            event.setModelUuid(uuid);
	            event.setAction(action);
	            event.setEventDate(new Date());
	            this.getSqlMapClient().update(UPDATE_SYNC_EVENT, event);
	        } else {
	            // With no queued event, a new UPSYNC_QUEUED media event is inserted with a fresh
	            // id.
	            event = new SyncEvent();
	            event.setModelId(id);
	            event.setModelUuid(uuid);
	            event.setAction(action);
	            event.setModelType(SyncModelType.MEDIA);
	            event.setEventDate(new Date());
	            event.setId(selectNextSyncEventId());
	            event.setState(SyncEventState.UPSYNC_QUEUED);
	            this.getSqlMapClient().insert(INSERT_SYNC_EVENT, event);
	        }
	        return event;
        } catch (SQLException e) {
        	// passed on to the caller
    		throw e;
    	}
    }

    @Override
    public Long selectUpSyncEventId(SyncModelType type, String uuid)
			throws SQLException {
	        Map predicates = new HashMap();
	        if (type != null) {
	            predicates.put(Predicates.MODEL_TYPE.value(), type.value());
	        }
	        predicates.put(Predicates.STATE.value(), SyncEventState.DOWNSYNC_QUEUED.value());
	        predicates.put(Predicates.MODEL_UUID.value(), uuid);
	        return (Long) this.getSqlMapClient().queryForObject(SELECT_UPSYNC_EVENT_ID_BY_MODEL_ID, predicates);
	}

    @Override
    public SyncEvent createCategoryMemberShipUpSyncEvent(String uuid, SyncAction action)
            throws SQLException {
        try {
            SyncEvent event;
            // Finds any event for this UUID and action in the membership type, whatever its state,
            // then checks the state below.
            event = selectSyncEvent(uuid, SyncModelType.CATEGORY_MEBER, action);
    
            // Only a queued event is reused, with its date refreshed. If the match is in another
            // state, a second, queued event is inserted next to it.
            if (event != null  && event.getState() == SyncEventState.UPSYNC_QUEUED) {
                 event.setEventDate(new Date());
                this.getSqlMapClient().update(UPDATE_SYNC_EVENT, event);
            } else {
                event = new SyncEvent();
                event.setModelUuid(uuid);
                event.setModelType(SyncModelType.CATEGORY_MEBER);
                event.setAction(action);
                event.setEventDate(new Date());
                event.setId(selectNextSyncEventId());
                event.setState(SyncEventState.UPSYNC_QUEUED);
                this.getSqlMapClient().insert(INSERT_SYNC_EVENT, event);
            }
            return event;
        } catch (SQLException e) {
            throw e;
        }
    }
    
    @Override
    public List<CategoryMemberSyncUnit> selectAllCategoryMemberSyncUnits(Integer offset, Integer limit)
            throws SQLException {
        // Same paging defaults as the other unit selects.
        return getSqlMapClient().queryForList(
                SELECT_ALL_CATEGORY_MEMBER_SYNC_UNITS,
                offset == null ? 0 : offset ,
                limit == null ? Integer.MAX_VALUE : limit);
    }

    @Override
    public CategoryMemberSyncUnit selectCategoryMemberSyncUnit(Long id) throws SQLException {
        // Looks up a membership unit by numeric id; null when none.
        return (CategoryMemberSyncUnit) getSqlMapClient().queryForObject(
                SELECT_CATEGORY_MEMBER_SYNC_UNIT, id);
    }

    @Override
    public CategoryMemberSyncUnit selectCategoryMemberShipByUuid(String uuid) throws SQLException {
        // Looks up a membership unit by UUID; null when none.
        return (CategoryMemberSyncUnit) getSqlMapClient().queryForObject(
                SELECT_CATEGORY_MEMBER_SYNC_UNIT_BY_UUID, uuid);
    }
    
    @Override
    public int updateEmail(String accountId, String newEmailId)
            throws SQLException {
        Map predicates = new HashMap();
        // The row is matched by the remote ACCOUNT_ID, not the local ID column; returns the number
        // of rows updated.
        predicates.put("ACCOUNT_ID", accountId);
        predicates.put("EMAIL", newEmailId);
        return this.getSqlMapClient().update(UPDATE_CLOUD_ACCOUNT_EMAIL, predicates);
    }
    
    @Override 
    public SyncEvent writeThemeListUpSyncEvent(SyncEventState state) throws SQLException {
        if (!LOG_SYNC_EVENTS) {
            return null;
        }
        
        // The theme list has no model id or UUID, so the example matches on type, state and
        // CREATE_UPDATE action. This keeps one such event per state.
        SyncEvent _event = 
                new SyncEvent()
                        .setModelType(SyncModelType.THEME_LIST)
                        .setState(state)
                        .setAction(SyncAction.CREATE_UPDATE);

        SyncEvent event =
                (SyncEvent) this.getSqlMapClient().queryForObject(
                        FIND_SYNC_EVENT_QBE, _event);
        
        // An existing event only gets a new date; its id and other fields stay as stored.
        if (event != null) {
            _event = event;
            _event.setEventDate(new Date());
        } 
        
        if (event != null) {
            getSqlMapClient().update(UPDATE_SYNC_EVENT, _event);
        } else {
            _event.setId(selectNextSyncEventId());
            getSqlMapClient().insert(INSERT_SYNC_EVENT, _event);
        }
        return _event;

    }
    
    @Override
    public void storeDeletion(DeletionSyncUnit model) throws SQLException {
        Map predicates = new HashMap();
        // Deletion markers use the lower-case keys "uuid" and "modelType", not the Predicates
        // keys, matching their own mapped statements.
        predicates.put("uuid", model.getUuid());
        predicates.put("modelType", model.getSyncModelTypeValue());
            
        getSqlMapClient().insert(INSERT_DELETION_SYNC_UNIT, predicates);
   }

    @Override
    public boolean isMarkedForDeletion(String uuid, int modelType) throws SQLException {
        Map predicates = new HashMap();
        predicates.put("uuid", uuid);
        predicates.put("modelType", modelType);
        Integer count =  (Integer) 
                getSqlMapClient().queryForObject(FIND_SYNC_DELETIONS_BY_UUID_MODELTYPE, predicates);
        // A null count is treated as no marker; any count above 0, such as 2, returns true.
        return count == null ? false : count.intValue() > 0;
    }
    
    @Override
    public void deleteAllSyncDeletions() throws SQLException {
        // Clears every deletion marker; the row count from the delete is not returned.
        getSqlMapClient().delete(DELETE_ALL_SYNC_DELETIONS);
    }
    
    @Override
    public boolean updatePassword(CloudAccount account) throws SQLException {
        Map predicates = new HashMap();
        // Only the password hash is written, matched by the remote ACCOUNT_ID. True means at least
        // one row was changed.
        predicates.put("PASSWORD", account.getPasswordHex());
        predicates.put("ACCOUNT_ID", account.getAccountId());
        if (getSqlMapClient().update(UPDATE_CLOUD_ACCOUNT_PASSWORD, predicates) > 0) {
            return true;
        } 
        return false;
    }

    @Override
	public void createNewDatabase() {
		// The boolean from executeScript is not returned, so callers learn nothing about whether
		// the script ran.
		this.executeScript(SCRIPTFILE_NEW_DB);
		
	}

    @Override
    public void shutdownDatabase() {
        // Runs the shutdown script; as with createNewDatabase, its result is not passed back.
        this.executeScript(SCRIPTFILE_SHUTDOWN_DB);
    }

    /**
     * Maps logical filter names to the parameter-map keys the mapped statements read. Several
     * names differ from their keys, for example STATE becomes "PROCESSING_STATE" and ACTION
     * becomes "ACTION_TYPE". Changing a value here changes the key for every call that uses it.
     */
    public static enum Predicates {
        ID("ID"),
        UUID("UUID"),
        MODEL_ID("MODEL_ID"),
        MODEL_UUID("MODEL_UUID"),
        CONTENT_TYPE("TYPE"),
        MODEL_TYPE("MODEL_TYPE"),
        STATE("PROCESSING_STATE"),
        CURRENT_STATE("CURRENT_STATE"),
        NEW_STATE("NEW_STATE"),
        ACTION("ACTION_TYPE");

        private final String value;

        Predicates(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }

    /**
     * Used by both selectUpSyncEventId overloads; the same statement receives either a MODEL_ID or
     * a MODEL_UUID filter.
     */
    private final String SELECT_UPSYNC_EVENT_ID_BY_MODEL_ID = "sync.select.modelid";
    private final String SELECT_SYNC_EVENT_BY_MODEL_UUID = "sync.select.model.uuid";


    private final String UPDATE_COOKN_FRIEND_CLOUD_ACCOUNT = "sync.update.cookn.friend.cloud.account";
    /**
     * Used by updatePassword.
     */
    private final String UPDATE_CLOUD_ACCOUNT_PASSWORD = "sync.updateCloudAccountPassword";


}
