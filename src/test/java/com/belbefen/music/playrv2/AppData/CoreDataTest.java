package com.belbefen.music.playrv2.AppData;

import android.content.Context;

import com.belbefen.music.playrv2.Common.Utils;
import com.belbefen.music.playrv2.Entities.Notification;
import com.belbefen.music.playrv2.Entities.SearchHistoryItem;
import com.belbefen.music.playrv2.Entities.Song;
import com.belbefen.music.playrv2.Fragments.HistoryListFragment;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The stored data the app keeps between runs: server settings, search history and synced rows.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreDataTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private static final String SETTINGS = "{NativeAdvertiserId:'', NativeSearchAdvertiserId:'',"
            + " ThisRingtoneButtonEnabled:true, WatchThisVideoButtonEnabled:false, FindThisLyricButtonEnabled:false,"
            + " CompanyAdButtonEnabled:false, SongNotificationsEnabled:true, AccountSyncTimeInSeconds:60,"
            + " NotificationStartInMs:7200000, NotificationReminderInMs:3600000, RaterShowAfterAppLaunches:5,"
            + " ShoutCastKey:'k1', SystemPlaylistsOrderBy:'NUMBER_OF_VIEWS', RadioStationsOrderBy:'NAME',"
            + " Notifications:[{NotificationType:'Update', Title:'New version', Message:'m', ActionButtonName:'Get',"
            + " Version:'1.0', Url:'u', Uid:'n1', LastModification:'2020-01-01T00:00:00'}]}";

    @Test
    public void platformSettingsAreStoredAndReadBack() throws JSONException {
        assertTrue(Utils.ParsePlatforms(SETTINGS, app));

        assertTrue(DataHolder.GetThisRingtoneButtonEnabled(app));
        assertTrue(DataHolder.GetIsSongNotificationsEnabled(app));
        assertEquals(60, DataHolder.GetAccountSyncTimeInSeconds(app));
        assertEquals(7200000, DataHolder.GetNotificationStartInMs(app));
        assertEquals("k1", DataHolder.GetShoutCastKey(app));
        assertEquals("NAME", DataHolder.getRadioStationsOrderByString());
        assertEquals("New version", Notification.GetUpdateNotification().getTitle());
    }

    @Test
    public void incompleteSettingsChangeNothing() {
        try {
            Utils.ParsePlatforms("{NativeAdvertiserId:'ad', ThisRingtoneButtonEnabled:true}", app);
            fail();
        } catch (JSONException expected) {
        }
        assertEquals("", DataHolder.GetNativeAdvertiserId(app));
        assertFalse(DataHolder.GetThisRingtoneButtonEnabled(app));
    }

    @Test
    public void searchHistoryListsNewestFirstAndClears() throws InterruptedException {
        Utils.SaveHistory("rock");
        Thread.sleep(5);
        Utils.SaveHistory("jazz");
        Thread.sleep(5);
        Utils.SaveHistory("rock");

        List<SearchHistoryItem> history = Utils.GetHistory();
        assertEquals(2, history.size());
        assertEquals("rock", history.get(0).getText());
        assertEquals("jazz", history.get(1).getText());

        new HistoryListFragment().clearHistory();
        assertTrue(Utils.GetHistory().isEmpty());
    }

    @Test
    public void songSavedAgainWithItsIdUpdatesTheRow() {
        Song stored = new Song(0L, 7L, "old title", "", 1, 1L, 100L, "", "", 0L);
        stored.setUid("song-1");
        stored.baseSave();

        // As the sync does with a changed song from the server.
        Song fromServer = new Song(0L, 7L, "new title", "", 1, 1L, 100L, "", "", 0L);
        fromServer.setUid("song-1");
        fromServer.setId(Song.findByUid("song-1").getId());
        fromServer.baseSave();

        assertEquals(1, Song.count(Song.class));
        assertEquals("new title", Song.findByUid("song-1").getTitle());
    }
}
