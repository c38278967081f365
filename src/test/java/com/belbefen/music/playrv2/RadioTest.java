/*
 * Robolectric tests for the radio screens and for station playback, run against a local StubServer
 * that each test starts on a free port. setUp resets app state, points the app at the server and
 * runs the settings sync to the end, so the genre and sub-genre rows are in the database before
 * any screen opens. Tests drive a Host helper that starts activities, clicks visible text, pumps
 * time and waits for conditions. They then check the screen text, the playlist in DataHolder, the
 * stored ShoutcastStation rows or the music service's state. tearDown stops the server unless a
 * test has already stopped it.
 */
package com.belbefen.music.playrv2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.Common.UIManager;
import com.belbefen.music.playrv2.Common.Utils;
import com.belbefen.music.playrv2.Entities.Category;
import com.belbefen.music.playrv2.Entities.ShoutCastGenre;
import com.belbefen.music.playrv2.Entities.ShoutcastStation;
import com.belbefen.music.playrv2.Player.aacdecoder.IcyStreamMeta;
import com.belbefen.music.playrv2.Runnable.MetaDataCallbackRunnable;
import com.belbefen.music.playrv2.Runnable.MetaDataRunnable;
import com.belbefen.music.playrv2.Runnable.StartPlayStationRunnable;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import stubserver.StubServer;

