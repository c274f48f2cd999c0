/*
 * Loads, expands and saves a playlist on the worker thread of an IntentService, one queued intent
 * at a time, and reports each outcome as a local broadcast. Every step records a PlaylistStatus
 * both in a field and in private SharedPreferences. Other components can query that status through
 * readStatus and its helpers without an instance. The playlist in use lives in a static field
 * shared with callers: setCurrentPlaylist must supply it before EXPAND or SAVE, and a successful
 * load or expansion replaces it. CANCEL is handled in onStartCommand on the main thread, where it
 * flags the running loader or expander and stops the service; LOAD and EXPAND check those flags
 * after their work.
 */
package com.MiraLor.Camilo_Echeverry.bestsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.MiraLor.Camilo_Echeverry.bestsong.PlaylistStatus.*;

public class Audioplayer_1587457692_25a19c8bf4_PlaylistManager extends IntentService {

    /**
     * Actions and broadcast names share this prefix, which getActionPrefix exposes so receivers
     * can build the broadcast action strings.
     */
    private static final String ACTION_PREFIX = "com.MiraLor.Camilo_Echeverry.bestsong.Audioplayer_1587457692_25a19c8bf4.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Extra keys use a shorter prefix than ACTION_PREFIX, without the
     * Audioplayer_1587457692_25a19c8bf4 segment.
     */
    private static final String EXTRA_FILENAME = "com.MiraLor.Camilo_Echeverry.bestsong.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.MiraLor.Camilo_Echeverry.bestsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.MiraLor.Camilo_Echeverry.bestsong.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.MiraLor.Camilo_Echeverry.bestsong.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.MiraLor.Camilo_Echeverry.bestsong.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.MiraLor.Camilo_Echeverry.bestsong.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.MiraLor.Camilo_Echeverry.bestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.MiraLor.Camilo_Echeverry.bestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.MiraLor.Camilo_Echeverry.bestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Preferences file where updateStatus stores the status under KEY_STATUS and readStatus reads
     * it back.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.MiraLor.Camilo_Echeverry.bestsong.Audioplayer_1587457692_25a19c8bf4.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    /**
     * 86400000 ms is 24 hours, the LOAD age limit when the intent has no max-age extra;
     * createLoadIntent always passes 0 instead.
     */
    private static final long MAX_AGE_MILLISECS_DEF = 86400000L;
    private static final int NO_RES_ID = 0;
    private static final boolean SAVE_AFTER_EXPANDING_DEF = false;

