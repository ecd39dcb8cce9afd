/*
 * Loads the intent's track through AudioLoader and plays it on the main thread; the nested
 * listener classes write into the activity's package-private fields, and the static helpers let
 * them change its views. Track info is read on a background thread or, for paths that are not
 * absolute, built from the item alone; the result fills the info fields and then dialog 2, while
 * dialog 3 shows progress. A time-out posted on the main-looper handler reports failure unless a
 * result removes it first.
 */
package com.dalvaza.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The player screen, the app's start. Opened with a VIEW intent whose data is a track (a file or a
 * URL), it loads the track, plays it, and shows the track's info on request.
 */
public class AudioplayerActivity extends Activity {

    /** How long reading a track's info may take before the request gives up. */
    private static final long INFO_TIMEOUT_MILLIS = 10000;

    /**
     * Set by AudioLoadListener before the null result arrives, and shown by playLoadedAudio.
     */
    String loadError = "";
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoYear = "";
    String infoComment = "";
    String infoPath = "";
    boolean infoReady;

    /**
     * Carries the time-out and the info thread's results onto the main thread; onDestroy clears
     * everything posted to it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AudioItem item;
    LoadedAudio audio;
    private Runnable infoTimeout;
    private TextView statusView;
    private TextView infoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        statusView = findViewById(R.id.status);
        infoView = findViewById(R.id.info);
        findViewById(R.id.info_button).setOnClickListener(view -> showTrackInfo());
        Uri track = getIntent().getData();
        if (track != null) {
            String title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
            String path = "file".equals(track.getScheme()) ? track.getPath() : track.toString();
            item = new AudioItem(title != null ? title : track.getLastPathSegment(), path, "", "");
            ((TextView) findViewById(R.id.title)).setText(item.title);
            new AudioLoader(this).load(item, new AudioLoadListener(this, item));
        }
    }

    @Override
    protected void onDestroy() {
        // Drops a pending time-out and any posted info result so none of them touches the closed
        // screen.
        handler.removeCallbacksAndMessages(null);
        if (audio != null) {
            // The activity holds the player once playLoadedAudio has stored it.
            audio.player.release();
            audio = null;
        }
        super.onDestroy();
    }

    /** Plays the loaded audio, or shows why it could not be loaded. */
    static void playLoadedAudio(AudioplayerActivity activity, AudioItem item, LoadedAudio audio) {
        if (audio == null) {
            activity.statusView.setText(activity.loadError);
            return;
        }
        // Audio that was prepared after the screen closed is not played.
        if (activity.isDestroyed()) {
            // Released here because the player is not stored in the activity.
            audio.player.release();
            return;
        }
        activity.audio = audio;
        audio.player.start();
        activity.statusView.setText(R.string.status_playing);
    }

    /** Shows the info fields in the info line. */
    static void showInfoLine(AudioplayerActivity activity) {
        activity.infoView.setText(activity.getString(R.string.info_line, activity.infoArtist, activity.infoAlbum, activity.infoYear));
    }

    /** Removes the pending time-out of the track info request. */
    static void removeInfoTimeout(AudioplayerActivity activity) {
        activity.handler.removeCallbacks(activity.infoTimeout);
    }

    /** Drops the info dialog, so that it is built anew from the fields. */
    static void removeInfoDialog(AudioplayerActivity activity) {
        activity.removeDialog(2);
    }