import static com.belbefen.music.playrv2.AccountTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Radio genres, sub-genres, stations and playing a station (issue 7), against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    /**
     * Set to null by a test that stops the server itself, so tearDown does not stop it a second
     * time.
     */
    private HttpServer server;
    /**
     * Root URL with the port the system picked, used to build expected stream paths such as base +
     * "/radio/500112".
     */
    private String base;
    private Host host;
    private Context app;

    @Before
    public void setUp() throws Exception {
        AccountTest.resetAppState();
        // Port 0 lets the system choose a free port, so the tests do not depend on a fixed one.
        server = StubServer.start(0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        HostSetup.pointAtServer(base);
        app = RuntimeEnvironment.getApplication();
        DataHolder.SetFlipperPassed(app);
        // The start's catalogue sync stores the radio genres and sub-genres.
        DataHolder.getSynchronizerInstance().ParseAppSettingsAndWait();
        host = new Host();
    }

    @After
    public void tearDown() {
        // Null after the offline part of genreShowsSubGenresWhoseStationsAreFetchedThenStored.
        if (server != null) server.stop(0);
    }

    /**
     * Substring match on the whole screen text, so a tab title such as the liked title plus " (0)"
     * is found inside a longer label.
     */
    private boolean shows(String text) {
        return host.screen().contains(text);
    }

    private static ShoutCastGenre genre(String name) {
        // Takes the first stored genre with that exact name; get(0) throws
        // IndexOutOfBoundsException when none matches.
        return ShoutCastGenre.find(ShoutCastGenre.class, "NAME = ?", name).get(0);
    }

    /** Opens a sub-genre's stations as its row does and waits for its first station. */
    private Activity openStations(String subGenre, String station) {
        ShoutCastGenre g = genre(subGenre);
        // Passes the sub-genre's uid and name as the GenreUid and GenreName extras;
        // genreMenuPlaysTheMostLikedStationOfItsSubGenre reads GenreUid back from the started
        // activity's intent.
        host.start(RadioStationsActivity.class, new Intent().putExtra("GenreUid", g.getUid()).putExtra("GenreName", g.getName()));
        // Station rows show names through Utils.CapitalizeString, so the wait uses the same form.
        host.waitShows(Utils.CapitalizeString(station));
        return host.current();
    }

    private void waitPlaying(String stationUid) {
        // All four checks must hold together, so a different station that is playing does not end
        // the wait.
        waitFor(host, () -> DataHolder.getMusicService() != null && DataHolder.getMusicService().IsPng()
                && DataHolder.getCurrentlyPlayed() != null && DataHolder.getCurrentlyPlayed().getUid().equals(stationUid));
    }

    @Test
    public void radioShowsGenresAndLikedTabAndClearsTheNewBadge() {
        // resetAppState leaves the new-badge flag unset; opening the genres screen must set it.
        assertFalse(DataHolder.GetIsRadioNewUsed(app));
        host.start(RadioGenresActivity.class, new Intent());
        host.waitShows("Jazz");
        // No station has been liked yet, so the liked tab's title carries a count of 0.
        assertTrue(shows(app.getString(R.string.RadioPageTitle_LikedStations) + " (0)"));
        assertTrue(DataHolder.GetIsRadioNewUsed(app));
    }

    @Test
    public void genreShowsSubGenresWhoseStationsAreFetchedThenStored() {
        host.start(RadioGenresActivity.class, new Intent());
        host.waitShows("Rock");
        host.click("Rock");
        // The click starts the sub-genre screen asynchronously, so the test waits for it to become
        // current.
        waitFor(host, () -> host.current() instanceof RadioSubgenersActivity);
        host.waitShows("Indie Rock");
        assertEquals("Rock", host.current().getTitle().toString());

        host.click("Classic Rock");
        host.waitShows("Vinyl Rock Seventies");
        assertEquals("Classic Rock", host.current().getTitle().toString());
        // Exactly two stations are stored for the sub-genre once its list has been fetched.
        assertEquals(2, ShoutcastStation.GetStationsByGenreUid(genre("Classic Rock").getUid(), false).size());

        // Stored: they are listed again without the server.
        server.stop(0);
        // Tells tearDown the server is already stopped.
        server = null;
        host.back();
        host.click("Classic Rock");
        // A station name from the stored list, shown with no server running, proves the list is
        // rebuilt from the database.
        host.waitShows("Classic Rock Highway");
    }

    @Test
    public void stationPlaysFromStoredSourcesElsePlsElseStreamUrl() throws Exception {
        ShoutcastStation stored = new ShoutcastStation("Stored", "audio/wav", 500112L, 64, 1, "st-stored", "", 0L, 0L, base + "/radio/500112");
        // run() is called on the test thread, so the playlist is already set when the next
        // assertion runs.
        new StartPlayStationRunnable(stored, "Top 40", app, null).run();
        assertEquals(base + "/radio/500112", DataHolder.getPlayListData().getTracks().get(0).getPath());

        // No sources: the PLS file names the stream, which is then stored with the station.
        ShoutcastStation fromPls = new ShoutcastStation("Pls", "audio/wav", 500111L, 128, 1, "st-pls", "", 0L, 0L, "");
        new StartPlayStationRunnable(fromPls, "Top 40", app, null).run();
        assertEquals(base + "/radio/500111", DataHolder.getPlayListData().getTracks().get(0).getPath());
        // The stream named by the PLS file is written back to the station's sources.
        assertEquals(base + "/radio/500111", ShoutcastStation.GetStationByUid("st-pls").getSources());

        // No sources and no PLS file: the stream-URL call.
        app.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit().putString("shoutcast_yp_root_url", base + "/gone/").commit();
        ShoutcastStation fromCall = new ShoutcastStation("Call", "audio/wav", 500121L, 128, 1, "st-call", "", 0L, 0L, "");
        // Each run replaces the playlist, so track 0 is this station's stream.
        new StartPlayStationRunnable(fromCall, "Dance Pop", app, null).run();
        assertEquals(base + "/radio/500121", DataHolder.getPlayListData().getTracks().get(0).getPath());
        assertEquals(base + "/radio/500121", ShoutcastStation.GetStationByUid("st-call").getSources());
    }

    @Test
    public void clickedStationPlays() {
        // Waits for the row first, because the click below looks for its text on screen.
        openStations("Top 40", "Top 40 Radio One");
        ShoutcastStation station = ShoutcastStation.find(ShoutcastStation.class, "NAME = ?", "Top 40 Radio One").get(0);
        host.click(Utils.CapitalizeString(station.getName()));
        waitPlaying(station.getUid());
    }

    @Test
    public void icyTitleIsReadFromTheStream() throws Exception {
        // A second server on a free loopback port sends one body in ICY layout: 16 audio bytes, a
        // length byte, the padded metadata, then 16 more audio bytes.
        HttpServer icy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        icy.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(new byte[16]);
            byte[] meta = "StreamTitle='Nora Vance - Ain't Over';StreamUrl='';".getBytes(StandardCharsets.UTF_8);
            // The length byte counts 16-byte blocks: the 51-byte metadata string gives (51 + 15) /
            // 16 = 4.
            body.write((meta.length + 15) / 16);
            body.write(meta);
            // Pads the metadata to 4 × 16 = 64 bytes, that is, 13 zero bytes.
            body.write(new byte[(meta.length + 15) / 16 * 16 - meta.length]);
            body.write(new byte[16]);
            // icy-metaint is sent only when the request asks with Icy-MetaData: 1, so the title is
            // found only if the reader sends that header.
            if ("1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData")))
                exchange.getResponseHeaders().set("icy-metaint", "16");
            exchange.sendResponseHeaders(200, body.size());
            try (OutputStream out = exchange.getResponseBody()) {
                body.writeTo(out);
            }
        });
        icy.start();
        try {
            String url = "http://127.0.0.1:" + icy.getAddress().getPort() + "/stream";
            ShoutcastStation station = new ShoutcastStation("Icy", "audio/wav", 1L, 64, 1, "st-icy", "", 0L, 0L, url);
            MetaDataCallbackRunnable callback = new MetaDataCallbackRunnable();
            // Run on the test thread; both the callback and the station must receive the parsed
            // StreamTitle value.
            new MetaDataRunnable(station, 3, callback).run();
            assertEquals("Nora Vance - Ain't Over", callback.title);
            assertEquals("Nora Vance - Ain't Over", station.getCurrentlyPlayed());

        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            icy.stop(0);
        }
    }

    @Test
    public void trendingStationsShowWhatTheyPlay() throws Exception {
        host.start(MainActivity.class, new Intent().putExtra("UID", Category.GetTrendingCategoryUID()));
        List<ShoutcastStation> trending = null;
        // Polls the database for up to 40 × 250 ms = 10 s of pumped time until trending stations
        // are stored.
        for (int i = 0; i < 40 && (trending == null || trending.isEmpty()); i++) {
            host.pump(250);
            trending = ShoutcastStation.GetStationsByGenreUid(ShoutCastGenre.GetTrendingGenre().getUid(), true);
        }
        // The first station that lists its stream shows the title the stream sends.
        ShoutcastStation listed = null;
        // Keeps the first station with non-empty sources; if none has any, listed stays null and
        // the next lines fail.
        for (ShoutcastStation s : trending) if (listed == null && !s.getSources().isEmpty()) listed = s;
        IcyStreamMeta meta = new IcyStreamMeta();
        meta.setStreamUrl(new URL(listed.GetSourcesArray()[0]));
        // The expected title is read from the stream itself, so the test does not hard-code what
        // the server sends.
        meta.refreshMeta();
        // A trending row shows the capitalized station name and the capitalized stream title
        // joined by " | ".
        host.waitShows(Utils.CapitalizeString(listed.getName()) + " | " + Utils.CapitalizeString(meta.getStreamTitle()));
    }

    @Test
    public void likedStationsAreListedAndRemoved() {
        // Signed in first, because a like while signed out opens the sign-in screen, as the share
        // test shows.
        AccountTest.signIn(host, "radio@example.com");
        openStations("Smooth Jazz", "Sax and Soul");
        // rowMenu opens the menu of the row found by its text; pick chooses the menu entry with
        // the given title.
        Host.pick(host.rowMenu(Utils.CapitalizeString("Sax and Soul"), R.id.station_row_action_open_menu), app.getString(R.string.Button_Like));
        ShoutcastStation station = ShoutcastStation.find(ShoutcastStation.class, "NAME = ?", "Sax and Soul").get(0);
        assertTrue(station.IsLiked());

        host.start(RadioGenresActivity.class, new Intent());
        ((ViewPager) host.current().findViewById(R.id.radio_view_pager)).setCurrentItem(1);
        host.waitShows(Utils.CapitalizeString("Sax and Soul"));
        Host.pick(host.rowMenu(Utils.CapitalizeString("Sax and Soul"), R.id.station_row_action_open_menu), app.getString(R.string.Button_RemoveStation));
        // Removed from the list (a hidden like), not unliked.
        host.waitShows(app.getString(R.string.RadioPageTitle_LikedStations) + " (0)");
        assertFalse(shows(Utils.CapitalizeString("Sax and Soul")));
        // The station leaves the liked list, while the object loaded before removal still reports
        // itself liked.
        assertTrue(ShoutcastStation.GetLikedStations().isEmpty());
        assertTrue(station.IsLiked());
    }

    @Test
    public void shareSendsTheStationLinkAndLikeSignedOutOpensSignIn() {
        Activity stations = openStations("Bebop", "Bebop Basement");
        Host.pick(host.rowMenu(Utils.CapitalizeString("Bebop Basement"), R.id.station_row_action_open_menu), app.getString(R.string.AboutPage_Share));
        // The started activity is the chooser; the ACTION_SEND intent is carried in its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(stations).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text doubles as the failure message.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains("Bebop Basement"));

        Host.pick(host.rowMenu(Utils.CapitalizeString("Bebop Basement"), R.id.station_row_action_open_menu), app.getString(R.string.Button_Like));
        waitFor(host, () -> host.current() instanceof AppLoginActivity);
    }

    @Test
    public void genreMenuPlaysTheMostLikedStationOfItsSubGenre() {
        host.start(RadioGenresActivity.class, new Intent());
        host.waitShows("Pop");
        // The genre row's button opens the genre options menu.
        Host.pick(host.rowMenu("Pop", R.id.category_row_item_button), app.getString(R.string.GenreOption_PlayMostLiked));
        waitFor(host, () -> host.current() instanceof RadioStationsActivity);
        String subGenreUid = host.current().getIntent().getStringExtra("GenreUid");
        // Waits until the sub-genre's two stations are stored before comparing likes.
        waitFor(host, () -> ShoutcastStation.GetStationsByGenreUid(subGenreUid, false).size() == 2);
        ShoutcastStation mostLiked = null;
        // Strict > keeps the earlier station when two have the same likes count.
        for (ShoutcastStation s : ShoutcastStation.GetStationsByGenreUid(subGenreUid, false))
            if (mostLiked == null || s.getLikes() > mostLiked.getLikes()) mostLiked = s;
        waitPlaying(mostLiked.getUid());
    }

    @Test
    public void genreMenuWithNoSubGenreHidesThePreloader() {
        // Jazz as the catalogue lists a genre with no sub-genres.
        ShoutCastGenre.deleteAll(ShoutCastGenre.class, "SHOUTCAST_PARENT_UID = ?", genre("Jazz").getUid());
        host.start(RadioGenresActivity.class, new Intent());
        host.waitShows("Jazz");
        // Both options are checked in turn; the option's text names the failing case.
        for (int option : new int[]{R.string.GenreOption_PlayRandom, R.string.GenreOption_PlayMostLiked}) {
            Host.pick(host.rowMenu("Jazz", R.id.category_row_item_button), app.getString(option));
            // After 500 ms of pumped time, the genres screen is still current and its center
            // preloader is not shown.
            host.pump(500);
            assertTrue(host.current() instanceof RadioGenresActivity);
            assertFalse(app.getString(option), host.current().findViewById(R.id.center_preloader).isShown());
        }
    }

    @Test
    public void sharedStationOpensAndPlays() {
        ShoutcastStation station = new ShoutcastStation("Hard Bop Hour", "audio/wav", 500322L, 64, 1, "shared-uid", "", 3L, 4L, "");
        // Only @Expose fields are serialized, which gives the payload a share link carries.
        String json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(station);
        // A shared link opened while the app runs (its player service is up).
        host.start(RadioGenresActivity.class, new Intent());
        UIManager.OpenStaionActivityForShare(host.current(), json);
        waitFor(host, () -> host.current() instanceof RadioStationsActivity);
        assertEquals("Hard Bop Hour", host.current().getTitle().toString());
        // The shared station's uid must be the one that plays.
        waitPlaying("shared-uid");
    }
}
