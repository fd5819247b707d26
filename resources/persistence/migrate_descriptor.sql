-- Fractional display orders (DescriptorDisplayOrderDatastoreMigration).

ALTER TABLE DESCRIPTOR ALTER COLUMN DISPLAY_ORDER SET DATA TYPE DOUBLE;
COMMIT;
