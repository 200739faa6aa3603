/*
 * Shows the podcast screen and sends each tapped track to AudioService. On create it listens for
 * the playlist manager's local broadcasts, binds AudioCacheService and asks for the saved
 * playlist; a missing playlist is built from resources and expanded, and a loaded or expanded one
 * fills the track list. A tap plays the track, resolving pls and m3u items through a PlaylistTask
 * first, and a long press reads the track's metadata on a worker thread and shows it in dialog 2
 * after progress dialog 3. The static helpers and nested classes share the activity's info fields,
 * playing title and dialogs, and they touch views, so they belong on the main thread.
 */
package com.mivorio.dev403604.app1024675;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

/**
 * The podcast screen: lists the playlist's tracks under its artwork and plays a tapped track,
 * streamed or downloaded first as the preferences say. A long press shows a track's info.
 */
public class Audio608553 extends MivorioActivity
{
    /**
     * Name of the file the playlist is saved to and loaded from, passed with both the load and the
     * expand requests.
     */
    static final String PLAYLIST_FILE = "Audio608553.playlist";

    /**
     * Set by PlaylistResultCallback.onError, then shown and cleared when the PlaylistTask
     * finishes.
     */
    String playlistErrorMessage;
    /**
     * Fields of the info dialog, filled by ShowItemInfo or TrackInfoDialogListener before
     * updateTrackInfoText formats them.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoGenre;
    String infoDescription;
    /**
     * True from the moment dialog 2 is shown until its OK button is pressed.
     */
    boolean showingTrackInfo;

