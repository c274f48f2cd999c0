/*
 * Callback given a cache entry's key and its new status.
 */
package com.MiraLor.Camilo_Echeverry.bestsong;

public interface StatusListener {
	void onStatusChanged (String key, CacheItem.Status status);
}
