/*
 * Loads the songs, name and id of a playlist identified by uid. A locally stored PlayList found by
 * that uid is used first. Otherwise the playlist is fetched from the API, and the playlist header
 * and its songs are both parsed from the same response. Returns null when the request times out or
 * the JSON cannot be parsed.
 */
package com.belbefen.music.playrv2.CallableActions;

import android.content.Context;

import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.Common.ApiParser;
import com.belbefen.music.playrv2.Common.Enums;
import com.belbefen.music.playrv2.Common.UrlHelper;
import com.belbefen.music.playrv2.Entities.PlayList;
import com.belbefen.music.playrv2.Entities.PlayListData;
import com.belbefen.music.playrv2.Entities.Song;
import com.belbefen.music.playrv2.Entities.SystemPlayList;
import com.belbefen.music.playrv2.Network.RequestMaker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadPlaylistCallable implements Callable<PlayListData> {
    private String plUid = "";
    private Context context = null;

    public LoadPlaylistCallable(String uid, Context context)
    {
        plUid = uid;
        this.context = context;
    }

    @Override
    public PlayListData call() {
        List<Song> songs;
        SystemPlayList systemPlayList;
        // The URL is built up front, but it is only requested when no local copy of the playlist
        // exists.
        String url = UrlHelper.getApiV2SearchPath(context) + "playlists/" + plUid + "?basic=false";
        try {
            PlayList pl = PlayList.findByUid(plUid);

            if (pl == null) {
                String response = RequestMaker.makeServiceCall(url, Enums.Verbs.GET, null, context);

                JSONObject jObj = new JSONObject(response);
                systemPlayList = ApiParser.ParseSystemPlaylist(jObj, 0);

                // The same response string is parsed a second time, this time for the songs. This
                // parse uses the app-wide context from DataHolder rather than the context passed
                // to this callable.
                songs = ApiParser.ParseSongsResultFromApi(response, DataHolder.getAppContext());
            } else {
                songs = pl.getSongs();
                systemPlayList = pl.getSystemPlaylist();
            }

            // Without system playlist info the name falls back to an empty string and the id to
            // -1. The cast requires the songs list to be an ArrayList at runtime.
            return new PlayListData((ArrayList<Song>) songs, systemPlayList != null ? systemPlayList.getName() : "", systemPlayList != null ? systemPlayList.getId() : -1);
        } catch(TimeoutException ex) {
            ex.printStackTrace();
        } catch(JSONException ex) {
            ex.printStackTrace();
        }
        // This line is reached only after a timeout or JSON error was caught, so callers receive
        // null rather than empty data. Any other exception propagates out of call.
        return null;
    }
}
