/*
 * Holds the MediaPlayer of a track that has been prepared and is ready to start.
 */
package com.dalvaza.com;

import android.media.MediaPlayer;

/**
 * A track that {@link AudioLoader} has prepared: its player, ready to start.
 */
public class LoadedAudio {

    public final MediaPlayer player;

    LoadedAudio(MediaPlayer player) {
        this.player = player;
    }
}
