/*
 * Tests the My Music screens against the device's media provider: listing and fast-scrolling the
 * songs, listing device playlists, playing a song or a whole playlist, and playing an audio URI
 * that another app opens. They also cover creating, renaming and deleting playlists with
 * case-insensitive name checks, toggling a song's membership in a playlist, and renumbering the
 * playing queue when a song leaves. Each test starts its own HTTP server, points the app at it,
 * resets app state, registers the provider and adds three short tones as device songs before a
 * fresh Host is made. The helpers audio, devicePlaylist and library build the provider's content,
 * and myMusicOnTab opens the screen on a chosen page.
 */
package com.belbefen.music.playrv2;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.Common.Enums;
import com.belbefen.music.playrv2.Common.UIManager;
import com.belbefen.music.playrv2.Entities.LocalPlaylist;
import com.belbefen.music.playrv2.Entities.Song;
import com.belbefen.music.playrv2.Widget.FastScroller;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import stubserver.StubServer;

import static com.belbefen.music.playrv2.AccountTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * My music (issue 9): the device's songs and playlists through the media provider stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MyMusicTest {
    /**
     * Tone files are written here; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Started in setUp and stopped in tearDown, so every test gets its own server.
     */
    private HttpServer server;
    private Host host;
    private Context app;

    @Before
    public void setUp() throws Exception {
        // The port is read back from the running server rather than fixed, and pointAtServer
        // builds the app's URLs from it.
        server = StubServer.start(0);
        HostSetup.pointAtServer("http://127.0.0.1:" + server.getAddress().getPort());
        app = RuntimeEnvironment.getApplication();
        AccountTest.resetAppState();
        // The provider is registered and the permission granted before audio() inserts any rows,
        // since those inserts go through this provider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The three songs are inserted out of title order, so the sorted order that the tracks
        // test checks comes from the app.
        audio("Paper Boats", "Mira Sol");
        audio("Blue Cellar", "Ellis Grant Trio");
        audio("Northern Lights", "The Pale Lanterns");
        // The Host is created last, after the app's state and the provider are ready.
        host = new Host();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** A short tone saved as an .mp3 file of the device, listed in the media provider; returns its id. */
    private long audio(String title, String artist) throws IOException {
        // The bytes written are a WAV file even though the name ends in .mp3.
        File file = new File(folder.getRoot(), title + ".mp3");
        // 8000 samples per second for 3 seconds gives 24000 samples, which matches the 3000 ms
        // duration stored below.
        int samples = 8000 * 3;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF header for 16-bit mono PCM: the chunk size is 36 + 48000 = 48036, the byte rate
        // is 8000 × 2 = 16000, the block alignment is 2 and the data size is 48000 bytes.
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        // A 440 Hz sine wave at amplitude 8000, which stays inside the range of a 16-bit sample.
        for (int i = 0; i < samples; i++) wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Audio.Media.DURATION, 3000);
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        return Long.parseLong(app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values).getLastPathSegment());
    }

    /** A device playlist holding these songs of the library (by title); returns it. */
    private LocalPlaylist devicePlaylist(String name, String... titles) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        // The playlist is created through the provider by name alone; its id is then found by
        // looking the name up.
        app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        LocalPlaylist playlist = LocalPlaylist.FindByName(name);
        // Songs are looked up by exact title among the library's songs and added in the order
        // given.
        for (String title : titles) playlist.AddSong(library(title), app);
        // The playlist is looked up again after the songs are added instead of returning the
        // object used for adding.
        return LocalPlaylist.FindByName(name);
    }

    /**
     * A linear search by exact, case-sensitive title; it returns null when no song has that title.
     */
    private Song library(String title) {
        for (Song s : LocalPlaylist.GetListOfSongs()) if (s.getTitle().equals(title)) return s;
        return null;
    }

    private void myMusicOnTab(int tab) {
        host.start(MyMusicActivity.class, new Intent());
        ((ViewPager) host.current().findViewById(R.id.pager)).setCurrentItem(tab);
        // 200 ms of pumped time lets the chosen page settle before the test reads the screen.
        host.pump(200);
    }

    /** The service has taken up the song. */
    private void assertPlaying(String title) {
        assertEquals(title, DataHolder.getCurrentlyPlayed().getTitle());
    }

    @Test
    public void tracksTabListsTheSongsWithAFastScrollBubble() {
        // Page 0 is the tracks list.
        myMusicOnTab(0);
        String screen = host.screen();
        // The songs were inserted as Paper Boats, Blue Cellar, Northern Lights, but the screen
        // must show them by title: Blue Cellar, Northern Lights, Paper Boats.
        assertTrue(screen, screen.indexOf("Blue Cellar") < screen.indexOf("Northern Lights"));
        assertTrue(screen, screen.indexOf("Northern Lights") < screen.indexOf("Paper Boats"));
        FastScroller scroller = (FastScroller) host.current().findViewById(R.id.fastscroller);
        long now = SystemClock.uptimeMillis();
        // A touch down at the right edge and the very bottom of the scroller selects the end of
        // the list, where the last title, Paper Boats, is.
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, scroller.getWidth() - 1, scroller.getHeight(), 0));
        // The bubble shows the first letter of the title at the touched place, "P" for Paper
        // Boats.
        assertEquals("P", ((TextView) scroller.findViewById(R.id.fastscroller_bubble)).getText().toString());
    }

    @Test
    public void playlistsTabListsTheDevicePlaylists() {
        devicePlaylist("Road Trip", "Paper Boats");
        myMusicOnTab(1);
        assertTrue(host.screen().contains("Road Trip"));
    }

    /**
     * Both ways of starting playback are checked: a tapped song on the tracks page, and the
     * play-all button on the playlists page.
     */
    @Test
    public void songAndPlaylistPlay() {
        devicePlaylist("Road Trip", "Paper Boats");
        myMusicOnTab(0);
        waitFor(host, () -> DataHolder.getMusicService() != null);
        // The tones are short: repeat one keeps the picked song current.
        DataHolder.getMusicService().SetRepeatState(Enums.RepeatState.One);
        // Clicking by title finds the song's row on the tracks page.
        host.click("Northern Lights");
        assertPlaying("Northern Lights");
        ((ViewPager) host.current().findViewById(R.id.pager)).setCurrentItem(1);
        host.pump(200);
        // Road Trip is the only playlist, so this is its play-all button.
        host.click("@play_all_image_view");
        assertTrue(host.current() instanceof LocalPlaylistSongsActivity);
        // Paper Boats is the playlist's only song, so it must become the current song.
        assertPlaying("Paper Boats");
    }

    @Test
    public void audioFileOpenedFromAnotherAppPlays() throws IOException {
        // This song is added after setUp, so its id is not one of the three created there.
        long id = audio("Velvet Steps", "Nora Vance");
        myMusicOnTab(0);
        waitFor(host, () -> DataHolder.getMusicService() != null);
        DataHolder.getMusicService().SetRepeatState(Enums.RepeatState.One);
        // A second start of MyMusicActivity carries an ACTION_VIEW intent with the song's content
        // URI and an audio MIME type, as another app would send it.
        host.start(MyMusicActivity.class, new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("content://media/external/audio/media/" + id), "audio/mpeg"));
        assertPlaying("Velvet Steps");
    }

    @Test
    public void playlistIsCreatedAndEmptyOrDuplicateNamesRefused() {
        // The existing, empty "Road Trip" lets the duplicate check be tested.
        devicePlaylist("Road Trip");
        host.start(MyMusicActivity.class, new Intent());
        UIManager.OpenAddLocalSongToPlaylistActivity(host.current(), library("Paper Boats"));
        host.pump(200);
        // The add button opens the name dialog; confirming it with nothing typed must be refused.
        host.click("@addBtn");
        host.click(app.getString(R.string.Button_OK));
        assertEquals(app.getString(R.string.CreatePlayListPage_CreateEmptyPlaylist), ShadowToast.getTextOfLatestToast());
        // The lowercase "road trip" is still a duplicate, so the name check ignores case.
        host.type("@editTextDialogUserInput", "road trip");
        host.click(app.getString(R.string.Button_OK));
        assertEquals(app.getString(R.string.CreatePlayListPage_CreateDuplicatePlaylist), ShadowToast.getTextOfLatestToast());
        host.type("@editTextDialogUserInput", "Evening");
        host.click(app.getString(R.string.Button_OK));
        assertTrue(host.screen().contains("Evening"));
        // Only "Evening" was created; the two refusals added nothing, leaving Road Trip and
        // Evening.
        assertEquals(2, LocalPlaylist.GetListOfLocalPlayLists().size());
    }

    @Test
    public void playlistIsRenamedFromItsHeader() {
        LocalPlaylist playlist = devicePlaylist("Road Trip", "Paper Boats");
        devicePlaylist("Evening");
        host.start(LocalPlaylistSongsActivity.class, new Intent().putExtra("playlistId", playlist.getPlaylistId()));
        host.click("@playlist_header_menu");
        host.click("@action_edit");
        // Renaming to "EVENING" clashes with the other playlist, Evening, despite the different
        // case.
        host.type("@editTextDialogUserInput", "EVENING");
        host.click(app.getString(R.string.Button_OK));
        assertEquals(app.getString(R.string.CreatePlayListPage_CreateDuplicatePlaylist), ShadowToast.getTextOfLatestToast());
        host.type("@editTextDialogUserInput", "Long Drive");
        host.click(app.getString(R.string.Button_OK));
        // The new name is read back from the provider by id, not only from the screen.
        assertEquals("Long Drive", LocalPlaylist.GetPlaylistById(playlist.getPlaylistId()).getName());
        assertTrue(host.screen().contains("Long Drive"));
    }

    @Test
    public void anotherPlaylistWithTheNameIsFound() {
        LocalPlaylist road = devicePlaylist("Road Trip");
        LocalPlaylist evening = devicePlaylist("Evening");
        // The one playlist with this name is the one excluded, so no other match exists and the
        // result is null.
        assertNull(LocalPlaylist.FindByNameButNoThis("road trip", road.getPlaylistId()));
        // The search ignores case: "ROAD TRIP" finds Road Trip when Evening's id is the one
        // excluded.
        assertEquals(road.getPlaylistId(), LocalPlaylist.FindByNameButNoThis("ROAD TRIP", evening.getPlaylistId()).getPlaylistId());
    }

    @Test
    public void playlistIsDeletedFromItsRow() {
        devicePlaylist("Road Trip", "Paper Boats");
        myMusicOnTab(1);
        // Road Trip is the only playlist, so this is its row's menu button.
        host.click("@rowActionButton");
        host.click("@action_delete");
        host.click(app.getString(R.string.Button_Delete));
        assertNull(LocalPlaylist.FindByName("Road Trip"));
        assertFalse(host.screen().contains("Road Trip"));
    }

    @Test
    public void songIsAddedToADevicePlaylistAndRemoved() {
        LocalPlaylist playlist = devicePlaylist("Road Trip");
        Song song = library("Blue Cellar");
        host.start(MyMusicActivity.class, new Intent());
        UIManager.OpenAddLocalSongToPlaylistActivity(host.current(), song);
        host.pump(200);
        // A first click on the playlist adds the song, and a second click on the same row takes it
        // out again.
        host.click("Road Trip");
        assertTrue(playlist.isExist(song, app));
        host.click("Road Trip");
        assertFalse(playlist.isExist(song, app));
    }

    @Test
    public void songLeavingAPlaylistRenumbersTheOthers() {
        LocalPlaylist playlist = devicePlaylist("Road Trip", "Paper Boats", "Blue Cellar", "Northern Lights");
        host.start(LocalPlaylistSongsActivity.class, new Intent().putExtra("playlistId", playlist.getPlaylistId()));
        waitFor(host, () -> DataHolder.getMusicService() != null);
        // The playlist becomes the playing queue, so the deletion below must also change that
        // queue.
        playlist.StartPlayPlaylist(false);
        host.pump(200);
        // Rows are in title order: Blue Cellar, Northern Lights, Paper Boats.
        host.click("@track_row_action_open_menu");
        // The first row's menu acts on Blue Cellar, the first title in sort order.
        host.click(app.getString(R.string.Button_DeleteFromPlaylist));
        host.click(app.getString(R.string.Button_Delete));
        // The provider's count drops from three to two.
        assertEquals(2, playlist.GetTotalSongsCounter(app.getContentResolver()));
        // The playing queue loses the song too and keeps the sorted order, with Northern Lights
        // first.
        ArrayList<Song> queue = DataHolder.getPlayListData().getTracks();
        assertEquals(2, queue.size());
        assertEquals("Northern Lights", queue.get(0).getTitle());
        // Positions are renumbered from 1 without a gap, so they become 1 and 2 rather than 2 and
        // 3.
        assertEquals(1, queue.get(0).getPosition());
        assertEquals(2, queue.get(1).getPosition());
    }
}
