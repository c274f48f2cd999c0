/*
 * Runs on one IntentService worker thread, one request at a time. Cancels are marked in
 * cancelledUrls on the main thread. For a download request, the worker reports CANCELLED for a
 * marked URL and DOWNLOADED for an existing target when OVERWRITE is off. Otherwise it broadcasts
 * DOWNLOADING, streams into TO_PATH plus ".part" with PROGRESS every 64 KiB, then renames the part
 * file to the target.
 */
package com.MiraLor.Camilo_Echeverry.bestsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL per intent into a temporary file beside TO_PATH and moves it into place when
 * complete. Every broadcast carries the request's extras back. CANCEL is handled in
 * onStartCommand on the main thread, so it reaches a download that is queued, or running, where
 * it stops after the buffer being read.
 */
@SuppressWarnings("deprecation")
public class FileDownloader extends IntentService {
	private static final String EXTRA = "com.MiraLor.Camilo_Echeverry.bestsong.extra.";
	private static final String BROADCAST = "com.MiraLor.Camilo_Echeverry.bestsong.FileDownloader.broadcast.";
	private static final String ACTION_CANCEL = "com.MiraLor.Camilo_Echeverry.bestsong.FileDownloader.action.CANCEL";
	/** Bytes between two PROGRESS broadcasts. */
	private static final long PROGRESS_STEP = 64 * 1024;

	/**
	 * Written on the main thread, read on the worker. A URL stays here until the cancel intent
	 * itself is handled, after every download queued before it.
	 */
	private final Set<String> cancelledUrls = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	private LocalBroadcastManager broadcastManager;

	public FileDownloader () {
		super("FileDownloader");
	}

	@Override
	public void onCreate () {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// The URL is marked before super queues the intent, so the worker's read loop sees the
		// cancel even mid-download.
		if (intent!=null && ACTION_CANCEL.equals(intent.getAction()) && intent.hasExtra(EXTRA + "FROM_URI"))
			cancelledUrls.add(intent.getStringExtra(EXTRA + "FROM_URI"));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent (Intent intent) {
		if (intent==null)
			return;

		final String url = intent.getStringExtra(EXTRA + "FROM_URI");
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// Once the mark is removed, a later request for the same URL downloads normally.
			cancelledUrls.remove(url);
			return;
		}

		if (cancelledUrls.contains(url)) {
			broadcast(intent, "CANCELLED");
			return;
		}

		final File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		// An existing target counts as done without any network access unless OVERWRITE is set.
		if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
			broadcast(intent, "DOWNLOADED");
			return;
		}

		broadcast(intent, "DOWNLOADING");
		// Writing to the part file keeps a partial download away from TO_PATH.
		final File temp = new File(target.getPath() + ".part");
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept!=null)
				conn.setRequestProperty("Accept", accept);

			int code = conn.getResponseCode();
			// Any 4xx or 5xx status is turned into an IOException, so it ends as an ERROR
			// broadcast.
			if (code>=400)
				throw new IOException("HTTP " + code + " " + conn.getResponseMessage());

			String type = conn.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (type!=null && refused!=null)
				for (String refusedType : refused)
					if (type.toLowerCase().startsWith(refusedType))
						throw new IOException("refused content type " + type);

			// This is -1 when the server sends no length, and it is passed on unchanged as
			// TOTAL_BYTES.
			long total = conn.getContentLengthLong();
			long soFar = 0;
			long reported = 0;
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
				byte[] buffer = new byte[8192];
				// The cancel check comes after each read, so the chunk read when a cancel is seen
				// is never written.
				for (int n; (n = in.read(buffer))>0 && !cancelledUrls.contains(url); ) {
					out.write(buffer, 0, n);
					soFar += n;
					// With full 8192-byte reads, the first PROGRESS goes out at 65536 bytes (eight
					// reads) and the next at 131072. Shorter reads report at the first total at
					// least 65536 past the last report.
					if (soFar - reported>=PROGRESS_STEP) {
						reported = soFar;
						// A copy is used so the progress extras do not stay on the request intent
						// used by later broadcasts.
						broadcast(new Intent(intent)
							.putExtra(EXTRA + "PROGRESS_BYTES", soFar)
							.putExtra(EXTRA + "TOTAL_BYTES", total), "PROGRESS");
					}
				}
			}

			if (cancelledUrls.contains(url)) {
				temp.delete();
				broadcast(intent, "CANCELLED");
			} else if (temp.renameTo(target)) {
				broadcast(intent, "DOWNLOADED");
			} else {
				// A failed rename is turned into ERROR through the catch block below, which also
				// deletes the part file.
				throw new IOException("unable to move " + temp + " to " + target);
			}
		} catch (IOException e) {
			temp.delete();
			// A read that fails after a cancel still reports CANCELLED rather than ERROR.
			if (cancelledUrls.contains(url))
				broadcast(intent, "CANCELLED");
			else
				broadcast(new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()), "ERROR");
		} finally {
			if (conn!=null)
				conn.disconnect();
		}
	}

	private void broadcast (Intent request, String name) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras are copied onto every broadcast, so receivers can match on FROM_URI
		// and TO_PATH.
		intent.putExtras(request);
		broadcastManager.sendBroadcast(intent);
	}
}
