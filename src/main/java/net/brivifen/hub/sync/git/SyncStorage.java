/*
 * Storage contract for sync: modification times kept per object id, string settings by key, and
 * close.
 */
package net.brivifen.hub.sync.git;

public interface SyncStorage{

	void cleanSyncedObjects();
	void syncedObject(String objectId, long modified);
	Long wasObjectSynced(String objectId);
	void setString(String key, String value);
	String getString(String key);
	void close();
}
