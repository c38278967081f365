/*
 * Builds the shell that the drawer screens share. onCreate inflates the toolbar, drawer, content
 * frame and footer layout through the base setContentView, and the overridden setContentView then
 * swaps a subclass's layout into the frame, so subclasses must call it after super.onCreate. The
 * footer MyPlayer is created in onCreate. Its receivers are registered there, switched by onResume
 * and onPause, and released in onDestroy. onStart binds and starts MusicService once. The
 * connection stores the service for GetService and rebuilds the player UI when a track is current.
 */
package com.belbefen.music.playrv2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.belbefen.music.playrv2.Adapters.DrawerListAdapter;
import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.Common.UIManager;
import com.belbefen.music.playrv2.Fragments.NavigationDrawerFragment;
import com.belbefen.music.playrv2.Services.MusicService;
import com.belbefen.music.playrv2.lazylist.ImageLoader;

/**
 * Base of the app's screens: toolbar, navigation drawer, the content frame that setContentView
 * fills, the center preloader and the footer player (MyPlayer) bound to MusicService.
 */
public class NewDrawerActivity extends ActionBarActivity {

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private ListView mDrawerList;
    private FrameLayout contentFrame;
    private View centerPreloader;
    private ImageLoader imageLoader;
    protected MyPlayer player;
    /**
     * Stays null until onServiceConnected runs, so GetService returns null before the bind
     * completes.
     */
    private MusicService musicService;
    private Intent playIntent;
    /**
     * Set by the connection callbacks; onResume reads it to skip rebuilding the player before a
     * service is available.
     */
    private boolean musicBound = false;
    // The layout the screen put into the content frame; the drawer highlights its row by it.
    private int currentLayoutResID = 0;

    private ServiceConnection musicConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only when MusicService returns a MusicBinder from onBind.
            MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
            musicService = binder.getService();
            musicBound = true;

            // With nothing current there is no track to show, so the footer is left as
            // initUiElements set it.
            if (DataHolder.getCurrentlyPlayed() != null) {
                player.rebuildUserInterface();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; musicService keeps its old reference.
            musicBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The super call bypasses the override below, which would dereference contentFrame and
        // mDrawerList while they are still null.
        super.setContentView(R.layout.activity_new_drawer);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        imageLoader = new ImageLoader(this);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationDrawerFragment navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // The toggle is kept so that disableDrawerIndicator can switch its indicator later.
        mDrawerToggle = navigationDrawerFragment.setUp(mDrawerLayout, toolbar, imageLoader);

        mDrawerList = (ListView) findViewById(R.id.drawer_list_view);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
                // Closing the drawer first leaves it closed if this screen is returned to.
                openDrawerRow(position);
            }
        });

        contentFrame = (FrameLayout) findViewById(R.id.content_frame);
        centerPreloader = findViewById(R.id.center_preloader);

        RelativeLayout footer = (RelativeLayout) findViewById(R.id.player_footer);
        RelativeLayout root = (RelativeLayout) findViewById(R.id.root_layout);
        // MyPlayer is given the root and content frame along with the footer it lives in.
        player = new MyPlayer(this, footer, root, contentFrame, imageLoader);
        player.initUiElements();
        player.initializePlayer();
        player.registerReceivers();
        // The player itself handles footer touches, which can expand it; onBackPressed collapses
        // it through isPlayerUp.
        footer.setOnTouchListener(player);
    }

    /**
     * Puts the screen's layout into the content frame and shows the drawer rows for it.
     */
    @Override
    public void setContentView(int layoutResID) {
        // Kept so that each adapter built below knows which screen is showing.
        currentLayoutResID = layoutResID;
        // Clearing first makes a repeated call replace the previous layout rather than stack on
        // it.
        contentFrame.removeAllViews();
        getLayoutInflater().inflate(layoutResID, contentFrame, true);
        // A new adapter is built on every call because its rows depend on currentLayoutResID.
        mDrawerList.setAdapter(new DrawerListAdapter(this, currentLayoutResID, getResources().getStringArray(R.array.drawer_menu_titles)));
    }

    // Row order is DrawerListAdapter's: 0 trending, 1 radio, 2 explore, 3 playlists, 4 search,
    // 5 my music, 6 spacer, 7 about.
    private void openDrawerRow(int position) {
        // Position 6 and any other value match no case, so a tap on the spacer only closes the
        // drawer.
        switch (position) {
            case 0:
                UIManager.OpenMainActivity(this);
                break;
            case 1:
                UIManager.OpenRadioGenresActivity(this);
                break;
            case 2:
                UIManager.OpenCategoriesActivity(this);
                break;
            case 3:
                UIManager.OpenPlayListsActivity(this);
                break;
            case 4:
                UIManager.OpenSearchActivity(this);
                break;
            case 5:
                UIManager.OpenMyMusicActivity(this);
                break;
            case 7:
                UIManager.OpenAboutActivity(this);
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Started as well as bound, so playback goes on when the screens are gone.
        if (playIntent == null) {
            playIntent = new Intent(this, MusicService.class);
            // BIND_AUTO_CREATE creates the service if it is not running yet.
            bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
            startService(playIntent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause.
        player.RegisterReceiversOnResume();

        // The player's receivers are off while another screen is in front, so it catches up here.
        if (musicBound && DataHolder.getCurrentlyPlayed() != null) {
            player.rebuildUserInterface();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        player.UnregisterReceiversOnPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stamped each time the screen leaves the foreground.
        DataHolder.UpdateLastSeenTime(this);
    }

    @Override
    protected void onDestroy() {
        player.unregisterReceivers();
        // A non-null playIntent means onStart called bindService, and Android throws when
        // unbinding a connection that was never bound.
        if (playIntent != null) {
            unbindService(musicConnection);
            musicBound = false;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded player and only leaves the screen when it is already
        // down.
        if (player.isPlayerUp) {
            player.ScrollPlayerDown();
        } else {
            super.onBackPressed();
        }
    }

    public MusicService GetService() {
        return musicService;
    }

    public void ShowCenterPreloader() {
        centerPreloader.setVisibility(View.VISIBLE);
    }

    public void HideCenterPreloader() {
        centerPreloader.setVisibility(View.GONE);
    }

    /**
     * Replaces the drawer button with an up arrow (cancelLastAction) and sets the title.
     */
    public void disableDrawerIndicator(String title) {
        // The arrow is set before the drawer indicator is turned off, so the toggle shows it in
        // place of the drawer button.
        mDrawerToggle.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        setTitle(title);
    }

    public void cancelLastAction() {
        // Ends this screen and returns to the one below it.
        finish();
    }
}
