/*
 * Shows the subgenres of one top-level radio genre as a list, and may add native ads to it. On
 * creation, LoadSubgenres reads the parent genre's uid and name from the host activity's intent
 * extras, fetches the matching ShoutCastGenre list and passes the name to the NewDrawerActivity
 * host. The first load builds the list adapter and, when a native ad key is set, attaches a MoPub
 * ad adapter that wraps it; later loads only push the new list into the existing adapter. A tapped
 * row's position tag is used as an index into the same subgenres list to open that genre's
 * stations.
 */
package com.belbefen.music.playrv2.Fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.belbefen.music.playrv2.Adapters.RadioSubGenreAdapter;
import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.Common.UIManager;
import com.belbefen.music.playrv2.Entities.ShoutCastGenre;
import com.belbefen.music.playrv2.NewDrawerActivity;
import com.belbefen.music.playrv2.R;

import java.util.ArrayList;
import java.util.List;

public class RadioSubGenreFragment extends ListFragment {
    /**
     * onListItemClick indexes into this list, so it must be the list last given to the adapter.
     */
    private List<ShoutCastGenre> subgenres;
    private RadioSubGenreAdapter radioSubGenreAdapter;
    private MoPubAdAdapter mAdAdapter;
    private boolean isCustomAdEnabled = false;

    public static RadioSubGenreFragment newInstance(int page) {
        RadioSubGenreFragment fragment = new RadioSubGenreFragment();
        return fragment;
    }

    //initializing mopub native ad
    private void initMopubAdapter() {
        // Maps the ad layout's view ids to the ad's icon, title, text, the "sponsoredtext" extra
        // and the call-to-action.
        final ViewBinder viewBinder = new ViewBinder.Builder(R.layout.native_ad_layout_playlist)
                .iconImageId(R.id.native_ad_icon_image)
                .titleId(R.id.native_ad_title)
                .textId(R.id.native_ad_text)
                .addExtra("sponsoredtext", R.id.sponsored_text)
                .callToActionId(R.id.call_to_action_id)
                .build();
        // The ad server decides where ad rows go, not fixed positions in this code.
        final MoPubNativeAdPositioning.MoPubServerPositioning moPubServerPositioning = MoPubNativeAdPositioning.serverPositioning();
        final MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
        // Wraps radioSubGenreAdapter, so this must run after that adapter is assigned.
        mAdAdapter = new MoPubAdAdapter(getActivity(), radioSubGenreAdapter, moPubServerPositioning);
        mAdAdapter.registerAdRenderer(adRenderer);

    }

    public void LoadSubgenres() {
        // Starts empty so the adapter gets a non-null list even when the intent has no extras.
        subgenres = new ArrayList<>();

        if (getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null) {
            String parentUid = getActivity().getIntent().getExtras().getString("RadioGenreParentUid");
            String parentName = getActivity().getIntent().getExtras().getString("RadioGenreParenName");
            subgenres = ShoutCastGenre.GetSubGenresOfTopGenre(parentUid);
            ((NewDrawerActivity) getActivity()).disableDrawerIndicator(parentName);
        }


        // Only the first call builds the adapters; later calls replace the data only.
        if (radioSubGenreAdapter == null) {
            radioSubGenreAdapter = new RadioSubGenreAdapter(getActivity(), subgenres);
            initMopubAdapter();
            String adkey = DataHolder.GetNativeAdvertiserId(getActivity());
            // With an empty key no ads are requested and the plain adapter is attached, but the ad
            // adapter is still built, so onDestroy releases it either way.
            if (!adkey.isEmpty()) { //only when ad is not empty
                final RequestParameters requestParameters = new RequestParameters.Builder()
                        .build();

                mAdAdapter.loadAds(adkey, requestParameters);
                setListAdapter(mAdAdapter);
            } else {
                setListAdapter(radioSubGenreAdapter);
            }

        } else {
            radioSubGenreAdapter.NotifyDataSetChanged(subgenres);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoadSubgenres();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAdAdapter != null)
            mAdAdapter.destroy();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Only rows with the position tag are handled. The tag's text is parsed as the index into
        // subgenres instead of using position, which also counts any rows the ad adapter inserts.
        if (v.getTag(R.string.position_subgenre) != null) {
            int position_g = Integer.parseInt(v.getTag(R.string.position_subgenre).toString());
            ShoutCastGenre genre = subgenres.get(position_g);
            UIManager.OpenStaionActivity(getActivity(), genre.getUid(), genre.getName());
        }
    }
}
