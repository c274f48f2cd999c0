/*
 * Launcher activity that ties the grid, the playlist manager, the cache service and the track-info
 * lookup together. onCreate builds the grid adapter over items, registers for playlist broadcasts,
 * binds the cache service and starts loading the playlist. A NOT_LOADED broadcast starts an
 * expansion from resource arrays. A LOADED or EXPANDED broadcast refills the grid. A long press
 * sets the info fields, either from a fallback when offline or from a track response, then calls
 * composeInfoText and shows DIALOG_INFO.
 */
package com.MiraLor.Camilo_Echeverry.bestsong;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: shows the playlist's tracks in a grid, downloads a track on a tap and shows its
 * track info on a long press.
 */
@SuppressWarnings("deprecation")
public class Audioplayer_1587457692_25a19c8bf4 extends Activity {

    /**
     * This name goes to selectCache on every connection to the cache service.
     */
    private static final String CACHE_FILE_NAME = "audio_cache";
    /**
     * The load intent and the expand intent both get this file name.
     */
    private static final String PLAYLIST_FILE_NAME = "playlist";
    private static final String PLAYLIST_ID = "bestsong";
    private static final String PLAYLIST_NAME = "Best Song";
    private static final int SPAN_COUNT = 3;
    /**
     * Dialog ids shared with the helper classes that call showDialog and removeDialog with them.
     */
    static final int DIALOG_INFO = 2;
    static final int DIALOG_LOADING = 3;

    /**
     * These info fields are package-private so the helper classes can fill them; composeInfoText
     * reads the artist through description ones.
     */
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    boolean infoDialogShown;

    private String infoText = "";
    /**
     * Holds the running lookup; clearTrackRequest sets it back to null.
     */
    private TrackRequest trackRequest;
    /**
     * Stays null until the service connects and again after a disconnect; the tap handler checks
     * it.
     */
    private AudioCacheControl cacheControl;
    /**
     * Backing list of the adapter; showPlaylist replaces its whole content.
     */
    private final List<AudioItem> items = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The unchecked cast holds only if the bound service returns a LocalBinder wrapping an
            // AudioCacheControl.
            cacheControl = ((LocalBinder<AudioCacheControl>) service).getService();
            cacheControl.selectCache(CACHE_FILE_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheControl = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String prefix = Audioplayer_1587457692_25a19c8bf4_PlaylistManager.getActionPrefix();
            // Only NOT_LOADED is told apart. LOADED and EXPANDED both fall through to the else
            // branch and show the manager's current playlist.
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // An empty current playlist is set first, then the expand intent is started with
                // the four parallel resource arrays.
                Audioplayer_1587457692_25a19c8bf4_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_ID, PLAYLIST_NAME));
                startService(Audioplayer_1587457692_25a19c8bf4_PlaylistManager.createExpandIntent(context,
                        R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions,
                        R.array.playlist_track_types, PLAYLIST_FILE_NAME));
            } else {
                showPlaylist(Audioplayer_1587457692_25a19c8bf4_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before showTrackInfo. Otherwise isAvailable returns false and every long
        // press uses the offline fallback.
        ConnectivityUtil.init(getApplicationContext());
        setContentView(R.layout.activity_audioplayer);

        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_1, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final AudioItem item = items.get(position);
                ((TextView) holder.itemView).setText(item.title);
                holder.itemView.setOnClickListener(v -> {
                    // A tap before the service connects is ignored.
                    if (cacheControl != null) cacheControl.downloadIfMissing(item.url);
                });
                holder.itemView.setOnLongClickListener(v -> {
                    showTrackInfo(item);
                    // Returning true consumes the long press, so the click listener does not also
                    // fire.
                    return true;
                });
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        };
        final RecyclerView grid = findViewById(R.id.track_grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, SPAN_COUNT));
        grid.setAdapter(adapter);

        final String prefix = Audioplayer_1587457692_25a19c8bf4_PlaylistManager.getActionPrefix();
        final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        // The category is added so that broadcasts carrying CATEGORY_DEFAULT match; a filter
        // lacking an intent's category does not receive it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load is started, so a fast result broadcast is not
        // missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        // The load can finish before the service connects; the grid fills anyway and only taps
        // wait for the connection.
        startService(Audioplayer_1587457692_25a19c8bf4_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME));
    }

    @Override
    protected void onDestroy() {
        // Unbinding and unregistering undo the two registrations made in onCreate.
        unbindService(connection);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void showPlaylist(Playlist playlist) {
        items.clear();
        // A null playlist leaves the grid empty.
        if (playlist != null) items.addAll(playlist.items);
        adapter.notifyDataSetChanged();
    }

    private void showTrackInfo(AudioItem item) {
        showDialog(DIALOG_LOADING);
        // Offline, the fallback runs at once on the UI thread and removes the loading dialog
        // itself.
        if (!ConnectivityUtil.isAvailable()) {
            new ItemInfoFallback(this, item).run();
        } else {
            trackRequest = new TrackRequest(item.url, new TrackInfoRequestListener(this, item));
            trackRequest.start();
        }
    }

    /** Called on the request's thread; the outcome is shown on the UI thread. */
    static void onTrackResponse(Audioplayer_1587457692_25a19c8bf4 player, AudioItem item, TrackResponse response) {
        // A null or unsuccessful response gets the error toast. Both outcomes are posted to the UI
        // thread because they touch dialogs.
        if (response != null && response.success) {
            player.runOnUiThread(() -> new TrackInfoDialogListener(player, item).onTrackInfo(response.info));
        } else {
            player.runOnUiThread(new TrackInfoErrorToast(player));
        }
    }

    /** Composes the info dialog's text from the info fields that are not empty. */
    static void composeInfoText(Audioplayer_1587457692_25a19c8bf4 player) {
        final StringBuilder text = new StringBuilder();
        // labels and values are parallel arrays. For example, with only artist "X" and year "2001"
        // set, the text is the formatted artist label, a newline, then the formatted year label.
        final int[] labels = {R.string.info_artist, R.string.info_album, R.string.info_year,
                R.string.info_comment, R.string.info_description};
        final String[] values = {player.infoArtist, player.infoAlbum, player.infoYear,
                player.infoComment, player.infoDescription};
        for (int i = 0; i < labels.length; i++) {
            if (values[i] != null && values[i].length() > 0) {
                if (text.length() > 0) text.append('\n');
                // Each label resource receives its value as a format argument.
                text.append(player.getString(labels[i], values[i]));
            }
        }
        player.infoText = text.toString();
    }

    /** Drops the finished request. */
    static void clearTrackRequest(Audioplayer_1587457692_25a19c8bf4 player) {
        player.trackRequest = null;
    }

    /** Drops the last info dialog, so that showDialog(DIALOG_INFO) builds it with the new text. */
    static void removeInfoDialog(Audioplayer_1587457692_25a19c8bf4 player) {
        player.removeDialog(DIALOG_INFO);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog calls this only on the first show of an id. The title and text are therefore
        // read at that moment, which is why removeInfoDialog must run before new info is shown.
        if (id == DIALOG_INFO) {
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        } else if (id == DIALOG_LOADING) {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.loading));
            return dialog;
        }
        // Ids other than these two are passed to the superclass.
        return super.onCreateDialog(id);
    }
}
