/*
 * Inflates the fixed fragment_play_list_title layout and adds no behaviour of its own.
 */
package com.belbefen.music.playrv2.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belbefen.music.playrv2.R;

public class PlayListTitleFragment extends Fragment {

    /**
     * The empty public constructor lets the framework re-create the fragment after process or
     * configuration changes.
     */
    public PlayListTitleFragment() {}

    //// ////// //// ////// //// ////// //// ////// ////// //// ////// ////// //// ////// ////// ////// ////// //// ////// ////// //// ////// //// ////// ////// //// //// ////////////////
    /// OVERRIDE

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Load fragment layout
        View rootLayout = inflater.inflate(R.layout.fragment_play_list_title, container, false);

        return rootLayout;
    }
}
