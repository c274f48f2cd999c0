/*
 * Runs on the IntentService worker thread and marks one key as downloaded in a chosen cache file.
 * It uses the map registered with AudioCacheService if there is one. Otherwise it loads the file,
 * or starts an empty map when the file is missing. It sets path, downloaded flag and status, saves
 * the file, and broadcasts SAVED or ERROR.
 */
package com.MiraLor.Camilo_Echeverry.bestsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: KEY is marked
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME, and the file is written.
 */
@SuppressWarnings("deprecation")
public class AudioCacheUpdater extends IntentService {
	private static final String EXTRA = "com.MiraLor.Camilo_Echeverry.bestsong.extra.";

	public AudioCacheUpdater () {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// Shows the same foreground notification as AudioCacheSaver, before the intent is queued.
		AudioCacheSaver.startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent (Intent intent) {
		if (intent==null)
			return;

		final String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra(EXTRA + "KEY");
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map==null) {
				try {
					map = AudioCacheMap.load(this, fileName);
				} catch (FileNotFoundException e) {
					// A missing file is not an error here; the update starts a new map with the
					// default size.
					map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
			}
			// setPath creates the item if the key is absent. If the map is full, that can evict
			// the lowest-priority item and delete its downloaded file.
			map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
			map.setDownloaded(key, true);
			// A map loaded here has no status listener, so this only changes the stored status.
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			map.save(this, fileName);
			result = "SAVED";
		} catch (IOException | JSONException | IllegalArgumentException e) {
			e.printStackTrace();
		}

		Intent resultIntent = new Intent("com.MiraLor.Camilo_Echeverry.bestsong.AudioCacheUpdater.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every request extra is copied onto the result, so the receiver gets KEY, PATH and the
		// file name back.
		resultIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
