package com.belbefen.music.playrv2;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;

import com.belbefen.music.playrv2.Common.UrlHelper;

/**
 * Developer screen: changes the API root (a new root signs out and restarts from the splash).
 */
public class DevMode extends ActionBarActivity {

    /**
     * Starts from the root currently in use.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_mode);

        final EditText apiRootField = (EditText) findViewById(R.id.dev_mode_api_root);
        apiRootField.setText(UrlHelper.getApiRoot(this));

        findViewById(R.id.dev_mode_save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed first, so trailing spaces cannot hide an existing slash; a root that
                // already ends in "/" is saved unchanged.
                String apiRoot = apiRootField.getText().toString().trim();
                // Paths are appended to the root without a leading slash.
                if (!apiRoot.endsWith("/")) {
                    apiRoot += "/";
                }
                UrlHelper.setApiRoot(apiRoot, DevMode.this);
                finish();
            }
        });
    }
}
