/*
 * Queries the SHOUTcast live search for stations matching a term and parses the
 * response.data.stationlist.station array into ShoutcastStation objects. Stations already stored
 * locally, matched by SHOUTCAST_ID, then replace their fetched counterparts in place, taking the
 * live currently-played info from the fetched copy. The result therefore keeps the order of the
 * live response and mixes stored and fresh objects. A non-200 status, an empty body, a missing
 * station key, a timeout or a JSON error all leave an empty list.
 */
package com.belbefen.music.playrv2.CallableActions;

import android.content.Context;

import com.belbefen.music.playrv2.Common.ApiParser;
import com.belbefen.music.playrv2.Common.Enums;
import com.belbefen.music.playrv2.Common.UrlHelper;
import com.belbefen.music.playrv2.Common.Utils;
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
import org.json.JSONObject;

public class ShoutcastStationsSearchCallable implements Callable<Collection<ShoutcastStation>> {
    private String term = "";
    private Context context = null;

    public ShoutcastStationsSearchCallable(String term, Context context)
    {
        this.term = term;
        this.context = context;
    }

    @Override
    public Collection<ShoutcastStation> call() {
        List<ShoutcastStation> result = new ArrayList<ShoutcastStation>();

        String url = null;
        try {
            // The encoded term is sent as ct, with JSON output and at most 50 stations. The
            // leading & means these parameters extend a query already present in the live search
            // path.
            String addParams = String.format("&ct=%s&f=json&limit=50", URLEncoder.encode(term, "UTF8"));

            url = UrlHelper.getShoutcastStationsLiveSearchPath() + addParams;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            NetworkResultWithCode response = RequestMaker.makeServiceCallWithStatus(url, Enums.Verbs.GET, null, context);

            if (response.getCode() == 200) {
                String json = response.getMessage();

                if (!json.isEmpty()) {
                    JSONObject jObj = new JSONObject(json);
                    // In org.json, getJSONObject throws a JSONException when the key is absent. A
                    // response lacking response, data or stationlist therefore ends in the
                    // JSONException handler with the result still empty.
                    JSONObject innerObj = jObj.getJSONObject("response");

                    if (innerObj != null) {
                        innerObj = innerObj.getJSONObject("data");
                        if (innerObj != null) {
                            innerObj = innerObj.getJSONObject("stationlist");

                            // Checking has("station") lets a station list with no entries return
                            // the empty result without raising an exception.
                            if (innerObj != null && innerObj.has("station")) {
                                JSONArray data = innerObj.getJSONArray("station");

                                result = ApiParser.ParseStationsFromShoutcast(data);

                                // One "?" is built per station so that each id is bound as a query
                                // argument. For example, three fetched stations give SHOUTCAST_ID
                                // in (?,?,?) with three id strings.
                                List<String> stationIds = new ArrayList<String>();
                                List<String> placeholders = new ArrayList<String>();

                                for (ShoutcastStation item : result) {
                                    stationIds.add(item.getShoutcastId().toString());
                                    placeholders.add("?");
                                }

                                // Loads the locally stored stations whose SHOUTCAST_ID appears
                                // among the fetched ids.
                                List<ShoutcastStation> storedStations = ShoutcastStation.find(ShoutcastStation.class, String.format("SHOUTCAST_ID in (%s)", Utils.strJoin((ArrayList) placeholders, ",")), stationIds.toArray(new String[stationIds.size()]));

                                // Replace fetched stations with their stored copies, keeping the live "currently played" info
                                for (ShoutcastStation item : storedStations) {
                                    // The for-each loop gives no index, so i tracks the position
                                    // of fetchedStation within result for the in-place replacement
                                    // below.
                                    int i = 0;
                                    for (ShoutcastStation fetchedStation : result) {
                                        if (fetchedStation.getShoutcastId().equals(item.getShoutcastId())) {
                                            // The stored copy otherwise keeps whatever
                                            // currently-played value it had when it was saved, so
                                            // the live value from the fetch is copied onto it.
                                            item.setCurrentlyPlayed(fetchedStation.getCurrentlyPlayed());

                                            // The loop breaks right after set, so the iterator
                                            // over result is never advanced after the change. With
                                            // duplicate ids in the live response, only the first
                                            // match is replaced.
                                            result.set(i, item);
                                            break;
                                        }
                                        i++;
                                    }
                                }
                            }
                        }
                    }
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
