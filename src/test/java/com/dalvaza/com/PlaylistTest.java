/*
 * Drives the playlist manager service through its intents and checks its answers. Requests are
 * action names under PREFIX, answers are broadcasts collected in received, and extras use keys
 * under a different prefix. The current playlist is static state on the manager, shared with
 * AudioService, so each test starts by clearing it. The tests cover a save-and-load round trip,
 * the status given for each kind of failed load, expanding from array resources, cancelling, and
 * the expander used on its own.
 */
package com.dalvaza.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class PlaylistTest extends AppTest {

    /**
     * Actions are PREFIX + "action." + name and broadcasts are PREFIX + "broadcast." + name.
     * Extras use the unrelated prefix below, so the two must not be mixed.
     */
    private static final String PREFIX = "com.dalvaza.com.Audioplayer_1605073224_761a379fce.PlaylistManager.";
    private static final String PLAYLIST_EXTRA = "com.dalvaza.com.PlaylistManager.extra.";
    private static final String ERROR = PREFIX + "broadcast.ERROR";
    private static final String NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * The field initializer runs once per test instance, so every test records these five
     * broadcasts from its own start.
     */
    private final List<Intent> received = record(ERROR, NOT_LOADED, PREFIX + "broadcast.PLAYLIST_LOADED",
            PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED");

    public PlaylistTest() {
        // JUnit builds a new instance for each test method, so this clears the manager's static
        // playlist before every test.
        Audioplayer_1605073224_761a379fce_PlaylistManager.setCurrentPlaylist(null);
    }

    private Intent request(String action) {
        // The explicit component makes the request reach the manager whatever the action string
        // is.
        return new Intent(PREFIX + "action." + action, null, app, Audioplayer_1605073224_761a379fce_PlaylistManager.class);
    }

    /** Hands the manager a request and waits for its broadcast of this kind. */
    private Intent handle(Intent request, String broadcast) {
        // Clearing first stops a broadcast from an earlier request in the same test from
        // satisfying this wait.
        received.clear();
        run(Audioplayer_1605073224_761a379fce_PlaylistManager.class, request);
        // Short names are prefixed, so "PLAYLIST_SAVED" becomes PREFIX +
        // "broadcast.PLAYLIST_SAVED". The full ERROR and NOT_LOADED constants pass through
        // unchanged.
        return awaitBroadcast(received, broadcast.startsWith(PREFIX) ? broadcast : PREFIX + "broadcast." + broadcast);
    }

    private static Playlist playlist() {
        // Every field is set away from its default so that the round trip proves each one is
        // written and read back.
        Playlist playlist = new Playlist("id-7", "Evening");
        playlist.currentTrack = 1;
        playlist.repeat = true;
        playlist.shuffle = true;
        playlist.position = 4200;
        playlist.tracks.add(new AudioItem("Song", "/music/song.mp3", "A song", "music"));
        return playlist;
    }

    private void writePlaylistFile(String fileName, String content) throws IOException {
        // Mode 0 is Context.MODE_PRIVATE, which replaces any earlier file of that name in app
        // storage.
        try (OutputStream out = app.openFileOutput(fileName, 0)) {
            out.write(content.getBytes());
        }
    }

    @Test
    public void savedPlaylistLoadsBack() {
        Audioplayer_1605073224_761a379fce_PlaylistManager.setCurrentPlaylist(playlist());
        handle(request("SAVE").putExtra(PLAYLIST_EXTRA + "FILENAME", "evening"), "PLAYLIST_SAVED");
        // Clearing the playlist means the load below can only get its data from the saved file.
        Audioplayer_1605073224_761a379fce_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = handle(Audioplayer_1605073224_761a379fce_PlaylistManager.createLoadIntent(app, "evening"), "PLAYLIST_LOADED");
        assertEquals("id-7", loaded.getStringExtra(PLAYLIST_EXTRA + "PLAYLIST_ID"));
        Playlist current = Audioplayer_1605073224_761a379fce_PlaylistManager.getCurrentPlaylist();
        assertEquals("Evening", current.name);
        assertTrue(current.currentTrack == 1 && current.repeat && current.shuffle && current.position == 4200);
        AudioItem track = current.tracks.get(0);
        assertEquals("Song /music/song.mp3 A song music", track.title + " " + track.path + " " + track.description + " " + track.trackType);
    }

    @Test
    public void loadSaysWhyItLoadedNothing() throws IOException {
        long day = 86400000L;
        // The file holds one key=value line per field. The timestamp value is appended per file
        // below.
        String file = "id=old\nname=Old\ncurrentTrack=0\nrepeat=false\nshuffle=false\nposition=0\ntracks=0\ntimestamp=";
        writePlaylistFile("old", file + (System.currentTimeMillis() - day));
        // One file is a day old and one a day ahead. With a 60000 ms maximum age, both come back
        // as STALE, so a future timestamp counts as stale too.
        writePlaylistFile("future", file + (System.currentTimeMillis() + day));
        // A file holding only an id cannot be parsed and must give ERROR_LOADING.
        writePlaylistFile("garbage", "id=old\n");
        for (String name : new String[] {"old", "future"}) {
            Intent stale = handle(request("LOAD").putExtra(PLAYLIST_EXTRA + "FILENAME", name).putExtra(PLAYLIST_EXTRA + "MAX_AGE_MILLISECS", 60000L), NOT_LOADED);
            assertEquals("STALE", stale.getStringExtra(PLAYLIST_EXTRA + "STATUS"));
        }
        Intent unparsed = handle(Audioplayer_1605073224_761a379fce_PlaylistManager.createLoadIntent(app, "garbage"), NOT_LOADED);
        assertEquals("ERROR_LOADING", unparsed.getStringExtra(PLAYLIST_EXTRA + "STATUS"));
        // A failed load must leave the manager no longer loading or expanding.
        assertFalse(Audioplayer_1605073224_761a379fce_PlaylistManager.isLoadingOrExpanding(app));
        Intent missing = handle(Audioplayer_1605073224_761a379fce_PlaylistManager.createLoadIntent(app, "missing"), NOT_LOADED);
        assertEquals("NOT_FOUND", missing.getStringExtra(PLAYLIST_EXTRA + "STATUS"));
        // An empty file name is answered with an ERROR broadcast, not PLAYLIST_NOT_LOADED.
        Intent unnamed = handle(Audioplayer_1605073224_761a379fce_PlaylistManager.createLoadIntent(app, ""), ERROR);
        assertEquals("ERROR_LOADING", unnamed.getStringExtra(PLAYLIST_EXTRA + "STATUS"));
        // None of the failed loads may have set a current playlist.
        assertNull(Audioplayer_1605073224_761a379fce_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandFillsTheTracksFromTheAppsArraysAndSaves() {
        Audioplayer_1605073224_761a379fce_PlaylistManager.setCurrentPlaylist(playlist());
        Intent expand = request("EXPAND").putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(PLAYLIST_EXTRA + "FILENAME", "expanded");
        // The wait ends on PLAYLIST_SAVED. The expanded broadcast comes earlier and stays in
        // received, since nothing clears it in between.
        handle(expand, "PLAYLIST_SAVED");
        assertEquals("id-7", find(received, PREFIX + "broadcast.PLAYLIST_EXPANDED").getStringExtra(PLAYLIST_EXTRA + "PLAYLIST_ID"));
        Playlist current = Audioplayer_1605073224_761a379fce_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, current.tracks.size());
        assertSame(current, AudioService.playlist);
        // Track 1 carries titles[1], so the tracks are rebuilt from the arrays rather than
        // appended after the playlist's old track.
        assertEquals(app.getResources().getStringArray(R.array.playlist_titles)[1], current.tracks.get(1).title);
        // Expanding replaces the tracks but keeps the current track, the repeat and shuffle flags,
        // and the position.
        assertTrue(current.currentTrack == 1 && current.repeat && current.shuffle && current.position == 4200);
        assertTrue(app.getFileStreamPath("expanded").exists());
    }

    @Test
    public void expandAndSaveNeedACurrentPlaylist() {
        // The constructor left no current playlist, so expanding fails with ERROR_EXPANDING and
        // saving with ERROR_SAVING.
        Intent expand = handle(request("EXPAND"), ERROR);
        assertEquals("ERROR_EXPANDING", expand.getStringExtra(PLAYLIST_EXTRA + "STATUS"));
        Intent save = handle(request("SAVE").putExtra(PLAYLIST_EXTRA + "FILENAME", "none"), ERROR);
        assertEquals("ERROR_SAVING", save.getStringExtra(PLAYLIST_EXTRA + "STATUS"));
    }

    @Test
    public void cancelEndsTheJobAndTheStatusSaysSo() {
        // The service is built directly so that two commands can be delivered in a fixed order to
        // one instance.
        Audioplayer_1605073224_761a379fce_PlaylistManager manager =
                Robolectric.buildService(Audioplayer_1605073224_761a379fce_PlaylistManager.class).create().get();
        // A cancel with start id 1 comes before a load with start id 2, and that load is then
        // reported as CANCELLED_LOADING.
        manager.onStartCommand(request("CANCEL"), 0, 1);
        manager.onStartCommand(Audioplayer_1605073224_761a379fce_PlaylistManager.createLoadIntent(app, "evening"), 0, 2);
        assertEquals("CANCELLED_LOADING", awaitBroadcast(received, ERROR).getStringExtra(PLAYLIST_EXTRA + "STATUS"));
        // The status is also kept where getStatus can read it back through the app context.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audioplayer_1605073224_761a379fce_PlaylistManager.getStatus(app));
        assertFalse(Audioplayer_1605073224_761a379fce_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void expanderPadsShortArrays() {
        Playlist built = new Playlist.PlaylistExpander("id", "name")
                .addTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A"}, new String[0], new String[] {"x", "y", "z"}).build();
        assertEquals(2, built.tracks.size());
        AudioItem second = built.tracks.get(1);
        // For the second track, path "b.mp3", title "" and description "" are joined with type
        // "y", which gives "b.mp3  y" with two spaces.
        assertEquals("b.mp3  y", second.path + " " + second.title + second.description + " " + second.trackType);
    }

    @Test
    public void cancelledExpanderBuildsNothing() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        // Cancelling before addTracks makes build return null and leaves the expander in the
        // CANCELLED state.
        expander.cancel();
        assertNull(expander.addTracks(new String[] {"a.mp3"}, new String[0], new String[0], new String[0]).build());
        assertEquals(Playlist.PlaylistExpander.ExpandState.CANCELLED, expander.state);
    }
}
