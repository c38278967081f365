/*
 * Lists system playlists from one of three sources (a category, the liked playlists or a search)
 * through an adapter wrapped by a MoPub native ad adapter. The loadData runnable runs on its own
 * thread. It fills systemPlayLists for the current playlistFromType, using the TRENDING category
 * when the type is missing. It then moves to the UI thread to show a no-items view or remove a
 * header, and either builds the adapter pair and requests ads or refreshes the existing adapter.
 * StartSearch runs loadPlaylistsData, which reads the action bar search box, calls the search API,
 * stores the parsed result in systemPlayLists and clears adapter so that loadData rebuilds it.
 * LoadData runs on each resume and on a local "change_playlists_counter_occured" broadcast. The
 * host context must implement OnFragmentInteractionListener.
 */
package com.belbefen.music.playrv2.Fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.belbefen.music.playrv2.Adapters.SystemPlaylistAdapter;
import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.Common.ApiParser;
import com.belbefen.music.playrv2.Common.Enums;
import com.belbefen.music.playrv2.Common.UIManager;
import com.belbefen.music.playrv2.Common.UrlHelper;
import com.belbefen.music.playrv2.Common.Utils;
import com.belbefen.music.playrv2.Entities.Category;
import com.belbefen.music.playrv2.Entities.SystemPlayList;
import com.belbefen.music.playrv2.Network.NetworkResultWithCode;
import com.belbefen.music.playrv2.Network.RequestMaker;
import com.belbefen.music.playrv2.NewDrawerActivity;
import com.belbefen.music.playrv2.R;
import com.belbefen.music.playrv2.SearchActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;

public class SystemPlaylistsFragment extends ListFragment {
    private SystemPlaylistAdapter adapter;
    /**
     * Written by search threads and loadData and read on the UI thread and in the click handler,
     * which indexes it by each row's position tag.
     */
    private List<SystemPlayList> systemPlayLists;
    /**
     * Set by newInstance, or by onCreate when the intent carries a UID; a null value becomes
     * CATEGORY in loadData.
     */
    private Enums.SystemPlaylistFromType playlistFromType;
    private AutoCompleteTextView myAutoComplete;
    private String uid;
    private Category category;
    private OnFragmentInteractionListener mListener;
    /**
     * True only inside SearchActivity with a non-empty search ad key; it picks the search ad key
     * and suppresses the no-items view.
     */
    private boolean isCustomAdEnabled = false;
    private MoPubAdAdapter mAdAdapter;

    /**
     * The type is set on the field only, and onCreate replaces it with CATEGORY when the intent
     * has a UID extra.
     */
    public static SystemPlaylistsFragment newInstance(Enums.SystemPlaylistFromType type) {
        SystemPlaylistsFragment fragment = new SystemPlaylistsFragment();
        fragment.playlistFromType = type;
        return fragment;
    }

    private void initMopubAdapter() {
        final ViewBinder viewBinder = new ViewBinder.Builder(R.layout.native_ad_layout_playlist)
                .iconImageId(R.id.native_ad_icon_image)
                .titleId(R.id.native_ad_title)
                .textId(R.id.native_ad_text)
                .addExtra("sponsoredtext", R.id.sponsored_text)
                .callToActionId(R.id.call_to_action_id)
                .build();
        final MoPubNativeAdPositioning.MoPubServerPositioning moPubServerPositioning = MoPubNativeAdPositioning.serverPositioning();
        final MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
        // The ad adapter of the last result set is released before it is replaced.
        if (mAdAdapter != null)
            mAdAdapter.destroy();
        // Wraps the current adapter, so each rebuilt SystemPlaylistAdapter gets its own new ad
        // adapter.
        mAdAdapter = new MoPubAdAdapter(getActivity(), adapter, moPubServerPositioning);
        mAdAdapter.registerAdRenderer(adRenderer);

    }

