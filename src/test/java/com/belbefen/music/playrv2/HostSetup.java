package com.belbefen.music.playrv2;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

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
}
