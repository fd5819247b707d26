-- Share state of a descriptor, ShareState value; NULL reads as PRIVATE (DescriptorSharedColumnDatastoreMigration).

ALTER TABLE DESCRIPTOR ADD COLUMN SHARED SMALLINT;
COMMIT;
