package com.belbefen.music.playrv2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belbefen.music.playrv2.Adapters.TrendingSectionPagerAdpater;
import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.CustomUiControls.AppRater;
import com.belbefen.music.playrv2.Dialogs.BlockUpdatePrompt;
import com.belbefen.music.playrv2.Entities.Notification;
import com.belbefen.music.playrv2.Entities.PlayListData;
import com.belbefen.music.playrv2.Fragments.SystemPlaylistsFragment;
import com.belbefen.music.playrv2.Services.MusicService;

/**
 * The home screen: trending playlists and trending radio. Also opened by the player notification
 * ("navigate_nowplaying") and by the song suggestion notifications, whose song it plays.
 */
public class MainActivity extends NewDrawerActivity implements SystemPlaylistsFragment.OnFragmentInteractionListener {

    /**
     * True between onStart and onStop. It is static, so it reflects whichever instance started or
     * stopped last.
     */
    public static boolean active = false;

    private TrendingSectionPagerAdpater sectionPagerAdapter;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.MainPage_Trending));
        setContentView(R.layout.trending_playlists);

        sectionPagerAdapter = new TrendingSectionPagerAdpater(getSupportFragmentManager(), this);
        viewPager = (ViewPager) findViewById(R.id.trending_view_pager);
        viewPager.setAdapter(sectionPagerAdapter);

        // A new home screen is a launch of the app; a recreated one is not.
        if (savedInstanceState == null) {
            AppRater.appLaunch(this);
        }

        // A "Block" notification for this version keeps the home behind its store prompt.
        Notification blockNotification = Notification.GetBlockNotification();
        if (blockNotification != null) {
            BlockUpdatePrompt.newInstance(blockNotification).Build(this).show();
        }

        processIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaced so later getIntent() calls see this intent rather than the one that created the
        // screen.
        setIntent(intent);
        processIntent(intent);
    }

    private void processIntent(Intent intent) {
        String action = intent.getAction();
        // A null action does nothing; other actions match no case and are ignored.
        if (action == null)
            return;

        switch (action) {
            case MusicService.NAVIGATE_NOWPLAYING:
                // The mini player is inserted before it is scrolled up into view.
                player.insertMiniPlayer();
                player.ScrollPlayerUp();
                break;
            case "com.belbefen.music.playrv2.Notification1":
            case "com.belbefen.music.playrv2.Notification2":
            case "com.belbefen.music.playrv2.Notification3":
                // Only fields marked @Expose are read from notificationData.
                Gson gson = (new GsonBuilder()).excludeFieldsWithoutExposeAnnotation().create();
                PlayListData playListData = gson.fromJson(intent.getStringExtra("notificationData"), PlayListData.class);
                // Without the extra, the first song of the list is played.
                int songPosition = intent.getIntExtra("notificationDataSongPosition", 0);

                // Stored before SongPicked so the service picks the position from this list.
                DataHolder.setPlayListData(playListData);
                if (DataHolder.getMusicService() != null) {
                    DataHolder.getMusicService().SongPicked(songPosition);
                } else {
                    // The service prepares the current song when it is first bound.
                    DataHolder.setCurrentlyPlayed(playListData.getTracks().get(songPosition));
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        active = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        active = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A playlist row opens its songs with the preloader shown.
        HideCenterPreloader();
    }

    @Override
    public void onFragmentInteraction(String data) {
    }
}
