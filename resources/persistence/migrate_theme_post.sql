-- Last step of SyncThemeDatastoreMigration: the old theme tables go.

DROP TABLE THEMES_FILES;
DROP TABLE THEMES;
COMMIT;
