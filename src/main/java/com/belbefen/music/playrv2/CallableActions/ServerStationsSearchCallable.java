/*
 * Searches radio stations on the app's own API and parses the JSON array body into
 * ShoutcastStation objects. Unlike the song search, it sends the request for any term, including
 * an empty one. It also lets an encoding failure escape from call instead of catching it. A
 * non-200 status, an empty body, a timeout or malformed JSON all return the empty list.
 */
package com.belbefen.music.playrv2.CallableActions;

import android.content.Context;

import com.belbefen.music.playrv2.Common.ApiParser;
import com.belbefen.music.playrv2.Common.Enums;
import com.belbefen.music.playrv2.Common.UrlHelper;
import com.belbefen.music.playrv2.Entities.ShoutcastStation;
import com.belbefen.music.playrv2.Network.NetworkResultWithCode;
import com.belbefen.music.playrv2.Network.RequestMaker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;

public class ServerStationsSearchCallable implements Callable<Collection<ShoutcastStation>> {
    private String term = "";
    private Context context = null;

    public ServerStationsSearchCallable(String term, Context context) {
        this.term = term;
        this.context = context;
    }

    @Override
    public Collection<ShoutcastStation> call() throws UnsupportedEncodingException {
        List<ShoutcastStation> result = new ArrayList<ShoutcastStation>();

        // The term is encoded outside the try block, so an UnsupportedEncodingException leaves
        // call as a thrown exception. Through an executor, it surfaces from Future.get wrapped in
        // an ExecutionException.
        String url = UrlHelper.getStationsSearchPath(context) + "?term=" + URLEncoder.encode(term, "UTF8");

        try {
            NetworkResultWithCode response = RequestMaker.makeServiceCallWithStatus(url, Enums.Verbs.GET, null, context);

            if (response.getCode() == 200) {
                String json = response.getMessage();

                // An empty 200 body leaves the result as the empty list without attempting to
                // parse it.
                if (!json.isEmpty()) {
                    // Getting JSON Array

                    JSONArray stations = new JSONArray(json);

                    // The body must be a top-level JSON array. A JSON object would raise a
                    // JSONException, and the empty list would be returned.
                    result = ApiParser.ParseStations(stations);
                }
            }
        } catch (TimeoutException ex) {
            ex.printStackTrace();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return result;
    }
}
