/*
 * Fetches the current stream title of a station and hands it to a callback. The run method opens
 * stream metadata on the station's first source URL and refreshes it. It stores the title on the
 * station and fills the callback's title and position fields before invoking it on the same
 * thread.
 */
package com.belbefen.music.playrv2.Runnable;

import android.util.Log;

import com.belbefen.music.playrv2.Entities.ShoutcastStation;
import com.belbefen.music.playrv2.Player.aacdecoder.IcyStreamMeta;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class MetaDataRunnable implements Runnable {
	protected IcyStreamMeta streamMeta;
	private ShoutcastStation station;
	private MetaDataCallbackRunnable callback;
	private int position;

	public MetaDataRunnable(ShoutcastStation station, int position, MetaDataCallbackRunnable callback) {
		this.station = station;
		this.callback = callback;
		this.position = position;
	}

	@Override
	public void run() {
		try { 
			streamMeta = new IcyStreamMeta();
			// Only the first source is queried; further sources of the station are ignored.
			streamMeta.setStreamUrl(new URL(station.GetSourcesArray()[0]));
	
			streamMeta.refreshMeta();
	
			// Without a callback the metadata is fetched but neither stored on the station nor
			// reported.
			if (callback != null) {
				String title = streamMeta.getStreamTitle();
				// A missing title becomes an empty string, so the callback and station never
				// receive null.
				callback.title = title == null ? "" : title;
				Log.d("MetaData", callback.title);
				station.setCurrentlyPlayed(callback.title);
				callback.position = position;
				callback.run();
			}
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
}
