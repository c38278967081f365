/*
 * Robolectric tests of the app start, the catalogue sync, song playback under the server's failure
 * settings, and how the player reacts to headset, call, media-key, audio-focus and network events.
 * Each test resets app state, starts a StubServer on a free port and points the app at it.
 * serverWith restarts the server with one system property that is set only while it starts. home
 * drives SplashActivity to MainActivity and waits for the first trending playlist; playFirstSong
 * builds on it, sets the repeat mode, opens that playlist and clicks its first song until the
 * service plays. Assertions read DataHolder, the music service, and the notifications and toasts
 * through Robolectric shadows.
 */
package com.belbefen.music.playrv2;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.Common.Enums;
import com.belbefen.music.playrv2.Entities.Category;
import com.belbefen.music.playrv2.Entities.ShoutCastGenre;
import com.belbefen.music.playrv2.Entities.Song;
import com.belbefen.music.playrv2.Entities.SystemPlayList;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

import static com.belbefen.music.playrv2.AccountTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start (job 1), playing a song with its stream errors, and the device's pauses, keys and network (jobs 4, 11),
 * against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private HttpServer server;
    private Host host;
    private Context app;

    @Before
    public void setUp() throws Exception {
        AccountTest.resetAppState();
        server = StubServer.start(0);
        HostSetup.pointAtServer("http://127.0.0.1:" + server.getAddress().getPort());
        app = RuntimeEnvironment.getApplication();
        DataHolder.SetFlipperPassed(app);
        host = new Host();
    }

    @After
    public void tearDown() {
        // Stops whichever server is current, including one started by serverWith.
        server.stop(0);
    }

    /** Restarts the stand-in server with one of its operator settings, a system property it reads at its start. */
    private void serverWith(String setting, String value) throws Exception {
        server.stop(0);
        System.setProperty(setting, value);
        try {
            server = StubServer.start(0);
        } finally {
            // Cleared in finally, so the setting never reaches later tests, even when the start
            // fails.
            System.clearProperty(setting);
        }
        // The restarted server has a new port, so the app must be pointed at it again.
        HostSetup.pointAtServer("http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static long playingId() {
        // Throws NullPointerException if nothing is current.
        return DataHolder.getCurrentlyPlayed().getSoundCloudId();
    }

    /** Starts the app and waits for the home screen to list the trending playlists; returns the first one. */
    private SystemPlayList home() {
        host.start(SplashActivity.class, new Intent());
        waitFor(host, () -> host.current() instanceof MainActivity);
        // The first playlist is taken from the database, and its name is then awaited on screen.
        SystemPlayList first = Category.GetTrendingCategory().getAllPlaylists(app).get(0);
        waitFor(host, () -> host.screen().contains(first.getName()));
        return first;
    }

    /** Opens the first trending playlist and picks its first song; waits until the player plays. */
    private void playFirstSong(Enums.RepeatState repeat) {
        SystemPlayList playlist = home();
        // The music service comes up asynchronously after the home screen shows.
        waitFor(host, () -> DataHolder.getMusicService() != null);
        // Set before playback starts, so it governs what follows the picked song.
        DataHolder.getMusicService().SetRepeatState(repeat);
        assertTrue(host.click(playlist.getName()));
        waitFor(host, () -> !playlist.getPlayList().getSongs().isEmpty());
        Song song = playlist.getPlayList().getSongs().get(0);
        boolean picked = false;
        // click returns false while the song row is not yet on screen, so it is retried up to 80
        // times.
        for (int i = 0; i < 80 && !picked; i++) picked = host.click(song.getClearTitle());
        // The screen text is the failure message, showing what was visible instead.
        assertTrue(host.screen(), picked);
        waitFor(host, () -> DataHolder.getMusicService().IsPng());
    }

    @Test
    public void startShowsTheServersTrendingPlaylists() {
        SystemPlayList first = home();
        String screen = host.screen();
        assertTrue(screen, screen.contains(first.getName()));
        assertTrue(screen, screen.contains(app.getString(R.string.MainPage_Radio)));
    }

    @Test
    public void startSyncStoresTheServersCatalogue() throws Exception {
        DataHolder.getSynchronizerInstance().ParseAppSettingsAndWait();
        assertEquals(2, Category.GetCatagories(Enums.DataResourceType.TRENDING).size());
        assertEquals(3, Category.GetCatagories(Enums.DataResourceType.MOOD).size());
        assertEquals(4, Category.GetCatagories(Enums.DataResourceType.GENRE).size());
        assertEquals(3, Category.GetTrendingCategory().GetAllSystemPlaylistsFromDb().size());
        assertEquals(3, ShoutCastGenre.GetTopGenres().size());
        assertNotNull(ShoutCastGenre.GetTrendingGenre());
        assertEquals(6, ShoutCastGenre.GetSubGenres().size());
    }

    @Test
    public void pickedSongPlaysAndTheNextFollows() {
        // The stand-in's songs are short tones, so the songs the player takes are recorded as it takes them.
        final List<Integer> played = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the current song's position at each data-source change broadcast.
                played.add(DataHolder.getCurrentlyPlayed().getPosition());
            }
        }, new IntentFilter("MEDIA_PLAYER_DATA_SOURCE_CHANGED"));
        playFirstSong(Enums.RepeatState.All);
        waitFor(host, () -> played.size() >= 2);
        // Positions count from 1: the picked first song, then the next one under repeat-all.
        assertEquals(Arrays.asList(1, 2), played.subList(0, 2));
        // The media notification shows the playing song.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The media notification is posted under the service's hashCode as its id.
        waitFor(host, () -> shadowOf(notifications).getNotification(DataHolder.getMusicService().hashCode()) != null);
    }

    @Test
    public void destroyedPlayerServiceEndsItsPositionTimer() throws Exception {
        // Threads that exist before the test are snapshotted, so only Timer threads created
        // afterwards are checked.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        home();
        DataHolder.getMusicService().onDestroy();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads "Timer-" plus a number; each new one must end
            // within 2 s of onDestroy.
            if (!t.getName().startsWith("Timer-") || before.contains(t)) continue;
            t.join(2000);
            assertFalse(t.isAlive());
        }
    }

    @Test
    public void unpluggedHeadsetPauses() {
        // Repeat one keeps the picked song current.
        playFirstSong(Enums.RepeatState.One);
        // A state extra of 0 on ACTION_HEADSET_PLUG reports the headset as unplugged.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        // Pumps time so the broadcast is delivered before the checks.
        host.pump(200);
        assertTrue(DataHolder.getMusicService().IsPlaybackPaused());
        assertTrue(DataHolder.isSystemPaused());
    }

    @Test
    public void ringingCallPauses() {
        playFirstSong(Enums.RepeatState.One);
        host.callState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(DataHolder.getMusicService().IsPlaybackPaused());
        assertTrue(DataHolder.isSystemPaused());
    }

    @Test
    public void awayUserGetsASongSuggestionThatPlaysFromTheHome() {
        home();
        SystemPlayList top = null;
        // Found by name; if the playlist is missing, top stays null and the click below fails.
        for (SystemPlayList p : Category.GetTrendingCategory().getAllPlaylists(app)) if (p.getName().equals("Weekly Top 10")) top = p;
        assertTrue(host.click(top.getName()));
        SystemPlayList weekly = top;
        // Waits until the opened playlist has loaded at least ten songs.
        waitFor(host, () -> weekly.getPlayList().getSongs().size() >= 10);
        host.back();
        // The user has been away since long before the server's start delay.
        app.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit().putLong("last_seen_time", 0).commit();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waited for by its id: a media notification that the last test's player posted late can stand beside it.
        waitFor(host, () -> { host.pump(15000); return shadowOf(notifications).getNotification(DataHolder.NOTIFY_ID) != null; });
        Notification notification = shadowOf(notifications).getNotification(DataHolder.NOTIFY_ID);
        assertEquals(app.getString(R.string.Notification_Title3), shadowOf(notification).getContentTitle().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // The notification's intent carries this action.
        assertEquals("com.belbefen.music.playrv2.Notification1", open.getAction());
        // Repeat one keeps the suggested song current for the title check below.
        DataHolder.getMusicService().SetRepeatState(Enums.RepeatState.One);
        host.current().startActivity(open);
        waitFor(host, () -> DataHolder.getMusicService().IsPng());
        // The notification's text must be the title of the song that plays.
        assertEquals(shadowOf(notification).getContentText().toString(), DataHolder.getCurrentlyPlayed().getClearTitle());
    }

    @Test
    public void removedSongIsReplacedByAnotherUploadElseSkippedWithTheErrorToast() throws Exception {
        // The first trending playlist starts with 1002, which has a re-upload (1017), then 1011, which has none.
        serverWith("removed", "1002,1011");
        // 1002 is removed but has a re-upload, so 1017 plays in its place.
        playFirstSong(Enums.RepeatState.One);
        assertEquals(1017, playingId());
        assertEquals("Mira Sol - Paper Boats", DataHolder.getCurrentlyPlayed().getClearTitle());
        // PlayNext reaches 1011, which is removed with no re-upload; the player skips to 1009 and
        // shows the error toast.
        DataHolder.getMusicService().PlayNext(true);
        waitFor(host, () -> playingId() == 1009 && DataHolder.getMusicService().IsPng());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.ToastPrompt_SoundCloudServerError)));
        // The skipped song stays in the queue at index 1.
        assertEquals(1011, (long) DataHolder.getPlayListData().getTracks().get(1).getSoundCloudId());
    }

    @Test
    public void refusedKeyIsReplacedAndTheSameSongPlays() throws Exception {
        // Both keys are refused, so the app must take a new key and still play the first song,
        // 1002.
        serverWith("revoked", "local-sc-key-1,local-sc-key-2");
        playFirstSong(Enums.RepeatState.One);
        assertEquals(1002, playingId());
        // The current key is the failure message.
        assertFalse(DataHolder.GetSoundCloudId(), Arrays.asList("local-sc-key-1", "local-sc-key-2").contains(DataHolder.GetSoundCloudId()));
    }

    @Test
    public void mediaButtonPressTogglesOnceAndMovesInTheQueue() {
        playFirstSong(Enums.RepeatState.One);
        host.mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        // A single press must pause and not pause and resume, so the toggle runs once.
        assertTrue(DataHolder.getMusicService().IsPlaybackPaused());
        host.mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        // Next moves to position 2, and previous returns to 1.
        assertEquals(2, (int) DataHolder.getCurrentlyPlayed().getPosition());
        host.mediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(1, (int) DataHolder.getCurrentlyPlayed().getPosition());
    }

    @Test
    public void duckLowersTheVolumeAndFocusLossPauses() {
        playFirstSong(Enums.RepeatState.One);
        host.audioFocus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // The service keeps its ExoPlayer in the private field newPlayer, read by reflection.
        SimpleExoPlayer player = ReflectionHelpers.getField(DataHolder.getMusicService(), "newPlayer");
        // Ducking sets the volume to 0.1, within 0.001.
        assertEquals(0.1f, player.getVolume(), 0.001f);
        host.audioFocus(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(DataHolder.getMusicService().IsPlaybackPaused());
        assertTrue(DataHolder.isSystemPaused());
    }

    @Test
    public void networkLossShowsItsToast() {
        home();
        host.network(false);
        // The latest toast must be the no-connection message.
        assertEquals(app.getString(R.string.MainPage_NoInternetConnetion), ShadowToast.getTextOfLatestToast());
    }
}
