/*
 * Robolectric tests that drive the player activity through its real start-up and its grid of
 * tracks. The first test checks that the first start builds and saves a "playlist" file and that a
 * later start loads it back. The other tests check that a tap hands a download to FileDownloader,
 * that a long press fetches track info from a local HTTP server or falls back when offline, and
 * that the column count follows screen width. The manager's static current playlist persists
 * between activity instances, so tests clear it before relying on a load from file.
 */
package com.MiraLor.Camilo_Echeverry.bestsong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {

    /**
     * Expected grid titles, in order, for the playlist the activity sets up when no saved file
     * exists yet.
     */
    private static final List<String> TITLES = Arrays.asList("Track One", "Track Two", "Track Three");
    /**
     * Only the long-press test creates a server; it stays null elsewhere, so stopServer skips it.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    private static ActivityController<Audioplayer_1587457692_25a19c8bf4> start() {
        // setup() takes the activity through create, start and resume, so the grid is laid out
        // when this returns.
        return Robolectric.buildActivity(Audioplayer_1587457692_25a19c8bf4.class).setup();
    }

    private static RecyclerView grid(ActivityController<Audioplayer_1587457692_25a19c8bf4> player) {
        return player.get().findViewById(R.id.track_grid);
    }

    private static List<String> titles(RecyclerView grid) {
        List<String> titles = new ArrayList<>();
        // Counts only attached child views, which covers all three tracks here; each child must be
        // a TextView or the cast fails.
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    @Test
    public void firstStartExpandsAndSavesNextStartLoads() {
        AppHost host = new AppHost();
        ActivityController<Audioplayer_1587457692_25a19c8bf4> first = start();
        host.settle();
        assertEquals(TITLES, titles(grid(first)));
        // The saved file named "playlist" in app storage shows that the expanded list was written
        // out.
        assertTrue(Arrays.asList(host.app.fileList()).contains("playlist"));

        first.destroy();
        // Clearing the static current playlist makes the next start read the file instead of
        // reusing the list left in memory.
        Audioplayer_1587457692_25a19c8bf4_PlaylistManager.setCurrentPlaylist(null);
        ActivityController<Audioplayer_1587457692_25a19c8bf4> next = start();
        host.settle();
        // FRESH proves the second start took the load-from-file path, not another expansion.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1587457692_25a19c8bf4_PlaylistManager.readStatus(host.app));
        assertEquals(TITLES, titles(grid(next)));
    }

    @Test
    public void tapAsksTheServiceForTheDownload() {
        AppHost host = new AppHost();
        ActivityController<Audioplayer_1587457692_25a19c8bf4> player = start();
        host.settle();
        // Child 1 is the second track, so the expected source URL ends in track2.mp3.
        grid(player).getChildAt(1).performClick();
        Intent started = shadowOf(host.app).peekNextStartedService();
        assertEquals(FileDownloader.class.getName(), started.getComponent().getClassName());
        assertEquals("http://localhost:8000/track2.mp3",
                started.getStringExtra("com.MiraLor.Camilo_Echeverry.bestsong.extra.FROM_URI"));
    }

    @Test
    public void longPressShowsTrackInfo() throws Exception {
        AppHost host = new AppHost();
        // The TAG marker sits 128 bytes before the end of the 140-byte body, and every byte not
        // written stays zero.
        byte[] body = new byte[140];
        put(body, 12, "TAG");
        put(body, 15, "Tagged Title");
        put(body, 45, "Some Artist");
        put(body, 75, "Some Album");
        put(body, 105, "1999");
        // Binding to port 0 lets the system pick a free port, read back when building the base
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tag.mp3", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/gone.mp3", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Playlist playlist = new Playlist("test", "Test");
        playlist.items.add(new AudioItem(base + "/tag.mp3", "Tagged", "With a tag", "audio/mpeg"));
        playlist.items.add(new AudioItem(base + "/gone.mp3", "Gone", "Not there", "audio/mpeg"));
        // Saving under "playlist" before start makes the activity load this two-item list instead
        // of the default one.
        new Playlist.PlaylistLoader(playlist).save(host.app, "playlist");
        RecyclerView grid = grid(start());
        host.settle();

        grid.getChildAt(0).performLongClick();
        // Long press first shows a ProgressDialog; the info dialog replaces it once the fetch
        // completes.
        host.runUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tagged", shadowOf(info).getTitle().toString());
        String message = shadowOf(info).getMessage().toString();
        assertTrue(message, message.contains("Some Artist") && message.contains("Some Album")
                && message.contains("1999") && message.contains("With a tag"));

        grid.getChildAt(1).performLongClick();
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("unable to get track info", ShadowToast.getTextOfLatestToast());

        // With no active network the info dialog appears at once, with no progress step, and holds
        // only the stored description.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        grid.getChildAt(0).performLongClick();
        info = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(info instanceof ProgressDialog);
        message = shadowOf(info).getMessage().toString();
        assertEquals("Tagged", shadowOf(info).getTitle().toString());
        assertTrue(message, message.contains("With a tag") && !message.contains("Artist"));
    }

    private static void put(byte[] bytes, int offset, String text) {
        // Copies text.length() bytes, which matches getBytes() here because every string is ASCII.
        System.arraycopy(text.getBytes(), 0, bytes, offset, text.length());
    }

    @Test
    public void widerGridGetsMoreColumns() {
        new AppHost();
        int narrow = spanCount(start());
        // New qualifiers only apply to activities built afterwards, so the narrow count was read
        // first.
        RuntimeEnvironment.setQualifiers("w800dp-h400dp-land");
        ActivityController<Audioplayer_1587457692_25a19c8bf4> player = start();
        int wide = spanCount(player);
        // reference width 400 px over 3 columns: 133 px; 800 px / 6 comes closest
        assertEquals(3, narrow);
        assertEquals(6, wide);

        // attached again, the grid keeps its count
        RecyclerView grid = grid(player);
        ViewGroup content = (ViewGroup) grid.getParent();
        // Detach and re-add run the grid's attach handling again without rebuilding the activity.
        content.removeView(grid);
        content.addView(grid);
        assertEquals(6, spanCount(player));
    }

    private static int spanCount(ActivityController<Audioplayer_1587457692_25a19c8bf4> player) {
        // Assumes the grid's layout manager is a GridLayoutManager; any other type fails the cast.
        return ((GridLayoutManager) grid(player).getLayoutManager()).getSpanCount();
    }
}
