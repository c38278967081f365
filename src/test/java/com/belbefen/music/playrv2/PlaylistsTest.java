/*
 * Tests the user's playlists on a signed-in account and their sync with the server that the test
 * starts. Each test gets its own server, resets the app, signs in and keeps the account's
 * ApiSynchronizer so tests can call Upload and Download directly. The screens are driven through
 * Host, with checks on creating, renaming and deleting lists, the free limits, adding, removing
 * and reordering songs, playing a list and the liked-list count. The sync tests check the server's
 * state through the same REST calls the app makes (serverPlaylists and serverSongs) and check that
 * local rows follow deletions made on the server.
 */
package com.belbefen.music.playrv2;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.Common.ApiSynchronizer;
import com.belbefen.music.playrv2.Common.Constants;
import com.belbefen.music.playrv2.Common.Enums;
import com.belbefen.music.playrv2.Common.UIManager;
import com.belbefen.music.playrv2.Common.UrlHelper;
import com.belbefen.music.playrv2.Entities.Category;
import com.belbefen.music.playrv2.Entities.PlayList;
import com.belbefen.music.playrv2.Entities.PlayListData;
import com.belbefen.music.playrv2.Entities.Song;
import com.belbefen.music.playrv2.Entities.SystemPlayList;
import com.belbefen.music.playrv2.Network.RequestMaker;
import com.mobeta.android.dslv.DragSortListView;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import stubserver.StubServer;

