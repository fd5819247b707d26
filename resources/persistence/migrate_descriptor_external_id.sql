-- Id of a descriptor in an outside source, e.g. a Pinterest board (DescriptorExternalIdColumnDatastoreMigration).

ALTER TABLE DESCRIPTOR ADD COLUMN EXTERNAL_ID VARCHAR(1024);
COMMIT;
