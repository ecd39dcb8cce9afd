/*
 * Reads the artist, album and year tags of a local audio file with MediaMetadataRetriever and
 * keeps them as strings that are never null. read returns null only when all three tags are
 * absent, fills any single missing tag with "", and releases the retriever on every exit.
 */
package com.dalvaza.com;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The artist, album and year that a local audio file's tags give; "" for a tag it lacks.
 */
public class TrackInfo {

    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags of the file at path; null when it has none of the three.
     *
     * @throws RuntimeException when the file can't be read
     */
    static TrackInfo read(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A path that can't be opened makes setDataSource throw IllegalArgumentException, a
            // RuntimeException; the finally block still releases the retriever.
            retriever.setDataSource(path);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // Null only when all three tags are missing; an artist alone gives TrackInfo(artist,
            // "", "").
            if (artist == null && album == null && year == null) {
                return null;
            }
            return new TrackInfo(artist != null ? artist : "", album != null ? album : "", year != null ? year : "");
        } finally {
            try {
                // Runs after a return or an exception alike, so the retriever's native resources
                // are always freed.
                retriever.release();
            } catch (IOException e) {
                // nothing is left to free
            }
        }
    }
}
