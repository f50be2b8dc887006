/*
 * Holds a playlist's fields and tracks, and provides two ways to fill them. PlaylistFile reads and
 * writes one playlist as a JSON object in the app's private files, with a timestamp of the save.
 * PlaylistBuilder assembles one from parallel arrays. Both expose a volatile state, so another
 * thread can cancel them while PlaylistManager's worker thread runs them.
 */
package com.syletra.com;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. A compact playlist, as the app ships or saves it, may have no tracks;
 * PlaylistBuilder expands it with the tracks listed in the app's resources.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String artwork;
    public String author;
    public String category;
    public final List<Track> tracks = new ArrayList<>();

    /**
     * Used by PlaylistFile.load and PlaylistBuilder; other callers go through the PlaylistFile
     * constructor.
     */
    private Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Makes the playlist that a loaded file holds.
     */
    public Playlist(PlaylistFile playlistFile, Context context) {
        // The file must have been loaded or given a playlist; the fields are read from its inner
        // playlist.
        this(playlistFile.playlist.id, playlistFile.playlist.title);
        description = playlistFile.playlist.description;
        artwork = playlistFile.playlist.artwork;
        author = playlistFile.playlist.author;
        category = playlistFile.playlist.category;
        // Copies the list, but the Track objects are shared, which is safe because every field of
        // Track is final.
        tracks.addAll(playlistFile.playlist.tracks);
    }

    public static final class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * A playlist in the app's file of a given name, as JSON with the time at which it was saved.
     */
    public static class PlaylistFile {
        /**
         * PENDING before any call, RUNNING during one, then DONE, CANCELLED or FAILED.
         */
        public enum PlaylistFileState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * Volatile, because another thread sets CANCELLED while load runs.
         */
        public volatile PlaylistFileState state = PlaylistFileState.PENDING;
        /**
         * Milliseconds since the epoch, set by save and read back by load.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException where there is no such file, and leaves the state FAILED
         * where its content is not a playlist. Setting the state to CANCELLED stops it.
         */
        public void load(Context context, String filename) throws IOException {
            state = PlaylistFileState.RUNNING;
            File file = context.getFileStreamPath(filename);
            // The whole file is read into memory at once; its length is cast to int.
            byte[] data = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(data);
            }
            try {
                // getLong and getJSONArray throw JSONException when timestamp or tracks is
                // missing, which ends as FAILED.
                JSONObject json = new JSONObject(new String(data, "UTF-8"));
                timestamp = json.getLong("timestamp");
                // optString with null gives null for a field that is absent.
                playlist = new Playlist(json.optString("id", null), json.optString("title", null));
                playlist.description = json.optString("description", null);
                playlist.artwork = json.optString("artwork", null);
                playlist.author = json.optString("author", null);
                playlist.category = json.optString("category", null);
                JSONArray trackArray = json.getJSONArray("tracks");
                // Checked before each track, so a cancelled load stops with only part of the
                // tracks read.
                for (int i = 0; i < trackArray.length() && !isCancelled(); i++) {
                    JSONObject track = trackArray.getJSONObject(i);
                    playlist.tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                // Leaves CANCELLED in place instead of overwriting it with DONE.
                if (!isCancelled()) {
                    state = PlaylistFileState.DONE;
                }
            } catch (JSONException e) {
                // No exception reaches the caller here, so callers must check state for FAILED.
                state = PlaylistFileState.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = PlaylistFileState.RUNNING;
            // Every save records the current time, so the file's age is measured from this save.
            timestamp = System.currentTimeMillis();
            try {
                JSONArray trackArray = new JSONArray();
                for (Track track : playlist.tracks) {
                    // With the org.json library, putting a null value leaves the key out, and load
                    // then reads that field back as null.
                    trackArray.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                JSONObject json = new JSONObject().put("timestamp", timestamp)
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("artwork", playlist.artwork)
                        .put("author", playlist.author).put("category", playlist.category)
                        .put("tracks", trackArray);
                // MODE_PRIVATE replaces any earlier content of the file.
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                state = PlaylistFileState.DONE;
            } catch (JSONException e) {
                state = PlaylistFileState.FAILED;
                // Unlike load, save reports a JSON failure to the caller, as an IOException.
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds the expanded playlist: the compact playlist's id, title and other fields with one
     * track for each entry of the given arrays.
     */
    public static class PlaylistBuilder {
        /**
         * PENDING until addTracks, RUNNING while tracks are added, then DONE or CANCELLED after
         * build.
         */
        public enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

        public volatile ExpandState state = ExpandState.PENDING;
        public String description;
        public String artwork;
        public String author;
        public String category;
        private final Playlist playlist;
        /**
         * Separate from state, so isCancelled stays true even after build writes state.
         */
        private volatile boolean cancelled;

        public PlaylistBuilder(String id, String title) {
            playlist = new Playlist(id, title);
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = ExpandState.RUNNING;
            // The length of files sets the track count; each of the other arrays must be at least
            // that long. Three files give three tracks, as long as no cancel arrives.
            for (int i = 0; i < files.length && !cancelled; i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        public Playlist build() {
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.category = category;
            // A cancelled builder still returns its playlist with the tracks added so far; only
            // the state shows the cancel.
            state = cancelled ? ExpandState.CANCELLED : ExpandState.DONE;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
            // Set on the caller's thread; addTracks sees the flag before the next track.
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }
}
