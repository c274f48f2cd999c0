package com.MiraLor.Camilo_Echeverry.bestsong;

/**
 * One cached track: the path its file goes to, whether it is downloaded, its status and its
 * priority. The item belongs to an AudioCacheMap, which guards changes to it.
 */
public class CacheItem {
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public String path = "";
	public boolean downloaded;
	public Status status = Status.READY;
	public int priority;

	public static CacheItem empty () {
		return new CacheItem();
	}
}
