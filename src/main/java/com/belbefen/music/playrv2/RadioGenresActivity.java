package com.belbefen.music.playrv2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;

import com.belbefen.music.playrv2.Adapters.RadioSectionPagerAdapter;
import com.belbefen.music.playrv2.AppData.DataHolder;

/**
 * Radio screen: the genres tab and the liked stations tab.
 */
public class RadioGenresActivity extends NewDrawerActivity {

    private RadioSectionPagerAdapter radioSectionPagerAdapter;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.MainPage_Radio));
        setContentView(R.layout.activity_radio_genres);

        // The drawer's "new" badge on radio goes once the radio screen has been opened.
        DataHolder.SetIsRadioNewUsed(this);

        radioSectionPagerAdapter = new RadioSectionPagerAdapter(getSupportFragmentManager(), this);
        // setContentView has already inflated the layout, so the pager can be found here. Called
        // any earlier, findViewById would return null.
        viewPager = (ViewPager) findViewById(R.id.radio_view_pager);
        viewPager.setAdapter(radioSectionPagerAdapter);

        // The receiver is registered in onCreate, not onResume, so the liked tab's count also
        // changes while another screen, such as the stations list, is in front.
        LocalBroadcastManager.getInstance(this).registerReceiver(stationsDataSourceChanged, new IntentFilter("stations_data_source_changed"));
    }

    /**
     * A like, unlike or removal changes the count in the liked tab's title.
     */
    private BroadcastReceiver stationsDataSourceChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // notifyDataSetChanged makes the pager ask again for its page titles.
            radioSectionPagerAdapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // A genre row's auto-play shows the preloader and opens the stations.
        HideCenterPreloader();
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered here to match its registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stationsDataSourceChanged);
        super.onDestroy();
    }
}
