/*
 * Runs on the IntentService worker thread and loads a cache map from an app-private file. On
 * success it registers the map with AudioCacheService.putCacheMap. It then broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR, with the file name and the merge flag copied from the request.
 */
package com.MiraLor.Camilo_Echeverry.bestsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private file FILENAME into a new map and registers it under that name before it
 * broadcasts LOADED, so the service finds it there.
 */
@SuppressWarnings("deprecation")
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA_FILENAME = "com.MiraLor.Camilo_Echeverry.bestsong.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.MiraLor.Camilo_Echeverry.bestsong.extra.MERGE_AND_DELETE";

	public AudioCacheLoader () {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent (Intent intent) {
		if (intent==null)
			return;

		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		try {
			AudioCacheService.putCacheMap(fileName, AudioCacheMap.load(this, fileName));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | JSONException | IllegalArgumentException e) {
			e.printStackTrace();
			result = "ERROR";
		}

		Intent resultIntent = new Intent("com.MiraLor.Camilo_Echeverry.bestsong.AudioCacheLoader.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_FILENAME, fileName);
		// The loader never acts on this flag; it only passes it through to whoever receives the
		// broadcast.
		resultIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
