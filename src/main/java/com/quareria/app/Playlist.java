/*
 * Holds a playlist as plain fields plus a track list, and turns it to and from JSON in the app's
 * private files. PlaylistFile reads a file into a JSONObject, which the second Playlist
 * constructor then unpacks, or writes out the Playlist it was given. PlaylistExpander builds a new
 * Playlist from parallel arrays and copies over the base fields it was given. Both helpers keep a
 * volatile state that moves from STARTED to RUNNING to an end state, and neither replaces
 * CANCELLED with another state.
 */
package com.quareria.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its base information and its tracks.
 */
public class Playlist {

    String id;
    String title;
    String key;
    String subtitle;
    String description;
    String artwork;
    /**
     * Final only as a reference: callers add tracks to this list in place, as the expander and the
     * tests do.
     */
    final List<Track> tracks = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Builds the playlist from a file that was read.
     */
    Playlist(PlaylistFile playlistFile, Context context) throws IOException {
        // Needs a PlaylistFile whose read succeeded; before that its json is null.
        JSONObject json = playlistFile.json;
        try {
            // Only "id" and "tracks" are required, because getString and getJSONArray throw
            // JSONException when a key is absent. optString(…, null) gives null instead, so a
            // field that was left out reads back as null.
            id = json.getString("id");
            title = json.optString("title", null);
            key = json.optString("key", null);
            subtitle = json.optString("subtitle", null);
            description = json.optString("description", null);
            artwork = json.optString("artwork", null);
            JSONArray jsonTracks = json.getJSONArray("tracks");
            for (int i = 0; i < jsonTracks.length(); ++i) {
                JSONObject track = jsonTracks.getJSONObject(i);
                // Each track needs a "file"; a track without one fails the whole playlist with an
                // IOException.
                tracks.add(new Track(track.getString("file"), track.optString("title", null),
                        track.optString("description", null), track.optString("type", null)));
            }
        } catch (JSONException e) {
            // Wrapping lets callers handle malformed JSON through the same IOException path as a
            // failed read.
            throw new IOException(e);
        }
    }

    static class Track {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * A playlist saved as JSON in one of the app's private files.
     */
    static class PlaylistFile {

        /**
         * The state is STARTED until read or write is called and RUNNING while it runs. Afterwards
         * it is FINISHED or FAILED, unless it was set to CANCELLED in the meantime.
         */
        enum PlaylistFileState { STARTED, RUNNING, CANCELLED, FAILED, FINISHED }

        /**
         * Volatile, so a state written on one thread, such as CANCELLED, is seen by the thread
         * doing the I/O.
         */
        volatile PlaylistFileState state = PlaylistFileState.STARTED;

        /** When the file was written, in milliseconds. */
        long timestamp;

        private Playlist playlist;
        /**
         * Set only by a read that parsed; it stays null after a failed read.
         */
        private JSONObject json;

        /** A file to read. */
        PlaylistFile() {
        }

        /** A file to write the playlist to. */
        PlaylistFile(Playlist playlist) {
            // The writer needs this playlist; a PlaylistFile from the no-argument constructor has
            // none to write.
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException where there is no such file, and IOException where its
         * content can't be read.
         */
        void read(Context context, String filename) throws IOException {
            state = PlaylistFileState.RUNNING;
            // The whole file is buffered in memory before parsing, since JSONObject needs the
            // complete text.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                json = new JSONObject(out.toString("UTF-8"));
                // Taken after parsing, so the timestamp is left unchanged when the content is not
                // valid JSON.
                timestamp = context.getFileStreamPath(filename).lastModified();
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // Runs on every exit, including FileNotFoundException and parse errors, so state
                // never stays RUNNING; success means the JSON parsed.
                end(json != null);
            }
        }

        void write(Context context, String filename) throws IOException {
            state = PlaylistFileState.RUNNING;
            boolean written = false;
            // MODE_PRIVATE replaces any existing file of that name rather than appending to it.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray jsonTracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    jsonTracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // Android's JSONObject.put with a null value stores no key, so null fields are
                // left out of the file and come back as null through optString's fallback.
                out.write(new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("key", playlist.key).put("subtitle", playlist.subtitle)
                        .put("description", playlist.description).put("artwork", playlist.artwork)
                        .put("tracks", jsonTracks).toString().getBytes("UTF-8"));
                // Set only after all bytes were handed to the stream, so an exception while
                // building or writing the JSON ends as FAILED.
                written = true;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                end(written);
            }
        }

        private void end(boolean succeeded) {
            // A cancel recorded during the operation wins over its outcome.
            if (!isCancelled()) {
                state = succeeded ? PlaylistFileState.FINISHED : PlaylistFileState.FAILED;
            }
        }
    }

    /**
     * Builds a playlist with one track per entry of the given arrays.
     */
    static class PlaylistExpander {

        /**
         * There is no FAILED state, since expanding only copies array entries.
         */
        enum PlaylistExpanderState { STARTED, RUNNING, CANCELLED, FINISHED }

        /**
         * Volatile, so a cancel() from another thread is seen by the loop in expand.
         */
        volatile PlaylistExpanderState state = PlaylistExpanderState.STARTED;

        String key;
        String subtitle;
        String description;
        String artwork;

        /**
         * id and title are fixed here; the caller sets key, subtitle, description and artwork
         * above before calling expand().
         */
        private final String id;
        private final String title;
        private Playlist playlist;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        void cancel() {
            state = PlaylistExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistExpanderState.CANCELLED;
        }

        /**
         * Takes the title, description and type of each file at the same index. A cancelled
         * expansion stops and leaves no playlist.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only a STARTED expander moves to RUNNING. A CANCELLED or already FINISHED one keeps
            // its state, and the check at the end then keeps the old playlist.
            if (state == PlaylistExpanderState.STARTED) {
                state = PlaylistExpanderState.RUNNING;
            }
            Playlist expanded = new Playlist(id, title);
            expanded.key = key;
            expanded.subtitle = subtitle;
            expanded.description = description;
            expanded.artwork = artwork;
            // titles, descriptions and trackTypes must each be at least as long as files, or the
            // loop throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; ++i) {
                // Checked before each track. With three files and a cancel after the first track
                // is added, the call returns at i = 1 and getPlaylist() stays null.
                if (isCancelled()) {
                    return this;
                }
                expanded.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // Checked again because a cancel can arrive after the last track, and then the built
            // playlist is dropped.
            if (state == PlaylistExpanderState.RUNNING) {
                state = PlaylistExpanderState.FINISHED;
                playlist = expanded;
            }
            // Returns this, so a caller can chain getPlaylist() or check the state.
            return this;
        }

        Playlist getPlaylist() {
            // Null until an expand finishes without being cancelled.
            return playlist;
        }
    }
}
