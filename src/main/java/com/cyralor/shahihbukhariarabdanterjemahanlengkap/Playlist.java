/*
 * Models a playlist with its tracks and moves it to and from a JSON file. PlaylistLoader reads a
 * file into JSON and a timestamp, and the Playlist(loader, context) constructor then turns that
 * JSON into fields. save writes a playlist back under the same keys. PlaylistExpander builds a new
 * playlist from batches of track arrays. Both helpers expose a volatile state so another thread
 * can watch or cancel the work.
 */
package com.cyralor.shahihbukhariarabdanterjemahanlengkap;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. A playlist file is the playlist as one JSON object with the time it
 * was saved.
 */
public class Playlist {
    /**
     * Immutable once built; all four values are strings taken straight from the JSON or from the
     * expander's arrays.
     */
    public static final class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /**
     * Fields start empty rather than null. The loader path keeps them that way, since optString
     * gives an empty string for a missing key. build copies the expander's fields, which stay null
     * unless set.
     */
    public String id = "";
    public String title = "";
    public String author = "";
    public String album = "";
    public String artwork = "";
    public String genre = "";
    public final List<Track> tracks = new ArrayList<>();

    private Playlist() {
    }

    // Builds the playlist that the loader read
    Playlist(PlaylistLoader loader, Context context) {
        // json is set only by a load that read the whole file, so this must follow a successful
        // load.
        JSONObject json = loader.json;
        id = json.optString("id");
        title = json.optString("title");
        author = json.optString("author");
        album = json.optString("album");
        artwork = json.optString("artwork");
        genre = json.optString("genre");
        JSONArray array = json.optJSONArray("tracks");
        // A missing or non-array tracks value leaves the list empty.
        for (int i = 0; (array != null) && (i < array.length()); ++i) {
            JSONObject track = array.optJSONObject(i);
            tracks.add(new Track(track.optString("file"), track.optString("title"),
                    track.optString("description"), track.optString("trackType")));
        }
    }

    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * The loader has no cancel method; another thread cancels it by setting this field to
         * CANCELLED.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        // When the file was saved
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public void load(Context context, String path) throws IOException {
            // Overwrites any earlier state, so a cancel set before load starts is lost.
            state = LoaderState.RUNNING;
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
                StringBuilder text = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    // Checked once per line. Returning here leaves state CANCELLED and json as it
                    // was.
                    if (isCancelled()) {
                        return;
                    }
                    text.append(line).append('\n');
                }
                json = new JSONObject(text.toString());
                // A file without a numeric timestamp fails with FAILED, and the JSONException is
                // wrapped in an IOException.
                timestamp = json.getLong("timestamp");
            } catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
            // A cancel that lands after the read keeps state CANCELLED even though json is set.
            if (!isCancelled()) {
                state = LoaderState.FINISHED;
            }
        }

        public void save(Context context, String path) throws IOException {
            state = LoaderState.RUNNING;
            // Taken before writing, so it changes even when the write then fails.
            timestamp = System.currentTimeMillis();
            try (Writer out = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)) {
                JSONArray array = new JSONArray();
                for (Track track : playlist.tracks) {
                    array.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                // Written as one JSON object with no newline: id, title, author, album, artwork,
                // genre, timestamp, and a tracks array of objects with file, title, description
                // and trackType. org.json's put drops a key whose value is null, so a null field
                // loads back as empty.
                out.write(new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("author", playlist.author).put("album", playlist.album)
                        .put("artwork", playlist.artwork).put("genre", playlist.genre)
                        .put("timestamp", timestamp).put("tracks", array).toString());
            } catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
            // Unlike load, save ends FINISHED even if state was set to CANCELLED in the meantime.
            state = LoaderState.FINISHED;
        }
    }

    public static class PlaylistExpander {
        public enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

        public volatile ExpanderState state = ExpanderState.PENDING;
        public String author;
        public String album;
        public String artwork;
        public String genre;
        private final Playlist playlist = new Playlist();

        public PlaylistExpander(String id, String title) {
            playlist.id = id;
            playlist.title = title;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            // Only PENDING moves to RUNNING, so a later batch never undoes a cancel.
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
            }
            // titles, descriptions and trackTypes must be at least files.length long. A cancel
            // stops a batch midway, and the tracks already added stay.
            for (int i = 0; (i < files.length) && (!isCancelled()); ++i) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        public Playlist build() {
            playlist.author = author;
            playlist.album = album;
            playlist.artwork = artwork;
            playlist.genre = genre;
            if (!isCancelled()) {
                state = ExpanderState.FINISHED;
            }
            // The same object is returned on each call, so tracks added after build show up in a
            // playlist already handed out.
            return playlist;
        }
    }
}
