package com.MiraLor.Camilo_Echeverry.bestsong;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * Fetches a track over HTTP on its own thread and keeps the last 128 bytes of the body, where an
 * ID3v1 tag sits. Every request ends in exactly one onResponse; a failure is reported with onError
 * just before it.
 */
public class TrackRequest {

    public interface Listener {
        void onResponse(TrackResponse response);

        void onError(String message, int code);
    }

    static final int ERROR_CONNECTION = -1;
    static final int ERROR_STATUS = -3;
    static final int TAIL_SIZE = 128;
    private static final int TIMEOUT_MILLISECS = 15000;

    private final String url;
    private final Listener listener;
    private boolean started;

    public TrackRequest(String url, Listener listener) {
        this.url = url;
        this.listener = listener;
    }

    /**
     * Starts the request; later calls do nothing.
     */
    public synchronized void start() {
        if (!started) {
            started = true;
            new Thread(this::run, "TrackRequest").start();
        }
    }

    private void run() {
        byte[] tail = null;
        String error = null;
        int code = 0;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            final int status = connection.getResponseCode();
            if (status >= 400) {
                error = "HTTP " + status;
                code = ERROR_STATUS;
            } else {
                try (InputStream in = connection.getInputStream()) {
                    tail = readTail(in);
                }
            }
        } catch (IOException | RuntimeException e) {
            error = String.valueOf(e.getMessage());
            code = ERROR_CONNECTION;
        } finally {
            if (connection != null) connection.disconnect();
        }
        if (error != null) {
            listener.onError(error, code);
            tail = null;
        }
        listener.onResponse(new TrackResponse(error == null, tail));
    }

    /**
     * Reads the stream to its end and returns its last TAIL_SIZE bytes (fewer for a shorter body).
     */
    static byte[] readTail(InputStream in) throws IOException {
        final byte[] buffer = new byte[8192];
        final byte[] tail = new byte[TAIL_SIZE];
        int length = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            if (n >= TAIL_SIZE) {
                System.arraycopy(buffer, n - TAIL_SIZE, tail, 0, TAIL_SIZE);
                length = TAIL_SIZE;
            } else {
                final int keep = Math.min(length, TAIL_SIZE - n);
                System.arraycopy(tail, length - keep, tail, 0, keep);
                System.arraycopy(buffer, 0, tail, keep, n);
                length = keep + n;
            }
        }
        return Arrays.copyOf(tail, length);
    }
}
