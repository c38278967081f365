/*
 * Prepares the application that Robolectric hosts, for both the interactive session and the tests.
 * pointAtServer writes the server's URL prefixes into the app's shared preferences. addDeviceSongs
 * registers the media provider, grants storage reading, and inserts one audio row for each audio
 * file in a folder. Each row's duration comes from durationMs, which reads the file with
 * ExoPlayer's default extractors.
 */
package com.belbefen.music.playrv2;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.android.providers.media.MediaProvider;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.DummyTrackOutput;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSource;

import org.robolectric.Robolectric;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/** Points the app's server settings at the stand-in server (stubserver.StubServer) at base, e.g. http://127.0.0.1:8080. */
public class HostSetup {
    public static void pointAtServer(String base) {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes the preferences synchronously, so they are stored before this method
        // returns and before the app reads them.
        context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit()
                .putString("api_root_url", base + "/api/")
                .putString("soundcloud_api_root_url", base + "/soundcloud/")
                .putString("shoutcast_yp_root_url", base + "/shoutcast/")
                .putString("shoutcast_api_root_url", base + "/shoutcast/")
                .putString("shoutcast_www_root_url", base + "/shoutcast/")
                .commit();
    }

    /** The device's media provider (a stand-in here), holding each audio file in dir as a song; storage access granted. */
    public static void addDeviceSongs(File dir) {
        Context context = RuntimeEnvironment.getApplication();
        // The provider is registered under the authority "media", the authority that MediaStore's
        // content URIs use, so the inserts below reach it.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // listFiles returns null for a missing folder or a path that is not a folder; the null
        // check then simply adds no songs.
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String name = files[i].getName();
            // The match ignores case and needs at least one character before the extension:
            // "Song.FLAC" is added, while ".mp3" and "notes.txt" are skipped.
            if (!name.matches("(?i).+\\.(mp3|wav|ogg|m4a|flac)")) continue;
            ContentValues values = new ContentValues();
            // The regex above guarantees a dot, so the title is the name without its extension:
            // "Blue Cellar.mp3" gives "Blue Cellar".
            values.put(MediaStore.Audio.Media.TITLE, name.substring(0, name.lastIndexOf('.')));
            values.put(MediaStore.Audio.Media.ARTIST, "<unknown>");
            values.put(MediaStore.Audio.Media.DATA, files[i].getAbsolutePath());
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
            // A file that no extractor can time is stored with duration 0 rather than being left
            // out.
            values.put(MediaStore.Audio.Media.DURATION, durationMs(files[i]));
            values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
            context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
    }

    /** The file's length in ms as a media scanner reads it, here by the player's own extractors; 0 if none reads it. */
    private static long durationMs(File file) {
        // A one-element array lets the anonymous output below write the duration that this method
        // returns.
        final long[] durationUs = {C.TIME_UNSET};
        ExtractorOutput output = new ExtractorOutput() {
            @Override
            public TrackOutput track(int id, int type) {
                // Every track goes to a DummyTrackOutput, so sample data is read and thrown away;
                // only the seek map matters here.
                return new DummyTrackOutput();
            }

            @Override
            public void endTracks() {
            }

            @Override
            public void seekMap(SeekMap seekMap) {
                // The extractor reports its seek map once it knows the stream's layout; this write
                // ends the read loop below.
                durationUs[0] = seekMap.getDurationUs();
            }
        };
        // Each extractor gets a fresh data source, because sniffing consumes input and a failed
        // attempt must not affect the next one.
        for (Extractor extractor : new DefaultExtractorsFactory().createExtractors()) {
            FileDataSource source = new FileDataSource();
            try {
                // The input starts at position 0 with the length returned by open, so extractors
                // that need the total length can use it.
                ExtractorInput input = new DefaultExtractorInput(source, 0, source.open(new DataSpec(Uri.fromFile(file))));
                // A format that does not match moves on to the next extractor; the finally block
                // still closes the source.
                if (!extractor.sniff(input)) continue;
                // Sniffing only peeks; resetting the peek position makes reading start from the
                // first byte.
                input.resetPeekPosition();
                extractor.init(output);
                PositionHolder seek = new PositionHolder();
                // Reading stops as soon as a duration is known, or when read returns anything
                // other than RESULT_CONTINUE, such as end of input.
                while (durationUs[0] == C.TIME_UNSET && extractor.read(input, seek) == Extractor.RESULT_CONTINUE) {
                    // reads on until the extractor knows the length
                }
                // The first extractor that recognises the file decides the result, even if it
                // never reported a duration.
                break;
            } catch (IOException e) {
                // not this extractor's format
            } finally {
                try {
                    source.close();
                } catch (IOException ignored) {
                    // nothing was open
                }
            }
        }
        // Microseconds are converted to milliseconds by integer division: 3,000,000 µs gives 3000
        // ms, and an unknown duration gives 0.
        return durationUs[0] == C.TIME_UNSET ? 0 : durationUs[0] / 1000;
    }
}
