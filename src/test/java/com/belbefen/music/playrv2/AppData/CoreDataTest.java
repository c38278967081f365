/*
 * Robolectric tests on stored data. A settings JSON lacking required keys must throw and leave the
 * stored settings at their defaults. A Song saved again with an existing row's id must update that
 * row instead of adding another.
 */
package com.belbefen.music.playrv2.AppData;

import android.content.Context;

import com.belbefen.music.playrv2.Common.Utils;
import com.belbefen.music.playrv2.Entities.Song;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

/**
 * The stored data the app keeps between runs: server settings and synced rows.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreDataTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void incompleteSettingsChangeNothing() {
        try {
            Utils.ParsePlatforms("{NativeAdvertiserId:'ad', ThisRingtoneButtonEnabled:true}", app);
            // This is reached only if the partial JSON was accepted.
            fail();
        } catch (JSONException expected) {
        }
        // The two keys that were present must not have been stored either.
        assertEquals("", DataHolder.GetNativeAdvertiserId(app));
        assertFalse(DataHolder.GetThisRingtoneButtonEnabled(app));
    }

    @Test
    public void songSavedAgainWithItsIdUpdatesTheRow() {
        Song stored = new Song(0L, 7L, "old title", "", 1, 1L, 100L, "", "", 0L);
        stored.setUid("song-1");
        stored.baseSave();

        // As the sync does with a changed song from the server.
        Song fromServer = new Song(0L, 7L, "new title", "", 1, 1L, 100L, "", "", 0L);
        fromServer.setUid("song-1");
        // Copying the stored row's id is what makes baseSave update rather than insert; the count
        // of 1 below confirms that no second row exists.
        fromServer.setId(Song.findByUid("song-1").getId());
        fromServer.baseSave();

        assertEquals(1, Song.count(Song.class));
        assertEquals("new title", Song.findByUid("song-1").getTitle());
    }
}
