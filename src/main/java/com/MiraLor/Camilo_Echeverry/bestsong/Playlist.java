package com.MiraLor.Camilo_Echeverry.bestsong;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A named list of tracks with the settings the playlist managers copy between playlists.
 */
public class Playlist {

    public String id;
    public String name;
    public String title;
    public String artist;
    public String description;
    public String genre;
    public boolean autofixDescriptions;
    public boolean jukeboxUseSafExtUri;
    public int options;
    public int flags;
    public final List<AudioItem> items = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Loads a playlist from, or saves one to, an app-private file. The file holds one JSON object:
     * the playlist fields (null texts left out), "timestamp" (ms since the epoch when saved) and
     * "items", an array of objects with url, title, description and trackType.
     */
    public static class PlaylistLoader {

        public enum State { PENDING, RUNNING, FINISHED, CANCELLED, ERROR }

        private static final AtomicReferenceFieldUpdater<PlaylistLoader, State> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, State.class, "state");

        /**
         * Another thread may set CANCELLED at any time. The loader moves on only by compare-and-set,
         * so a cancel is never overwritten.
         */
        public volatile State state = State.PENDING;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasError() {
            return state == State.ERROR;
        }

        /**
         * A missing file throws FileNotFoundException and a failed read IOException. Content that
         * is not a playlist sets ERROR without a throw. A cancel stops the load between items.
         */
        public void load(Context context, String filename) throws IOException {
            if (!STATE.compareAndSet(this, State.PENDING, State.RUNNING)) {
                return;
            }
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                STATE.compareAndSet(this, State.RUNNING, State.ERROR);
                throw e;
            }
            try {
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                final Playlist loaded = new Playlist(json.optString("id", null), json.optString("name", null));
                loaded.title = json.optString("title", null);
                loaded.artist = json.optString("artist", null);
                loaded.description = json.optString("description", null);
                loaded.genre = json.optString("genre", null);
                loaded.autofixDescriptions = json.optBoolean("autofixDescriptions");
                loaded.jukeboxUseSafExtUri = json.optBoolean("jukeboxUseSafExtUri");
                loaded.options = json.optInt("options");
                loaded.flags = json.optInt("flags");
                final long savedAt = json.getLong("timestamp");
                final JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    final JSONObject item = array.getJSONObject(i);
                    loaded.items.add(new AudioItem(item.optString("url", null), item.optString("title", null),
                            item.optString("description", null), item.optString("trackType", null)));
                }
                timestamp = savedAt;
                playlist = loaded;
                STATE.compareAndSet(this, State.RUNNING, State.FINISHED);
            } catch (JSONException e) {
                STATE.compareAndSet(this, State.RUNNING, State.ERROR);
            }
        }

        /**
         * The playlist loaded, or the one given to be saved. The context is not used.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist with the current time as its timestamp, replacing the file. A save
         * runs to the end even if cancelled.
         */
        public void save(Context context, String filename) throws IOException {
            STATE.compareAndSet(this, State.PENDING, State.RUNNING);
            final long now = System.currentTimeMillis();
            try {
                final JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject()
                            .put("url", item.url)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("trackType", item.trackType));
                }
                final JSONObject json = new JSONObject()
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("title", playlist.title)
                        .put("artist", playlist.artist)
                        .put("description", playlist.description)
                        .put("genre", playlist.genre)
                        .put("autofixDescriptions", playlist.autofixDescriptions)
                        .put("jukeboxUseSafExtUri", playlist.jukeboxUseSafExtUri)
                        .put("options", playlist.options)
                        .put("flags", playlist.flags)
                        .put("timestamp", now)
                        .put("items", array);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
            } catch (IOException | JSONException e) {
                STATE.compareAndSet(this, State.RUNNING, State.ERROR);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            timestamp = now;
            STATE.compareAndSet(this, State.RUNNING, State.FINISHED);
        }
    }

    /**
     * Builds a playlist from parallel arrays of files, titles, descriptions and track types. The
     * settings the managers copy over are the playlist's own fields.
     */
    public static class PlaylistExpander extends Playlist {

        private final AtomicReference<PlaylistLoader.State> state = new AtomicReference<>(PlaylistLoader.State.PENDING);

        public PlaylistExpander(String id, String name) {
            super(id, name);
        }

        public boolean isPending() {
            return state.get() == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state.get() == PlaylistLoader.State.RUNNING;
        }

        public boolean isCancelled() {
            return state.get() == PlaylistLoader.State.CANCELLED;
        }

        /**
         * Stops the expansion between items and drops its result: toPlaylist then returns null.
         * Safe to call from any thread.
         */
        public void cancelAllAndReset() {
            state.set(PlaylistLoader.State.CANCELLED);
        }

        /**
         * Adds one item per file. Where titles, descriptions or trackTypes is shorter than files,
         * the missing text is "".
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state.compareAndSet(PlaylistLoader.State.PENDING, PlaylistLoader.State.RUNNING)) {
                for (int i = 0; i < files.length; i++) {
                    if (isCancelled()) {
                        return this;
                    }
                    items.add(new AudioItem(files[i], textAt(titles, i), textAt(descriptions, i), textAt(trackTypes, i)));
                }
                state.compareAndSet(PlaylistLoader.State.RUNNING, PlaylistLoader.State.FINISHED);
            }
            return this;
        }

        /**
         * The expanded playlist, or null if cancelled.
         */
        public Playlist toPlaylist() {
            return isCancelled() ? null : this;
        }

        private static String textAt(String[] texts, int i) {
            return texts != null && i < texts.length ? texts[i] : "";
        }
    }
}
