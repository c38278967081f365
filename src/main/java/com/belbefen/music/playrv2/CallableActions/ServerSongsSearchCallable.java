/*
 * Searches songs on the app's own API by a search term and returns the parsed Song list. An empty
 * term, a null context, a non-200 status, an encoding failure or a timeout all yield an empty list
 * rather than null.
 */
package com.belbefen.music.playrv2.CallableActions;

import android.content.Context;

import com.belbefen.music.playrv2.Common.ApiParser;
import com.belbefen.music.playrv2.Common.Enums;
import com.belbefen.music.playrv2.Common.UrlHelper;
import com.belbefen.music.playrv2.Entities.Song;
import com.belbefen.music.playrv2.Network.NetworkResultWithCode;
import com.belbefen.music.playrv2.Network.RequestMaker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

public class ServerSongsSearchCallable implements Callable<Collection<Song>> {
    private String term = "";
    private Context context = null;

    public ServerSongsSearchCallable(String term, Context context) {
        this.term = term;
        this.context = context;
    }

    @Override
    public Collection<Song> call() {
        ArrayList<Song> result = new ArrayList<Song>();
        // An empty term or missing context skips the request entirely. A null term would throw
        // here, because isEmpty is called on it.
        if (!term.isEmpty() && context != null) {
            String url = UrlHelper.getApiV2SongsSearchPath(context);

            try {
                // The term is URL-encoded as UTF-8 ("UTF8" is an accepted charset alias). For
                // example, "rock & roll" is sent as rock+%26+roll.
                NetworkResultWithCode response = RequestMaker.makeServiceCallWithStatus(url + "?term=" + URLEncoder.encode(term, "UTF8"), Enums.Verbs.GET, null, context);

                // Only a 200 response is parsed; any other status keeps the empty list.
                if (this.context != null && response.getCode() == 200) {
                    result = ApiParser.ParseSongsResultFromApi(response.getMessage(), this.context);
                }
            } catch (UnsupportedEncodingException | TimeoutException ex) {
                ex.printStackTrace();
            }
        }

        return result;
    }
}
