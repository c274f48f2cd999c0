/*
 * Parameterized tests running the same service scenarios against two playlist manager classes,
 * reached only by reflection through call(). Actions and broadcasts take each manager's own
 * prefix, while extra keys share the fixed prefix X. The host listens for every broadcast before
 * each test, and run() starts intents and then reads the manager's status. The scenarios cover
 * load outcomes, expansion from resource arrays with a save, saving, and cancelling a load that is
 * still queued behind a save.
 */
package com.MiraLor.Camilo_Echeverry.bestsong;

import static com.MiraLor.Camilo_Echeverry.bestsong.PlaylistStatus.*;
import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameter;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Stream;

/** Both playlist managers' jobs, run by the host; one parameter per manager. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys take this one prefix for both managers, unlike action and broadcast names.
     */
    private static final String X = "com.MiraLor.Camilo_Echeverry.bestsong.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each row pairs a manager class with its action prefix; the two classes expose that
        // prefix through differently named getters.
        return List.of(new Object[][]{
            {Audioplayer_1587457692_25a19c8bf4_PlaylistManager.class, Audioplayer_1587457692_25a19c8bf4_PlaylistManager.getActionPrefix()},
            {Audioplayer_1587446136_e7920a64bd_PlaylistManager.class, Audioplayer_1587446136_e7920a64bd_PlaylistManager.getPrefix()}});
    }

    @Parameter(0)
    public Class<?> type;
    @Parameter(1)
    public String prefix;
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        // Registering every broadcast up front lets extra() read the latest one of any kind.
        for (String b : List.of("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
            host.listen(prefix + "broadcast." + b);
        }
    }

    @Test
    public void loadFreshFile() throws Exception {
        new Playlist.PlaylistLoader(playlist("a", "b")).save(host.app, "f");
        assertEquals(FRESH, run(load("f")));
        assertEquals("p1", extra("PLAYLIST_LOADED", "PLAYLIST_ID"));
        assertEquals(List.of("a", "b"), titles());
    }

    @Test
    public void loadMissingStaleOrUnreadableFile() throws Exception {
        // saved 25 hours ago: stale under the one-day default of a LOAD without a max age
        Files.writeString(host.app.getFileStreamPath("stale").toPath(), "{\"timestamp\":" + (System.currentTimeMillis() - 90000000L) + ",\"items\":[]}");
        Files.writeString(host.app.getFileStreamPath("bad").toPath(), "not a playlist");
        notLoaded(NOT_FOUND, load("missing"));
        // Built with intent(), which sets only FILENAME, so no max age is passed and the one-day
        // default applies.
        notLoaded(STALE, intent("LOAD", "stale"));
        notLoaded(ERROR_LOADING, load("bad"));
        // After three failed loads the manager reports itself idle.
        assertEquals(false, call("isLoadingOrExpanding", host.app));
    }

    @Test
    public void expandFromArraysSaveAndLoadBack() throws Exception {
        Intent expand = intent("EXPAND", "e").putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(X + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        assertEquals(ERROR_EXPANDING, run(expand)); // no current playlist
        assertEquals("ERROR_EXPANDING", extra("ERROR", "STATUS"));

        // With no titles, playlist() returns an empty playlist "p1" to expand into.
        call("setCurrentPlaylist", playlist());
        assertEquals(SAVED, run(expand));
        assertEquals("p1", extra("PLAYLIST_EXPANDED", "PLAYLIST_ID"));
        List<String> expanded = titles();
        // The audio service must share the very same playlist object, not a copy.
        assertSame(call("getCurrentPlaylist"), AudioService.playlist);
        assertEquals(List.of(host.app.getResources().getStringArray(R.array.playlist_titles)), expanded);

        // The cast passes a single null argument; without it the varargs array itself would be
        // null and invoke would get no arguments.
        call("setCurrentPlaylist", (Object) null);
        assertEquals(FRESH, run(load("e")));
        assertEquals(expanded, titles());
    }

    @Test
    public void saveCurrentPlaylist() throws Exception {
        call("setCurrentPlaylist", playlist("a"));
        // A SAVE with a null filename fails and reports ERROR_SAVING in the ERROR broadcast.
        assertEquals(ERROR_SAVING, run(intent("SAVE", null)));
        assertEquals("ERROR_SAVING", extra("ERROR", "STATUS"));

        assertEquals(SAVED, run(intent("SAVE", "s")));
        assertEquals("s", extra("PLAYLIST_SAVED", "FILENAME"));
        assertTrue(host.app.getFileStreamPath("s").length() > 0);
    }

    @Test
    public void cancelReachesQueuedLoad() throws Exception {
        new Playlist.PlaylistLoader(playlist("a")).save(host.app, "f");
        // The current list "b" differs from the file's "a", so the final titles show whether the
        // load replaced it.
        call("setCurrentPlaylist", playlist("b"));
        // a SAVE into a named pipe holds the worker until the pipe is read, so LOAD stays queued
        assertEquals(0, new ProcessBuilder("mkfifo", host.app.getFileStreamPath("pipe").getPath()).start().waitFor());
        // Order matters: SAVE blocks the worker, LOAD queues behind it, and CANCEL arrives while
        // LOAD is still waiting.
        host.app.startService(intent("SAVE", "pipe"));
        host.app.startService(load("f"));
        host.app.startService(intent("CANCEL", null));
        // Waits until the save is running, meaning the worker is stuck writing to the pipe.
        host.runUntil(() -> (Boolean) call("isSavingOrExpanding", host.app));
        try (InputStream in = host.app.openFileInput("pipe")) {
            // Reading to end of stream unblocks the writer, and end of stream comes only when the
            // save closes the pipe.
            while (in.read() >= 0) {
            }
        }
        // With no new intents, run() only lets the queued work finish and reads the status.
        assertEquals(CANCELLED_LOADING, run());
        // The ERROR broadcast carries the filename of the load that was cancelled.
        assertEquals("f", extra("ERROR", "FILENAME"));
        // the running save finished; the cancelled load replaced nothing
        assertEquals("pipe", extra("PLAYLIST_SAVED", "FILENAME"));
        assertEquals(List.of("b"), titles());
    }

    private void notLoaded(PlaylistStatus expected, Intent load) {
        assertEquals(expected, run(load));
        assertEquals(expected.name(), extra("PLAYLIST_NOT_LOADED", "STATUS"));
    }

    /** Starts the intents, runs them to the end, returns readStatus. */
    private Object run(Intent... intents) {
        for (Intent intent : intents) {
            host.app.startService(intent);
        }
        host.settle();
        return call("readStatus", host.app);
    }

    /** Calls the manager's static method of that name. */
    private Object call(String name, Object... args) {
        try {
            // Takes the first declared method with that name, ignoring parameter types, and
            // invokes it with a null receiver because it is static; an unknown name throws
            // NoSuchElementException, which the catch does not wrap.
            return Stream.of(type.getDeclaredMethods()).filter(m -> m.getName().equals(name)).findFirst().get().invoke(null, args);
        } catch (ReflectiveOperationException e) {
            // Reflective failures, including exceptions thrown inside the method, surface as
            // assertion failures.
            throw new AssertionError(e);
        }
    }

    private Intent load(String filename) {
        return (Intent) call("createLoadIntent", host.app, filename);
    }

    private Intent intent(String action, String filename) {
        // The class argument makes this an explicit intent for the manager under test.
        return new Intent(prefix + "action." + action, null, host.app, type).putExtra(X + "FILENAME", filename);
    }

    private String extra(String broadcast, String extra) {
        return host.last(prefix + "broadcast." + broadcast).getStringExtra(X + extra);
    }

    private static Playlist playlist(String... titles) {
        // Every test playlist has id "p1", which the PLAYLIST_ID assertions expect.
        Playlist playlist = new Playlist("p1", "Best");
        for (String title : titles) {
            // Each title also serves as the item's URI, with empty description and type.
            playlist.items.add(new AudioItem(title, title, "", ""));
        }
        return playlist;
    }

    private List<String> titles() {
        return ((Playlist) call("getCurrentPlaylist")).items.stream().map(item -> item.title).toList();
    }
}
