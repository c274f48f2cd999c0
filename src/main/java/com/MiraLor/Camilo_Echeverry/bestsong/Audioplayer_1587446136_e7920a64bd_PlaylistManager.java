/*
 * Loads, expands and saves a single playlist on an IntentService worker thread, handling one
 * queued intent at a time, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so other components can
 * check progress through the static status helpers without binding. A loaded or expanded playlist
 * is kept in the static currentPlaylist, which EXPAND and SAVE then work on, so a LOAD or
 * setCurrentPlaylist must come first. A CANCEL intent is acted on in onStartCommand, before it is
 * queued, by flagging the running loader or expander.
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

public class Audioplayer_1587446136_e7920a64bd_PlaylistManager extends IntentService
{
	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.MiraLor.Camilo_Echeverry.bestsong.PlaylistManager.extra.";
	/**
	 * Preference file holding only the "STATUS" key; saveStatus writes it with commit, so another
	 * component sees the new status as soon as setStatus returns.
	 */
	private static final String PREFS_NAME = "com.MiraLor.Camilo_Echeverry.bestsong.Audioplayer_1587446136_e7920a64bd.PlaylistManager";

	private LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because onStartCommand and onDestroy read them on the main thread
	 * while onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by a CANCEL intent and never cleared in this class, so later LOAD and EXPAND intents
	 * handled by the same instance are reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so it outlives the service instance, which IntentService stops once its queue drains;
	 * callers share it through the getter and setter.
	 */
	private static Playlist currentPlaylist;
    
	public Audioplayer_1587446136_e7920a64bd_PlaylistManager()
	{
        super("Audioplayer_1587446136_e7920a64bd_PlaylistManager");
    }

    /**
     * Action and broadcast names are this prefix plus "action." or "broadcast." and a name;
     * receivers must match them exactly.
     */
    public static String getPrefix()
    {
    	return "com.MiraLor.Camilo_Echeverry.bestsong.Audioplayer_1587446136_e7920a64bd.PlaylistManager.";
    }
    
    /**
     * Passes an explicit max age of 0, which overrides the one-day default in onHandleIntent, so
     * the file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(context, Audioplayer_1587446136_e7920a64bd_PlaylistManager.class);
        intent.setAction(getPrefix() + "action.LOAD");
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);

        // If MAX_AGE_MILLISECS is positive, a playlist older than it is deemed stale.
        // Otherwise the playlist is always deemed fresh.
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        
        return intent;
    }

	/**
	 * These checks read the persisted value rather than the field, so they work from any
	 * ContextWrapper even when no service instance exists; the result is the last status written,
	 * which may be left over from an earlier run.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns null when the playlist is stale, not found, unreadable, cancelled or failed. On
	 * cancel the status is not changed here, so it stays LOADING for the caller to handle.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;
		
		Playlist pl = null;
		try
		{
			// Load the playlist
			long now = System.currentTimeMillis();
			// now is taken before load, so the time spent loading is not counted in the age.
			loader.load(this, filename);
			
			if (!loader.isCancelled() && !loader.hasError())
			{
				// Get the playlist from the loader
				long age = now - loader.timestamp;
				// With maxAge 86400000, a file stamped 90000000 ms before now has age 90000000 and
				// is STALE; a timestamp in the future gives a negative age, which is also STALE
				// unless maxAge is 0 or less.
				if (maxAge <= 0 || (age >= 0 && age <= maxAge))
				{
					// Only this fresh path hands the playlist to AudioService and returns it
					// non-null; every other path leaves pl null.
					pl = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(pl);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
			else if (loader.hasError())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return pl;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, for example a SAVE before any LOAD, or a missing filename yields
		// ERROR_SAVING and an ERROR broadcast instead of an exception.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		// Putting this loader in the shared field means a CANCEL arriving now marks it cancelled,
		// while onDestroy leaves it alone because status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;

		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			sendPlaylistSaved(filename);
		} catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// CANCEL is handled here on the main thread because onHandleIntent runs only after earlier
		// intents finish, which is too late to stop a running load or expand. The intent is still
		// passed to super and later reaches onHandleIntent, where it is ignored.
		if (intent != null && (getPrefix() + "action.CANCEL").equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			if (expander != null)
				expander.cancelAllAndReset();
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		// If saving playlist, cancelling is not an option
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
	
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancelAllAndReset();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		if ((getPrefix() + "action.LOAD").equals(action))
		{
			// LOADING is recorded before validation, so a missing filename goes from LOADING to
			// ERROR_LOADING, and sendError reports the latter.
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
			// By default load the playlist if it is less than one day (86400000 ms) old
			final long maxAge = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);
			
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation is checked first because a cancelled load returns null with the status
			// still LOADING and would otherwise be reported as PLAYLIST_NOT_LOADED.
			if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendError(filename, null);
			}
			else if (playlist != null)
			{
				// Broadcast PLAYLIST_LOADED
				if (playlist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is updated before the broadcast goes out, so a receiver that
					// calls getCurrentPlaylist gets the new playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
					broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
			else
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status name here is STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
				broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
				broadcaster.sendBroadcast(broadcastIntent);
			}
		}
		else if ((getPrefix() + "action.EXPAND").equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			// EXPAND works on whatever currentPlaylist holds, whether it came from a LOAD,
			// setCurrentPlaylist or an earlier expand.
			Playlist playlist = currentPlaylist;
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, null);
				return;
			}
			
			String playlistId = playlist.id;

			// All four ids must name string-array resources; each extra defaults to 0, which is
			// not a valid resource id, so getStringArray would throw.
			int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
			int descsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
			// An empty filename turns saving off, but a null filename with the flag set still
			// calls savePlaylist, which then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

			Playlist expandedPlaylist = null;
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendError(null, playlist.id);
				return;
			}
			else if (playlist != null)
			{
				Resources res = getResources();
				if (res != null)
				{
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander != null)
					{
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.title = playlist.title;
						expander.artist = playlist.artist;
						expander.description = playlist.description;
						expander.genre = playlist.genre;
						// The expander takes the id, name and metadata of the current playlist and
						// builds a new playlist from the four string arrays.
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
					}
				}
			}

			// A cancel during expansion takes precedence over any result, so the expanded playlist
			// is neither broadcast nor saved.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendError(null, playlistId);
			}
			else if (expandedPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService is told before the broadcast and the save; if a save follows, the
				// status moves on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
				AudioService.onPlaylistExpanded(expandedPlaylist);

				// Broadcast PLAYLIST_EXPANDED
				if (expandedPlaylist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}

				if (saveAfterExpanding)
					savePlaylist(expandedPlaylist, filename);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, playlistId);
			}
		}
		else if ((getPrefix() + "action.SAVE").equals(action))
		{
			// SAVING is set before savePlaylist validates, so a SAVE issued before any playlist
			// exists ends in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			
			String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
			savePlaylist(currentPlaylist, filename);
		}
		else if ((getPrefix() + "action.CANCEL").equals(action))
		{
			// Cancelling is handled in onStartCommand
		}
	}

	/**
	 * The field and the preference are updated together; sendError and the PLAYLIST_NOT_LOADED
	 * broadcast read the field, so setStatus must run before them.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus("STATUS", status);
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains("STATUS"))
			{
				// The stored text goes through valueOf, so it must be an exact constant name;
				// saveStatus writes only name() values.
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	private void saveStatus(String key, PlaylistStatus val)
	{
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, val.name());
				editor.commit();
			}
		}
	}

	/**
	 * The filename and playlist id extras are added only when non-null; STATUS carries the status
	 * just set, such as CANCELLED_EXPANDING.
	 */
	private void sendError(String filename, String playlistId)
	{
		// Broadcast ERROR
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void sendPlaylistSaved(String filename)
	{
		// Broadcast PLAYLIST_SAVED
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
