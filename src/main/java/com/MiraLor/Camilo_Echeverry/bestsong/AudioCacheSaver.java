/*
 * Runs on the IntentService worker thread and writes the map that AudioCacheService holds under
 * the requested name to the app-private file of that name. onStartCommand shows the foreground
 * notification on the main thread before each intent is queued. startForeground is shared with
 * AudioCacheUpdater, so both workers post the same notification. The result goes out as a SAVED or
 * ERROR local broadcast carrying the file name.
 */
package com.MiraLor.Camilo_Echeverry.bestsong;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that app-private file. Started as a foreground
 * service, so it shows its notification before anything else.
 */
@SuppressWarnings("deprecation")
public class AudioCacheSaver extends IntentService {
	private static final String EXTRA_FILENAME = "com.MiraLor.Camilo_Echeverry.bestsong.extra.FILENAME";

	public AudioCacheSaver () {
		super("AudioCacheSaver");
	}

	/**
	 * The foreground notification of the cache workers, on AudioCacheService's channel.
	 */
	static void startForeground (Service service) {
		// Both workers use one fixed notification id, so their notices replace each other instead
		// of stacking.
		service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
			.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.setOngoing(true)
			.build());
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// This runs for every start command, before super queues the intent, so the notification
		// is up even while earlier intents are still being handled.
		startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent (Intent intent) {
		if (intent==null)
			return;

		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
		final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		// ERROR stays the result when no map is registered under the name or when the write
		// throws.
		String result = "ERROR";
		if (map!=null) {
			try {
				// save holds the map's lock only while it builds the JSON, so the service can
				// change the map again during the file write.
				map.save(this, fileName);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Intent resultIntent = new Intent("com.MiraLor.Camilo_Echeverry.bestsong.AudioCacheSaver.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
