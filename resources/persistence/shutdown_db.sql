-- Closes the datastore before its files are deleted (SyncDaoImpl.shutdownDatabase).

SHUTDOWN;
