-- First step of SyncLogDatastoreMigration: a sync log table with the ID key. The existing rows
-- are then copied into it one by one (migrate.insert.syncEvent) with the ids 1 to n.

CREATE CACHED TABLE CLOUD_SYNC_LOG_TMP (
	ID BIGINT PRIMARY KEY,
	MODEL_ID BIGINT,
	MODEL_UUID VARCHAR(36),
	MODEL_TYPE SMALLINT,
	ACTION_TYPE SMALLINT,
	PROCESSING_STATE SMALLINT,
	DATA LONGVARCHAR,
	EVENT_DATE TIMESTAMP
);
COMMIT;
