/*
 * Prepares and starts playback of a station as a one-station playlist. The run method first
 * reloads the station by uid, then resolves its stream URLs from stored sources, a parsed playlist
 * file, or a POST lookup, in that order. It saves the URLs on the station and turns each into a
 * song. The songs go into the shared playlist data, and the music service is told to play the
 * first one.
 */
package com.belbefen.music.playrv2.Runnable;

import android.content.Context;
import android.util.Pair;

import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.Common.Enums;
import com.belbefen.music.playrv2.Common.PlsParser;
import com.belbefen.music.playrv2.Common.UrlHelper;
import com.belbefen.music.playrv2.Common.Utils;
import com.belbefen.music.playrv2.Entities.PlayListData;
import com.belbefen.music.playrv2.Entities.ShoutcastStation;
import com.belbefen.music.playrv2.Entities.Song;
import com.belbefen.music.playrv2.Network.RequestMaker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

public class StartPlayStationRunnable implements Runnable{
	private ShoutcastStation station;
	private Context context;
	private String subgenreName;
	private Runnable callback;
	
	public StartPlayStationRunnable (ShoutcastStation station, String subgenreName, Context context, Runnable callback) {
		this.station = station;
		this.context = context;
		this.subgenreName = subgenreName;
		this.callback = callback;
	}
	
	@Override
	public void run() {
		String[] urls = {};
		
		// Prefers the stored copy so its saved sources and fields are used; an unknown uid keeps
		// the passed station.
		ShoutcastStation st = ShoutcastStation.GetStationByUid(station.getUid());
		if (st != null) {
			this.station = st;
		}
		
		// With no stored sources, the station's playlist file is parsed; a read failure leaves
		// urls empty and falls through to the lookup below.
		if(station.getSources().isEmpty()){
			try { 
				PlsParser parser = new PlsParser(UrlHelper.getShoutcastStationsSourceUrl(station.getShoutcastId()));
				urls = parser.getUrls().toArray(new String[0]);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			urls = station.GetSourcesArray();
		}
		
		if(urls.length == 0) {
			String stationUrl = UrlHelper.getShoutcastStationsUndocumentedSourceUrl();
		
			try {
				String resultUrl = RequestMaker.makeServiceCallWithStatus(stationUrl, Enums.Verbs.POST, "station=" + station.getShoutcastId(), new Pair<String, String>("Content-Type", "application/x-www-form-urlencoded") , context)
						.getMessage().replace("\"", "");
				
				// An empty answer shows an error toast and stops before any playlist is built.
				if(resultUrl.isEmpty()){
					Utils.ShowErrorToastMessage(context);
					return;
				}
				
				urls = new String[]{resultUrl};
				station.setSources(resultUrl);
				station.save();
			} catch (TimeoutException e) {
				e.printStackTrace();
			}
		} else {
			// Known URLs are saved comma-joined, so the next run takes the stored-sources branch.
			station.setSources(Utils.strJoin(urls, ","));
			station.save();
		}
		
		ArrayList<Song> tracks = new ArrayList<Song>();
		for (String url : urls) {
			tracks.add(station.ConvertStationToSongEntity(url));
		}
		
		// The capitalized subgenre name becomes the playlist title.
		DataHolder.setPlayListData(new PlayListData(tracks, Utils.CapitalizeString(subgenreName), -4L));
		
		if(DataHolder.getMusicService() != null){
			// Playback starts only if the music service exists.
			DataHolder.getMusicService().SongPicked(0);
			
			// Views are counted and the callback run only when the currently played item exists
			// and its uid differs from this station's.
			if(DataHolder.getCurrentlyPlayed() != null && !DataHolder.getCurrentlyPlayed().getUid().equals(station.getUid())){
				station.IncreaseNumberOfViews();
				if(callback != null) {
					callback.run();
				}
			}
			
		}
	}

}
