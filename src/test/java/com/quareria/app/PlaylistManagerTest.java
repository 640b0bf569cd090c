/*
 * Tests the playlist manager service by handing it LOAD, EXPAND, SAVE and CANCEL intents. It
 * checks the local broadcasts and the STATUS extra they carry, the current playlist the service
 * keeps in static state, and the status it stores in shared preferences. Intents go to
 * onHandleIntent directly on the test thread, and the broadcasts arrive on the main looper, so
 * handle idles that looper before reading them. Because the current playlist is static, setUp
 * clears it before every test. Saving and then loading back checks that a written playlist comes
 * back intact.
 */
package com.quareria.app;

import static com.quareria.app.Audioplayer_1606972697_0b085319b4_PlaylistManager.createLoadIntent;
import static com.quareria.app.Audioplayer_1606972697_0b085319b4_PlaylistManager.getCurrentPlaylist;
import static com.quareria.app.Audioplayer_1606972697_0b085319b4_PlaylistManager.isExpanding;
import static com.quareria.app.Audioplayer_1606972697_0b085319b4_PlaylistManager.isLoadingOrExpanding;
import static com.quareria.app.Audioplayer_1606972697_0b085319b4_PlaylistManager.isSavingOrExpanding;
import static com.quareria.app.Audioplayer_1606972697_0b085319b4_PlaylistManager.readStatus;
import static com.quareria.app.Audioplayer_1606972697_0b085319b4_PlaylistManager.setCurrentPlaylist;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions are PREFIX + "action." + a name, and broadcasts are PREFIX + "broadcast." + a name.
     */
    private static final String PREFIX = Audioplayer_1606972697_0b085319b4_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.quareria.app.PlaylistManager.extra.";

    private Audioplayer_1606972697_0b085319b4_PlaylistManager service;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // Clears the static current playlist left over from an earlier test.
        setCurrentPlaylist(null);
        service = Robolectric.buildService(Audioplayer_1606972697_0b085319b4_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // Added so broadcasts that carry the default category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private static Intent intent(String action, String filename) {
        // The filename may be null; several tests use that for the missing-filename errors.
        return new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    /** Hands the intent to the service as its worker thread does; returns the broadcasts' names. */
    private List<String> handle(Intent intent) {
        broadcasts.clear();
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            // Strips PREFIX + "broadcast.", leaving names such as PLAYLIST_LOADED.
            names.add(broadcast.getAction().substring((PREFIX + "broadcast.").length()));
        }
        return names;
    }

    private String lastStatus() {
        // Reads the STATUS extra of the last broadcast; throws when none was sent.
        return broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS");
    }

    private static Playlist playlist() {
        Playlist playlist = new Playlist("p1", "Morning");
        // The artwork and track set here let the expand test check which fields carry over.
        playlist.artwork = "cover.png";
        playlist.tracks.add(new Playlist.Track("one.mp3", "One", "The first", "mp3"));
        return playlist;
    }

    private File writeFile(String name, String content) throws Exception {
        try (FileOutputStream out = service.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(content.getBytes("UTF-8"));
        }
        // Returned so a test can change the file's modification time.
        return service.getFileStreamPath(name);
    }

    @Test
    public void loadsFreshPlaylistFile() throws Exception {
        writeFile("saved.json", "{\"id\":\"p7\",\"title\":\"Evening\",\"tracks\":"
                + "[{\"file\":\"a.mp3\",\"title\":\"A\",\"description\":\"First\",\"type\":\"mp3\"}]}");

        assertEquals(List.of("PLAYLIST_LOADED"), handle(intent("LOAD", "saved.json")));
        // The loaded broadcast carries the filename that was asked for and the id of the loaded
        // playlist.
        assertEquals("saved.json", broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("p7", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = getCurrentPlaylist();
        assertEquals("Evening", current.title);
        assertEquals("a.mp3", current.tracks.get(0).file);
        assertEquals("First", current.tracks.get(0).description);
    }

    @Test
    public void expandsCurrentPlaylistFromResourcesAndSavesIt() {
        // Expansion starts from the current playlist, and the result keeps its base fields.
        setCurrentPlaylist(playlist());
        Intent expand = intent("EXPAND", "expanded.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

        // With SAVE_AFTER_EXPANDING, the expand is followed by a save to the same filename, so
        // PLAYLIST_SAVED comes after PLAYLIST_EXPANDED.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expand));
        Playlist expanded = getCurrentPlaylist();
        assertEquals("cover.png", expanded.artwork);
        // The result has two tracks; the second has the title and description that the resource
        // arrays supply.
        assertEquals(2, expanded.tracks.size());
        assertEquals("Track 2", expanded.tracks.get(1).title);
        assertEquals("The second track", expanded.tracks.get(1).description);
        // The expanded playlist is also handed to AudioService; that field is private, so it is
        // read by reflection.
        assertSame(expanded, ReflectionHelpers.getStaticField(AudioService.class, "expandedPlaylist"));

        setCurrentPlaylist(null);
        // Loading the file written after the expansion brings back the expanded tracks.
        assertEquals(List.of("PLAYLIST_LOADED"), handle(intent("LOAD", "expanded.json")));
        assertEquals("track2.mp3", getCurrentPlaylist().tracks.get(1).file);
    }

    @Test
    public void savedPlaylistLoadsBack() {
        setCurrentPlaylist(playlist());
        assertEquals(List.of("PLAYLIST_SAVED"), handle(intent("SAVE", "morning.json")));

        setCurrentPlaylist(null);
        // createLoadIntent builds an intent that the service handles like a hand-built LOAD.
        assertEquals(List.of("PLAYLIST_LOADED"), handle(createLoadIntent(service, "morning.json")));
        Playlist loaded = getCurrentPlaylist();
        assertEquals("p1", loaded.id);
        assertEquals("Morning", loaded.title);
        // A key that was never set is saved without a value and loads back as null.
        assertNull(loaded.key);
        assertEquals("One", loaded.tracks.get(0).title);
    }

    @Test
    public void cancelStopsServiceAndCancelsLoad() throws Exception {
        writeFile("saved.json", "{\"id\":\"p7\",\"tracks\":[]}");
        // The cancel goes through onStartCommand, and the service stops itself there, before any
        // call to onHandleIntent.
        service.onStartCommand(intent("CANCEL", null), 0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());

        // The cancel still holds for the next LOAD, which ends in ERROR with CANCELLED_LOADING
        // even though the file exists.
        assertEquals(List.of("ERROR"), handle(intent("LOAD", "saved.json")));
        assertEquals("CANCELLED_LOADING", lastStatus());
    }

    @Test
    public void statusIsKeptForCallers() {
        setCurrentPlaylist(playlist());
        handle(intent("SAVE", "morning.json"));
        // The status of the last operation is stored, and readStatus reads it back.
        assertEquals(PlaylistStatus.SAVED, readStatus(service));
        assertFalse(isSavingOrExpanding(service));

        // The preferences file is named after PREFIX without its trailing dot, and it holds the
        // status as the enum's name under STATUS. commit writes it at once, so the checks below
        // see it.
        service.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE)
                .edit().putString("STATUS", "LOADING").commit();
        // LOADING counts as loading or expanding, but neither as expanding nor as saving.
        assertTrue(isLoadingOrExpanding(service));
        assertFalse(isExpanding(service));
        assertFalse(isSavingOrExpanding(service));
    }

    @Test
    public void loadReportsWhyNoPlaylistWasLoaded() throws Exception {
        // An empty filename gives an ERROR broadcast rather than a not-loaded one.
        assertEquals(List.of("ERROR"), handle(intent("LOAD", "")));
        assertEquals("ERROR_LOADING", lastStatus());

        assertEquals(List.of("PLAYLIST_NOT_LOADED"), handle(intent("LOAD", "missing.json")));
        // A missing file is reported as not loaded, with NOT_FOUND.
        assertEquals("NOT_FOUND", lastStatus());

        File stale = writeFile("stale.json", "{\"id\":\"p7\",\"tracks\":[]}");
        // The file was modified 60 s ago and the maximum age is 30 s, so it is too old and
        // reported as STALE.
        stale.setLastModified(System.currentTimeMillis() - 60000L);
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), handle(intent("LOAD", "stale.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 30000L)));
        assertEquals("STALE", lastStatus());

        writeFile("broken.json", "not a playlist");
        // Content that is not JSON also gives PLAYLIST_NOT_LOADED, with ERROR_LOADING.
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), handle(intent("LOAD", "broken.json")));
        assertEquals("ERROR_LOADING", lastStatus());
        // None of the failed loads set a current playlist.
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void expandAndSaveNeedAPlaylistAndAFilename() {
        // With no current playlist and no filename, EXPAND fails with ERROR_EXPANDING.
        assertEquals(List.of("ERROR"), handle(intent("EXPAND", null)));
        assertEquals("ERROR_EXPANDING", lastStatus());

        // SAVE without a current playlist fails even when a filename is given.
        assertEquals(List.of("ERROR"), handle(intent("SAVE", "nothing.json")));
        assertEquals("ERROR_SAVING", lastStatus());

        setCurrentPlaylist(playlist());
        // SAVE with a playlist but no filename fails as well.
        assertEquals(List.of("ERROR"), handle(intent("SAVE", null)));
        assertEquals("ERROR_SAVING", lastStatus());
    }
}