    /**
     * Volatile because onStartCommand and onDestroy use these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives a stopped service instance and is shared with callers
     * through the static accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by CANCEL in onStartCommand.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1587457692_25a19c8bf4_PlaylistManager() {
        super("Audioplayer_1587457692_25a19c8bf4_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when the preferences or the key are missing; Enum.valueOf throws
     * IllegalArgumentException if the stored string names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(KEY_STATUS)) {
                retVal = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return retVal;
    }

    /**
     * These helpers read the persisted status, not the field, so they report the last updateStatus
     * even from outside the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == SAVING || status == EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish so the file is not cut off; an in-flight load
        // is flagged cancelled and the expander is reset.
        if (status != SAVING
                && loader != null
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancelAllAndReset();
        }
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first so isLoadingOrExpanding reports true for the whole load.
                updateStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEF);
                Playlist playlist = null;
                // A null or empty filename skips the loader and ends as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel seen here overrides the outcome: even after loadPlaylist set FRESH,
                    // the status becomes CANCELLED_LOADING and only an error is broadcast. A
                    // cancelled expander left over from an earlier EXPAND in this instance counts
                    // too.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        updateStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                            resultIntent.putExtra(EXTRA_STATUS, status.name());
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    }
                } else {
                    updateStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(EXPANDING);
                // Reads the static field once, so a later setCurrentPlaylist does not change the
                // playlist being expanded.
                Playlist playlist = currentPlaylist;
                String originalPlaylistId = null;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    originalPlaylistId = playlist.id;
                    // Each resource ID defaults to 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, NO_RES_ID);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, NO_RES_ID);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, NO_RES_ID);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, NO_RES_ID);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename or a false flag turns saving off. createExpandIntent
                    // always sets the flag, so "" expands without saving and "list.pls" is saved
                    // after the broadcast.
                    final boolean saveAfterExpanding =
                            !"".equals(filename)
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, SAVE_AFTER_EXPANDING_DEF)
                    ;
                    // A cancel that came before the expansion returns early and skips the result
                    // checks below.
                    if (cancelled) {
                        updateStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null) {
                                    final String[] filesArr = resources.getStringArray(filesResId);
                                    final String[] titlesArr = resources.getStringArray(titlesResId);
                                    final String[] descriptionsArr = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypesArr = resources.getStringArray(trackTypesResId);
                                    // Copies the source playlist's settings so the expanded
                                    // playlist keeps them.
                                    expander.autofixDescriptions = playlist.autofixDescriptions;
                                    expander.jukeboxUseSafExtUri = playlist.jukeboxUseSafExtUri;
                                    expander.options = playlist.options;
                                    expander.flags = playlist.flags;
                                    expandedPlaylist = expander
                                            .expand(filesArr, titlesArr, descriptionsArr, trackTypesArr)
                                            .toPlaylist()
                                    ;
                                }
                            }
                        }
                    }
                    // A cancel during expand wins over any result it produced.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            updateStatus(EXPANDED);
                            // AudioService receives the expanded playlist, which
                            // broadcastPlaylistExpanded then makes current.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            broadcastPlaylistExpanded(expandedPlaylist);
                            // Saving follows the EXPANDED broadcast, so listeners see EXPANDED
                            // first and then SAVING and SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            updateStatus(ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        }
                    }
                } else {
                    // No current playlist: originalPlaylistId is still null, so the error
                    // broadcast carries only the status.
                    updateStatus(ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static current playlist; a null playlist or missing filename becomes
                // ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Every broadcast reads this field for EXTRA_STATUS, so the update must come before the
     * broadcast it describes.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(KEY_STATUS, status);
    }

    /**
     * Returns a playlist only when it is FRESH. Otherwise it returns null and leaves STALE,
     * NOT_FOUND or ERROR_LOADING, or LOADING if the loader was cancelled without error, for the
     * caller's cancel check. The load time does not count toward the age because now is taken
     * before load. With maxAge 86400000 and a timestamp 25 h old, age 90000000 exceeds it and
     * gives STALE. A timestamp in the future gives a negative age, also STALE. A maxAge of 0
     * accepts any age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    long age = now - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        updateStatus(STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        updateStatus(FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasError()) {
                    updateStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    @SuppressWarnings("deprecation")
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        if (playlist == null || filename == null || "".equals(filename)) {
            error = true;
        } else {
            updateStatus(SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    updateStatus(SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }
        if (error) {
            updateStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void persistStatus(String key, PlaylistStatus status) {
        // commit writes synchronously, so the status is stored before the following broadcast;
        // this runs on the worker thread.
        SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor se = sp.edit();
            if (se != null) {
                se.putString(key, status.name());
                se.commit();
            }
        }
    }

    /**
     * Filename and playlist ID are added only when non-null, so receivers must allow for either
     * being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(resultIntent);
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            final Intent resultIntent = new Intent();
            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so a receiver that calls getCurrentPlaylist gets the expanded
            // playlist; only its ID travels in the intent.
            currentPlaylist = expandedPlaylist;
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(resultIntent);
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        final Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // playlist must be non-null here; the caller checks it.
        currentPlaylist = playlist;
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(resultIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(resultIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null) expander.cancelAllAndReset();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1587457692_25a19c8bf4_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An age limit of 0 switches the staleness check off, so the file loads however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * EXPAND works on the current playlist, so setCurrentPlaylist must have been called first. The
     * expanded playlist is saved to filename.
     */
    static Intent createExpandIntent(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, String filename) {
        final Intent intent = new Intent(ACTION_EXPAND, null, context, Audioplayer_1587457692_25a19c8bf4_PlaylistManager.class);
        intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        return intent;
    }
}
