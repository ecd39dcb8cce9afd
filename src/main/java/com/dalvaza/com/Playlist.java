/*
 * Holds a playlist's identity, the state to resume at (track index, repeat, shuffle, position) and
 * its tracks, and gives two ways to build one. PlaylistFile reads and writes a playlist as a
 * properties file in app-private storage. To save, construct it with a playlist and call save. To
 * load, construct it empty, call load, and once its state is DONE build a Playlist from it with
 * the file constructor. PlaylistExpander builds a playlist from parallel string arrays: addTracks
 * fills it and build finishes it, after the caller has set the resume fields. Both helpers keep a
 * volatile state that another thread may set to CANCELLED, and their loops check it between items.
 */
package com.dalvaza.com;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

/**
 * A playlist: its id and name, the playback state to resume at, and its tracks.
 */
public class Playlist {

    public final String id;
    public final String name;
    /**
     * Index into tracks of the track to resume at; it is stored and read as it stands, and nothing
     * here checks it against tracks.size().
     */
    public int currentTrack;
    public boolean repeat;
    public boolean shuffle;
    /** The playback position in the current track, in milliseconds. */
    public long position;
    /**
     * Always this playlist's own list; the constructors and the expander add to it and never
     * replace it.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The playlist that a loaded file holds.
     */
    Playlist(PlaylistFile file, Context context) {
        // Reads the file's private playlist field, so the file must have loaded or been given a
        // playlist; an empty file that has not loaded gives a NullPointerException here.
        this(file.playlist.id, file.playlist.name);
        currentTrack = file.playlist.currentTrack;
        repeat = file.playlist.repeat;
        shuffle = file.playlist.shuffle;
        position = file.playlist.position;
        // Copies the track references into this playlist's own list, so later changes to one list
        // leave the other alone; the AudioItem objects themselves are shared.
        tracks.addAll(file.playlist.tracks);
    }

    /**
     * A playlist in one of the app's private files. The file is a properties file: "timestamp",
     * "id", "name", "currentTrack", "repeat", "shuffle", "position", "tracks" (their count), then
     * for each track i the keys "i.title", "i.path", "i.description" and "i.type".
     */
    public static class PlaylistFile {

        /**
         * load moves PENDING to RUNNING and then to DONE or FAILED; CANCELLED is set from outside,
         * and save never changes the state.
         */
        public enum FileState {
            PENDING, RUNNING, DONE, CANCELLED, FAILED
        }

        /**
         * Volatile so that a cancel written by another thread is seen by the checks load makes
         * while it runs.
         */
        public volatile FileState state = FileState.PENDING;
        /** When the file was written, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * For a file to load it stays null until a load succeeds; for a file to save, the
         * constructor sets it.
         */
        private Playlist playlist;

        /** A file to load. */
        public PlaylistFile() {
        }

        /** A file to save playlist to. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the playlist from the app's private file fileName. Content that holds no playlist
         * leaves the state FAILED; a cancelled load changes nothing more.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file can't be read
         */
        public void load(Context context, String fileName) throws IOException {
            // A file cancelled before loading is never opened and keeps CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = FileState.RUNNING;
            Properties properties = new Properties();
            try (InputStream in = context.openFileInput(fileName)) {
                properties.load(in);
            } catch (IllegalArgumentException e) {
                state = FileState.FAILED;
                return;
            }
            try {
                // A missing key comes back as null, so the parse calls throw NumberFormatException
                // and requireNonNull throws NullPointerException; both are caught below and set
                // FAILED.
                long written = Long.parseLong(properties.getProperty("timestamp"));
                Playlist loaded = new Playlist(Objects.requireNonNull(properties.getProperty("id")), Objects.requireNonNull(properties.getProperty("name")));
                loaded.currentTrack = Integer.parseInt(properties.getProperty("currentTrack"));
                // Boolean.parseBoolean(null) is false, so a missing repeat or shuffle key does not
                // fail the load.
                loaded.repeat = Boolean.parseBoolean(properties.getProperty("repeat"));
                loaded.shuffle = Boolean.parseBoolean(properties.getProperty("shuffle"));
                loaded.position = Long.parseLong(properties.getProperty("position"));
                // A zero or negative count gives an empty track list; tracks=2 reads the key
                // groups 0.* and 1.*.
                int count = Integer.parseInt(properties.getProperty("tracks"));
                for (int i = 0; i < count; i++) {
                    // A cancel in the middle of the loop returns with timestamp and playlist
                    // untouched and the state still CANCELLED.
                    if (isCancelled()) {
                        return;
                    }
                    // Missing per-track keys default to "", so tracks=1 with only 0.path set gives
                    // a track whose title, description and type are empty.
                    loaded.tracks.add(new AudioItem(properties.getProperty(i + ".title", ""), properties.getProperty(i + ".path", ""),
                            properties.getProperty(i + ".description", ""), properties.getProperty(i + ".type", "")));
                }
                // Assigned only after every key has parsed, so a failed or cancelled load never
                // leaves part of a playlist behind.
                timestamp = written;
                playlist = loaded;
            } catch (RuntimeException e) {
                state = FileState.FAILED;
                return;
            }
            // Keeps a CANCELLED that arrived during parsing instead of overwriting it with DONE.
            if (!isCancelled()) {
                state = FileState.DONE;
            }
        }

