/*
 * End-to-end Robolectric tests for browsing and search. Before each test, setUp resets app state
 * and starts a local HTTP server on a free port. It points the app at that server, marks the tour
 * passed and waits for the catalogue settings before building the Host that drives activities.
 * Tests open screens through Host and wait on visible text or conditions with waitFor. They then
 * check titles, the music service, stored SyncAction rows, search history and started intents. The
 * server is stopped after each test unless the test already stopped it and set the field to null.
 */
package com.belbefen.music.playrv2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.Common.Enums;
import com.belbefen.music.playrv2.Common.Utils;
import com.belbefen.music.playrv2.Entities.Category;
import com.belbefen.music.playrv2.Entities.SearchHistoryItem;
import com.belbefen.music.playrv2.Entities.Song;
import com.belbefen.music.playrv2.Entities.SyncAction;
import com.belbefen.music.playrv2.Entities.SystemPlayList;
import com.belbefen.music.playrv2.Runnable.ShareRunnable;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.List;

import stubserver.StubServer;

import static com.belbefen.music.playrv2.AccountTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Explore, a category's playlists, a playlist's songs and search (issue 6), against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * A test that stops the server early sets this to null, so tearDown does not stop it twice.
     */
    private HttpServer server;
    private Host host;
    private Context app;

    @Before
    public void setUp() throws Exception {
        AccountTest.resetAppState();
        // Port 0 lets the system pick a free port; the real port is read back for the app's base
        // address.
        server = StubServer.start(0);
        HostSetup.pointAtServer("http://127.0.0.1:" + server.getAddress().getPort());
        app = RuntimeEnvironment.getApplication();
        // This is set before any activity starts, as the tour screen itself does on create.
        DataHolder.SetFlipperPassed(app);
        // The catalogue the start fetches: categories, their playlists, radio genres.
        DataHolder.getSynchronizerInstance().ParseAppSettingsAndWait();
        host = new Host();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    /**
     * This is a substring match, so "Pop" also matches a screen that only shows "Pop Essentials".
     */
    private boolean shows(String text) {
        return host.screen().contains(text);
    }

    /**
     * Takes the first stored row with exactly this name. get(0) throws if none is stored, so call
     * it only after the playlist has loaded.
     */
    private static SystemPlayList playlist(String name) {
        return SystemPlayList.find(SystemPlayList.class, "NAME = ?", name).get(0);
    }

    /** Opens a playlist's songs as its row in the category screen does. */
    private void openSongs(String category, String playlist) {
        // Waits for "Paper Boats", a song of Pop Essentials (the one playlist callers open), so
        // the song list has loaded before the caller acts.
        host.start(ExploreActivity.class, new Intent());
        host.waitShows(category);
        host.click(category);
        host.waitShows(playlist);
        host.click(playlist);
        waitFor(host, () -> host.current() instanceof SystemSongsActivity && shows("Paper Boats"));
    }

    private void waitPlaying() {
        // Right after a click the service may not exist yet, hence the null check before IsPng.
        waitFor(host, () -> DataHolder.getMusicService() != null && DataHolder.getMusicService().IsPng());
    }

    @Test
    public void exploreShowsGenreAndMoodTabs() {
        host.start(ExploreActivity.class, new Intent());
        host.waitShows("Jazz");
        ((ViewPager) host.current().findViewById(R.id.explore_view_pager)).setCurrentItem(1);
        // Index 1 is the second tab; waiting for a mood name proves that tab filled.
        host.waitShows("Chillout");
        assertEquals(app.getString(R.string.MainPage_FindMusic), host.current().getTitle().toString());
    }

    @Test
    public void categoryRandomPlayWithNoPlaylistHidesThePreloader() {
        host.start(ExploreActivity.class, new Intent());
        host.waitShows("Jazz");
        // Jazz's playlists are not stored yet and the server can't be reached: there is none to play.
        server.stop(0);
        // Set to null so tearDown skips the already stopped server.
        server = null;
        Host.pick(host.rowMenu("Jazz", R.id.category_row_item_button), app.getString(R.string.GenreOption_PlayRandom));
        // The pump lets the failed fetch finish. The screen must stay on Explore, without the
        // preloader left showing.
        host.pump(1000);
        assertTrue(host.current() instanceof ExploreActivity);
        assertFalse(host.current().findViewById(R.id.center_preloader).isShown());
    }

    @Test
    public void recreatedScreensShowEachPageOnce() {
        // Each pair holds a screen class and the id of that screen's ViewPager.
        Object[][] screens = {{MainActivity.class, R.id.trending_view_pager}, {ExploreActivity.class, R.id.explore_view_pager},
                {RadioGenresActivity.class, R.id.radio_view_pager}, {SearchActivity.class, R.id.search_view_pager},
                {UserPlayListsActivity.class, R.id.pager}, {MyMusicActivity.class, R.id.pager}};
        for (Object[] screen : screens) {
            host.start(((Class<?>) screen[0]).asSubclass(Activity.class), new Intent());
            // The child count counts the page views the pager holds, so pages duplicated after
            // recreation would raise it.
            int pages = ((ViewGroup) host.current().findViewById((Integer) screen[1])).getChildCount();
            // As on a rotation: the fragment manager restores the pages it held, then the pager adds its pages.
            Activity again = host.recreate();
            // The class name is the failure message, naming which screen gained pages.
            assertEquals(again.getLocalClassName(), pages, ((ViewGroup) again.findViewById((Integer) screen[1])).getChildCount());
        }
    }

    @Test
    public void categoryRowOpensItsPlaylists() {
        host.start(ExploreActivity.class, new Intent());
        host.waitShows("Rock");
        host.click("Rock");
        // Both conditions are needed because the playlist rows fill only after the new activity
        // starts.
        waitFor(host, () -> host.current() instanceof SystemPlaylistsActivity && shows("Road Rock"));
        // "CategoryName" is the title.
        assertEquals("Rock", host.current().getTitle().toString());
        assertTrue(shows("Rock Classics"));
    }

    @Test
    public void categoryMenuPlaysItsMostPopularPlaylist() {
        host.start(ExploreActivity.class, new Intent());
        host.waitShows("Jazz");
        // rowMenu opens the row's overflow menu, and pick chooses an item by its label.
        Host.pick(host.rowMenu("Jazz", R.id.category_row_item_button), app.getString(R.string.GenreOption_PlayMostPopular));
        waitFor(host, () -> host.current() instanceof SystemSongsActivity);
        waitPlaying();
        assertEquals("Jazz", host.current().getTitle().toString());
        Category jazz = Category.SearchByName("Jazz");
        // The playing list must be the playlist that GetMostPopular picks from the stored rows for
        // this category's uid.
        assertEquals(SystemPlayList.GetMostPopular(jazz.getUid()).getName(), DataHolder.getPlayListData().getName());
    }

    @Test
    public void playlistSongsShowHeaderCountViewAndPlay() {
        openSongs("Pop", "Pop Essentials");
        SystemPlayList list = playlist("Pop Essentials");
        assertEquals("Pop", host.current().getTitle().toString());
        assertTrue(shows("Pop Essentials"));
        // Opening the songs stores one views SyncAction for this playlist with value 1.
        assertEquals(Long.valueOf(1), SyncAction.FindViewsActionByUid(list.getUid()).getValue());

        // The stand-in's songs are short tones: repeat one keeps the picked one current.
        waitFor(host, () -> DataHolder.getMusicService() != null);
        DataHolder.getMusicService().SetRepeatState(Enums.RepeatState.One);
        host.click("Mira Sol - Paper Boats");
        // The click sets the current song at once; the test waits for playback afterwards.
        assertEquals("Mira Sol - Paper Boats", DataHolder.getCurrentlyPlayed().getClearTitle());
        waitPlaying();

        host.click("@playlist_header_shuffle_button");
        waitPlaying();
        // Shuffle plays the whole playlist, which holds three songs on this server.
        assertEquals(3, DataHolder.getPlayListData().getTracks().size());
    }

    @Test
    public void likeAndUndoBeforeSyncLeaveNoRow() {
        AccountTest.signIn(host, "likes@example.com");
        openSongs("Pop", "Pop Essentials");
        SystemPlayList list = playlist("Pop Essentials");
        TextView counter = (TextView) host.find(host.current().getWindow().getDecorView(), "@playlist_header_likes_counter");
        // The starting count is read from the header, so the test does not depend on the server's
        // figure.
        int likes = Integer.parseInt(counter.getText().toString());

        host.click("@playlist_header_like_button");
        // A like made before sync is stored as a NEW SyncAction. Undoing it deletes the row
        // instead of storing an unlike, as the null below shows.
        assertEquals(Enums.EntityStatus.NEW, SyncAction.FindLikeActionByUid(list.getUid()).getStatus());
        assertEquals(String.valueOf(likes + 1), counter.getText().toString());

        host.click("@playlist_header_like_button");
        assertNull(SyncAction.FindLikeActionByUid(list.getUid()));
        assertEquals(String.valueOf(likes), counter.getText().toString());
    }

    @Test
    public void likeSignedOutOpensSignInAndShareSendsTheLink() {
        openSongs("Pop", "Pop Essentials");
        Activity songs = host.current();
        songs.findViewById(R.id.playlist_header_menu).performClick();
        Host.pick(ShadowPopupMenu.getLatestPopupMenu(), app.getString(R.string.AboutPage_Share));
        // The share item starts a chooser whose EXTRA_INTENT holds the SEND intent with the link
        // text.
        Intent chooser = shadowOf(songs).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Pop Essentials"));

        // No one is signed in after setUp's reset, so the like opens sign-in and stores no like
        // action.
        host.click("@playlist_header_like_button");
        waitFor(host, () -> host.current() instanceof AppLoginActivity);
        assertNull(SyncAction.FindLikeActionByUid(playlist("Pop Essentials").getUid()));
    }

    @Test
    public void songWithNoPlaylistIsSharedByItsTitle() {
        // With a null playlist id, getPlaylist still returns a playlist, of SYSTEM type.
        Song song = new Song(null, 1002L, "paper boats", "", 0, null, 4000L, "", "", 0L);
        assertEquals(Enums.PlaylistType.SYSTEM, song.getPlaylist().getType());
        ShareRunnable share = new ShareRunnable();
        song.generateShareLink(app, share);
        // The title was given in lower case, yet the link must contain "Paper". The link itself is
        // the failure message.
        assertTrue(share.link, share.link.contains("Paper"));
    }

    @Test
    public void playlistWithNoImageIsShared() {
        // The image field is empty, yet the link must still be made and must carry the uid.
        SystemPlayList list = new SystemPlayList("road mix", "road-mix-uid", "", 0, 0, null, "", 0L, 0L);
        ShareRunnable share = new ShareRunnable();
        list.generateShareLink(app, share);
        assertTrue(share.link, share.link.contains("road-mix-uid"));
    }

    private void search(String term) {
        // Types the term, then sends the IME search action, as the keyboard's search key would.
        host.type("@action_bar_auto_complete_view", term);
        ((TextView) host.find(host.current().getWindow().getDecorView(), "@action_bar_auto_complete_view"))
                .onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void searchFindsSongsPlaylistsAndStations() {
        // selectedIndex picks the starting tab; here 0 is songs, 1 playlists and 2 stations.
        host.start(SearchActivity.class, new Intent().putExtra("selectedIndex", 0));
        search("jazz");
        // Songs from the app's API and SoundCloud, merged.
        host.waitShows("Blue Cellar");
        ViewPager tabs = (ViewPager) host.current().findViewById(R.id.search_view_pager);
        tabs.setCurrentItem(1);
        host.waitShows("Late Night Jazz");
        tabs.setCurrentItem(2);
        host.waitShows("Smooth Jazz Lounge");
    }

    /** Each row of the list showing text, past its ad row, shows the item the list gives for its position. */
    private void rowsShowTheirItems(String text, int titleId) {
        // Climbs from the view showing the text up to its ListView.
        View v = host.find(host.current().getWindow().getDecorView(), text);
        while (!(v instanceof ListView)) v = (View) v.getParent();
        ListView list = (ListView) v;
        // Starts one past the headers to skip the ad row. Comparing each rendered title with
        // getItemAtPosition's item catches any offset the ad row would cause between the two.
        for (int i = list.getHeaderViewsCount() + 1; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            String title = ((TextView) list.getAdapter().getView(i, null, list).findViewById(titleId)).getText().toString();
            assertEquals(title, item instanceof Song ? ((Song) item).getClearTitle() : ((SystemPlayList) item).getName());
        }
    }

    @Test
    public void searchAdRowLeavesEachRowItsOwnItem() {
        // The server's settings name a search ad slot: the search lists start with an ad row.
        app.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit().putString("NativeSearchAdvertiserId", "search-slot").commit();
        // The preference is written before the activity starts, so the lists are built with the ad
        // row.
        host.start(SearchActivity.class, new Intent().putExtra("selectedIndex", 0));
        search("jazz");
        host.waitShows("Blue Cellar");
        rowsShowTheirItems("[ad]", R.id.song_title);
        ((ViewPager) host.current().findViewById(R.id.search_view_pager)).setCurrentItem(1);
        host.waitShows("Late Night Jazz");
        rowsShowTheirItems("Late Night Jazz", R.id.system_playlist_name);
    }

    @Test
    public void playlistSearchWithoutNetworkRunsAgainWhenItsTabIsBack() {
        host.start(SearchActivity.class, new Intent().putExtra("selectedIndex", 1));
        // With the network off, the playlist search fails without results.
        host.network(false);
        search("jazz");
        // The term is kept before the request, which then fails at once.
        waitFor(host, () -> "jazz".equals(DataHolder.GetLastSearchedTerm(app)));
        host.pump(500);
        host.network(true);
        ViewPager tabs = (ViewPager) host.current().findViewById(R.id.search_view_pager);
        // Leaving the tab and coming back must rerun the stored term, now that the network is on.
        tabs.setCurrentItem(0);
        tabs.setCurrentItem(1);
        host.waitShows("Late Night Jazz");
    }

    @Test
    public void searchHistoryKeepsFoundTermsAndIsPickedDeletedAndCleared() {
        host.start(SearchActivity.class, new Intent().putExtra("selectedIndex", 0));
        search("jazz");
        host.waitShows("Blue Cellar");
        // This term finds no songs, so it must not enter history.
        search("zzqx");
        // The playlists tab, not searched here, already shows no items: wait for the search's end.
        waitFor(host, () -> "zzqx".equals(DataHolder.GetLastSearchedTerm(app)));
        host.waitShows(app.getString(R.string.NoItemsToShow));
        search("rock");
        host.waitShows("Iron Valley");
        List<SearchHistoryItem> history = Utils.GetHistory();
        // Only terms that found songs are kept, newest first.
        assertEquals(2, history.size());
        assertEquals("rock", history.get(0).getText());

        // Picking an entry searches it again.
        host.click("@action_bar_auto_complete_view");
        host.waitShows("row 1: jazz");
        // Picking an entry runs that search again.
        host.click("jazz");
        host.waitShows("Blue Cellar");
        assertEquals("jazz", DataHolder.GetLastSearchedTerm(app));

        host.click("@action_bar_auto_complete_view");
        host.waitShows("row 1: rock");
        host.click("@history_delete_button");
        // After jazz was searched again it is the newest entry; the delete leaves rock as the only
        // one.
        assertEquals("rock", Utils.GetHistory().get(0).getText());
        assertEquals(1, Utils.GetHistory().size());

        host.click("@search_clear_history_button");
        // The clear asks for confirmation first. Clearing also empties the search field.
        host.click(app.getString(R.string.Button_Clear));
        assertTrue(Utils.GetHistory().isEmpty());
        assertEquals("", ((TextView) host.find(host.current().getWindow().getDecorView(), "@action_bar_auto_complete_view")).getText().toString());

        // An empty search shows each tab's no-items view in place of the last songs.
        search("");
        host.waitShows(app.getString(R.string.NoItemsToShow));
        assertFalse(host.screen(), shows("Blue Cellar"));
    }

    @Test
    public void hearMoreVersionsSearchesTheSongTitle() {
        openSongs("Pop", "Pop Essentials");
        // The item runs a search for the song's full title as shown.
        Host.pick(host.rowMenu("Mira Sol - Paper Boats", R.id.track_row_action_open_menu), app.getString(R.string.Button_HearMoreVersions));
        // The pump lets the menu's action run before waiting for the new screen.
        host.pump(200);
        waitFor(host, () -> host.current() instanceof SearchActivity);
        host.waitShows("row 0: Mira Sol - Paper Boats");
        assertEquals("Mira Sol - Paper Boats", DataHolder.GetLastSearchedTerm(app));
    }

    @Test
    public void songLinksShowWhenTheirSettingsAreOn() throws Exception {
        // A complete settings object with the ringtone and video buttons on and the lyrics button
        // off.
        Utils.ParsePlatforms("{NativeAdvertiserId:'', NativeSearchAdvertiserId:'', ThisRingtoneButtonEnabled:true,"
                + " WatchThisVideoButtonEnabled:true, FindThisLyricButtonEnabled:false, CompanyAdButtonEnabled:false,"
                + " SongNotificationsEnabled:false, AccountSyncTimeInSeconds:900, NotificationStartInMs:1, NotificationReminderInMs:1,"
                + " RaterShowAfterAppLaunches:0, ShoutCastKey:'k', SystemPlaylistsOrderBy:'NUMBER_OF_VIEWS', RadioStationsOrderBy:'NAME',"
                + " Notifications:[]}", app);
        openSongs("Pop", "Pop Essentials");
        PopupMenu menu = host.rowMenu("Mira Sol - Paper Boats", R.id.track_row_action_open_menu);
        // The screen text includes the open popup menu's items.
        String items = host.screen();
        assertTrue(items, items.contains(app.getString(R.string.Button_WatchThisVideo)));
        assertTrue(items, !items.contains(app.getString(R.string.Button_FindLyric)));

        Host.pick(menu, app.getString(R.string.Button_GetThisRingtone));
        Intent view = shadowOf(host.current()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The ringtone link must end with the artist and song split from the title, URL-encoded
        // with spaces as "+".
        assertTrue(view.getDataString(), view.getDataString().endsWith("&artist=Mira+Sol&song=Paper+Boats"));
    }
}
