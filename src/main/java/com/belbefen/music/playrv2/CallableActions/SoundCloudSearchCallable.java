/*
 * Searches SoundCloud's public tracks API for a term. The term is used as a genre filter when
 * DataHolder's known genres contain it, and as a free-text query otherwise. Returns the parsed
 * Song list, or an empty list on an empty term, a null context, a non-200 status, an encoding
 * failure or a timeout.
 */
package com.belbefen.music.playrv2.CallableActions;

import android.content.Context;

import com.belbefen.music.playrv2.AppData.DataHolder;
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

public class SoundCloudSearchCallable implements Callable<Collection<Song>> {
    private String term = "";
    private Context context = null;

    public SoundCloudSearchCallable(String term, Context context) {
        this.term = term;
        this.context = context;
    }

    @Override
    public Collection<Song> call() {
        ArrayList<Song> result = new ArrayList<Song>();
        if (!term.isEmpty() && context != null) {
            try {
                String termType = "&q=";
                // The term must match a known genre exactly as a whole string. For example,
                // "rock", if known, is sent as &genres=rock, while "rock ballads" is sent as
                // &q=rock+ballads.
                if (DataHolder.getKnownGenres().contains(term))
                {
                    termType = "&genres=";
                }
                // The request asks for up to 199 public tracks whose duration lies between 120000
                // and 600000 milliseconds, that is, 2 to 10 minutes.
                NetworkResultWithCode response = RequestMaker.makeServiceCallWithStatus(UrlHelper.getSoundCloudApiRoot() + "tracks?client_id=" + DataHolder.GetSoundCloudId() + "&limit=199&filter=public&duration[from]=120000&duration[to]=600000" + termType + URLEncoder.encode(term, "UTF8"), Enums.Verbs.GET, null, context);

                // Only a 200 response is parsed; any other status keeps the empty list.
                if (this.context != null && response.getCode() == 200) {
                    result = ApiParser.ParseSoundCloudSongs(response.getMessage(), this.context);
                }
            } catch(UnsupportedEncodingException | TimeoutException ex) {
                ex.printStackTrace();
            }
        }

        return result;
    }
}
