/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Intents built by the static factories carry
 * file names and resource ids as extras. onHandleIntent dispatches on the action and passes loaded
 * or expanded playlists to AudioService. Results are kept in the static currentPlaylist, which
 * later EXPAND and SAVE requests read. Each status change is written to SharedPreferences so the
 * static isLoading/isSaving/isExpanding checks can read it from any context. CANCEL is acted on in
 * onStartCommand on the main thread by flagging the volatile loader, expander and cancelled fields
 * that the worker thread checks.
 */
package com.mivorio.dev403604.app1024675;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist-related requests in a service
 * on a separate handler thread.
 */
public class Audio608553_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX =
            "com.mivorio.dev403604.app1024675.Audio608553.PlaylistManager.";

    private static final String EXTRA_PREFIX =
            "com.mivorio.dev403604.app1024675.PlaylistManager.";

    /**
     * Name of the preferences file that holds the persisted status under the STATUS_PREFS key.
     */
    private static final String PREFS_NAME =
            "com.mivorio.dev403604.app1024675.Audio608553.PlaylistManager";

    // actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    // broadcasts
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX +
            "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX +
            "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX +
            "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX +
            "broadcast.PLAYLIST_NOT_LOADED";

    // other parameters
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
            "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
            "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
            "extra.SAVE_AFTER_EXPANDING";

    /**
     * Created in onCreate; every broadcast helper uses it, so they only work after onCreate.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Volatile because it is replaced on the worker thread but cancelled from onStartCommand and
     * onDestroy on the main thread.
     */
    private volatile Playlist.Storage loader;

    private volatile Playlist.Builder expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Once set by a CANCEL it is never cleared on this instance, so LOAD and EXPAND requests still
     * queued on it report cancellation.
     */
    private volatile boolean cancelled;

    private static final String STATUS_PREFS = "STATUS";

    /**
     * Static, so the playlist outlives a single service instance and is visible to the static
     * accessors.
     */
    private static Playlist currentPlaylist;

    public Audio608553_PlaylistManager() {
        super("Audio608553_PlaylistManager");
    }

    static Intent createLoadIntent(final Context pContext,
                                   final String pPlaylistFile) {
        final Intent result = new Intent(ACTION_LOAD, null, pContext, Audio608553_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, pPlaylistFile);
        // A maximum age of 0 or less disables the age check in loadPlaylist; without this extra,
        // onHandleIntent falls back to 24 hours.
        result.putExtra(EXTRA_MAX_AGE, 0l); // no age limit
        return result;
    }

    /**
     * Asks for the current playlist's tracks from parallel resource arrays, saved afterwards
     * under pPlaylistFile.
     */
    static Intent createExpandIntent(final Context pContext,
                                     final String pPlaylistFile,
                                     final int pFilesResId,
                                     final int pTitlesResId,
                                     final int pDescriptionsResId,
                                     final int pTrackTypesResId) {
        final Intent result = new Intent(ACTION_EXPAND, null, pContext, Audio608553_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, pPlaylistFile);
        result.putExtra(EXTRA_FILES_RES_ID, pFilesResId);
        result.putExtra(EXTRA_TITLES_RES_ID, pTitlesResId);
        result.putExtra(EXTRA_DESCRIPTIONS_RES_ID, pDescriptionsResId);
        result.putExtra(EXTRA_TRACK_TYPES_RES_ID, pTrackTypesResId);
        result.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        return result;
    }

    /**
     * Returns null when loading fails, is cancelled or finds a stale file, leaving the reason in
     * status for the caller to broadcast.
     */
    private Playlist loadPlaylist(final String loadFrom,
                                  final long maxAgeMilliseconds) {
        Playlist result = null;

        // Kept in the field rather than a local so a CANCEL or onDestroy can mark this load as
        // cancelled while it runs.
        loader = new Playlist.Storage();
        if (loader != null) {
            try {
                // The time is taken before load() runs, so a slow load does not add to the
                // computed age.
                final long now = System.currentTimeMillis();
                loader.load(this, loadFrom);

                if (!loader.isCancelled() &&
                        !(loader.state == Playlist.Storage.State.FAILED)) {
                    final long age = now - loader.timestamp;
                    // A timestamp in the future gives a negative age and is rejected. Example:
                    // with a 24 h limit (86,400,000 ms), a file saved 25 h ago has age 90,000,000
                    // and is marked STALE.
                    if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                        final Playlist.Storage _loader = loader;
                        result = new Playlist(_loader, this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(result);
                    } else {
                        // playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * On success it broadcasts PLAYLIST_SAVED and returns early; a null playlist, a null or empty
     * name, or an IOException ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist,
                              final String saveTo) {
        boolean saveOk = false;
        if (playlist != null && saveTo != null && !"".equals(saveTo)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a later CANCEL targets this save; onDestroy skips it
            // while status is SAVING.
            loader = new Playlist.Storage(playlist);
            if (loader != null) {
                try {
                    loader.save(this, saveTo);
                    saveOk = true;

                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(saveTo);

                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        if (!saveOk) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveTo, null);
        }
    }

    /**
     * Updates both the in-memory status used in broadcasts and the persisted copy read by the
     * static queries.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_PREFS, newStatus);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(final String prefsName,
                            final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefsName, status.name());
                // commit() writes synchronously, so the new status is stored before the request
                // goes on.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename,
                                final String sourcePlaylistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status at send time tells receivers which step failed or was cancelled.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (sourcePlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, sourcePlaylistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Reads the persisted status, so it works from any context, even when no service instance is
     * running.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand request can
     * also save.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private static PlaylistStatus readStatus(final ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREFS)) {
            result = PlaylistStatus.valueOf(
                    prefs.getString(STATUS_PREFS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An active save is left alone so it is not marked cancelled; a pending or running load
        // is.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.state == Playlist.Storage.State.PENDING ||
                    loader.state == Playlist.Storage.State.RUNNING) {
                loader.state = Playlist.Storage.State.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.state == Playlist.Builder.State.PENDING ||
                    expander.state == Playlist.Builder.State.RUNNING) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order, so a request can rely
        // on the currentPlaylist left by the one before it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default (86,400,000 ms) applies only when the intent has no age
                // extra.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 *
                        1000);
                if (filename != null && !"".equals(filename)) {
                    final Playlist result = loadPlaylist(filename, maxAgeMilliseconds);
                    // The cancelled flag is checked before the loader's own state, and both paths
                    // report CANCELLED_LOADING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if ((loader != null && loader.isCancelled()) ||
                               (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (result != null) {
                            // broadcast with playlist id so that the receiver
                            // can get the playlist from current
                            if (result != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast, so a receiver can
                                // get it by id through getCurrentPlaylist.
                                currentPlaylist = result;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // broadcast with filename as playlist could not be read
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status holds the reason set in loadPlaylist, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the current playlist; its metadata is copied into the builder and
                // its id identifies errors.
                final Playlist source = currentPlaylist;
                if (source != null) {
                    boolean expandOk = false;
                    final String srcPlaylistId = source.id;
                    Playlist result = null;
                    // get extras
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveTo = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string disables saving; a null name still enables it, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveTo) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL that arrived earlier ends the request here, before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.Builder(source.id, source.name);
                            if (expander != null) {
                                // The four arrays are passed to addTracks together as parallel
                                // lists of track data.
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                // copy source meta data into bulider
                                expander.title = source.title;
                                expander.artwork = source.artwork;
                                expander.description = source.description;
                                expander.genre = source.genre;

                                // Even if this call is interrupted by a cancel, expandOk becomes
                                // true; the isCancelled check below decides the outcome.
                                result = expander.addTracks(files, titles, descriptions, trackTypes).build();

                                expandOk = true;
                            }
                        }
                    }
                    // A builder cancelled during addTracks reports CANCELLED_EXPANDING even when a
                    // result was built.
                    if (expander == null || !expander.isCancelled()) {
                        if (expandOk && result != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(result);

                            // broadcast expanded playlist
                            if (result != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the source as the current one
                                // before receivers are told.
                                currentPlaylist = result;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }

                            // save the expanded playlist
                            if (saveAfterExpanding) {
                                // Saving runs after the broadcast, so status moves EXPANDED, then
                                // SAVING, then SAVED or ERROR_SAVING.
                                savePlaylist(result, saveTo);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, srcPlaylistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current; if none was loaded, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String saveTo = intent.getStringExtra(EXTRA_FILENAME);
                // save complete playlist
                savePlaylist(playlist, saveTo);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches
        // the running request instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.Storage.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service once queued work is done, and onDestroy cancels any
                // load or expand still running.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued through super; onHandleIntent then does nothing for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Exposes the prefix that every action and broadcast name starts with.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code set the playlist that later EXPAND and SAVE requests work on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
}
