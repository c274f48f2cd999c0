/*
 * Keeps one in-memory AudioCacheMap of audio URLs as the current cache, tied to a named file, and
 * drives separate services that download, save, load and update entries, reacting to their local
 * broadcasts. Callers use start intents or the AudioCacheControl methods; download() sends a
 * FileDownloader job, records the URL as pending and raises a foreground notification, and
 * FileDownloaderReceiver later updates the map's status and rebroadcasts the result under this
 * service's own actions. foregroundCount rises once per started download and falls on each
 * terminal broadcast; at zero the cache is saved if changed and the notification is removed. Maps
 * are also kept in a static table keyed by cache file name, shared by switching, saving and
 * merging, and lastChangeTime against lastSaveTime decides whether a save is needed.
 */
package com.MiraLor.Camilo_Echeverry.bestsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The receivers are inner classes so their callbacks read and change this instance's fields, such
 * as currentFileName, pendingUrls and foregroundCount, directly; LocalBroadcastManager delivers
 * them on the main thread, as are the service callbacks.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
	LocalBroadcastManager localBroadcastManager;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * URLs whose downloads were started or seen starting and not yet seen finishing; kept null
	 * rather than empty, so each removal sets it back to null once it empties.
	 */
	private Set<String> pendingUrls;
	/**
	 * Name of the file a save is in flight for, or empty; startSaver refuses a second save of the
	 * same name and AudioCacheSaverReceiver ignores results for any other name.
	 */
	private String savingFileName;
	/**
	 * Name of the file a load is in flight for, or empty; startLoader refuses a second load of the
	 * same name and the loader receiver reports cancel and error only for this name.
	 */
	private String loadingFileName;
	private String queuedFileName = "";
	/**
	 * Set only when a save of savingFileName succeeds; compared with lastChangeTime by
	 * hasUnsavedChanges.
	 */
	private long lastSaveTime;
	/**
	 * Stamped on every status change of the current map and after each load or merge.
	 */
	private long lastChangeTime;
	/**
	 * Number of downloads holding the foreground notification; raised by
	 * showForegroundNotification, lowered by terminal download or update broadcasts and clamped at
	 * zero.
	 */
	private int foregroundCount;
	/**
	 * Name of the file the current cache belongs to; empty until switchCurrent sets it, and
	 * stamped on outgoing download and cancel requests.
	 */
	private String currentFileName = "";
	/**
	 * Optional extra callback run after each STATUS_CHANGE broadcast; null means none.
	 */
	private StatusListener statusListener;

	/**
	 * Static, so it outlives onDestroy and is shared by every instance; created lazily by
	 * putCacheMap and keyed by cache file name, so switchCurrent can adopt a registered map
	 * without starting a loader.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	@Override
	public void onCreate () {
		super.onCreate();
		// Initialised here, ahead of the ConnectivityUtil.isAvailable checks in download and
		// deleteDownload.
		ConnectivityUtil.init(this);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O; this low-importance channel has no
		// lights, vibration, badge or lock-screen display, and getNotificationBuilder posts to it
		// by the same id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel (
				"audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The field initializer has already built a map, so this replaces it only when it is null
		// or is AudioCacheMap.EMPTY_CACHE.
		if (cache==null || cache==AudioCacheMap.EMPTY_CACHE) {
			cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
		}

		// statusChangeListener is declared after cache, so it is still null when cache's
		// initializer runs and is attached here instead.
		cache.statusListener = statusChangeListener;


		// Each receiver is created and registered once per instance and unregistered in onDestroy;
		// each filter lists the actions its inner receiver handles.
		if (downloaderReceiver==null) {
			IntentFilter intentFilter = new IntentFilter("com.MiraLor.Camilo_Echeverry.bestsong.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.MiraLor.Camilo_Echeverry.bestsong.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.MiraLor.Camilo_Echeverry.bestsong.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.MiraLor.Camilo_Echeverry.bestsong.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.MiraLor.Camilo_Echeverry.bestsong.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}

		if (saverReceiver==null) {
			IntentFilter intentFilter = new IntentFilter("com.MiraLor.Camilo_Echeverry.bestsong.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.MiraLor.Camilo_Echeverry.bestsong.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.MiraLor.Camilo_Echeverry.bestsong.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver!=null) {
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);

				// No save is in flight yet, so startSaver's duplicate check starts from an empty
				// name.
				savingFileName = "";
			}
		}

		if (loaderReceiver==null) {
			IntentFilter intentFilter = new IntentFilter("com.MiraLor.Camilo_Echeverry.bestsong.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.MiraLor.Camilo_Echeverry.bestsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.MiraLor.Camilo_Echeverry.bestsong.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.MiraLor.Camilo_Echeverry.bestsong.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver!=null) {
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);

				// Same for loads: startLoader compares against this name.
				loadingFileName = "";
			}
		}

		if (updaterReceiver==null) {
			IntentFilter intentFilter = new IntentFilter("com.MiraLor.Camilo_Echeverry.bestsong.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.MiraLor.Camilo_Echeverry.bestsong.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.MiraLor.Camilo_Echeverry.bestsong.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver!=null) {
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new LocalBinder around this same instance, so bound clients call the
		// public methods below directly.
		return new LocalBinder<AudioCacheControl>(this);
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// START and SET_ITEM only start the service and unknown actions are ignored; every path
		// returns START_NOT_STICKY, so the system does not recreate the service after killing it.
		String action = intent.getAction();

		if (action.equals("com.MiraLor.Camilo_Echeverry.bestsong.AudioCache.action.START")) {
			// no work for this action
		} else if (action.equals("com.MiraLor.Camilo_Echeverry.bestsong.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.FILENAME");
			// A missing or empty FILENAME falls back to currentFileName, e.g. SAVE_CACHE with no
			// extra while currentFileName is "queue" saves "queue"; if both are empty, startSaver
			// receives an empty or null name and does nothing.
			if ((fileName==null || fileName.length()==0) && currentFileName!=null && currentFileName.length()>0)
				fileName = currentFileName;

			// With ONLY_IF_CHANGED true the save runs only when lastChangeTime is later than
			// lastSaveTime; without it the save starts, subject to startSaver's checks.
			if (!intent.getBooleanExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
				saveCache(fileName);
			}
		} else if (action.equals("com.MiraLor.Camilo_Echeverry.bestsong.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.FILENAME");
			if ((fileName==null || fileName.length()==0) && currentFileName!=null && currentFileName.length()>0)
				fileName = currentFileName;
			// startLoader skips the request when this name is already loading.
			startLoader(fileName);
		} else if (action.equals("com.MiraLor.Camilo_Echeverry.bestsong.AudioCache.action.SET_ITEM")) {
			// no work for this action
		} else if (action.equals("com.MiraLor.Camilo_Echeverry.bestsong.AudioCache.action.DOWNLOAD")) {
			// Missing boolean extras default to false and a missing AUTOPLAY_INTENT to null, which
			// download accepts.
			download(
				intent.getStringExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.FROM_URI"),
				intent.getBooleanExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.OVERWRITE", false),
				intent.getBooleanExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.AUTOPLAY", false),
				intent.getParcelableExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.MiraLor.Camilo_Echeverry.bestsong.AudioCache.action.DELETE")) {
			// deleteDownload does nothing when the URL is not marked downloaded or no connection
			// is reported.
			deleteDownload(intent.getStringExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.FROM_URI"));
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy () {
		// Receivers are unregistered first so no late broadcast runs against the state cleared
		// below.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;

			savingFileName = "";
		}

		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;

			loadingFileName = "";
		}

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Pending changes are handed to AudioCacheSaver before the map is dropped; its result
		// broadcast is no longer received here, since the saver receiver was unregistered above.
		saveCacheIfChanged();

		if (cache != null) {
			// The map can stay in the static cacheMaps table, so its listeners are detached to
			// stop it calling back into this destroyed instance.
			cache.statusListener = null;
			cache.deleteListener = null;
		}

		cache = null;

		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Declared above cache because field initializers run in textual order and cache's initializer
	 * passes this listener; placed after it, the map would receive null.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener () {
		@Override
		public void onDeleted (String key, String path, boolean success) {
			if (success)
				broadcastDeleted(key, path);
			else
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * Built when the instance is constructed, before onCreate; switchCurrent and the merge path
	 * later replace it with maps from cacheMaps.
	 */
	private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

	private StatusListener statusChangeListener = new StatusListener () {
		@Override
		public void onStatusChanged (String key, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(key, status);

			if (statusListener != null)
				statusListener.onStatusChanged(key, status);
		}
	};

	/**
	 * Sends the status as its enum name string, with the key in FILE.
	 */
	void broadcastStatusChange (String key, CacheItem.Status status) {
		Intent intent = new Intent();
		intent.setAction("com.MiraLor.Camilo_Echeverry.bestsong.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.STATUS", status.name());
		intent.putExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * These lookups return neutral defaults (an empty item, false or an empty string) when cache
	 * is null, which is the case after onDestroy.
	 */
	public final CacheItem getItem(String key) {
		if (cache!=null) {
			return cache.getItem(key);
		}

		return CacheItem.empty();
	}

	public final boolean hasItem(String key) {
		if (cache!=null) {
			return cache.hasItem(key);
		}

		return false;
	}

	public final boolean isDownloaded(String key) {
		if (cache!=null) {
			return cache.isDownloaded(key);
		}

		return false;
	}

	public final String getPath(String key) {
		if (cache!=null) {
			return cache.getPath(key);
		}

		return "";
	}

	public final String getFileName(String key) {
		if (cache!=null) {
			return cache.getFileName(key);
		}

		return "";
	}

	public final String getCacheDirectory() {
		if (cache!=null)
			return cache.getDirectory();

		return "";
	}

	/**
	 * Turns FileDownloader broadcasts into status changes and this service's own broadcasts. A
	 * broadcast is acted on when its AUDIO_CACHE_FILENAME equals currentFileName or the current
	 * map already holds the URL; otherwise it is dropped, except DOWNLOADED, which is forwarded to
	 * AudioCacheUpdater for the other file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String cacheFileName = intent.getStringExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.AUDIO_CACHE_FILENAME");
			// A null file name never counts as current, even when currentFileName is empty.
			final boolean isCurrent = cacheFileName!=null && cacheFileName.equals(currentFileName);

			if ("com.MiraLor.Camilo_Echeverry.bestsong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.FROM_URI");
				// addPending is a no-op for downloads started by download(), which already added
				// the URL; the set keeps one entry per URL.
				if (url!=null && url.length()>0 && (isCurrent || cache.hasItem(url))) {
					String destFile = intent.getStringExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.TO_PATH");
					cache.setStatus(url, CacheItem.Status.DOWNLOADING);
					addPending(url);
					broadcastDownloading(url, destFile);
				}
			}

			if ("com.MiraLor.Camilo_Echeverry.bestsong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String url = intent.getStringExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.FROM_URI");
				if (url!=null && url.length()>0) {
					boolean decrement = false;
					// The current map is updated for its own file or for URLs it already holds; a
					// URL of another file that also exists here is updated here and, below, in
					// that other file as well.
					if (isCurrent || cache.hasItem(url)) {
						final String file = intent.getStringExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.TO_PATH");
						cache.setDownloaded(url, true);
						cache.setStatus(url, CacheItem.Status.DOWNLOADED);
						// With AUTOPLAY set, the caller's PendingIntent is fired once the file is
						// on disk; a cancelled PendingIntent is skipped silently.
						if (intent.getBooleanExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.AUTOPLAY", false)) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.AUTOPLAY_INTENT");
							if (pendingIntent!=null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// nothing to play
								}
							}
						}

						// Only downloads counted here lower foregroundCount: those stamped with
						// the current file name or still pending. The check must run before the
						// URL is removed from pendingUrls below.
						if (isCurrent || isPending(url)) decrement = true;

						if (pendingUrls!=null) {
							pendingUrls.remove(intent.getStringExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.FROM_URI"));
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}

						broadcastDownloaded(url, file);

						// Example: two started downloads give foregroundCount 2; the first
						// DOWNLOADED leaves 1 and the notification stays, the second reaches 0,
						// saves the cache if changed and removes the notification with
						// stopForeground(true).
						if (decrement) {
							foregroundCount--;
							if (foregroundCount<=0) {
								foregroundCount = 0;
								saveCacheIfChanged();
								stopForeground(true);
							}
						}
					}

					if (!isCurrent) {
						// the download belongs to another cache file, so that file is updated instead
						final String file = intent.getStringExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.TO_PATH");
						// The updater needs the other file's name, the key and the destination
						// path; if any is empty nothing is forwarded.
						if (cacheFileName!=null && cacheFileName.length()>0 && url!=null && url.length()>0 && file!=null && file.length()>0) {
							// All original extras, AUTOPLAY and AUTOPLAY_INTENT included, are
							// copied, then file name, KEY and PATH are set explicitly;
							// startForegroundService lets the updater start while the app is in
							// the background on Android O and later.
							Intent updaterIntent = new Intent("com.MiraLor.Camilo_Echeverry.bestsong.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent!=null) updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.AUDIO_CACHE_FILENAME", cacheFileName);
							updaterIntent.putExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.KEY", url);
							updaterIntent.putExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.PATH", file);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}

			if ("com.MiraLor.Camilo_Echeverry.bestsong.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url = intent.getStringExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.FROM_URI");
				if (url!=null && url.length()>0 && (isCurrent || cache.hasItem(url))) {
					long soFar = intent.getLongExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.TOTAL_BYTES", 0);
					String to = intent.getStringExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.TO_PATH");

					// Keeps only the last path segment for the notification text, e.g.
					// "/data/cache/a1.mp3" becomes "a1.mp3"; with no '/' it tries '\\', and with
					// neither the whole path is shown.
					String filename = "";
					if (to!=null) {
						filename = to;
						int slash = to.lastIndexOf('/');
						if (slash<0) slash = to.lastIndexOf('\\');
						if (slash>=0) filename = to.substring(slash+1);
					}

					// The shared builder is reused and posted under the id startForeground used,
					// so the ongoing notification is updated in place.
					Notification notification = getNotificationBuilder().setContentText(filename)
						.setProgress((int) total, (int) soFar, false).build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			if ("com.MiraLor.Camilo_Echeverry.bestsong.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.FROM_URI");
				if (url!=null && url.length()>0 && (isCurrent || cache.hasItem(url))) {
					boolean decrement = false;
					// A cancel releases the pending entry and foreground count like DOWNLOADED
					// does, but leaves the downloaded flag unchanged and sends no broadcast of its
					// own.
					cache.setStatus(url, CacheItem.Status.CANCELLED);

					if (isCurrent || isPending(url)) decrement = true;

					if (pendingUrls!=null) {
						pendingUrls.remove(intent.getStringExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.FROM_URI"));
						if (pendingUrls.isEmpty()) pendingUrls = null;
					}

					if (decrement) {
						foregroundCount--;
						if (foregroundCount<=0) {
							foregroundCount = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			if ("com.MiraLor.Camilo_Echeverry.bestsong.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.FROM_URI");
				if (url!=null && url.length()>0 && (isCurrent || cache.hasItem(url))) {
					boolean decrement = false;
					cache.setStatus(url, CacheItem.Status.ERROR);

					// A non-empty ERROR_MESSAGE goes out in the FILE extra of an ERROR broadcast;
					// otherwise FILE is empty.
					String message = intent.getStringExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.ERROR_MESSAGE");
					if (message!=null && message.length()>0)
						broadcastErrorMessage(message);
					else
						broadcastError();

					if (isCurrent || isPending(url)) decrement = true;

					if (pendingUrls!=null) {
						pendingUrls.remove(intent.getStringExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.FROM_URI"));
						if (pendingUrls.isEmpty()) pendingUrls = null;
					}

					if (decrement) {
						foregroundCount--;
						if (foregroundCount<=0) {
							foregroundCount = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	};

	/**
	 * Completes a save started by startSaver: only a result for savingFileName is accepted, after
	 * which the name is cleared so another save can start. Only SAVED moves lastSaveTime, so after
	 * a cancelled or failed save the changes still count as unsaved.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.MiraLor.Camilo_Echeverry.bestsong.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String cacheFileName = intent.getStringExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.FILENAME");
				if (cacheFileName!=null && cacheFileName.equals(savingFileName)) {
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(cacheFileName);
					savingFileName = "";

					// A queued load waits for the save to end and is started here after each of
					// the three outcomes.
					if (queuedFileName!=null && queuedFileName.length()>0) {
						startLoader(queuedFileName);
						queuedFileName = "";
					}
				}
			}

			if ("com.MiraLor.Camilo_Echeverry.bestsong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String cacheFileName = intent.getStringExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.FILENAME");
				if (cacheFileName!=null && cacheFileName.equals(savingFileName)) {
					broadcastCancelled(cacheFileName);
					savingFileName = "";

					if (queuedFileName!=null && queuedFileName.length()>0) {
						startLoader(queuedFileName);
						queuedFileName = "";
					}
				}
			}

			if ("com.MiraLor.Camilo_Echeverry.bestsong.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String cacheFileName = intent.getStringExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.FILENAME");
				if (cacheFileName!=null && cacheFileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";

					if (queuedFileName!=null && queuedFileName.length()>0) {
						startLoader(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	};

	/**
	 * Handles AudioCacheLoader results in two modes chosen by MERGE_AND_DELETE: a normal load of
	 * the current file, or a merge request from mergeCache whose loaded map is folded into the
	 * current cache.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.MiraLor.Camilo_Echeverry.bestsong.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String cacheFileName = intent.getStringExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.FILENAME");
				if (cacheFileName!=null && cacheFileName.length()>0) {
					if (intent.getBooleanExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.MERGE_AND_DELETE", false)) {
						// an item from another queue was loaded that we need to merge into current.
						// then delete the file.
						boolean broadcast = false;
						// A merge of the current file into itself is ignored; if getCacheMap finds
						// no map, nothing changes and no LOADED broadcast is sent.
						if (cacheFileName!=null && cacheFileName.length()>0 && !cacheFileName.equals(currentFileName)) {
							// nothing is merged or deleted unless the loaded map is known
							AudioCacheMap map = getCacheMap(cacheFileName);
							if (map!=null) {
								map.deleteListener = deleteListener;
								map.statusListener = statusChangeListener;
								// Entries collected in the current map are merged into the loaded
								// one, which then becomes the current cache and is registered
								// under currentFileName.
								if (map!=cache && cache!=null) {
									map.mergeFrom(cache);
								}

								cache = map;

								putCacheMap(currentFileName, cache);

								// The merged file is deleted in the background with its result
								// ignored, marked not-found so mergeCache will not request it
								// again, and dropped from cacheMaps.
								File toFile = getFileStreamPath(cacheFileName);
								final String toPath = toFile.getAbsolutePath();
								if (toFile.exists())
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onComplete(boolean success) {
										}
									}).execute(toPath);

								markNotFound(AudioCacheService.this, cacheFileName);
								if (cacheFileName!=null && cacheFileName.length()>0 && cacheMaps!=null)
									cacheMaps.remove(cacheFileName);

								broadcast = true;
							}
						}

						if (broadcast) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(cacheFileName);
						}
					} else {
						// A normal load is applied only while the file is still current;
						// switchCurrent with load true merges the entries collected so far into
						// the loaded map. If no map is registered under the name, switchCurrent's
						// startLoader call does nothing, because loadingFileName still holds this
						// name until it is cleared below.
						if (cacheFileName.equals(currentFileName)) {
							switchCurrent(cacheFileName, true);
							if (cacheFileName.equals(queuedFileName)) queuedFileName = "";
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(cacheFileName);
							loadingFileName = "";
						}
					}
				}
			}

			if ("com.MiraLor.Camilo_Echeverry.bestsong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String cacheFileName = intent.getStringExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.FILENAME");
				if (cacheFileName!=null && cacheFileName.equals(loadingFileName)) {
					broadcastCancelled(cacheFileName);
					loadingFileName = "";
				}
			}

			// For a merge request the missing file is only marked not-found so mergeCache stops
			// asking for it; for the load in flight it is reported as an ERROR broadcast.
			if ("com.MiraLor.Camilo_Echeverry.bestsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String cacheFileName = intent.getStringExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.FILENAME");
				if (intent.getBooleanExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.MERGE_AND_DELETE", false))
					markNotFound(AudioCacheService.this, cacheFileName);
				else if (cacheFileName!=null && cacheFileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}

			if ("com.MiraLor.Camilo_Echeverry.bestsong.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String cacheFileName = intent.getStringExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.FILENAME");
				// Errors during a merge request are dropped; only the load in flight reports one.
				if (!intent.getBooleanExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.MERGE_AND_DELETE", false) && cacheFileName!=null && cacheFileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	};

	/**
	 * Handles AudioCacheUpdater results for downloads that finished for another cache file. Only
	 * keys still pending here release a pending entry and lower foregroundCount; SAVED is
	 * rebroadcast as DOWNLOADED either way.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.MiraLor.Camilo_Echeverry.bestsong.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.KEY");
				if (key!=null && key.length()>0) {
					final String path = intent.getStringExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.PATH");

					if (intent.getBooleanExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.AUTOPLAY_INTENT");
						if (pendingIntent!=null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// nothing to play
							}
						}
					}

					if (isPending(key)) {
						if (pendingUrls!=null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}

						broadcastDownloaded(key, path);

						foregroundCount--;
						if (foregroundCount<=0) {
							foregroundCount = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			}

			if ("com.MiraLor.Camilo_Echeverry.bestsong.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.KEY");
				// A cancelled or failed update only releases the pending entry and foreground
				// count; no DOWNLOADED is sent.
				if (key!=null && key.length()>0 && isPending(key)) {
					if (pendingUrls!=null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty())
							pendingUrls = null;
					}

					foregroundCount--;
					if (foregroundCount<=0) {
						foregroundCount = 0;
						saveCacheIfChanged();
						stopForeground(true);
					}
				}
			}

			if ("com.MiraLor.Camilo_Echeverry.bestsong.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.KEY");
				if (key!=null && key.length()>0 && isPending(key)) {
					if (pendingUrls!=null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty())
							pendingUrls = null;
					}

					foregroundCount--;
					if (foregroundCount<=0) {
						foregroundCount = 0;
						saveCacheIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	};

	static int defaultCacheSize () {
		return 1024;
	}

	/**
	 * A null or empty name is ignored and a null map removes the entry, which also keeps nulls out
	 * of ConcurrentHashMap, since it rejects null keys and values.
	 */
	public static void putCacheMap (String cacheFileName, AudioCacheMap cacheMap) {
		if (cacheFileName==null || cacheFileName.length()==0)
			return;

		if (cacheMaps==null) cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();

		if (cacheMaps==null)
			return;

		if (cacheMap!=null)
			cacheMaps.put(cacheFileName, cacheMap);
		else
			cacheMaps.remove(cacheFileName);
	}

	/**
	 * Returns null for a blank name, before any map is registered, or when none is registered
	 * under the name.
	 */
	public static AudioCacheMap getCacheMap(String cacheFileName) {
		if (cacheFileName==null || cacheFileName.length()==0 || cacheMaps==null)
			return null;

		return cacheMaps.get(cacheFileName);
	}

	/**
	 * Preference key prefix; the full key is this prefix plus the cache file name, in the
	 * "AudioCacheService" preferences that mergeCache reads.
	 */
	private static String CACHESERVICE_NOTFOUND_PREFS = "notfound_";
	/**
	 * apply updates the in-memory preferences at once and writes to disk in the background, so a
	 * following mergeCache sees the flag immediately.
	 */
	private static void markNotFound (Context context, String cacheFileName) {
		if (cacheFileName==null || cacheFileName.length()==0)
			return;

		SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (preferences!=null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor!=null) {
				editor.putBoolean(CACHESERVICE_NOTFOUND_PREFS + cacheFileName, true);
				editor.apply();
			}
		}
	}

	/**
	 * Makes cacheFileName the current cache. A registered map is adopted, with the old entries
	 * merged into it first when load is true; otherwise the current map is kept (load true) or
	 * replaced by an empty one (load false), registered under the new name and filled by a loader
	 * started here.
	 */
	private void switchCurrent (String cacheFileName, boolean load) {
		AudioCacheMap map = AudioCacheService.getCacheMap(cacheFileName);
		if (map==null) {
			// With load true the collected cache is kept, so the loaded file is merged with it.
			if (!load || cache==null) cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
			cache.statusListener = statusChangeListener;
			AudioCacheService.putCacheMap(cacheFileName, cache);

			startLoader(cacheFileName);
		} else {
			map.deleteListener = deleteListener;
			map.statusListener = statusChangeListener;
			if (load && cache!=null && map!=cache) map.mergeFrom(cache);
			cache = map;
		}
		// Set after startLoader; the loader's result arrives in a later main-thread callback, by
		// which time this name is in place for the LOADED check.
		currentFileName = cacheFileName;
	}

	private void saveCache (String cacheFileName) {
		startSaver(cacheFileName, cache);
	}

	/**
	 * Run whenever foreground downloads end and on destroy; writes the current map under
	 * currentFileName.
	 */
	private void saveCacheIfChanged () {
		if (hasUnsavedChanges()) {
			startSaver(currentFileName, cache);
		}
	}

	/**
	 * cacheFileName must not be null and an empty name does nothing. With no current name yet, the
	 * file is adopted while keeping collected entries; otherwise the current map is registered and
	 * saved under its old name, then the new file starts from its registered map or an empty one
	 * that its loader fills. With cache null it goes straight to the switch.
	 */
	public final void selectCache(String cacheFileName) {
		if (cacheFileName.length()>0) {
			if (cache!=null) {
				// if it's the same we don't need to do anything
				if (cacheFileName.equals(currentFileName))
					return;

				if (currentFileName==null || currentFileName.length()==0) {
					switchCurrent(cacheFileName, true);
					return;
				}

				putCacheMap(currentFileName, cache);
				saveCache(currentFileName);
			}

			switchCurrent(cacheFileName, false);
		}
	}

	/**
	 * Example: a change at 5000 ms after a save at 4000 ms gives true; after a further save at
	 * 6000 ms it gives false; equal times count as saved.
	 */
	private boolean hasUnsavedChanges () {
		return lastChangeTime>lastSaveTime;
	}

	/**
	 * A name already loading is not requested twice; AudioCacheLoaderReceiver clears
	 * loadingFileName when that load ends.
	 */
	final void startLoader (String cacheFileName) {
		if (cacheFileName!=null && cacheFileName.length()>0 && !cacheFileName.equals(loadingFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.FILENAME", cacheFileName);
			loadingFileName = cacheFileName;
			startService(intent);

			// if upcoming item is requested, clear queue
			if (cacheFileName.equals(queuedFileName))
				queuedFileName = "";
		}
	}

	/**
	 * Starts AudioCacheSaver unless the name is blank, the map is null or that name is already
	 * being saved; the map is not put into the intent but registered in cacheMaps under the name.
	 */
	private void startSaver (String cacheFileName, AudioCacheMap cacheMap) {
		if (cacheFileName!=null && cacheFileName.length()>0 && cacheMap!=null && !cacheFileName.equals(savingFileName)) {

			Intent intent = new Intent(this, AudioCacheSaver.class);

			// register the map under its file name before saving
			putCacheMap(cacheFileName, cacheMap);

			intent.putExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.FILENAME", cacheFileName);
			savingFileName = cacheFileName;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Each call raises foregroundCount; repeated startForeground calls with the same id replace
	 * the one notification rather than adding more.
	 */
	private void showForegroundNotification (Notification notification) {
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Built once and reused, so text set by one caller stays until another sets it; download
	 * resets it to empty before each new start.
	 */
	private NotificationCompat.Builder getNotificationBuilder () {
		if (notificationBuilder == null)
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		return notificationBuilder;
	}

	/**
	 * Sends only the request; the status becomes CANCELLED when FileDownloaderReceiver receives
	 * the CANCELLED broadcast.
	 */
	public final void cancelDownload(String from) {
		if (cache!=null && from!=null && from.length()>0) {
			CacheItem.Status status = cache.getStatus(from);
			// only queued or running downloads can be cancelled
			if (status==CacheItem.Status.QUEUED || status==CacheItem.Status.DOWNLOADING) {
				Intent intent = new Intent("com.MiraLor.Camilo_Echeverry.bestsong.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.FROM_URI", from);
				intent.putExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true as soon as the item is marked downloaded and a connection is reported, before
	 * the background delete finishes, and false otherwise. A file already gone only resets the
	 * flags, with no DELETED broadcast.
	 */
	public final boolean deleteDownload(String from) {
		if (cache!=null && from!=null && from.length()>0 && ConnectivityUtil.isAvailable()) {
			if (cache.isDownloaded(from)) {
				final String path = cache.getPath(from);
				if (path!=null && path.length()>0) {
					if (new File(path).exists()) {
						new FileDeleteTask(new FileDeleteTask.DeleteCallback () {
							@Override
							public void onComplete (boolean deleted) {
								// On success the item goes back to READY and not downloaded, and
								// DELETED is broadcast; otherwise an ERROR naming the path is sent
								// with the key in FILE.
								if (deleted) {
									cache.setDownloaded(from, false);
									cache.setStatus(from, CacheItem.Status.READY);
									broadcastDeleted(from, path);
								} else {
									broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
								}
							}
						}).execute(path);
					} else {
						cache.setDownloaded(from, false);
						cache.setStatus(from, CacheItem.Status.READY);
					}
				}

				return true;
			}
		}
		return false;
	}

	public final boolean downloadIfMissing(String from) {
		return download(from, false, false, null);
	}

	/**
	 * Returns true when the URL is already pending, is cached with its file present, or a download
	 * was started; false for a null or empty URL or when no connection is reported.
	 */
	public final boolean download (String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// no reason to download file that is pending
		if (isPending(from)) return true;

		if (cache!=null && from!=null && from.length()>0) {
			// A cached entry counts only while its file exists; a missing file falls through to a
			// fresh download.
			if (!overwrite && cache.isDownloaded(from)) {
				final String path = cache.getPath(from);

				if (new File(path).exists()) {

					cache.setStatus(from, CacheItem.Status.READY);

					broadcastAlreadyInCache(from, path);
					return true;
				}
			}

			if (ConnectivityUtil.isAvailable()) {
				// Status becomes QUEUED before the request is sent, so cancelDownload accepts it
				// at once; the cache directory is created and a destination path stored in the
				// entry before the intent reads it back.
				cache.setStatus(from, CacheItem.Status.QUEUED);
				new File(cache.getDirectory()).mkdirs();
				final String path = cache.createPath(from);
				cache.setPath(from, path);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.FROM_URI", from);
				intent.putExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.TO_PATH", cache.getPath(from));
				intent.putExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.AUTOPLAY", autoplay);
				// Stamps the request with currentFileName, the name FileDownloaderReceiver
				// compares with AUDIO_CACHE_FILENAME.
				intent.putExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.AUTOPLAY_INTENT", autoplayIntent);
				}

				// The overwrite argument only bypasses the cache check above; the downloader
				// receives false here.
				intent.putExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.OVERWRITE", false);
				ArrayList<String> types = new ArrayList<String> ();
				// Responses of type text/html are listed as unacceptable for the downloader.
				types.add("text/html");
				intent.putStringArrayListExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.UNACCEPTABLE_MIME_TYPES", types);
				// shown only for a started download; its terminal broadcast takes it down again
				showForegroundNotification(getNotificationBuilder().setContentText("").build());
				startService(intent);

				// tracks the download until FileDownloader reports on it
				addPending(from);

				return true;
			}
		}

		return false;
	}

	/**
	 * Handles a null set and a null URL, returning false.
	 */
	final boolean isPending (String url) {
		return pendingUrls!=null && url!=null && pendingUrls.contains(url);
	}

	/**
	 * Creates the set on first use, since it is null whenever empty.
	 */
	private void addPending (String url) {
		if (pendingUrls==null) pendingUrls = new ArraySet<String>();
		pendingUrls.add(url);
	}

	/**
	 * The broadcast helpers below send local broadcasts with CATEGORY_DEFAULT under this service's
	 * own actions, distinct from the worker broadcasts it receives.
	 */
	void broadcastSaved (String cacheFileName) {
		Intent intent = new Intent();
		intent.setAction("com.MiraLor.Camilo_Echeverry.bestsong.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.FILENAME", cacheFileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded (String cacheFileName) {
		Intent intent = new Intent();
		intent.setAction("com.MiraLor.Camilo_Echeverry.bestsong.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.FILENAME", cacheFileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled (String cacheFileName) {
		Intent intent = new Intent();
		intent.setAction("com.MiraLor.Camilo_Echeverry.bestsong.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.FILENAME", cacheFileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloading (String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.MiraLor.Camilo_Echeverry.bestsong.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.FROM_URI", from);
		intent.putExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded (String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.MiraLor.Camilo_Echeverry.bestsong.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.FROM_URI", from);
		intent.putExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache (String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.MiraLor.Camilo_Echeverry.bestsong.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.FROM_URI", from);
		intent.putExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted (String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.MiraLor.Camilo_Echeverry.bestsong.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.FROM_URI", from);
		intent.putExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * ERROR comes in three shapes: an empty FILE, a message in FILE, or a key in FILE with the
	 * text in ERROR_MESSAGE.
	 */
	final void broadcastError () {
		Intent intent = new Intent();
		intent.setAction("com.MiraLor.Camilo_Echeverry.bestsong.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastErrorMessage (String message) {
		Intent intent = new Intent();
		intent.setAction("com.MiraLor.Camilo_Echeverry.bestsong.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.FILE", message);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastErrorMessage (String from, String message) {
		Intent intent = new Intent();
		intent.setAction("com.MiraLor.Camilo_Echeverry.bestsong.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.FILE", from);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * These setters pass straight to the current map and do nothing when cache is null.
	 */
	public final void setPriority(String url, int priority) {
		if (cache!=null) {
			cache.setPriority(url, priority);
		}
	}

	public final void setPriorityAndStatus(String url, int priority, CacheItem.Status fallback) {
		if (cache!=null) {
			cache.setPriorityAndStatus(url, priority, fallback);
		}
	}

	public final void setStatus(String url, CacheItem.Status status) {
		if (cache!=null) {
			cache.setStatus(url, status);
		}
	}

	public final void setDownloaded(String url, boolean downloaded) {
		if (cache!=null) {
			cache.setDownloaded(url, downloaded);
		}
	}

	/**
	 * Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE, unless it is the
	 * current file or was marked not-found earlier; the result is applied in
	 * AudioCacheLoaderReceiver. cacheFileName must not be null.
	 */
	public final void mergeCache (String cacheFileName) {
		if (cacheFileName.length()>0) {
			final boolean markedNotFound;
			if (cacheFileName.length()>0) {
				SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (preferences!=null)
					markedNotFound = preferences.getBoolean(CACHESERVICE_NOTFOUND_PREFS + cacheFileName, false);
				else
					markedNotFound = false;
			} else
				markedNotFound = false;

			if (!markedNotFound && !cacheFileName.equals(currentFileName)) {
				// the loader merges the file into the current cache and then deletes it
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.FILENAME", cacheFileName);
				intent.putExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}
}