import static com.belbefen.music.playrv2.AccountTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * User playlists and their sync with the server (issue 8), signed in against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    private HttpServer server;
    private Host host;
    private Context app;
    /**
     * Taken after sign-in, so it belongs to the signed-in account.
     */
    private ApiSynchronizer sync;

    @Before
    public void setUp() throws Exception {
        // The port is read back from the running server, so tests do not depend on a fixed port.
        server = StubServer.start(0);
        HostSetup.pointAtServer("http://127.0.0.1:" + server.getAddress().getPort());
        app = RuntimeEnvironment.getApplication();
        AccountTest.resetAppState();
        DataHolder.SetFlipperPassed(app);
        host = new Host();
        // Signing in comes after the reset and before any playlist is made, so every list belongs
        // to this account.
        AccountTest.signIn(host, "lists@example.com");
        sync = DataHolder.getSynchronizerInstance();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** A song of the server's catalogue, as a search result gives it. */
    private static Song song(long id, String title) {
        // Only the id and title change between calls; tests build a new Song with the same id and
        // title whenever they mean the same catalogue song.
        return new Song(null, id, title, "", 0, -1L, 4000L, "", "", 0L);
    }

    /** A user playlist made the way the create dialog makes it, with these songs added. */
    private PlayList playlist(String name, Song... songs) {
        // Positions are repaired first, so a new list's position is one past the current count:
        // with Road at 1 and Highway at 2, Lane gets 3.
        PlayList.RepairPositions();
        new PlayList(0L, name, PlayList.GetAllByPositionAsc().size() + 1, Enums.PlaylistType.USER).save();
        // The playlist is found again by name for each song and once more at the end, instead of
        // reusing the new object.
        for (Song s : songs) PlayList.findByName(name).addNewSong(s, app);
        return PlayList.findByName(name);
    }

    private String ok() {
        return app.getString(R.string.Button_OK);
    }

    private JSONArray serverPlaylists() throws Exception {
        // Reads the account's playlists from the server through the app's own request code, so the
        // check sees what an upload actually sent.
        return new JSONArray(RequestMaker.makeServiceCall(UrlHelper.getApiPlayListsPath(app), Enums.Verbs.GET, "", app));
    }

    private JSONArray serverSongs(String uid) throws Exception {
        // With basic=false the reply is an object whose "PlaylistSongsList" array holds the
        // playlist's songs.
        String json = RequestMaker.makeServiceCall(UrlHelper.getApiPlayListsPath(app) + uid + "?basic=false", Enums.Verbs.GET, "", app);
        return new JSONObject(json).getJSONArray("PlaylistSongsList");
    }

    @Test
    public void tabsCountOwnAndLikedPlaylists() {
        // The first trending list is saved together with its playlist before it is liked, so the
        // liked tab has a row to count.
        SystemPlayList liked = Category.GetTrendingCategory().getAllPlaylists(app).get(0);
        liked.save();
        liked.getPlayList().save();
        liked.setIsLiked(true);
        // With no playlist yet the screen asks for the first one.
        host.start(UserPlayListsActivity.class, new Intent());
        // With no user playlist yet, the screen opens the name dialog itself, and this name
        // becomes the first list.
        host.type("@editTextDialogUserInput", "Road");
        host.click(ok());
        String screen = host.screen();
        // Each tab's title carries its count in brackets: one own list, Road, and one liked list.
        assertTrue(screen, screen.contains(app.getString(R.string.PlayListPageTitle_MyPlaylists) + " (1)"));
        assertTrue(screen, screen.contains(app.getString(R.string.PlayListPageTitle_LikedPlaylists) + " (1)"));
        assertTrue(screen, screen.contains("Road"));
    }

    @Test
    public void likedTabCountFollowsALikeAndItsUndo() {
        playlist("Road");
        host.start(UserPlayListsActivity.class, new Intent());
        SystemPlayList top = Category.GetTrendingCategory().getAllPlaylists(app).get(0);
        top.save();
        top.getPlayList().save();
        String liked = app.getString(R.string.PlayListPageTitle_LikedPlaylists);
        // As a playlist's like button does, with the playlists screen open below it.
        top.setIsLiked(true);
        // The screen is already open when the like changes, so waitShows checks that the count
        // updates on the open screen.
        host.waitShows(liked + " (1)");
        top.setIsLiked(false);
        host.waitShows(liked + " (0)");
    }

    @Test
    public void createRefusesEmptyAndDuplicateNames() {
        playlist("Road");
        host.start(UserPlayListsActivity.class, new Intent());
        UIManager.OpenCreatePlaylistDialog(host.current(), null);
        // A name made only of spaces counts as empty.
        host.type("@editTextDialogUserInput", "  ");
        host.click(ok());
        assertEquals(app.getString(R.string.CreatePlayListPage_CreateEmptyPlaylist), ShadowToast.getTextOfLatestToast());
        host.type("@editTextDialogUserInput", "road");
        host.click(ok());
        assertEquals(app.getString(R.string.CreatePlayListPage_CreateDuplicatePlaylist), ShadowToast.getTextOfLatestToast());
        // Neither refused name created a list; only Road exists.
        assertEquals(1, PlayList.CountUserPlaylists());
    }

    @Test
    public void freeLimitsLeadToThePro() {
        // Creates exactly as many lists as the free limit allows, named from List 0 upward.
        for (int i = 0; i < Constants.GetPlaylistsLimitNumber(); i++) playlist("List " + i);
        host.start(UserPlayListsActivity.class, new Intent());
        UIManager.OpenCreatePlaylistDialog(host.current(), null);
        host.type("@editTextDialogUserInput", "One more");
        host.click(ok());
        // One list over the limit leads to the pro screen and creates nothing.
        assertTrue(host.current() instanceof PlayoProActivity);
        assertNull(PlayList.findByName("One more"));
        // A full playlist takes no further song (the newest, shown first).
        PlayList full = PlayList.findByName("List 19");
        // The same song is added as many times as the song limit.
        for (int i = 0; i < Constants.GetSongsLimitNumber(); i++) full.addNewSong(song(1001, "Northern Lights"), app);
        UIManager.OpenAddToPlaylistActivity(host.current(), song(1002, "Paper Boats"));
        host.pump(200);
        // The click picks the full list in the add-to-playlist screen.
        host.click("List 19");
        // The refusal toast fills the song limit into the SongsLimit text.
        assertEquals(String.format(app.getString(R.string.SongsLimit), Constants.GetSongsLimitNumber()), ShadowToast.getTextOfLatestToast());
        // The refused song is not in the list, and the account is still not premium.
        assertFalse(PlayList.findByName("List 19").contains(song(1002, "Paper Boats")));
        assertFalse(Constants.IsPremium());
    }

    @Test
    public void renameFromTheRowMenu() {
        playlist("Road");
        playlist("Highway");
        host.start(UserPlayListsActivity.class, new Intent());
        // The first row menu belongs to Highway, the newer of the two lists.
        host.click("@rowActionButton");
        host.click("@action_edit");
        // Renaming Highway to "Road" clashes with the other list and is refused.
        host.type("@editTextDialogUserInput", "Road");
        host.click(ok());
        assertEquals(app.getString(R.string.CreatePlayListPage_CreateDuplicatePlaylist), ShadowToast.getTextOfLatestToast());
        // The accepted rename replaces the name, so Highway can no longer be found.
        host.type("@editTextDialogUserInput", "Freeway");
        host.click(ok());
        assertNotNull(PlayList.findByName("Freeway"));
        assertNull(PlayList.findByName("Highway"));
        assertTrue(host.screen().contains("Freeway"));
    }

    @Test
    public void deleteFromTheRowMenuRenumbers() {
        playlist("Road");
        playlist("Highway");
        playlist("Lane");
        host.start(UserPlayListsActivity.class, new Intent());
        // The first row's menu here acts on Lane, the newest list, and Lane is the one deleted.
        host.click("@rowActionButton");
        host.click("@action_delete");
        host.click(app.getString(R.string.Button_Delete));
        assertNull(PlayList.findByName("Lane"));
        // The remaining lists keep their order and are renumbered 1 and 2 without a gap.
        assertEquals(1, PlayList.findByName("Road").getPosition());
        assertEquals(2, PlayList.findByName("Highway").getPosition());
        assertTrue(host.screen().contains(app.getString(R.string.PlayListPageTitle_MyPlaylists) + " (2)"));
    }

    @Test
    public void songIsAddedToAPlaylistAndRemoved() {
        playlist("Road");
        Song song = song(1004, "Iron Valley");
        host.start(UserPlayListsActivity.class, new Intent());
        // Opens the screen that lists the user's playlists for one song.
        UIManager.OpenConnectPlayLists(host.current(), song);
        host.pump(200);
        assertTrue(host.current() instanceof AddToPlaylistActivity);
        // Each click on the row toggles the song: the first click adds it and the second removes
        // it.
        host.click("Road");
        assertTrue(PlayList.findByName("Road").contains(song));
        host.click("Road");
        assertFalse(PlayList.findByName("Road").contains(song));
    }

    @Test
    public void songRemovedAddedAndRemovedAgainBeforeSyncLeaves() {
        PlayList road = playlist("Road", song(1004, "Iron Valley"));
        // After this upload the song is on the server, so the local changes that follow are
        // changes to synced data.
        sync.Upload();
        // Remove, add and remove again before any further sync; the end state must be "not in the
        // list", not the state after the re-add.
        road.removeSong(song(1004, "Iron Valley"), app);
        road.addNewSong(song(1004, "Iron Valley"), app);
        road.removeSong(song(1004, "Iron Valley"), app);
        assertFalse(road.contains(song(1004, "Iron Valley")));
    }

    @Test
    public void songIsDeletedFromAPlaylist() {
        PlayList road = playlist("Road", song(1001, "Northern Lights"), song(1002, "Paper Boats"));
        host.start(TracksActivity.class, new Intent().putExtra("PLAY_LIST_ID", road.getId()));
        // The first row's menu acts on Northern Lights, the first song added.
        host.click("@track_row_action_open_menu");
        host.click(app.getString(R.string.Button_DeleteFromPlaylist));
        host.click(app.getString(R.string.Button_Delete));
        assertEquals(1, road.totalSongs());
        assertEquals("Paper Boats", road.getSongs().get(0).getClearTitle());
        // The song that is left moves up to position 1.
        assertEquals(1, road.getSongs().get(0).getPosition());
    }

    /**
     * A list with no songs shows the NoItemsToShow text instead of rows.
     */
    @Test
    public void emptyPlaylistShowsNoItems() {
        PlayList road = playlist("Road");
        host.start(TracksActivity.class, new Intent().putExtra("PLAY_LIST_ID", road.getId()));
        host.waitShows(app.getString(R.string.NoItemsToShow));
    }

    @Test
    public void songsAreReorderedByDragging() {
        PlayList road = playlist("Road", song(1001, "Northern Lights"), song(1002, "Paper Boats"), song(1004, "Iron Valley"));
        host.start(TracksActivity.class, new Intent().putExtra("PLAY_LIST_ID", road.getId()));
        ((DragSortListView) host.current().findViewById(android.R.id.list)).moveItem(0, 2);
        // Dragging the first row to the end turns Northern Lights, Paper Boats, Iron Valley into
        // Paper Boats, Iron Valley, Northern Lights.
        host.pump(200);
        assertEquals("Paper Boats", road.getSongs().get(0).getClearTitle());
        assertEquals("Northern Lights", road.getSongs().get(2).getClearTitle());
    }

    /** Plays "Road" from its row's play button, once the player service is up. */
    private PlayList playRoad() {
        // Road is the only list, so the play button clicked below is Road's.
        PlayList road = playlist("Road", song(1001, "Northern Lights"), song(1002, "Paper Boats"));
        host.start(UserPlayListsActivity.class, new Intent());
        // The test waits for the music service, since the repeat setting below is made on that
        // service.
        waitFor(host, () -> DataHolder.getMusicService() != null);
        // The stand-in's songs are short tones: repeat one keeps the first one current.
        DataHolder.getMusicService().SetRepeatState(Enums.RepeatState.One);
        // Playing from the row opens the list's tracks screen and makes Road the playing queue.
        host.click("@play_all_image_view");
        return road;
    }

    @Test
    public void playlistPlaysAndShuffles() {
        PlayList road = playRoad();
        assertTrue(host.current() instanceof TracksActivity);
        // The playing queue carries Road's id.
        assertEquals(road.getId(), DataHolder.getPlayListData().playLisId);
        waitFor(host, () -> DataHolder.getMusicService().IsPng());
        assertEquals("Northern Lights", DataHolder.getCurrentlyPlayed().getClearTitle());
        // The queue is swapped for an unrelated one with id -5, so the shuffle button must load
        // Road again rather than keep what is already there.
        DataHolder.setPlayListData(new PlayListData(new ArrayList<Song>(), "Other", -5L));
        host.click("@playlist_header_shuffle_button");
        assertEquals(road.getId(), DataHolder.getPlayListData().playLisId);
    }

    @Test
    public void playingQueueShowsThePlaylist() {
        playRoad();
        UIManager.OpenInnerTracksActivity(host.current());
        host.pump(200);
        assertTrue(host.current() instanceof InnerPlaylistActivity);
        String screen = host.screen();
        assertTrue(screen, screen.contains("Road"));
        assertTrue(screen, screen.contains("Paper Boats"));
    }

    /**
     * Renaming, removing a song and deleting a list after a first upload must each reach the
     * server, with nothing left pending.
     */
    @Test
    public void uploadSendsEachChangeOnce() throws Exception {
        playlist("Road", song(1001, "Northern Lights"), song(1002, "Paper Boats"));
        // Gone exists only so that deleting it after the first upload is a change the next upload
        // must send.
        playlist("Gone");
        sync.Upload();
        PlayList road = PlayList.findByName("Road");
        road.setName("Highway");
        road.save();
        road.removeSong(song(1002, "Paper Boats"), app);
        // Gone is deleted locally after it was uploaded, so the next upload must delete it on the
        // server too.
        PlayList.deleteAndUpdatePosition(0, app, PlayList.findByName("Gone"));
        sync.Upload();
        // An upload with nothing pending must leave the server as the previous upload left it.
        sync.Upload();
        JSONArray lists = serverPlaylists();
        // Gone is deleted, so only the renamed Road is left on the server, now called Highway.
        assertEquals(1, lists.length());
        assertEquals("Highway", lists.getJSONObject(0).getString("Name"));
        JSONArray songs = serverSongs(lists.getJSONObject(0).getString("Uid"));
        assertEquals(1, songs.length());
        // Nothing is left marked for upload, neither lists nor Road's songs.
        assertEquals(0, PlayList.getNotSynchronized().size());
        assertEquals(0, road.getNotSyncedSongs().size());
    }

    @Test
    public void playingSongDeletedOnTheServerGoesLocally() throws Exception {
        PlayList road = playRoad();
        waitFor(host, () -> DataHolder.getMusicService().IsPng());
        sync.Upload();
        // The uid that the upload gave the first song is used to delete that song on the server
        // directly.
        String uid = road.getSongs().get(0).getUid();
        RequestMaker.makeServiceCall(UrlHelper.getApiTracksPath(app) + uid, Enums.Verbs.DELETE, "", app);
        // The download brings the server-side deletion back to the phone while that song is
        // playing.
        sync.Download();
        // Its row goes, not kept marked DELETE for the next upload.
        assertTrue(Song.find(Song.class, "UID = ?", uid).isEmpty());
    }

    @Test
    public void destroyedSyncServiceUploadsNoMore() throws Exception {
        // The class name is written in full because the ApiSynchronizer imported here is a
        // different class of the same name.
        for (Service s : host.services()) if (s instanceof com.belbefen.music.playrv2.Services.ApiSynchronizer) s.onDestroy();
        playlist("Road");
        // Past the sync interval, then time for an upload to end.
        host.pump(DataHolder.GetAccountSyncTimeInSeconds(app) * 1000L);
        // The three extra seconds give an upload time to finish, had one started.
        host.pump(3000);
        // With the service destroyed, nothing reached the server.
        assertEquals(0, serverPlaylists().length());
    }

    @Test
    public void playlistDeletedOnTheServerGoesLocally() throws Exception {
        playlist("Road");
        sync.Upload();
        // The uid exists only after the upload above, and the server deletion below is addressed
        // by it.
        String uid = PlayList.findByName("Road").getUid();
        RequestMaker.makeServiceCall(UrlHelper.getApiPlayListsPath(app) + uid, Enums.Verbs.DELETE, "", app);
        sync.Download();
        // After the download the list cannot be found by uid locally, and no user list is left.
        assertNull(PlayList.findByUid(uid));
        assertEquals(0, PlayList.CountUserPlaylists());
    }
}
