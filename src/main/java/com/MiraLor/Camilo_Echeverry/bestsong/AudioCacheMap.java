package com.MiraLor.Camilo_Echeverry.bestsong;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps a track's URL to its CacheItem, in the order the items came in. Holds at most size items:
 * a new item beyond that drops the one with the lowest priority, the oldest among equals, and
 * deletes its file if it was downloaded. Every method locks the map, since AudioCacheSaver reads
 * it on its worker thread while the service changes it on the main thread.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleted (String key, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

	public StatusListener statusListener;
	public DeleteListener deleteListener;
	private final int size;
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

	public AudioCacheMap (int size, DeleteListener deleteListener) {
		this.size = size;
		this.deleteListener = deleteListener;
	}

	public synchronized CacheItem getItem (String key) {
		CacheItem item = items.get(key);
		return item!=null ? item : CacheItem.empty();
	}

	public synchronized boolean hasItem (String key) {
		return items.containsKey(key);
	}

	public synchronized boolean isDownloaded (String key) {
		return getItem(key).downloaded;
	}

	public synchronized String getPath (String key) {
		return getItem(key).path;
	}

	public synchronized String getFileName (String key) {
		return new File(getPath(key)).getName();
	}

	public synchronized CacheItem.Status getStatus (String key) {
		return getItem(key).status;
	}

	public String getDirectory () {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "bestsong").getAbsolutePath();
	}

	public String createPath (String key) {
		return new File(getDirectory(), Uri.parse(key).getLastPathSegment()).getAbsolutePath();
	}

	public void setStatus (String key, CacheItem.Status status) {
		synchronized (this) {
			CacheItem item = itemFor(key);
			if (item.status==status)
				return;
			item.status = status;
		}
		if (statusListener!=null)
			statusListener.onStatusChanged(key, status);
	}

	public synchronized void setDownloaded (String key, boolean downloaded) {
		itemFor(key).downloaded = downloaded;
	}

	public synchronized void setPath (String key, String path) {
		itemFor(key).path = path;
	}

	public synchronized void setPriority (String key, int priority) {
		itemFor(key).priority = priority;
	}

	/**
	 * A new item gets fallback as its status; a known one keeps its own.
	 */
	public void setPriorityAndStatus (String key, int priority, CacheItem.Status fallback) {
		synchronized (this) {
			if (items.containsKey(key)) {
				items.get(key).priority = priority;
				return;
			}
			itemFor(key).priority = priority;
		}
		setStatus(key, fallback);
	}

	/**
	 * Adds the other map's items that this one lacks; for a key in both, a downloaded item wins.
	 */
	public void mergeFrom (AudioCacheMap other) {
		Map<String, CacheItem> others;
		synchronized (other) {
			others = new LinkedHashMap<String, CacheItem>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
				CacheItem mine = items.get(entry.getKey());
				if (mine==null)
					add(entry.getKey(), entry.getValue());
				else if (!mine.downloaded && entry.getValue().downloaded)
					items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	private CacheItem itemFor (String key) {
		CacheItem item = items.get(key);
		if (item==null) {
			item = new CacheItem();
			add(key, item);
		}
		return item;
	}

	private void add (String key, CacheItem item) {
		while (items.size()>=size && !items.isEmpty()) {
			Map.Entry<String, CacheItem> lowest = null;
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
				if (lowest==null || entry.getValue().priority<lowest.getValue().priority)
					lowest = entry;
			items.remove(lowest.getKey());
			CacheItem dropped = lowest.getValue();
			if (dropped.downloaded) {
				boolean deleted = new File(dropped.path).delete();
				if (deleteListener!=null)
					deleteListener.onDeleted(lowest.getKey(), dropped.path, deleted);
			}
		}
		items.put(key, item);
	}

	/**
	 * Writes the map to the app-private file as a JSON array of items, in order.
	 */
	final void save (Context context, String fileName) throws IOException {
		JSONArray array = new JSONArray();
		try {
			synchronized (this) {
				for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
					CacheItem item = entry.getValue();
					array.put(new JSONObject()
						.put("key", entry.getKey())
						.put("path", item.path)
						.put("downloaded", item.downloaded)
						.put("status", item.status.name())
						.put("priority", item.priority));
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			out.write(array.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Reads the app-private file written by save; a missing file throws FileNotFoundException.
	 */
	static AudioCacheMap load (Context context, String fileName) throws IOException, JSONException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = context.openFileInput(fileName)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer))>0; )
				bytes.write(buffer, 0, n);
		}
		JSONArray array = new JSONArray(bytes.toString("UTF-8"));
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		for (int i = 0; i<array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			CacheItem item = new CacheItem();
			item.path = object.getString("path");
			item.downloaded = object.getBoolean("downloaded");
			item.status = CacheItem.Status.valueOf(object.getString("status"));
			item.priority = object.getInt("priority");
			map.add(object.getString("key"), item);
		}
		return map;
	}
}
