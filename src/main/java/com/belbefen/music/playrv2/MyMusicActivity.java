package com.belbefen.music.playrv2;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;

import com.belbefen.music.playrv2.Adapters.MyMusicPagerAgapter;
import com.belbefen.music.playrv2.Common.Constants;

/**
 * The device's songs and playlists in two tabs; also opens audio files from other apps
 * (ACTION_VIEW audio/*, which the songs tab reads from the intent and plays).
 */
public class MyMusicActivity extends NewDrawerActivity {

    private MyMusicPagerAgapter myMusicPagerAdapter;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.MyMusic));
        setContentView(R.layout.activity_my_music);

        myMusicPagerAdapter = new MyMusicPagerAgapter(getSupportFragmentManager(), this);
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(myMusicPagerAdapter);

        // The tabs read the device's media only with this permission; they load on the next resume.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Asked again on each creation of the screen while the permission is missing.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, Constants.MY_PERMISSIONS_REQUEST_READ_CONTACTS);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A file opened while this screen is on top replaces the one the songs tab reads.
        setIntent(intent);
    }
}
