/*
 * Holds a podcast playlist as an immutable value and moves it to and from a JSON file in the app's
 * private files. Builder collects the description fields and tracks from parallel arrays, and
 * build() makes the Playlist. Storage either copies a Playlist's fields for save(), or fills its
 * own fields from a file in load() so that the Playlist(Storage, Context) constructor can turn
 * them into a Playlist. Both helpers keep a volatile state, and their loops over tracks check it
 * before each track, so a CANCELLED state stops them partway with the tracks added so far.
 */
package com.mivorio.dev403604.app1024675;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A podcast's playlist: its description and its tracks. Saved as JSON in the app's files. */
public class Playlist
{
    final String id;
    final String name;
    final String title;
    final String artwork;
    final String description;
    final String genre;
    final List<AudioItem> tracks;

    /**
     * Meant to follow Storage.load ending DONE: after FAILED or CANCELLED it still builds a
     * playlist from whatever fields and tracks load had read, with null where load never got to a
     * field.
     */
    Playlist(Storage storage, Context context)
    {
        this(storage.id, storage.name, storage.title, storage.artwork, storage.description, storage.genre, storage.tracks);
    }

    private Playlist(String id, String name, String title, String artwork, String description, String genre,
        List<AudioItem> tracks)
    {
        this.id = id;
        this.name = name;
        this.title = title;
        this.artwork = artwork;
        this.description = description;
        this.genre = genre;
        // The list is copied before it is wrapped, so later additions to a builder's or storage's
        // own list never show through, and callers that try to change tracks get
        // UnsupportedOperationException.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /** Reads and writes a playlist file; its state can be set to CANCELLED from another thread. */
    static final class Storage
    {
        enum State
        {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED,
            FAILED
        }

        /**
         * Volatile so a CANCELLED written by another thread is seen by the next check in load's
         * track loop.
         */
        volatile State state = State.PENDING;
        /** When the playlist was saved, in milliseconds. */
        long timestamp;
        private String id;
        private String name;
        private String title;
        private String artwork;
        private String description;
        private String genre;
        /**
         * load appends to this list, and Storage(Playlist) fills it from a playlist for save.
         */
        private final List<AudioItem> tracks = new ArrayList<>();

        Storage()
        {
        }

        /**
         * Copies a playlist so it can be saved; timestamp stays 0 until save sets it.
         */
        Storage(Playlist playlist)
        {
            id = playlist.id;
            name = playlist.name;
            title = playlist.title;
            artwork = playlist.artwork;
            description = playlist.description;
            genre = playlist.genre;
            tracks.addAll(playlist.tracks);
        }

        boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        /** FileNotFoundException when there is no such file; a file that is not a playlist ends FAILED. */
        void load(Context context, String filename) throws IOException
        {
            // A storage cancelled before load starts returns at once, stays CANCELLED and never
            // opens the file.
            if (isCancelled())
            {
                return;
            }
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole file is read into memory before parsing; an IOException while opening or
            // reading propagates and leaves the state RUNNING.
            try (InputStream in = context.openFileInput(filename))
            {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) >= 0)
                {
                    bytes.write(buffer, 0, read);
                }
            }
            try
            {
                // timestamp, id, name and tracks are required, and a missing one throws
                // JSONException and ends FAILED. The optional four fields read as null when
                // absent, which matches save, because Android's JSONObject.put drops a key whose
                // value is null.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                id = json.getString("id");
                name = json.getString("name");
                title = json.optString("title", null);
                artwork = json.optString("artwork", null);
                description = json.optString("description", null);
                genre = json.optString("genre", null);
                JSONArray list = json.getJSONArray("tracks");
                // If a cancel lands between tracks, the loop stops and keeps the tracks read so
                // far.
                for (int i = 0; i < list.length() && !isCancelled(); i++)
                {
                    JSONObject track = list.getJSONObject(i);
                    // Each track needs all four string fields; a track missing one ends FAILED,
                    // with the earlier tracks already added.
                    tracks.add(new AudioItem(track.getString("title"), track.getString("description"),
                        track.getString("source"), track.getString("type")));
                }
                // DONE must not overwrite CANCELLED, or a caller could not tell a partial track
                // list from a complete one.
                if (!isCancelled())
                {
                    state = State.DONE;
                }
            }
            catch (JSONException e)
            {
                state = State.FAILED;
            }
        }

        /**
         * Writes every field and track as one JSON object, replacing the file, and ignores any
         * earlier cancel. A JSONException ends FAILED and is rethrown as IOException, while an
         * IOException from the file itself leaves the state RUNNING.
         */
        void save(Context context, String filename) throws IOException
        {
            state = State.RUNNING;
            try
            {
                JSONArray list = new JSONArray();
                for (AudioItem track : tracks)
                {
                    list.put(new JSONObject().put("title", track.title).put("description", track.description)
                        .put("source", track.source).put("type", track.type));
                }
                // The save time is kept on the storage as well as written, so the caller can read
                // it after save returns.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", id).put("name", name)
                    .put("title", title).put("artwork", artwork).put("description", description)
                    .put("genre", genre).put("tracks", list);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
                {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                state = State.DONE;
            }
            catch (JSONException e)
            {
                state = State.FAILED;
                throw new IOException(e);
            }
        }
    }

    /** Builds a playlist from its description and tracks; cancel stops adding tracks. */
    static final class Builder
    {
        enum State
        {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        volatile State state = State.PENDING;
        String title;
        String artwork;
        String description;
        String genre;
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();

        /**
         * id and name are fixed here; title, artwork, description and genre are set on the fields
         * directly before build.
         */
        Builder(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        /** Adds one track per file, with the title, description and type at the same index. */
        Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            // Only PENDING moves to RUNNING, so a builder cancelled before its first addTracks
            // stays CANCELLED and adds nothing. Repeated calls append to the same list.
            if (state == State.PENDING)
            {
                state = State.RUNNING;
            }
            // The arrays are parallel and must be at least as long as files: with three files and
            // two titles, two tracks are added and i = 2 throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length && !isCancelled(); i++)
            {
                tracks.add(new AudioItem(titles[i], descriptions[i], files[i], trackTypes[i]));
            }
            return this;
        }

        Playlist build()
        {
            // A cancelled builder still returns a playlist holding the tracks added before the
            // cancel; only the state shows that it is partial.
            if (!isCancelled())
            {
                state = State.DONE;
            }
            // Each build copies the list, so building again after more addTracks calls leaves
            // earlier playlists unchanged.
            return new Playlist(id, name, title, artwork, description, genre, tracks);
        }

        void cancel()
        {
            state = State.CANCELLED;
        }

        boolean isCancelled()
        {
            return state == State.CANCELLED;
        }
    }
}
