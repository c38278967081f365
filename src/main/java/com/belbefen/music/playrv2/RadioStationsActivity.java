package com.belbefen.music.playrv2;

import android.os.Bundle;

import com.google.gson.GsonBuilder;
import com.belbefen.music.playrv2.Common.Enums;
import com.belbefen.music.playrv2.Entities.ShoutcastStation;
import com.belbefen.music.playrv2.Fragments.RadioStationsFragment;
import com.belbefen.music.playrv2.Runnable.StartPlayStationRunnable;

/**
 * The stations of one sub-genre (extras "GenreUid", "GenreName" and "PlayMode", read by the
 * fragment, which also sets the title), or a shared station ("IsForShare", "StationJson"), which
 * is played.
 */
public class RadioStationsActivity extends NewDrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_radio_stations);

        // A shared station adds no fragment; it is played directly.
        if (getIntent().getBooleanExtra("IsForShare", false)) {
            // The JSON is the station as ShoutcastStation.GenerateShareLink wrote it.
            ShoutcastStation station = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
                    .fromJson(getIntent().getStringExtra("StationJson"), ShoutcastStation.class);
            disableDrawerIndicator(station.getName());
            // Starting the station runs on its own thread, off the UI thread.
            new Thread(new StartPlayStationRunnable(station, station.getName(), this, null)).start();
        } else if (savedInstanceState == null) {
            // After recreation the fragment manager restores the fragment, so adding it again
            // would stack a second copy.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.radio_stations_container, RadioStationsFragment.newInstance(Enums.StationsType.REGULAR))
                    .commit();
        }
    }
}