    /** Reads the track's info off the main thread while the progress dialog shows. */
    private void showTrackInfo() {
        if (item == null) {
            return;
        }
        AudioItem track = item;
        // The progress dialog shows first; each later path closes it with removeDialog(3).
        showDialog(3);
        infoTimeout = new InfoFailure(this);
        // If neither a result nor a failure removes it within the time-out, InfoFailure closes the
        // progress dialog and shows a toast.
        handler.postDelayed(infoTimeout, INFO_TIMEOUT_MILLIS);
        // Paths without a leading slash, such as http URLs, have no local file to read, so only
        // title and path are shown; the fallback is posted so it runs after this click is handled.
        if (!track.path.startsWith("/")) {
            handler.post(new InfoFallback(this, track));
            return;
        }
        new Thread(() -> {
            try {
                TrackInfo info = TrackInfo.read(track.path);
                // The callback is posted to the main thread because it changes views and dialogs.
                handler.post(() -> new InfoLoadedCallback(this, track).onTrackInfoLoaded(info));
            } catch (RuntimeException e) {
                handler.post(() -> {
                    removeInfoTimeout(this);
                    new InfoFailure(this).run();
                });
            }
        }).start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Built from the info fields at the moment of creation; showDialog reuses it until it
            // is removed.
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(getString(R.string.track_info, infoArtist, infoAlbum, infoYear, infoPath))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

	/**
	 * Load listener for one AudioItem. It passes the loaded audio to the activity through playLoadedAudio.
	 */
	static final class AudioLoadListener implements AudioLoader.AudioLoaderListener
	{

		final AudioplayerActivity outer;
		final AudioItem item;
		AudioLoadListener(AudioplayerActivity activity, AudioItem audioitem)
		{
			super();
			outer = activity;
			item = audioitem;
		}

		@Override
		public final void onAudioLoaded(LoadedAudio loadedaudio)
		{
			AudioplayerActivity.playLoadedAudio(outer, item, loadedaudio);
		}

		@Override
		public final void onStatusChanged(String message, int code)
		{
			// Only status codes -3 and -1 store the message in loadError; other codes are ignored.
			if (code == -3 || code == -1)
				outer.loadError = message;
		}
	}

	/**
	 * Fills the activity's info fields for item once the track info arrives, then replaces dialog 3
	 * with dialog 2.
	 */
	static final class InfoLoadedCallback implements InfoCallback
	{

		final AudioplayerActivity outer;
		final AudioItem item;

		InfoLoadedCallback(AudioplayerActivity activity, AudioItem audioitem)
		{
			super();
			outer = activity;
			item = audioitem;
		}

		@Override
		public final void onTrackInfoLoaded(TrackInfo trackinfo)
		{
			outer.removeDialog(3);
			// Removing the time-out here keeps a late InfoFailure from toasting over the shown
			// info.
			AudioplayerActivity.removeInfoTimeout(outer);
			outer.infoTitle = item.title;
			// A null result leaves artist, album and year empty rather than null. Title and path
			// always come from item.
			if (trackinfo != null)
			{
				outer.infoArtist = trackinfo.artist;
				outer.infoAlbum = trackinfo.album;
				outer.infoYear = trackinfo.year;
			} else
			{
				outer.infoArtist = "";
				outer.infoAlbum = "";
				outer.infoYear = "";
			}
			outer.infoComment = "";
			outer.infoPath = item.path;
			AudioplayerActivity.showInfoLine(outer);
			// infoReady is set only after every info field has been filled.
			outer.infoReady = true;
			// Dialog 2 is dropped only now, after the fields are set, and then rebuilt from them
			// by showDialog.
			AudioplayerActivity.removeInfoDialog(outer);
			outer.showDialog(2);
		}
	}

	/**
	 * Fallback that shows dialog 2 with only the title and path of item, leaving the other info fields
	 * empty. Unlike the track-info callback, removeInfoDialog runs before the fields are filled.
	 */
	static final class InfoFallback implements Runnable
	{

		final AudioplayerActivity outer;
		final AudioItem item;
		InfoFallback(AudioplayerActivity activity, AudioItem audioitem)
		{
			super();
			outer = activity;
			item = audioitem;
		}

		@Override
		public final void run()
		{
			outer.removeDialog(3);
			// Dropping dialog 2 before the fields are set does no harm here, because it is rebuilt
			// only by the showDialog call below.
			AudioplayerActivity.removeInfoTimeout(outer);
			AudioplayerActivity.removeInfoDialog(outer);
			outer.infoTitle = item.title;
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
			outer.infoComment = "";
			outer.infoPath = item.path;
			AudioplayerActivity.showInfoLine(outer);
			outer.infoReady = true;
			outer.showDialog(2);
		}
	}

	/**
	 * Closes dialog 3 and reports that the track info could not be read.
	 */
	static final class InfoFailure implements Runnable
	{

		final AudioplayerActivity outer;

		InfoFailure(AudioplayerActivity activity)
		{
			super();
			outer = activity;
		}

		@Override
		public final void run()
		{
			// Runs both as the time-out and after a failed read; it leaves the info fields and
			// dialog 2 as they were.
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
