/*
 * Tests AudioCacheMap both through a client bound to the AudioCacheService that AppHost supplies
 * and as a plain object. The tests cover: status events fire only on change, a fallback status
 * applies only to new entries, merging, eviction at the size bound, and a save and load round
 * trip.
 */
package com.MiraLor.Camilo_Echeverry.bestsong;

import static org.junit.Assert.*;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
	private final List<String> events = new ArrayList<>();

	@Test
	public void boundClientQueriesAndMarksItems() {
		AppHost host = new AppHost();
		// A one-element array lets the anonymous connection hand the binder's service out of its
		// callback.
		AudioCacheControl[] control = new AudioCacheControl[1];
		host.app.bindService(new Intent(host.app, AudioCacheService.class), new ServiceConnection() {
			@SuppressWarnings("unchecked")
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				control[0] = ((LocalBinder<AudioCacheControl>) binder).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Idling the main looper lets the connection callback run before control[0] is read.
		host.pump();

		AudioCacheControl cache = control[0];
		cache.setPriorityAndStatus("http://h/a.mp3", 3, CacheItem.Status.QUEUED);
		cache.setDownloaded("http://h/a.mp3", true);
		assertTrue(cache.hasItem("http://h/a.mp3"));
		assertTrue(cache.isDownloaded("http://h/a.mp3"));
		assertEquals(3, cache.getItem("http://h/a.mp3").priority);
		cache.setStatus("http://h/a.mp3", CacheItem.Status.READY);
		cache.setPriority("http://h/a.mp3", 7);
		assertEquals(CacheItem.Status.READY, cache.getItem("http://h/a.mp3").status);
		assertEquals(7, cache.getItem("http://h/a.mp3").priority);
		assertFalse(cache.hasItem("http://h/b.mp3"));
		assertTrue(cache.getCacheDirectory().endsWith("bestsong"));
	}

	@Test
	public void statusListenerHearsChangesOnly() {
		// The second argument takes a (key, path, success) callback, as in the size-bound test;
		// null means none here.
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.statusListener = (key, status) -> events.add(key + " " + status);
		map.setStatus("a", CacheItem.Status.QUEUED);
		// Setting the same status again adds no event, so only two entries reach the list.
		map.setStatus("a", CacheItem.Status.QUEUED);
		map.setStatus("a", CacheItem.Status.READY);
		assertEquals(List.of("a QUEUED", "a READY"), events);
	}

	@Test
	public void fallbackStatusOnlyForNewItems() {
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.setStatus("known", CacheItem.Status.DOWNLOADED);
		// "known" already exists, so only its priority becomes 5 and its status stays DOWNLOADED;
		// "new" takes both values.
		map.setPriorityAndStatus("known", 5, CacheItem.Status.QUEUED);
		map.setPriorityAndStatus("new", 6, CacheItem.Status.QUEUED);
		assertEquals(CacheItem.Status.DOWNLOADED, map.getStatus("known"));
		assertEquals(5, map.getItem("known").priority);
		assertEquals(CacheItem.Status.QUEUED, map.getStatus("new"));
	}

	@Test
	public void mergeAddsMissingItemsAndDownloadedWins() {
		AudioCacheMap map = new AudioCacheMap(10, null);
		AudioCacheMap other = new AudioCacheMap(10, null);
		map.setPath("both", "/mine");
		map.setPath("kept", "/kept");
		map.setDownloaded("kept", true);
		other.setPath("both", "/theirs");
		other.setDownloaded("both", true);
		other.setPath("kept", "/lost");
		other.setPath("new", "/new");
		// "both" takes the other map's path because that copy is downloaded, "kept" keeps its own
		// downloaded path, and "new" is simply added.
		map.mergeFrom(other);
		assertEquals("/theirs", map.getPath("both"));
		assertEquals("/kept", map.getPath("kept"));
		assertEquals("/new", map.getPath("new"));
	}

	@Test
	public void sizeBoundDropsLowestPriorityOldestFirstAndDeletesItsFile() throws Exception {
		// A throwaway map serves only to name the directory, so the test file sits where cached
		// files live.
		File dir = new File(new AudioCacheMap(1, null).getDirectory());
		dir.mkdirs();
		File old = new File(dir, "old.mp3");
		assertTrue(old.createNewFile());
		// With a bound of 2, the third entry evicts old, which is the oldest of the lowest
		// priority: the callback gets its key, path and true, and its file is deleted.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> events.add(key + " " + path + " " + success));
		map.setPath("old", old.getPath());
		map.setDownloaded("old", true);
		map.setPriority("young", 0);
		map.setPriority("high", 9);
		assertEquals(List.of("old " + old.getPath() + " true"), events);
		assertFalse(old.exists());
		assertFalse(map.hasItem("old"));
		// Of young (0), high (9) and last (1), young has the lowest priority and is dropped.
		map.setPriority("last", 1);
		assertFalse(map.hasItem("young"));
		assertTrue(map.hasItem("high"));
	}

	@Test
	public void savedMapReadsBackTheSameItems() throws Exception {
		AppHost host = new AppHost();
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.setPath("a", "/a.mp3");
		map.setDownloaded("a", true);
		map.setPriorityAndStatus("b", 4, CacheItem.Status.ERROR);
		map.save(host.app, "cache");
		AudioCacheMap read = AudioCacheMap.load(host.app, "cache");
		assertEquals("/a.mp3", read.getPath("a"));
		assertTrue(read.isDownloaded("a"));
		assertEquals(4, read.getItem("b").priority);
		assertEquals(CacheItem.Status.ERROR, read.getStatus("b"));
		// The file name comes from the saved path, so "/a.mp3" gives "a.mp3".
		assertEquals("a.mp3", read.getFileName("a"));
	}
}
