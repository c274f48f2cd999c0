/*
 * Drives AudioCacheService end to end against a local HTTP server, with AppHost running the
 * started services and recording local broadcasts. The tests cover downloading, cancelling and
 * deleting, refused downloads, and saving, loading, selecting and merging cache files. Each test
 * first selects the "main" cache and starts from an empty broadcast list.
 */
package com.MiraLor.Camilo_Echeverry.bestsong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Broadcast names such as DOWNLOADED or ERROR are appended to this prefix; extra keys are
	 * built the same way from the next one.
	 */
	private static final String BROADCAST = "com.MiraLor.Camilo_Echeverry.bestsong.AudioCache.broadcast.";
	private static final String EXTRA = "com.MiraLor.Camilo_Echeverry.bestsong.extra.";
	private HttpServer server;
	private AppHost host;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean slow = path.startsWith("/slow");
			exchange.getResponseHeaders().add("Content-Type", path.startsWith("/page") ? "text/html" : "audio/mpeg");
			// The path prefix picks the reply: "/missing" gets 404, "/page" is sent as text/html,
			// "/slow" declares 1 MiB, and any other path gets the 5 bytes "audio".
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, slow ? 1 << 20 : 5);
			try (OutputStream body = exchange.getResponseBody()) {
				// a slow track trickles in for ten seconds at most
				for (int i = 0; i < (slow ? 1024 : 1); i++) {
					body.write(slow ? new byte[1024] : "audio".getBytes());
					body.flush();
					// 1024 chunks of 1 KiB with 10 ms pauses keep a slow download running for up
					// to about ten seconds, long enough to cancel it.
					if (slow) Thread.sleep(10);
				}
			} catch (Exception e) {
				// the client went away
			}
		});
		server.start();
		host = new AppHost();
		host.listen(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED",
			BROADCAST + "ERROR", BROADCAST + "SAVED", BROADCAST + "LOADED", "autoplay");
		service = host.cacheService;
		service.selectCache("main");
		// Settling runs the work started by selecting "main", and the clear drops its broadcasts
		// so each test sees only its own.
		host.settle();
		host.received.clear();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	/**
	 * Sends an AudioCache action with a file name and the only-if-changed flag, then settles until
	 * no service remains.
	 */
	private void start(String action, String fileName, boolean onlyIfChanged) {
		host.app.startService(new Intent("com.MiraLor.Camilo_Echeverry.bestsong.AudioCache.action." + action, null, host.app, AudioCacheService.class)
			.putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "ONLY_IF_CHANGED", onlyIfChanged));
		host.settle();
	}

	/**
	 * A one-entry map whose path is "/music/" plus the key, for writing as a cache file.
	 */
	private static AudioCacheMap mapWith(String key, boolean downloaded) {
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.setPath(key, "/music/" + key);
		map.setDownloaded(key, downloaded);
		return map;
	}

	@Test
	public void downloadPutsTheFileInTheCacheAndSendsAutoplay() throws Exception {
		String url = url("a.mp3");
		PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		assertTrue(service.download(url, false, true, autoplay));
		// The item is QUEUED as soon as download returns, and the foreground notification is
		// already up.
		assertEquals(CacheItem.Status.QUEUED, service.getItem(url).status);
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		host.runUntil(() -> host.last(BROADCAST + "DOWNLOADED") != null);

		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
		assertTrue(service.isDownloaded(url));
		assertEquals("a.mp3", service.getFileName(url));
		assertEquals("audio", new String(Files.readAllBytes(new File(service.getPath(url)).toPath())));
		assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> "autoplay".equals(i.getAction())));

		// The file is already cached, so a download is not restarted; the ALREADY_IN_CACHE
		// broadcast carries the cached path as TO_PATH.
		assertTrue(service.downloadIfMissing(url));
		host.pump();
		assertEquals(service.getPath(url), host.last(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		// no download started, so the foreground notification stays down
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void cancelStopsARunningDownload() {
		String url = url("slow.mp3");
		service.downloadIfMissing(url);
		// Waiting for DOWNLOADING makes the cancel hit a transfer in progress.
		host.runUntil(() -> service.getItem(url).status == CacheItem.Status.DOWNLOADING);
		service.cancelDownload(url);
		host.runUntil(() -> service.getItem(url).status == CacheItem.Status.CANCELLED);
		host.settle();
		assertFalse(new File(service.getPath(url)).exists());
		// Neither the final file nor its ".part" file may be left behind.
		assertFalse(new File(service.getPath(url) + ".part").exists());
	}

	@Test
	public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
		String url = url("a.mp3");
		service.downloadIfMissing(url);
		host.runUntil(() -> service.isDownloaded(url));
		String path = service.getPath(url);
		assertTrue(service.deleteDownload(url));
		host.runUntil(() -> host.last(BROADCAST + "DELETED") != null);
		assertFalse(new File(path).exists());
		// Deleting keeps the entry, now READY.
		assertEquals(CacheItem.Status.READY, service.getItem(url).status);

		File busy = new File(service.getCacheDirectory(), "busy");
		// A directory with a file inside cannot be deleted, so the delete fails with an ERROR
		// broadcast while deleteDownload still returns true and the entry stays downloaded.
		assertTrue(new File(busy, "inside").mkdirs());
		AudioCacheService.getCacheMap("main").setPath("busy", busy.getPath());
		service.setDownloaded("busy", true);
		assertTrue(service.deleteDownload("busy"));
		host.runUntil(() -> host.last(BROADCAST + "ERROR") != null);
		assertEquals("unable to delete file " + busy.getPath(), host.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertTrue(service.isDownloaded("busy"));
	}

	@Test
	public void saveOnlyIfChangedWritesTheMapOnce() throws Exception {
		service.setStatus("k", CacheItem.Status.QUEUED);
		start("SAVE_CACHE", "", true);
		assertNotNull(host.last(BROADCAST + "SAVED"));
		assertEquals(CacheItem.Status.QUEUED, AudioCacheMap.load(host.app, "main").getStatus("k"));
		host.received.clear();
		// Nothing changed since the first save, so the second sends no SAVED.
		start("SAVE_CACHE", "", true);
		assertNull(host.last(BROADCAST + "SAVED"));
	}

	@Test
	public void loadReadsTheCurrentFileAndAMissingOneIsAnError() throws Exception {
		mapWith("k", true).save(host.app, "main");
		start("LOAD_CACHE", "main", false);
		assertNotNull(host.last(BROADCAST + "LOADED"));
		assertTrue(service.isDownloaded("k"));

		// With the file gone, loading sends ERROR and no LOADED.
		host.app.deleteFile("main");
		host.received.clear();
		start("LOAD_CACHE", "main", false);
		assertNull(host.last(BROADCAST + "LOADED"));
		assertNotNull(host.last(BROADCAST + "ERROR"));
	}

	@Test
	public void selectMergesFirstThenSavesTheOldAndLoadsTheNew() throws Exception {
		// A fresh host starts with empty static cache maps and no cache selected yet.
		AppHost fresh = new AppHost();
		fresh.cacheService.setStatus("collected", CacheItem.Status.QUEUED);
		// Entries set before any cache is selected are kept when "one" is selected.
		fresh.cacheService.selectCache("one");
		fresh.settle();
		assertTrue(fresh.cacheService.hasItem("collected"));

		mapWith("two's", true).save(fresh.app, "two");
		// Selecting "two" saves "one" with its entries, then replaces them with those read from
		// "two".
		fresh.cacheService.selectCache("two");
		fresh.settle();
		assertTrue(fresh.cacheService.isDownloaded("two's"));
		assertFalse(fresh.cacheService.hasItem("collected"));
		assertTrue(AudioCacheMap.load(fresh.app, "one").hasItem("collected"));
	}

	@Test
	public void mergeTakesAnotherFileOnce() throws Exception {
		mapWith("other's", true).save(host.app, "other");
		// Merging adds the file's entries and deletes the file, so the second merge starts no
		// service.
		service.mergeCache("other");
		host.settle();
		assertTrue(service.isDownloaded("other's"));
		assertFalse(host.app.getFileStreamPath("other").exists());

		service.mergeCache("other");
		assertNull(shadowOf(host.app).peekNextStartedService());
	}

	@Test
	public void downloadOfAnotherCacheFileIsRecordedThere() throws Exception {
		String url = url("a.mp3");
		service.downloadIfMissing(url);
		// The download started under "main" finishes after the switch, and its result is written
		// to "main"'s file, not to the current map.
		service.selectCache("next");
		host.runUntil(() -> host.last(BROADCAST + "DOWNLOADED") != null);
		host.settle();
		assertTrue(AudioCacheMap.load(host.app, "main").isDownloaded(url));
		assertFalse(service.hasItem(url));
	}

	@Test
	public void refusedDownloadsEndInError() {
		for (String name : new String[] {"missing.mp3", "page.mp3"}) {
			String url = url(name);
			service.downloadIfMissing(url);
			host.runUntil(() -> service.getItem(url).status == CacheItem.Status.ERROR);
			assertFalse(new File(service.getPath(url)).exists());
		}
		// page.mp3 ran last, so the last ERROR names its text/html content type.
		assertTrue(host.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));

		// Without an active network the download is refused at once and no foreground notification
		// is raised.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(service.downloadIfMissing(url("b.mp3")));
		assertNull(shadowOf(service).getLastForegroundNotification());
	}
}