    /**
     * Last formatted info message; onCreateDialog uses it when dialog 2 is first built.
     */
    private String trackInfoText = "";
    /**
     * Kept so that a later updateTrackInfoText can refresh a dialog that is already built.
     */
    private AlertDialog trackInfoDialog;
    /**
     * Worker thread that reads metadata; cleared once its result is shown.
     */
    private Thread trackInfoTask;
    /**
     * Playlist whose tracks back trackTitles, index for index.
     */
    private Playlist playlist;
    private String playingTitle = "";
    /**
     * Null until the connection completes and after it drops; play then streams instead of using
     * the cache.
     */
    private AudioCacheService cacheService;
    private ArrayAdapter<String> trackTitles;
    private AspectRatioImageView artwork;
    private TextView playingView;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Actions carry the manager's prefix, so only the suffix is compared; LOADED and
            // EXPANDED both show the current playlist.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED"))
            {
                expandBasePlaylist();
            }
            else
            {
                showPlaylist(Audio608553_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The service hands back a typed binder; the cast is unchecked because of its generic
            // parameter.
            cacheService = ((LocalServiceBinder<AudioCacheService>) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Cleared so that play falls back to streaming while the service is gone.
            cacheService = null;
        }
    };

    static void clearTrackInfoTask(Audio608553 audio)
    {
        audio.trackInfoTask = null;
    }

    static void updateTrackInfoText(Audio608553 audio)
    {
        // The resource string takes the six fields in this order: title, artist, album, year,
        // genre, description.
        audio.trackInfoText = audio.getString(R.string.track_info_text, audio.infoTitle, audio.infoArtist,
            audio.infoAlbum, audio.infoYear, audio.infoGenre, audio.infoDescription);
        // The activity builds a dialog once per id and reuses it, so a dialog that already exists
        // needs its message set here.
        if (audio.trackInfoDialog != null)
        {
            audio.trackInfoDialog.setMessage(audio.trackInfoText);
        }
    }

    /**
     * Shows the playing title and makes the list redraw its titles.
     */
    static void refreshViews(Audio608553 audio)
    {
        audio.playingView.setText(audio.playingTitle);
        audio.trackTitles.notifyDataSetChanged();
    }

    @Override
    protected void setupContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setupTitle(R.string.Audio608553_activity_title);
        artwork = findViewById(R.id.artwork);
        playingView = findViewById(R.id.playing_title);
        trackTitles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView tracks = findViewById(R.id.tracks);
        tracks.setAdapter(trackTitles);
        // The position indexes playlist.tracks, the list the adapter was filled from in the same
        // order.
        tracks.setOnItemClickListener((parent, view, position, id) -> play(playlist.tracks.get(position)));
        tracks.setOnItemLongClickListener((parent, view, position, id) -> {
            showTrackInfo(playlist.tracks.get(position));
            return true;
        });

        // Listens for the manager's three answers to load and expand requests.
        String prefix = Audio608553_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        // An intent matches only if each of its categories is in the filter, so replies that carry
        // the default category still get through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // Binding is asynchronous, so cacheService stays null until onServiceConnected runs.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(Audio608553_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    public void onDestroy()
    {
        // Undoes the registration and the binding made in onCreate before the base teardown.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /** With no saved playlist, the podcast from resources gets its tracks, and is saved. */
    private void expandBasePlaylist()
    {
        // The base playlist is identified by a resource id and saved under PLAYLIST_FILE.
        Playlist.Builder base = new Playlist.Builder(getString(R.string.Audio608553_playlist_id), PLAYLIST_FILE);
        base.title = getString(R.string.Audio608553_playlist_title);
        base.artwork = getString(R.string.Audio608553_playlist_artwork);
        base.description = getString(R.string.Audio608553_playlist_description);
        base.genre = getString(R.string.Audio608553_playlist_genre);
        Audio608553_PlaylistManager.setCurrentPlaylist(base.build());
        // Files, titles, descriptions and track types go with the expand request as four resource
        // arrays.
        startService(Audio608553_PlaylistManager.createExpandIntent(this, PLAYLIST_FILE, R.array.Audio608553_files,
            R.array.Audio608553_titles, R.array.Audio608553_descriptions, R.array.Audio608553_track_types));
    }

    private void showPlaylist(Playlist shown)
    {
        playlist = shown;
        // Clears first so that a reloaded playlist does not append to the old titles.
        trackTitles.clear();
        for (AudioItem track : shown.tracks)
        {
            trackTitles.add(track.title);
        }
        // Glide loads the artwork reference into the image view asynchronously.
        Glide.with(this).load(shown.artwork).into(artwork);
        refreshViews(this);
    }

    private void play(AudioItem item)
    {
        if (item.isPlaylist())
        {
            // pls and m3u items are lists of streams, so a PlaylistTask resolves them first and
            // onPlaylistResult plays the result.
            new PlaylistTask(this, new PlaylistResultCallback(this, item))
            {
                @Override
                protected void onPostExecute(PlaylistResult result)
                {
                    super.onPostExecute(result);
                    // Checked after the base onPostExecute, and cleared so that one error is shown
                    // only once.
                    if (playlistErrorMessage != null)
                    {
                        Toast.makeText(Audio608553.this, playlistErrorMessage, Toast.LENGTH_LONG).show();
                        playlistErrorMessage = null;
                    }
                }
            }.execute(item.source, item.type);
        }
        else
        {
            play(item.title, item.source);
        }
    }

    void onPlaylistResult(AudioItem item, PlaylistResult result)
    {
        // Only the first resolved entry plays, under the tapped item's own title.
        play(item.title, result.entries.get(0));
    }

    /** Streams the source, or in download mode plays it from the cache, downloading it first. */
    private void play(String title, String source)
    {
        // The title and list refresh before playback starts, in every mode.
        playingTitle = title;
        refreshViews(this);
        // Download mode needs the bound cache service; until it is bound, or in any other mode,
        // the source is streamed.
        if (PodcastPreferences.getPlayMode(this) == PlayMode.DOWNLOAD && cacheService != null)
        {
            if (cacheService.isCached(source))
            {
                // Already downloaded: the cached file's path is played.
                startService(AudioService.createPlayIntent(this, cacheService.getFilePath(source)));
            }
            else
            {
                // The path the download will be stored at, named by the cache's own rule for that
                // source.
                Intent playCached = AudioService.createPlayIntent(this, cacheService.cache.createFilePath(source));
                // The download has overwrite false and autoPlay true. The request code
                // source.hashCode() gives each source its own pending intent, and
                // FLAG_UPDATE_CURRENT refreshes the extras when the same source is tapped again.
                cacheService.download(source, false, true, PendingIntent.getService(this, source.hashCode(), playCached,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
        }
        else
        {
            startService(AudioService.createPlayIntent(this, source));
        }
    }

    /** Shows the progress, then the track's info as its metadata gives it. */
    private void showTrackInfo(final AudioItem item)
    {
        // Progress dialog 3 shows until the info or an error replaces it.
        showDialog(3);
        // Playlist items and items with no source have no metadata to read, so only their title
        // and description are shown.
        if (item.isPlaylist() || item.source == null || item.source.length() == 0)
        {
            // Posted rather than run directly, so it runs on the main thread after this call
            // returns.
            playingView.post(new ShowItemInfo(this, item));
            return;
        }
        final TrackInfoListener listener = new TrackInfoDialogListener(this, item);
        // Metadata is read off the main thread, and results come back through runOnUiThread
        // because they touch views and dialogs.
        trackInfoTask = new Thread(() -> {
            try
            {
                final TrackInfo info = TrackInfo.read(item.source);
                runOnUiThread(() -> listener.onTrackInfo(info));
            }
            catch (RuntimeException e)
            {
                // Only a RuntimeException is caught; the progress dialog is removed and a toast is
                // shown.
                runOnUiThread(new ShowTrackInfoError(this));
            }
        });
        trackInfoTask.start();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == 2)
        {
            // Built once for id 2; its OK button clears showingTrackInfo.
            trackInfoDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info)
                .setMessage(trackInfoText)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> showingTrackInfo = false)
                .create();
            return trackInfoDialog;
        }
        if (id == 3)
        {
            // Indeterminate, because reading metadata reports no measurable progress.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        // Any other id goes to the base class.
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Adds the preferences entry, then lets the base class add its own items.
        getMenuInflater().inflate(R.menu.audio_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.preferences)
        {
            // The preferences hold the play mode that play reads.
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    static final class PlaylistResultCallback implements PlaylistTask.PlaylistCallback {
        @Override
        public final void onResult(final PlaylistResult result) {
            // Plays the resolved playlist's first entry under the tapped item's title.
            audio.onPlaylistResult(item, result);
        }

        @Override
        public final void onError(final String error,
                                  final int code) {
            // Only error codes -3 and -1 store a message on the activity; any other code is ignored.
            if (code == -3 || code == -1) {
                audio.playlistErrorMessage = error;
            }
        }

        PlaylistResultCallback(final Audio608553 pAudio,
                               final AudioItem pAudioItem) {
            audio = pAudio;
            item = pAudioItem;
        }

        private final Audio608553 audio;
        private final AudioItem item;
    }

    static final class TrackInfoDialogListener implements TrackInfoListener {
        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // Dialog 3 is removed and the task cleared before the info fields are filled and dialog 2
            // is shown.
            audio.removeDialog(3);
            Audio608553.clearTrackInfoTask(audio);
            audio.infoTitle = audioItem.title;
            // Without track info, only the item's title and description are shown and artist, album
            // and year are blank. Genre is always blank.
            if (trackInfo != null) {
                audio.infoArtist = trackInfo.artist;
                audio.infoAlbum = trackInfo.album;
                audio.infoYear = trackInfo.year;
            } else {
                audio.infoArtist = "";
                audio.infoAlbum = "";
                audio.infoYear = "";
            }
            audio.infoGenre = "";
            audio.infoDescription = audioItem.description;
            Audio608553.updateTrackInfoText(audio);
            audio.showingTrackInfo = true;
            Audio608553.refreshViews(audio);
            audio.showDialog(2);
        }

        TrackInfoDialogListener(final Audio608553 pAudio,
                                final AudioItem pAudioItem) {
            audio = pAudio;
            audioItem = pAudioItem;
        }

        private final Audio608553 audio;
        private final AudioItem audioItem;
    }

    static final class ShowItemInfo implements Runnable {
        /**
         * Shows the info dialog with only the item's title and description; every other field is
         * blank.
         */
        public final void run() {
            audio.removeDialog(3);
            Audio608553.clearTrackInfoTask(audio);
            Audio608553.refreshViews(audio);
            audio.infoTitle = audioItem.title;
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
            audio.infoGenre = "";
            audio.infoDescription = audioItem.description;
            Audio608553.updateTrackInfoText(audio);
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }

        ShowItemInfo(final Audio608553 pAudio,
                     final AudioItem pAudioItem) {
            audio = pAudio;
            audioItem = pAudioItem;
        }

        private final Audio608553 audio;
        private final AudioItem audioItem;
    }

    static final class ShowTrackInfoError implements Runnable {
        /**
         * Ends the progress dialog and leaves the info fields and dialog 2 as they were.
         */
        public final void run() {
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        ShowTrackInfoError(final Audio608553 pAudio) {
            audio = pAudio;
        }

        private final Audio608553 audio;
    }
}
