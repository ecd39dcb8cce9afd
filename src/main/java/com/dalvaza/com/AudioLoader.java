/*
 * Starts asynchronous preparation and answers through the listener: a prepared player on success,
 * or a status message followed by null on failure.
 */
package com.dalvaza.com;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Prepares a {@link MediaPlayer} for a track without blocking the calling thread; the listener
 * hears on that thread's looper.
 */
public class AudioLoader {

    public interface AudioLoaderListener {
        /** The prepared audio, or null when it can't be loaded. */
        void onAudioLoaded(LoadedAudio audio);

        /** Why loading failed: -1 when the source can't be opened, -3 when the player reports an error. */
        void onStatusChanged(String message, int code);
    }

    private final Context context;

    public AudioLoader(Context context) {
        this.context = context;
    }

    public void load(AudioItem item, AudioLoaderListener listener) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(item.path);
        } catch (IOException | RuntimeException e) {
            player.release();
            listener.onStatusChanged(context.getString(R.string.unable_to_open_track, item.path), -1);
            // The message always comes before the null, so a listener can store it and show it
            // when the null arrives.
            listener.onAudioLoaded(null);
            return;
        }
        // The prepared player goes to the listener, which from then on is responsible for
        // releasing it.
        player.setOnPreparedListener(prepared -> listener.onAudioLoaded(new LoadedAudio(prepared)));
        player.setOnErrorListener((failed, what, extra) -> {
            failed.release();
            listener.onStatusChanged(context.getString(R.string.player_error, item.path, what), -3);
            listener.onAudioLoaded(null);
            return true;
        });
        player.prepareAsync();
    }
}
