package com.MiraLor.Camilo_Echeverry.bestsong;

/**
 * The artist, album and year of a track's ID3v1 tag.
 */
public class TrackInfo {

    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
