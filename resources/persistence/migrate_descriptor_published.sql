-- Publish state of a descriptor, PublishState value; NULL reads as PRIVATE (DescriptorPublishedColumnDatastoreMigration).

ALTER TABLE DESCRIPTOR ADD COLUMN PUBLISHED SMALLINT;
COMMIT;