    private void registerReceivers() {
        // Registered in onResume and removed in onPause, so broadcasts only reload the list while
        // the fragment is resumed.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(refresh_data, new IntentFilter("change_playlists_counter_occured"));
    }

    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refresh_data);
    }

    /**
     * Started on a new thread by LoadData, ShowNoItemsToShow and a finished search. It checks
     * getActivity at the start and again on the UI thread because the fragment can be detached
     * between these steps.
     */
    private Runnable loadData = new Runnable() {
        @Override
        public void run() {

        if(getActivity() != null)            {

                if (playlistFromType == null) {
                    playlistFromType = Enums.SystemPlaylistFromType.CATEGORY;
                    category = Category.SearchByType("TRENDING");
                }
                // Falls back to TRENDING when the type is CATEGORY but no category was found, for
                // example from newInstance(CATEGORY) or an unknown uid; if TRENDING is also
                // missing the list is empty.
                if (category == null && playlistFromType == Enums.SystemPlaylistFromType.CATEGORY) {

                    category = Category.SearchByType("TRENDING");
                }

                switch (playlistFromType) {
                    case CATEGORY:
                        if (category == null) {
                            systemPlayLists = new ArrayList<>();
                        } else {
                            systemPlayLists = category.getAllPlaylists(getActivity());
                            Enums.DataResourceType catType = category.getType();
                            // Only genre and mood categories send an analytics event.
                            switch (catType) {
                                case GENRE:
                                    Utils.SendGoogleEvent("Genre or Mood List Click", "Genre " + category.getName(),
                                            "", "", getActivity());
                                    break;
                                case MOOD:
                                    Utils.SendGoogleEvent("Genre or Mood List Click", "Mood " + category.getName(),
                                            "", "", getActivity());
                                    break;
                            }
                        }


                        break;
                    case LIKE:
                        systemPlayLists = SystemPlayList.GetLikedPlaylists();
                        break;
                    // Search mode does no fetch: it keeps the list written by loadPlaylistsData
                    // and replaces each result that has a stored copy. For example, if result 3's
                    // uid is already saved, index 3 becomes the saved row.
                    case SEARCH:
                        int i = 0;
                        // One list is read and written, even if a search replaces the field
                        // meanwhile.
                        List<SystemPlayList> results = systemPlayLists;
                        //loading liked state for the search result
                        for (SystemPlayList play : results) {
                            SystemPlayList storedPlaylist = SystemPlayList.FindByUID(play.getUid());
                            if (storedPlaylist != null) {
                                results.set(i, storedPlaylist);
                            }
                            i++;
                        }
                        break;
                }
if(getActivity()!=null) {
    getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
            if(getActivity() != null)            {


                // An empty list shows the no-items view, except in SearchActivity with custom ads.
                // A non-empty list removes the playlist_title_layout header when any header is
                // present.
                if (systemPlayLists.size() == 0) {
                    if (!(getActivity().getClass().equals(SearchActivity.class) && isCustomAdEnabled))
                        Utils.AddNoItemsToShowView(getActivity(), getListView(), systemPlayLists.size() == 0);

                } else {
                    if (getListView().getHeaderViewsCount() > 0) {
                        getListView()
                                .removeHeaderView(getListView()
                                        .findViewById(R.id.playlist_title_layout));
                    }
                }

                // adapter is null on the first load and after each search or ShowNoItemsToShow, so
                // both adapters are rebuilt and ads requested again; otherwise only the data
                // changes. The cast needs systemPlayLists to be an ArrayList.
                if (adapter == null) {
                    setListShown(true);
                    adapter = new SystemPlaylistAdapter(getActivity(), (ArrayList<SystemPlayList>) systemPlayLists, playlistFromType, isCustomAdEnabled);
                    initMopubAdapter();
                    setListAdapter(mAdAdapter);
                    final RequestParameters requestParameters = new RequestParameters.Builder().build();
                    final String adkey = DataHolder.GetNativeAdvertiserId(getActivity());
                    final String searchAdKey = DataHolder.GetNativeSearchAdvertiserId(getActivity().getApplicationContext());
                    // The search key is used only with custom ads enabled; otherwise the general
                    // key is used. When the chosen key is empty no ads are requested, but
                    // mAdAdapter stays the list adapter.
                    if (mAdAdapter != null) {
                        if (isCustomAdEnabled && !searchAdKey.isEmpty()) mAdAdapter.loadAds(searchAdKey, requestParameters);
                        else if (!adkey.isEmpty() && !adkey.isEmpty()) mAdAdapter.loadAds(adkey, requestParameters);
                    }

                } else {
                    adapter.notifyDataSetChanged(systemPlayLists);
                }

            }
        }
    });
}
            }

        }

    };


    /**
     * Starts loadData from the UI thread and, with isScroll, moves the list to its top row; an
     * OutOfMemoryError here is only printed.
     */
    public void LoadData(final boolean isScroll) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    new Thread(loadData).start();
                    if (isScroll) {
                        getListView().setSelectionFromTop(0, 0);
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Empties the list and drops the adapter so loadData rebuilds both adapters with no rows. In
     * search mode loadData keeps this empty list. It can be called from the search thread.
     */
    public void ShowNoItemsToShow() {
        if (getActivity() != null) {
            systemPlayLists = new ArrayList<SystemPlayList>();
            adapter = null;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Thread(loadData).start();
                }
            });

        }
    }
    public void StartSearch() {
        new Thread(loadPlaylistsData).start();
    }

    /**
     * Volatile so each search thread sees the term set by the latest one. The repeat check ignores
     * case ("Rock" after "rock" returns without searching), but the check after the response is
     * case-sensitive.
     */
    private volatile String lastTermPlaylists = "";
    private Runnable loadPlaylistsData = new Runnable() {
        @Override
        public void run() {
            final Activity context = getActivity();
            if (context != null) {
                // The search box is read from this background thread; it was looked up from the
                // activity in onCreate.
                String term = myAutoComplete.getText().toString().trim();
                if (!term.toLowerCase().equals(lastTermPlaylists.toLowerCase())) {
                    lastTermPlaylists = term;
                } else return;
                context.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        setListShown(false);

                    }
                });
                //save this as the last searched term
                DataHolder.SaveLastSearchedTerm(term, getActivity());
                // The query stays null if encoding throws.
                String query = null;
                try {
                    query = UrlHelper
                            .getApiRoot(getActivity())
                            + "me/search?term="
                            + URLEncoder
                            .encode(term,
                                    "UTF8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                try {
                    NetworkResultWithCode resp = RequestMaker
                            .makeServiceCallWithStatus(
                                    query, Enums.Verbs.GET, null, context);
                    // A search started meanwhile has its own term: only the latest search's
                    // playlists are shown.
                    if (!term.equals(lastTermPlaylists)) return;
                    // Any status other than 200 (no network or no answer gives -1) shows the
                    // no-items view and forgets the term, so the same term can be searched again.
                    if (resp.getCode() == 200) {
                        String result = resp.getMessage();
                        JSONArray res = new JSONArray(result);
                        systemPlayLists = ApiParser.ParseSystemSearchPlaylist(res);
                        //save the title in search history
                        if (systemPlayLists.size() > 0) Utils.SaveHistory(term);
                        // Clearing the adapter makes loadData rebuild both adapters for the new
                        // results.
                        adapter = null;
                        if (context != null) {
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new Thread(loadData).start();
                                }
                            });
                        }
                    } else {
                        clearLastSearchedTerm();
                        ShowNoItemsToShow();
                    }
                } catch (TimeoutException e) {
                    e.printStackTrace();
                    clearLastSearchedTerm();
                    ShowNoItemsToShow();
                } catch (JSONException e) {
                    e.printStackTrace();
                    clearLastSearchedTerm();
                    ShowNoItemsToShow();
                }

            }
        }
    };

    public void clearLastSearchedTerm(){
        lastTermPlaylists="";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            // The rethrown exception names the context that does not implement the listener.
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Found in the activity's layout once; StartSearch needs it to be present.
        myAutoComplete = (AutoCompleteTextView) getActivity().findViewById(R.id.action_bar_auto_complete_view);
        systemPlayLists = new ArrayList<SystemPlayList>();

        // A UID extra selects that category and sets the type to CATEGORY, replacing any type from
        // newInstance.
        if (getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null && getActivity()
                .getIntent().getExtras().getString("UID") != null) {
            uid = getActivity().getIntent().getExtras().getString("UID");
            category = Category.GetCategoryByUid(uid);
            playlistFromType = Enums.SystemPlaylistFromType.CATEGORY;
        }


        final String searchKey = DataHolder.GetNativeSearchAdvertiserId(getActivity().getApplicationContext());
        isCustomAdEnabled = getActivity().getClass().equals(SearchActivity.class) && !searchKey.isEmpty(); //only when ad is not empty
    }

    private BroadcastReceiver refresh_data = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            LoadData(false);
        }
    };

    @Override
    public void onDestroy() {
        // The adapter's image cache is cleared before super.onDestroy; the ad adapter is destroyed
        // after it.
        if (adapter != null)
            adapter.ClearImagesCache();
        super.onDestroy();

        if (mAdAdapter != null)
            mAdAdapter.destroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        if (mListener != null) {
            String holderType = "";
            if (v.getTag(R.string.holder_type) != null) {
                holderType = v.getTag(R.string.holder_type).toString();
            }
            // Rows tagged "ad" carry a search term for the ringtone action; all other rows use the
            // position_pl tag as an index into systemPlayLists.
            switch (holderType) {
                case "ad":
                    UIManager.GetThisRingtoneAction(v.getTag(R.string.holder_search_term).toString(), getActivity());
                    break;
                default:
                    SystemPlayList selectedPlaylist = null;
                    if (v.getTag(R.string.position_pl) != null) {
                        // The tag must hold an Integer for this cast to unbox.
                        selectedPlaylist = systemPlayLists.get((int) v.getTag(R.string.position_pl));
                    }
                    if (selectedPlaylist != null) {

                        // A playlist that is not stored yet is saved with its PlayList and read
                        // back, so the tracks screen gets a stored id.
                        SystemPlayList storedPlaylist = SystemPlayList.FindByUID(selectedPlaylist.getUid());
                        if (storedPlaylist == null) {
                            selectedPlaylist.save();
                            selectedPlaylist.getPlayList().save();
                            storedPlaylist = SystemPlayList.FindByUID(selectedPlaylist.getUid());
                        }


                        try {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    ((NewDrawerActivity) getActivity()).ShowCenterPreloader();
                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        String ac_title = "";
                        // LIKE and SEARCH get fixed titles; every other type reuses the current
                        // action bar title.
                        switch (playlistFromType) {
                            default:
                                ac_title = ((NewDrawerActivity) getActivity()).getSupportActionBar().getTitle().toString();
                                break;
                            case LIKE:
                                ac_title = getString(R.string.PlayListPageTitle_LikedPlaylists);
                                break;
                            case SEARCH:
                                ac_title = getString(R.string.Button_Search);
                                break;
                        }

                        UIManager.OpenSystemTracksActivity(getActivity(), storedPlaylist.getId(), ac_title);
                    } else {
                        // A row without a position tag shows the server error toast.
                        Utils.ShowToastMessage(getActivity(), getActivity().getResources().getString(R.string.ToastPrompt_SoundCloudServerError));
                    }


                    break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceivers();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume before the receiver is registered again.
        LoadData(false);
        registerReceivers();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String data);
    }

}
