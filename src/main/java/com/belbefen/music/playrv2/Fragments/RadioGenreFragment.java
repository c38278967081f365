/*
 * Lists the top ShoutCast genres, and tapping one opens the subgenres activity with that genre's
 * uid and name.
 */
package com.belbefen.music.playrv2.Fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.belbefen.music.playrv2.Adapters.RadioGenreAdapter;
import com.belbefen.music.playrv2.Common.UIManager;
import com.belbefen.music.playrv2.Entities.ShoutCastGenre;

import java.util.List;

public class RadioGenreFragment extends ListFragment{

    /**
     * This holds the same list that was given to the adapter, so a tapped position indexes both
     * alike.
     */
    private List<ShoutCastGenre> genres;
    private RadioGenreAdapter radioGenreAdapter;

    /** Public methods **/
    public static RadioGenreFragment newInstance(){
        RadioGenreFragment fragment = new RadioGenreFragment();
        return fragment;
    }
    /** Overridden **/
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The genres are loaded once, when the activity is created, and are not refreshed
        // afterwards.
        genres = ShoutCastGenre.GetTopGenres();
        radioGenreAdapter = new RadioGenreAdapter(getActivity(), genres);
        setListAdapter(radioGenreAdapter);

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The list has no header views, so the row position maps straight to an index in genres.
        ShoutCastGenre genre = genres.get(position);
        UIManager.OpenRadioSubgenersActivity(getActivity(),genre.getUid(),genre.getName());
    }
}
