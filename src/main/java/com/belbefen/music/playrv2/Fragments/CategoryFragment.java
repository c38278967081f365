/*
 * Shows the categories for one data resource type, and opens the genre playlists screen for the
 * tapped category. The type comes from newInstance or, when that was not used, from the activity
 * intent's "data_resource_type" extra, parsed as an enum constant name. onCreate loads the
 * categories for that type and sets the adapter only when the result is non-null. onDestroy clears
 * the adapter's image loader cache. Hosts must implement OnFragmentInteractionListener.
 */
package com.belbefen.music.playrv2.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.belbefen.music.playrv2.Adapters.CategoriesAdapter;
import com.belbefen.music.playrv2.Common.Enums;
import com.belbefen.music.playrv2.Common.UIManager;
import com.belbefen.music.playrv2.Entities.Category;

import java.util.ArrayList;
import java.util.List;

public class CategoryFragment extends ListFragment {
    private OnFragmentInteractionListener mListener;
    private CategoriesAdapter categoriesAdapter;
    private List<Category> categories;
    /**
     * Null means newInstance did not set it; onCreate then tries the intent extra.
     */
    private Enums.DataResourceType type = null;

    public static CategoryFragment newInstance(Enums.DataResourceType forType) {
        CategoryFragment fragment = new CategoryFragment();
        fragment.type = forType;
        // Placeholder only; onCreate replaces it with the loaded categories.
        fragment.categories = new ArrayList<Category>();
        return fragment;
    }

    public CategoryFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (type == null){
            // A missing extras bundle or key throws NullPointerException, and an unknown name
            // makes valueOf throw IllegalArgumentException. Both are caught and printed, leaving
            // type null for the lookup below.
            try {
                String dataResString = this.getActivity().getIntent().getExtras().getString("data_resource_type");
                if (!dataResString.isEmpty()){
                    type = Enums.DataResourceType.valueOf(dataResString);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // May be called with a null type; a null result leaves the list without an adapter.
        this.categories = Category.GetCatagories(type);

        if (this.categories != null){
            this.categoriesAdapter = new CategoriesAdapter(getActivity(), (ArrayList)this.categories);
            setListAdapter(this.categoriesAdapter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter is null when the category lookup returned null.
        if (categoriesAdapter != null){
            categoriesAdapter.ClearImageLoaderCache();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The adapter was built from this same list, so a row position indexes the category
        // directly; for example, position 2 opens the third category.
        Category selectedCat = this.categories.get(position);
        UIManager.OpenGenrePlaylistsActivity(getActivity(), selectedCat.getUid(), selectedCat.getName());

    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String id);
    }

}
