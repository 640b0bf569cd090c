/*
 * Does playlist work on the IntentService's worker thread, choosing by intent action between
 * loading a playlist file under an age limit, expanding the current playlist from string-array
 * resources, and saving it to a file. Each status change is kept in a volatile field and also
 * written to private shared preferences, so other components can poll it through the static is…
 * helpers. Results go out as local broadcasts. Loaded or expanded playlists are kept in the static
 * currentPlaylist and handed to AudioService. A CANCEL intent is acted on in onStartCommand, on
 * the main thread, by flagging the running file operation or expander so the handler reports a
 * cancel instead of a result.
 */
package com.quareria.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1606972697_0b085319b4_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives one service instance; a successful LOAD or EXPAND sets it, EXPAND and
     * SAVE read it, and setCurrentPlaylist lets other code seed it.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy use them on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent; nothing in this class sets it back to false, so it stays set
     * for the rest of this service instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1606972697_0b085319b4_PlaylistManager() {
        super("Audioplayer_1606972697_0b085319b4_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast below goes through this manager, and onCreate runs before any intent
        // reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a playlist file operation or an expansion that is still in
        // progress, unless a save is under way.
        if (status != PlaylistStatus.SAVING
                && playlistFile != null
                && (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.STARTED
                || playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.RUNNING)) {
            // The state field is how the running file operation is marked as cancelled.
            playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;

        }
        // Unlike the file check above, the expander is cancelled whatever the status, but only
        // while it is STARTED or RUNNING.
        if (playlistExpander != null
                && (playlistExpander.state == Playlist.PlaylistExpander.PlaylistExpanderState.STARTED
                || playlistExpander.state == Playlist.PlaylistExpander.PlaylistExpanderState.RUNNING)) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handling CANCEL here, rather than in onHandleIntent, lets it act while a long LOAD or
        // EXPAND is still running instead of waiting in the queue behind it.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.quareria.app.Audioplayer_1606972697_0b085319b4.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels anything still STARTED or
                // RUNNING.
                stopSelf();
            }
        }
        // The superclass queues every intent for onHandleIntent, including CANCEL, which the
        // handler then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles intents concerned with loading, expanding, saving and
     * canceling playlists.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.quareria.app.Audioplayer_1606972697_0b085319b4.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.quareria.app.PlaylistManager.extra.FILENAME");

                // The default applies only when the extra is absent; createLoadIntent passes 0,
                // which loadPlaylist treats as "ignore the age".
                long maxAgeMillis = intent.getLongExtra("com.quareria.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);  // default age = 1 day

                // A null filename gives an error broadcast with no FILENAME extra, since
                // sendErrorBroadcast skips null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load and wins over any result, so a
                    // playlist read in full is still dropped and CANCELLED_LOADING is reported.
                    if (cancelled
                            || (playlistFile != null && playlistFile.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                        // Broadcast PLAYLIST_LOADED
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.quareria.app.Audioplayer_1606972697_0b085319b4.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);  // Necessary to match an implicit intent.
                        // Set only on success, so a later EXPAND or SAVE works on this playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.quareria.app.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.quareria.app.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // Broadcast PLAYLIST_NOT_LOADED
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.quareria.app.Audioplayer_1606972697_0b085319b4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);  // Necessary to match an implicit intent.
                        // The status tells receivers why nothing was loaded, e.g. NOT_FOUND, STALE
                        // or ERROR_LOADING as set by loadPlaylist.
                        broadcastIntent.putExtra("com.quareria.app.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.quareria.app.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }

            } else if ("com.quareria.app.Audioplayer_1606972697_0b085319b4.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // A local copy, so a setCurrentPlaylist call during expansion does not change the
                // playlist being worked on.
                Playlist playlist = currentPlaylist;

                String playlistId = null;

                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename;  // Name of file to which to save the playlist after expanding

                boolean saveAfterExpanding = false;  // Don't save unless instructed to do so

                if (playlist != null) {

                    playlistId = playlist.id;

                    filesResId = intent.getIntExtra("com.quareria.app.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.quareria.app.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.quareria.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.quareria.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.quareria.app.PlaylistManager.extra.FILENAME");
                    // A null filename also passes this test, because "".equals(null) is false;
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra("com.quareria.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }

                    final Resources resources;
                    final String[] files;
                    final String[] titles;
                    final String[] descriptions;
                    final String[] trackTypes;

                    // A cancel that arrived before expansion skips all work; the check below then
                    // reports CANCELLED_EXPANDING.
                    if (cancelled) {
                        playlist = null;
                    } else if ((resources = getResources()) != null) {

                        // Create playlist expander

                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                        // Retrieve files from the string-array resources with the given res IDs;
                        // the default of 0 produces an exception.
                        files  = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypes   = resources.getStringArray(trackTypesResId);

                        // Copy the playlist's base information to the expander
                        playlistExpander.key = playlist.key;
                        // The expander builds a new playlist, so these fields would otherwise be
                        // lost from the result.
                        playlistExpander.subtitle = playlist.subtitle;
                        playlistExpander.description = playlist.description;
                        playlistExpander.artwork = playlist.artwork;

                        // Expand playlist and set playlist to the one returned.
                        playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();

                    } else {
                        playlist = null;
                    }

                    // A cancel during expansion wins over the result, even when expand returned a
                    // playlist.
                    if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {

                        // Broadcast ERROR
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);

                    } else {

                        if (playlist != null) {

                            // Hand the playlist to the AudioService
                            setStatus(PlaylistStatus.EXPANDED);
                            // Set before the broadcast, so a receiver reacting to
                            // PLAYLIST_EXPANDED finds the playlist already in AudioService.
                            AudioService.setExpandedPlaylist(playlist);

                            // Broadcast PLAYLIST_EXPANDED
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.quareria.app.Audioplayer_1606972697_0b085319b4.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.quareria.app.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);

                            // Save playlist if requested to do so
                            if (saveAfterExpanding) {
                                // Saving comes after the expand broadcast, so a failed save gives
                                // a separate ERROR broadcast with ERROR_SAVING while the expand
                                // still counts as done.
                                savePlaylist(playlist, filename);
                            }

                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, playlistId);
                        }

                    }

                } else {

                    // No playlist was loaded or set, so there is nothing to expand and no id to
                    // report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);

                }

            } else if ("com.quareria.app.Audioplayer_1606972697_0b085319b4.PlaylistManager.action.SAVE".equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.quareria.app.PlaylistManager.extra.FILENAME"));

            } else if ("com.quareria.app.Audioplayer_1606972697_0b085319b4.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Returns null if the playlist is not found, could not be read or is stale.
     * Stale means older than maxAgeMillis milliseconds.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        // Stays null on every path except a fresh read, or any successful read when the age is
        // ignored.
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();
        try {
            // The time is taken before the read, so the age is measured from when loading began.
            long currentTimeMillis = System.currentTimeMillis();

            playlistFile.read(this, filename);

            // A read that ends cancelled or FAILED without throwing leaves the status at LOADING
            // and returns null.
            if (!playlistFile.isCancelled()
                    && playlistFile.state != Playlist.PlaylistFile.PlaylistFileState.FAILED) {
                // There were no exceptions while reading

                long ageMillis = currentTimeMillis - playlistFile.timestamp;

                // Example: with maxAgeMillis 86400000 and a timestamp 1000 ms old, ageMillis is
                // 1000 and the file is FRESH; a timestamp in the future gives a negative age and
                // counts as STALE.
                if (maxAgeMillis <= 0L) {
                    // Ignore the age of the file
                    playlist = new Playlist(playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.setLoadedPlaylist(playlist);
                } else if (ageMillis < 0 || ageMillis > maxAgeMillis) {
                    // The file is more than maxAgeMillis milliseconds old
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // The file is less than maxAgeMillis milliseconds old
                    playlist = new Playlist(playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.setLoadedPlaylist(playlist);
                }
            }

        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must come first to
            // keep NOT_FOUND apart from ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;

    }

    /**
     * Only a successful write returns early; invalid arguments and a failed write both fall
     * through to the ERROR_SAVING broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field that onDestroy checks; while the status is SAVING, onDestroy
            // leaves this write alone.
            playlistFile = new Playlist.PlaylistFile(playlist);
            try {
                playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Each change is kept both in memory, for this instance's broadcasts, and in preferences, for
     * readers outside the service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.quareria.app.Audioplayer_1606972697_0b085319b4.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously before returning, so a readStatus that follows sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.quareria.app.Audioplayer_1606972697_0b085319b4.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;

    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers see only the last stored status, so a run that ended without a final status
     * change still looks busy.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.quareria.app.Audioplayer_1606972697_0b085319b4.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1606972697_0b085319b4_PlaylistManager.class);
        intent.putExtra("com.quareria.app.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.quareria.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.quareria.app.Audioplayer_1606972697_0b085319b4.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);  // Necessary to match an implicit intent.
        intent.putExtra("com.quareria.app.PlaylistManager.extra.FILENAME", filename);
        // Receivers get the filename so they can match the save they asked for.
        broadcastManager.sendBroadcast(intent);  // Sends the copy to internal receivers only.
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        // Broadcast status information
        final Intent intent = new Intent();
        intent.setAction("com.quareria.app.Audioplayer_1606972697_0b085319b4.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);  // Necessary to match an implicit intent.
        // The status lets receivers tell a cancel from a failure, since both use this one ERROR
        // action.
        intent.putExtra("com.quareria.app.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.quareria.app.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.quareria.app.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);  // Sends local copy only.
    }

    /**
     * Every action and broadcast name in this class starts with this prefix; the extra keys use a
     * different one.
     */
    public static String getActionPrefix() {
        return "com.quareria.app.Audioplayer_1606972697_0b085319b4.PlaylistManager.";
    }

}
