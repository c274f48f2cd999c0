package com.MiraLor.Camilo_Echeverry.bestsong;

import java.nio.charset.StandardCharsets;

/**
 * The outcome of a TrackRequest: whether it succeeded and the ID3v1 tag found at the end of the
 * bytes it kept ("TAG", title 30, artist 30, album 30, year 4, ...), or null info without one.
 */
public class TrackResponse {

    private static final int TAG_SIZE = 128;

    final boolean success;
    final TrackInfo info;

    TrackResponse(boolean success, byte[] tail) {
        this.success = success;
        this.info = parseTag(tail);
    }

    static TrackInfo parseTag(byte[] bytes) {
        if (bytes == null || bytes.length < TAG_SIZE) return null;
        final int start = bytes.length - TAG_SIZE;
        if (bytes[start] != 'T' || bytes[start + 1] != 'A' || bytes[start + 2] != 'G') return null;
        return new TrackInfo(text(bytes, start + 33, 30), text(bytes, start + 63, 30), text(bytes, start + 93, 4));
    }

    /**
     * The field up to its first NUL, without trailing spaces.
     */
    private static String text(byte[] bytes, int offset, int length) {
        int end = offset;
        while (end < offset + length && bytes[end] != 0) end++;
        while (end > offset && bytes[end - 1] == ' ') end--;
        return new String(bytes, offset, end - offset, StandardCharsets.ISO_8859_1);
    }
}
