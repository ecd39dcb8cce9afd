package com.dalvaza.com;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Each
 * outcome is reported as a local broadcast, and the status is also persisted in shared preferences
 * so the static queries below can read it without a service instance.
 */
public class Audioplayer_1605073224_761a379fce_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.dalvaza.com.Audioplayer_1605073224_761a379fce.PlaylistManager.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String PREF_NAME = "com.dalvaza.com.Audioplayer_1605073224_761a379fce.PlaylistManager";
    private static final String PREFKEY_STATUS = "STATUS";
    private static final String EXTRA_FILENAME = "com.dalvaza.com.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvaza.com.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.dalvaza.com.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvaza.com.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvaza.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvaza.com.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvaza.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.dalvaza.com.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvaza.com.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Default max age for LOAD when the intent has no age extra: 24 × 60 × 60 × 1000 = 86,400,000
     * ms, one day.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    // Reference to the currently loaded playlist (or null if none loaded)
    private static Playlist currentPlaylist;
    /**
     * Static, so it outlives a service instance. It is replaced only by a successful load or
     * expand (see the broadcast methods) and read by EXPAND and SAVE.
     */
    static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}
    static Playlist getCurrentPlaylist() {return currentPlaylist;}

    // Object to manage saving/loading playlists from/to file
    private volatile Playlist.PlaylistFile playlistFile;

    // Object to manage expanding the playlist (filling in the tracks from resource arrays)
    private volatile Playlist.PlaylistExpander playlistExpander;

    // Status of loading/expanding/saving the playlist
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The local broadcast manager for sending status updates
    private LocalBroadcastManager localBroadcastManager;

    // Flag to indicate if a cancel request was received
    private volatile boolean cancelled;


    /**
     * Service constructor
     */
    public Audioplayer_1605073224_761a379fce_PlaylistManager() {
        super("Audioplayer_1605073224_761a379fce_PlaylistManager");
    }


    /**
     * Invoked when the service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Get a reference to the local broadcast manager for sending status updates
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * Invoked when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // Cancel loading still in progress (unless currently saving, which is not interrupted)
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.state == Playlist.PlaylistFile.FileState.PENDING || playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING)) playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;

        // Cancel expanding still in progress
        if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING || playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) playlistExpander.cancel();

        super.onDestroy();
    }


    /**
     * Handles intents delivered to startService()
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the intent is for cancelling then cancel loading/expanding/saving.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread while onHandleIntent may be busy on the
            // worker thread. Cancelling here reaches a running job, whereas a queued CANCEL would
            // only be handled after it. Nothing in this class clears the flag once set.
            cancelled = true;
            if (playlistFile != null) playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            if (playlistExpander != null) playlistExpander.cancel();
            // Triggers onDestroy; the job already in onHandleIntent keeps running and sees the
            // cancelled state when it returns.
            stopSelf();
        }

        // Let the default implementation process the intent
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Handles intents sent to startService()
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means one day. createLoadIntent sends 0, which turns the age
                // check off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                // A null or empty filename is an error. A null filename is left out of the error
                // broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist loaded despite a
                    // cancel is dropped and never becomes current. playlistExpander may be left
                    // over from an earlier EXPAND on this instance, and its cancelled state counts
                    // too.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // Covers stale, not found, a FAILED parse and I/O failure; the status extra
                        // carries the reason loadPlaylist recorded.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs the compact playlist made current by a LOAD; without one it
                // fails at once.
                Playlist compactPlaylist = getCurrentPlaylist();
                if (compactPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String currentPlaylistId = compactPlaylist.id;
                // All four ids must name string arrays. The default 0 is not a valid resource id,
                // so getStringArray would throw Resources.NotFoundException, which is not caught
                // here.
                int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int resIdTrackType = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no filename extra, !"".equals(null) is true, so a save can still be
                // requested; savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, compactPlaylist.id);
                } else if (compactPlaylist != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(compactPlaylist.id, compactPlaylist.name);
                        if (playlistExpander != null) {
                            // Carries the playback state over, so the expanded playlist resumes at
                            // the same track and position.
                            playlistExpander.currentTrack = compactPlaylist.currentTrack;
                            playlistExpander.repeat = compactPlaylist.repeat;
                            playlistExpander.shuffle = compactPlaylist.shuffle;
                            playlistExpander.position = compactPlaylist.position;
                            playlist = playlistExpander.addTracks(resources.getStringArray(resIdFiles), resources.getStringArray(resIdTitles), resources.getStringArray(resIdDescriptions), resources.getStringArray(resIdTrackType)).build();
                        }
                    }
                }
                // Checked before the result, so a cancel during addTracks wins even if build()
                // returned a playlist.
                if ((playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist, which also becomes current inside
                    // broadcastPlaylistExpanded.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);
                    // Runs after the EXPANDED broadcast on the same thread, so receivers always
                    // see EXPANDED before SAVED or the save error.
                    if (saveAfterExpanding) {savePlaylist(playlist, filename);}
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current at the moment this intent is handled; with none,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // See onStartCommand
            }
        }
    }


    /**
     * Load a playlist file (compact playlist)
     * @return Loaded playlist file (or null if not loaded)
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Load a compact playlist from a file
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // Get current system timme
                long currentTimeMillis = System.currentTimeMillis();

                // Parse the playlist file
                playlistFile.load(this, filename);

                // If loading was NOT cancelled and did NOT fail then check its age
                if (!playlistFile.isCancelled() && playlistFile.state != Playlist.PlaylistFile.FileState.FAILED) {
                    // Check for expiry
                    long timeDifference = currentTimeMillis - playlistFile.timestamp;
                    // maxAgeMillis <= 0 disables expiry. A timestamp in the future (negative
                    // difference) also counts as stale. Example: max age 86,400,000 and a file
                    // 90,000,000 ms old gives STALE and null.
                    if (maxAgeMillis > 0 && (timeDifference < 0 || timeDifference > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    Playlist playlist = new Playlist(playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the caller checks for cancellation; the playlist
                    // becomes current only in broadcastPlaylistLoaded.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                if (playlistFile.state == Playlist.PlaylistFile.FileState.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so it must be caught first to report
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Reached on cancel (status stays LOADING), and on a FAILED parse or after an IOException
        // (ERROR_LOADING).
        return null;
    }


    /**
     * Save the current playlist to the given file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename falls through to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the load object, so a later cancel or onDestroy acts on this save.
            playlistFile = new Playlist.PlaylistFile(playlist);

            if (playlistFile == null) {
                return;
            }
            try {
                // Save changes to disk file
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Sets the current status of the playlist (and saves it to shared preferences)
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        // The field feeds the broadcasts; the persisted copy feeds the static queries.
        status = playlistStatus;
        saveStatus(PREFKEY_STATUS, playlistStatus);
    }


    /**
     * Writes playlist status to shared preferences.
     */
    private void saveStatus(String name, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(name, playlistStatus.name());
                // commit() writes synchronously, so the new status is stored before the broadcast
                // that follows, and receivers reading getStatus see it.
                editor.commit();
            }
        }
    }


    /**
     * Returns the current status of the playlist (from shared preferences otherwise unknown)
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREFKEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // PlaylistStatus constant, e.g. after a constant is renamed.
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }


    /**
     * Returns true if the playlist is currently being expanded
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }


    /**
     * Returns true if playlist is currently loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // Reads the last persisted status, which stays as written even if no service instance is
        // running any more.
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }


    /**
     * Returns true if playlist is currently saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }


    /**
     * Creates an intent that can be sent to startService to load the specified playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent playlistLoadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1605073224_761a379fce_PlaylistManager.class);
        playlistLoadIntent.putExtra(EXTRA_FILENAME, filename);
        // Age 0 disables expiry, so loads made with this intent accept a file of any age.
        playlistLoadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return playlistLoadIntent;
    }


    /**
     * Called after the playlist file has been loaded.
     * Sends a local broadcast notification.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Only here, after the cancellation check, does a loaded playlist become current.
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }


    /**
     * Called if the playlist file was not loaded.
     * Sends a local broadcast notification.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Called after the playlist has been expanded.
     * Sends a local broadcast notification.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }


    /**
     * Called after the playlist has been saved.
     * Sends a local broadcast notification.
     */
    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Called if an error occured during an operation on the playlist.
     * Sends a local broadcast notification.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }


    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
