package com.belbefen.music.playrv2;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;

import com.belbefen.music.playrv2.Common.Constants;
import com.belbefen.music.playrv2.Common.UrlHelper;
import com.belbefen.music.playrv2.Common.Utils;

/**
 * What the Pro app adds over the current limits, with a link to it in the store. Nothing is
 * granted here.
 */
public class PlayoProActivity extends ActionBarActivity {

    /**
     * True while the screen is shown, so UIManager opens no second copy.
     */
    public static boolean active = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playo_pro);

        TextView description = (TextView) findViewById(R.id.playo_pro_description);
        // The format string takes the playlist limit first and the songs limit second.
        description.setText(String.format(getString(R.string.PlayoPro_Description),
                Constants.GetPlaylistsLimitNumber(), Constants.GetSongsLimitNumber()));

        findViewById(R.id.playo_pro_upgrade_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String proPackage = UrlHelper.getProPackageString();
                // The store app first, else the store's web page.
                try {
                    // An ActivityNotFoundException means no app handles the market: scheme, so the
                    // store's web page is opened in a browser instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + proPackage)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + proPackage)));
                }
                // The event is sent after either link has been opened.
                Utils.SendGoogleEvent("", "PlaYo Pro", "Upgrade click", "x", PlayoProActivity.this);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag is set in onStart and cleared in onStop, so it covers the whole time the screen
        // is visible.
        active = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        active = false;
    }
}
