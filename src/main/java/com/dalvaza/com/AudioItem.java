/*
 * Holds one track's title and path, which stay fixed after construction.
 */
package com.dalvaza.com;

/**
 * One track: its title and its path (a file path or a URL), and for a playlist's track its
 * description and track type.
 */
public class AudioItem {

    public final String title;
    public final String path;
    /**
     * The player screen builds its items with empty description and track type.
     */
    public final String description;
    public final String trackType;

    public AudioItem(String title, String path, String description, String trackType) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.trackType = trackType;
    }
}
