/*
 * Runs load, expand and save requests one at a time on IntentService's worker thread, and answers
 * each with a local broadcast. LOAD reads a saved compact playlist and makes it current if it is
 * fresh enough. EXPAND rebuilds the current playlist with tracks from four string-array resources
 * and may then save it. SAVE writes the current playlist. CANCEL is handled on the main thread in
 * onStartCommand, which flags the PlaylistFile or PlaylistBuilder in use. Every status change is
 * also written to shared preferences, where the static query methods read it from any context.
 */
package com.syletra.com;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {
    public static final String ACTION_LOAD =
            "com.syletra.com.Audioplayer_1604922250_0bbe5b3110.PlaylistManager.action.LOAD";

    public static final String ACTION_EXPAND =
            "com.syletra.com.Audioplayer_1604922250_0bbe5b3110.PlaylistManager.action.EXPAND";

    public static final String ACTION_SAVE =
            "com.syletra.com.Audioplayer_1604922250_0bbe5b3110.PlaylistManager.action.SAVE";

    public static final String ACTION_CANCEL =
            "com.syletra.com.Audioplayer_1604922250_0bbe5b3110.PlaylistManager.action.CANCEL";

    /**
     * Extra keys use com.syletra.com.PlaylistManager., not getActionPrefix, so receivers must use
     * these constants rather than build names from a prefix.
     */
    public static final String EXTRA_FILENAME =
            "com.syletra.com.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.syletra.com.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID =
            "com.syletra.com.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.syletra.com.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.syletra.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.syletra.com.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.syletra.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Holds a PlaylistStatus constant's name, as a string.
     */
    public static final String EXTRA_STATUS =
            "com.syletra.com.PlaylistManager.extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID =
            "com.syletra.com.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * All broadcasts carry CATEGORY_DEFAULT and are sent only through LocalBroadcastManager.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.syletra.com.Audioplayer_1604922250_0bbe5b3110.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.syletra.com.Audioplayer_1604922250_0bbe5b3110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.syletra.com.Audioplayer_1604922250_0bbe5b3110.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.syletra.com.Audioplayer_1604922250_0bbe5b3110.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR =
            "com.syletra.com.Audioplayer_1604922250_0bbe5b3110.PlaylistManager.broadcast.ERROR";

    /**
     * The SharedPreferences file that setStatus writes and getStatus reads.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCE_NAME =
            "com.syletra.com.Audioplayer_1604922250_0bbe5b3110.PlaylistManager";
    private static final String STATUS_PREFERENCE_KEY = "STATUS";

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read and change them on the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * Set in onCreate, so broadcasts can be sent only after that.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set on the main thread and read on the worker thread. It is never reset, so it stays true
     * until this service instance is destroyed.
     */
    private volatile boolean cancelled;
    /**
     * The last status set by this instance, which the broadcasts carry. getStatus reads the stored
     * copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives this service instance and is shared with other callers in
     * the package.
     */
    private static Playlist currentPlaylist;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Not synchronized; the worker thread writes it and other threads may read it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file being saved is left untouched, so destroying the service does not mark an
        // in-progress save as cancelled.
        if (status != PlaylistStatus.SAVING) {
            // Only a file still pending or running is cancelled, so DONE and FAILED keep their
            // state.
            if (playlistFile != null && (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.PENDING || playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.RUNNING)) {
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }

        if (playlistBuilder != null) {
            // A finished build keeps its DONE state.
            if (playlistBuilder.state == Playlist.PlaylistBuilder.ExpandState.PENDING || playlistBuilder.state == Playlist.PlaylistBuilder.ExpandState.RUNNING) {
                playlistBuilder.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Any request still queued will see this flag: LOAD reports CANCELLED_LOADING and
                // EXPAND reports CANCELLED_EXPANDING.
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }

                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }

                // stopSelf without an id stops the service whatever requests are pending, so
                // onDestroy runs as well.
                stopSelf();
            }
        }

        // CANCEL is still queued, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before the filename is checked, so an empty name goes from LOADING
                // straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age: one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    // On success loadPlaylist has already set FRESH and told AudioService.
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading as the cancel arrived is dropped and reported as CANCELLED_LOADING.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        // The stored status becomes CANCELLED_LOADING even when a fresh playlist
                        // had been read and AudioService had received it.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        final Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Made current before the broadcast, so a receiver that calls
                        // getCurrentPlaylist gets the new playlist.
                        setCurrentPlaylist(loadedPlaylist);

                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                        localBroadcastManager.sendBroadcast(localIntent);
                    } else {
                        final Intent localIntent = new Intent();
                        // A corrupt file leaves PlaylistFile FAILED and the status still LOADING,
                        // so this broadcast then carries LOADING.
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Carries the status loadPlaylist left behind, such as STALE or NOT_FOUND,
                        // so receivers can tell why nothing loaded.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);

                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    // Reached when the filename extra is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Stored before the current playlist is checked, so a missing playlist shows as
                // EXPANDING, then ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding works on the current playlist, so a successful LOAD or a
                // setCurrentPlaylist call must come first.
                final Playlist compactPlaylist = getCurrentPlaylist();
                if (compactPlaylist == null) {
                    // This error broadcast carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The id is captured before expansion, so error broadcasts can name the playlist
                // even if the build fails.
                final String compactPlaylistId = compactPlaylist.id;
                Playlist expandedPlaylist = null;

                // All four resource ids must be supplied. The default 0 is not a valid resource
                // id, and getStringArray throws Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename passes this check, but
                // savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A CANCEL that came earlier, even one aimed at a load, ends every later EXPAND
                // here.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, compactPlaylist.id);
                    return;
                } else if (compactPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Kept in a field, so onStartCommand and onDestroy can cancel it from the
                        // main thread.
                        this.playlistBuilder = new Playlist.PlaylistBuilder(
                                compactPlaylist.id, compactPlaylist.title);

                        if (this.playlistBuilder != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Copies the compact playlist's descriptive fields; build then writes
                            // them into the expanded playlist.
                            playlistBuilder.description = compactPlaylist.description;
                            playlistBuilder.artwork = compactPlaylist.artwork;
                            playlistBuilder.author = compactPlaylist.author;
                            playlistBuilder.category = compactPlaylist.category;

                            // The expanded playlist holds only tracks from the resources, one per
                            // entry of the files array; any tracks of the compact playlist are not
                            // carried over.
                            expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // The builder's cancel flag wins over a built result, so a cancelled build is
                // reported as cancelled, not expanded.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    // A cancel that arrived during the build discards the playlist that build
                    // returned.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, compactPlaylistId);
                    return;
                } else if (expandedPlaylist != null) {
                    // Stored before AudioService and receivers hear of the expansion, so getStatus
                    // already reads EXPANDED.
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist, before it replaces the current
                    // playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    final Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    setCurrentPlaylist(expandedPlaylist);

                    // The expanded broadcast carries only the id; the playlist itself is read with
                    // getCurrentPlaylist.
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                    localBroadcastManager.sendBroadcast(localIntent);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, compactPlaylistId);
                    return;
                }

                // The save runs on the same worker thread after the EXPANDED broadcast, and it
                // moves the status on to SAVING.
                if (expandedPlaylist != null && saveAfterExpand) {
                    // A save failure after this sends BROADCAST_ERROR, even though EXPANDED was
                    // already broadcast.
                    savePlaylist(expandedPlaylist, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Stored before savePlaylist checks its inputs, so onDestroy leaves the file alone
                // from this point on.
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever is current, compact or expanded.
                final Playlist compactPlaylist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(compactPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null and leaves a status explaining why: STALE, NOT_FOUND, ERROR_LOADING, or no
     * change when the file was cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;

        // A new PlaylistFile for each load, stored in the field so that a CANCEL or onDestroy
        // reaches this load.
        this.playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the load's own duration does not add to the
                // file's age.
                final long currentTimestamp = System.currentTimeMillis();

                playlistFile.load(this, filename);
                // A cancelled or failed load returns null and leaves the status LOADING.
                if (!playlistFile.isCancelled() && playlistFile.state != Playlist.PlaylistFile.PlaylistFileState.FAILED) {
                    // For example, with one day as the maximum (86,400,000 ms), a file saved two
                    // days before is 172,800,000 ms old, which is more, so it is STALE. A negative
                    // age means the saved timestamp lies after the current time, and that also
                    // counts as stale.
                    final long fileAge = (currentTimestamp - playlistFile.timestamp);

                    // A non-positive maximum age disables the staleness check
                    if ((maxAgeMillisecs > 0) && ((fileAge < 0) || (fileAge > maxAgeMillisecs))) {
                        loadedPlaylist = null;

                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Copies the loaded fields into a new Playlist, which becomes the result.
                        loadedPlaylist = new Playlist(playlistFile, this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified before the LOADED broadcast is sent.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                loadedPlaylist = null;

                // Raised by the file read in PlaylistFile.load when the file does not exist.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                loadedPlaylist = null;

                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * A null playlist or a null or empty filename yields ERROR_SAVING. Success yields SAVED and
     * BROADCAST_PLAYLIST_SAVED. An IOException falls through to ERROR_SAVING and BROADCAST_ERROR.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // An EXPAND with no filename extra reaches here with a null filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);

            return;
        }

        // Repeats SAVING for ACTION_SAVE, but is the first SAVING after an expand.
        setStatus(PlaylistStatus.SAVING);

        // Replaces the field, so onDestroy no longer sees a load's PlaylistFile; with the status
        // SAVING, it leaves this one alone.
        this.playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) {
            return;
        }

        try {
            // Writes the playlist's current fields and tracks, with a new timestamp.
            playlistFile.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            // SAVED is stored before receivers are told.
            broadcastPlaylistSaved(filename);

            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached only through the catch above.
        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * Every transition is persisted. commit writes synchronously, so the new value is readable
     * through getStatus as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;

        // The field and the stored preference get the same value, one after the other, with no
        // lock between the two writes.
        putStatusPreference(STATUS_PREFERENCE_KEY, newStatus);
    }

    private void putStatusPreference(String preferenceKey, PlaylistStatus newValue) {
        SharedPreferences preferences =
                getSharedPreferences(PLAYLIST_MANAGER_PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferenceEditor = preferences.edit();
            if (preferenceEditor != null) {
                preferenceEditor.putString(preferenceKey, newValue.name());
                // commit blocks the calling thread, here the worker thread, until the write is
                // done.
                preferenceEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status was ever stored. The enum name is what gets stored, so renaming
     * a PlaylistStatus constant makes valueOf throw for an old stored value.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences =
                contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS_PREFERENCE_KEY)) {
                // The default is never used, because contains was checked first.
                String statusName = preferences.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name());

                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as both busy and working. LOADING counts only as busy, and SAVING only as
     * working.
     */
    static boolean isBusy(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        // LOADING and EXPANDING.
        return (status == PlaylistStatus.LOADING|| status == PlaylistStatus.EXPANDING);
    }

    static boolean isWorking(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        // SAVING and EXPANDING.
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String playlistFilename) {
        // An explicit intent with no data URI, aimed at this class; the caller still has to start
        // the service with it.
        Intent serviceIntent = new Intent(ACTION_LOAD,
                null, context, PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A maximum age of 0 turns off the staleness check, so a file of any age is loaded.
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Only the filename is carried, not the playlist id.
        localIntent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The status is always attached. Filename and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status at the time of the call, which callers set just before.
        localIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Shared by the ACTION_ and BROADCAST_ names but not by the EXTRA_ keys, which use a shorter
     * prefix.
     */
    public static String getActionPrefix() {
        // The prefix of every ACTION_ and BROADCAST_ constant, ending in a dot; the preference
        // file name is the same string without that dot.
        return "com.syletra.com.Audioplayer_1604922250_0bbe5b3110.PlaylistManager.";
    }
}
