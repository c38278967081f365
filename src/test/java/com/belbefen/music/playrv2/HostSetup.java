package com.belbefen.music.playrv2;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

import com.android.providers.media.MediaProvider;

import org.robolectric.Robolectric;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/** Points the app's server settings at the stand-in server (stubserver.StubServer) at base, e.g. http://127.0.0.1:8080. */
public class HostSetup {
    public static void pointAtServer(String base) {
        Context context = RuntimeEnvironment.getApplication();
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
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String name = files[i].getName();
            if (!name.matches("(?i).+\\.(mp3|wav|ogg|m4a|flac)")) continue;
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.TITLE, name.substring(0, name.lastIndexOf('.')));
            values.put(MediaStore.Audio.Media.ARTIST, "<unknown>");
            values.put(MediaStore.Audio.Media.DATA, files[i].getAbsolutePath());
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
            values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
            context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
    }
}
