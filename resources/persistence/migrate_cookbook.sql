-- Product of a purchased cook book (CookbookProductUuidColumnDatastoreMigration).

ALTER TABLE COOKBOOK ADD COLUMN PRODUCT_UUID VARCHAR(36);
COMMIT;
