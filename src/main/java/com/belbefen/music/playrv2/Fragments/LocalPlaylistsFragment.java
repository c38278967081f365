/*
 * Lists the user's local playlists in a list fragment whose playlist adapter is wrapped by a MoPub
 * ad adapter, which adds native ads at positions chosen by the ad server. onCreate builds both
 * adapters. onResume loads playlists only when permission to read external storage is granted, and
 * then listens for a local "refresh_local_playlists" broadcast until onPause. Clicking a row
 * tagged with a playlist id opens that playlist's songs, and other rows show an error toast.
 */
package com.belbefen.music.playrv2.Fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.belbefen.music.playrv2.Adapters.LocalPlaylistAdapter;
import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.Common.UIManager;
import com.belbefen.music.playrv2.Common.Utils;
import com.belbefen.music.playrv2.Entities.LocalPlaylist;
import com.belbefen.music.playrv2.R;

import java.util.ArrayList;

public class LocalPlaylistsFragment extends ListFragment
{
    private Context mContext;
    private ArrayList<LocalPlaylist> playlists;
    private LocalPlaylistAdapter mAdapter;
    private MoPubAdAdapter mAdAdapter;

    private void createAdaptersWithAds()
    {
        // The playlist adapter starts with an empty list, and rows arrive later when
        // reloadDataOnResume passes it the stored playlists.
        mAdapter = new LocalPlaylistAdapter(getActivity(), new ArrayList<LocalPlaylist>());

        // Create native ad
        createNativeAdRequest();

        // This has to come after createNativeAdRequest, because that method assigns mAdAdapter, so
        // the list shows the ad-wrapped adapter rather than the plain one.
        setListAdapter(mAdAdapter);
        RequestParameters mRequestParameters = new RequestParameters.Builder().build();

        String advertiser_id = DataHolder.GetNativeAdvertiserId(getActivity().getApplicationContext());

        // Ads are requested only when an advertiser id is configured; without one the wrapped
        // adapter still shows the playlists.
        if (!advertiser_id.isEmpty())
        {
            mAdAdapter.loadAds(advertiser_id, mRequestParameters);
        }
    }

    private void createNativeAdRequest()
    {
        final ViewBinder viewBinder =
                new ViewBinder.Builder(R.layout.native_ad_layout_song)
                        .iconImageId(R.id.native_ad_icon_image)
                        .titleId(R.id.native_ad_title)
                        .textId(R.id.native_ad_text)
                        .addExtra("sponsoredtext", R.id.sponsored_text)
                        .callToActionId(R.id.call_to_action_id)
                        .build();

        final MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(viewBinder);

        final MoPubNativeAdPositioning.MoPubServerPositioning serverPositioning = new MoPubNativeAdPositioning.MoPubServerPositioning();

        // The ad adapter sits in front of mAdapter, so the list view's positions and ids pass
        // through it, while server positioning decides where ad rows are slotted in.
        mAdAdapter = new MoPubAdAdapter(getActivity(), mAdapter, serverPositioning);
        mAdAdapter.registerAdRenderer(adRenderer);
    }
    public static LocalPlaylistsFragment newInstance()
    {
        LocalPlaylistsFragment localPlaylistsFragment = new LocalPlaylistsFragment();

        return localPlaylistsFragment;
    }

    public LocalPlaylistsFragment()
    {
        // Required empty public constructor
    }

    /**
     * Broadcast receiver to refresh the listview data
     */
    private BroadcastReceiver refresh_data = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The reload changes the list view, so it is posted to the activity's UI thread.
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    reloadDataOnResume();
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mContext = getActivity();
        createAdaptersWithAds();
    }

    @Override
    public void onDestroy() {
        // Releases the ad adapter's resources when the fragment is destroyed, and skips this if
        // the adapter was never created.
        if (mAdAdapter != null) {
            mAdAdapter.destroy();
        }
        super.onDestroy();
    }

    private void reloadDataOnResume()
    {
        playlists = LocalPlaylist.GetListOfLocalPlayLists();

        mAdapter.NotifyDataSetChanged(playlists);

        // An empty result shows the "no items" view. Otherwise, the header view with the
        // playlist_title_layout id is looked up and removed from the list.
        if (playlists.size() == 0)
        {
            Utils.AddNoItemsToShowView(getActivity(), getListView(), true);
        }
        else
        {
            View view_to_be_removed = getListView().findViewById(R.id.playlist_title_layout);
            getListView().removeHeaderView(view_to_be_removed);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without the permission, nothing is loaded, no receiver is registered, and only the "no
        // items" view is shown.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            reloadDataOnResume();

            // Register receivers
            registerReceivers();
        }
        else
        {
            Utils.AddNoItemsToShowView(getActivity(), getListView(), true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterReceivers();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        // A row counts as a playlist only if its view carries a playlist_id tag, and the row id
        // handed in by the list view is used as the playlist id.
        if(view.getTag(R.string.playlist_id) != null)
            UIManager.OpenLocalPlaylistSongsActivity(getActivity(), id);
        else
            Utils.ShowToastMessage(getActivity(), getActivity().getResources().getString(R.string.ToastPrompt_SoundCloudServerError));
    }

    private void registerReceivers()
    {
        // Any sender that wants this list to reload must broadcast this same action through
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refresh_data, new IntentFilter("refresh_local_playlists"));

    }

    private void unregisterReceivers()
    {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refresh_data);
    }
}
