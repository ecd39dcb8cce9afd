/*
 * Tests the player screen by opening it on a VIEW intent and checking playback, the status and
 * title texts, and the Info dialog. Before each screen is built, the shadow player is told the
 * track's media info and the shadow metadata reader is given tags or a failure for the same data
 * source. The activity turns the intent's URI back into that source to match. Info is gathered
 * asynchronously, so tests wait on the activity's infoReady flag or on a toast before reading the
 * dialog.
 */
package com.dalvaza.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/** The player screen, with Robolectric's media player and metadata reader standing in for the device's. */
public class PlayerTest extends AppTest {

    /** Opens the screen on a track whose media the player knows. */
    private ActivityController<AudioplayerActivity> open(String track) {
        // MediaInfo(60000, 0) is a 60000 ms track with no preparation delay. It must be registered
        // before setup() runs, or the shadow player has no media info for the source the activity
        // hands it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Uri data = track.startsWith("/") ? Uri.parse("file://" + track) : Uri.parse(track);
        return Robolectric.buildActivity(AudioplayerActivity.class, new Intent(Intent.ACTION_VIEW, data)).setup();
    }

    private static String text(AudioplayerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Presses Info and waits until the track info or its failure has arrived. */
    private static void showInfo(AudioplayerActivity activity) {
        activity.findViewById(R.id.info_button).performClick();
        // Ending on a toast as well as on infoReady keeps failure cases from waiting for a flag
        // that never turns true.
        await(() -> activity.infoReady || ShadowToast.getLatestToast() != null);
    }

    @Test
    public void openedTracksPlay() {
        // Each track gets a fresh screen that is destroyed at the end of the loop, so the second
        // track does not meet the first one's player.
        for (String track : new String[] {"/music/one.mp3", "/music/two.mp3"}) {
            ActivityController<AudioplayerActivity> screen = open(track);
            AudioplayerActivity activity = screen.get();
            // The activity sets audio asynchronously, so it must be awaited before its player can
            // be asked whether it plays.
            await(() -> activity.audio != null);
            assertTrue(activity.audio.player.isPlaying());
            assertEquals(app.getString(R.string.status_playing), text(activity, R.id.status));
            // substring(7) drops the seven characters of "/music/", so the expected title for
            // "/music/one.mp3" is "one.mp3".
            assertEquals(track.substring(7), text(activity, R.id.title));
            screen.destroy();
        }
        // A URL with an audio/mpeg type must resolve to the player activity through its intent
        // filter.
        Intent url = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("https://127.0.0.1/three.mp3"), "audio/mpeg");
        assertEquals(AudioplayerActivity.class.getName(), app.getPackageManager().resolveActivity(url, 0).activityInfo.name);
    }

    @Test
    public void trackThatCannotBeOpenedShowsWhy() {
        // The shadow player throws this IOException when the activity sets this source.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/music/broken.mp3"), new IOException("unreadable"));
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("file:///music/broken.mp3"))).setup().get();
        // No audio object ever appears here, so the main looper is idled to run the posted status
        // update instead of awaiting a field.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(app.getString(R.string.unable_to_open_track, "/music/broken.mp3"), text(activity, R.id.status));
    }

    @Test
    public void infoShowsTheTags() {
        DataSource source = DataSource.toDataSource("/music/tagged.mp3");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        // Only artist, album and year are tagged. The dialog title is expected to come from the
        // file name.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        AudioplayerActivity activity = open("/music/tagged.mp3").get();
        showInfo(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("tagged.mp3", shadowOf(dialog).getTitle().toString());
        // The dialog message carries the three tags plus the path, while the info line on the
        // screen repeats only the tags.
        assertEquals(app.getString(R.string.track_info, "Artist", "Album", "1999", "/music/tagged.mp3"), shadowOf(dialog).getMessage().toString());
        assertEquals(app.getString(R.string.info_line, "Artist", "Album", "1999"), text(activity, R.id.info));
    }

    @Test
    public void infoOfAnUntaggedFileOrAUrlShowsTitleAndPath() {
        for (String track : new String[] {"/music/plain.mp3", "http://127.0.0.1/stream.mp3"}) {
            AudioplayerActivity activity = open(track).get();
            showInfo(activity);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(track.substring(track.lastIndexOf('/') + 1), shadowOf(dialog).getTitle().toString());
            // Missing tags format as empty strings, and the track string appears unchanged as the
            // path.
            assertEquals(app.getString(R.string.track_info, "", "", "", track), shadowOf(dialog).getMessage().toString());
        }
    }

    @Test
    public void unreadableFileShowsAToastAndNoInfo() {
        // The shadow reader throws here, which the activity must report as a toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/bad.mp3"), new IllegalArgumentException("unreadable"));
        AudioplayerActivity activity = open("/music/bad.mp3").get();
        showInfo(activity);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // infoReady stays false, so the showInfo wait ended on the toast alone.
        assertFalse(activity.infoReady);
    }
}
