/*
 * Declares the operations a client bound to the cache service can call. They cover choosing or
 * merging a cache file, starting, cancelling and deleting downloads by URL, and reading or setting
 * one item's path, status, priority and downloaded flag. The launcher activity reaches it through
 * a LocalBinder cast and calls selectCache once it connects.
 */
package com.MiraLor.Camilo_Echeverry.bestsong;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService may ask of it.
 */
public interface AudioCacheControl {
	void selectCache (String cacheFileName);
	boolean download (String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
	boolean downloadIfMissing (String from);
	void cancelDownload (String from);
	boolean deleteDownload (String from);
	void mergeCache (String cacheFileName);
	CacheItem getItem (String key);
	boolean hasItem (String key);
	boolean isDownloaded (String key);
	String getPath (String key);
	String getFileName (String key);
	String getCacheDirectory ();
	void setPriority (String url, int priority);
	void setPriorityAndStatus (String url, int priority, CacheItem.Status fallback);
	void setStatus (String url, CacheItem.Status status);
	void setDownloaded (String url, boolean downloaded);
}
