/*
 * A mutable track record, built from playlist resource arrays or a saved playlist; its URL keys
 * downloads and cache entries.
 */
package com.MiraLor.Camilo_Echeverry.bestsong;

/**
 * One track of a playlist.
 */
public class AudioItem {

    public String url;
    public String title;
    public String description;
    public String trackType;

    public AudioItem(String url, String title, String description, String trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