        /** Writes the playlist to the app's private file fileName, stamped with the current time. */
        public void save(Context context, String fileName) throws IOException {
            // The time taken here is both written to the file and kept in this object.
            timestamp = System.currentTimeMillis();
            Properties properties = new Properties();
            properties.setProperty("timestamp", String.valueOf(timestamp));
            // Needs the constructor that takes a playlist. Properties rejects null values, so a
            // null id, name or track field throws NullPointerException before the file is opened.
            properties.setProperty("id", playlist.id);
            properties.setProperty("name", playlist.name);
            properties.setProperty("currentTrack", String.valueOf(playlist.currentTrack));
            properties.setProperty("repeat", String.valueOf(playlist.repeat));
            properties.setProperty("shuffle", String.valueOf(playlist.shuffle));
            properties.setProperty("position", String.valueOf(playlist.position));
            // The count tells load how many i.* groups to read.
            properties.setProperty("tracks", String.valueOf(playlist.tracks.size()));
            for (int i = 0; i < playlist.tracks.size(); i++) {
                AudioItem track = playlist.tracks.get(i);
                // Keys use the list index, so the order of the tracks survives a reload.
                properties.setProperty(i + ".title", track.title);
                properties.setProperty(i + ".path", track.path);
                properties.setProperty(i + ".description", track.description);
                properties.setProperty(i + ".type", track.trackType);
            }
            // MODE_PRIVATE without append replaces any existing file of that name.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                properties.store(out, null);
            }
        }
    }

    /**
     * Builds the full playlist of a compact one from the app's resource arrays.
     */
    public static class PlaylistExpander {

        /**
         * addTracks moves PENDING to RUNNING and then to DONE; cancel sets CANCELLED, and no
         * method of this class sets another state after that.
         */
        public enum ExpandState {
            PENDING, RUNNING, DONE, CANCELLED
        }

        public volatile ExpandState state = ExpandState.PENDING;
        /**
         * These resume fields are copied into the playlist by build, so set them before calling
         * it.
         */
        public int currentTrack;
        public boolean repeat;
        public boolean shuffle;
        public long position;
        /**
         * One playlist per expander: build returns the same object every time.
         */
        private final Playlist playlist;

        public PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /**
         * Synchronized with addTracks' state changes, so RUNNING or DONE can never overwrite a
         * cancel.
         */
        public synchronized void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * Adds a track for each file, with the title, description and type of the same index, ""
         * where an array is shorter. Stops once cancelled.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The check and the move to RUNNING happen under one lock, so a cancel can't land
            // between them.
            synchronized (this) {
                if (isCancelled()) {
                    return this;
                }
                state = ExpandState.RUNNING;
            }
            // The loop runs outside the lock and checks the flag before each element, so a cancel
            // stops it after at most one more add. With three files and one title, the tracks at
            // index 1 and 2 get the title "".
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new AudioItem(valueAt(titles, i), files[i], valueAt(descriptions, i), valueAt(trackTypes, i)));
            }
            synchronized (this) {
                if (!isCancelled()) {
                    state = ExpandState.DONE;
                }
            }
            // Returns this so calls can chain into build; a second call appends more tracks to the
            // same playlist.
            return this;
        }

        private static String valueAt(String[] values, int i) {
            // Array entries past files.length are never read.
            return i < values.length ? values[i] : "";
        }

        /** The expanded playlist with the playback state, or null once cancelled. */
        public Playlist build() {
            // A cancelled expander returns null even when some tracks were already added.
            if (isCancelled()) {
                return null;
            }
            // Each build overwrites the playlist's resume fields with the expander's current
            // values.
            playlist.currentTrack = currentTrack;
            playlist.repeat = repeat;
            playlist.shuffle = shuffle;
            playlist.position = position;
            return playlist;
        }
    }
}
