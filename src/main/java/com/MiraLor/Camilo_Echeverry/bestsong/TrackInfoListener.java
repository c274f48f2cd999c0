/*
 * Callback given a track's parsed ID3v1 info, or null without a tag.
 */
package com.MiraLor.Camilo_Echeverry.bestsong;

public interface TrackInfoListener {

    void onTrackInfo(TrackInfo info);
}
