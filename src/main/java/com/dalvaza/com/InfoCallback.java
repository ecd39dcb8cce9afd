/*
 * Receives the TrackInfo that has been read for a track.
 */
package com.dalvaza.com;

/**
 * Hears the track info that was read for a track.
 */
public interface InfoCallback {

    void onTrackInfoLoaded(TrackInfo trackInfo);
}
