/*
 * Shows a list of radio stations in one of four modes (a genre's stations, liked stations, search
 * results, or trending stations), with native ads mixed into the list. FillDataSourceByType runs
 * on every resume and fills the shared stations list, either from the local database or from
 * background loaders (LoadStationsThread, the search runnable). Each loader ends in
 * setListAdapterWithData, which renders on the UI thread, may auto-start a station chosen by the
 * play mode, and otherwise scrolls. Broadcast receivers and a 30 second metadata refresh are
 * active only between onResume and onPause.
 */
package com.belbefen.music.playrv2.Fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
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
import com.belbefen.music.playrv2.Adapters.RadioStationsAdapter;
import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.CallableActions.ServerStationsSearchCallable;
import com.belbefen.music.playrv2.CallableActions.ShoutcastStationsSearchCallable;
import com.belbefen.music.playrv2.Common.ApiParser;
import com.belbefen.music.playrv2.Common.Enums;
import com.belbefen.music.playrv2.Common.UIManager;
import com.belbefen.music.playrv2.Common.UrlHelper;
import com.belbefen.music.playrv2.Common.Utils;
import com.belbefen.music.playrv2.Entities.ShoutCastGenre;
import com.belbefen.music.playrv2.Entities.ShoutcastGenreStation;
import com.belbefen.music.playrv2.Entities.ShoutcastStation;
import com.belbefen.music.playrv2.Entities.Song;
import com.belbefen.music.playrv2.Network.NetworkResultWithCode;
import com.belbefen.music.playrv2.Network.RequestMaker;
import com.belbefen.music.playrv2.NewDrawerActivity;
import com.belbefen.music.playrv2.R;
import com.belbefen.music.playrv2.Runnable.StartPlayStationRunnable;
import com.belbefen.music.playrv2.SearchActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class RadioStationsFragment extends ListFragment {
    /**
     * Wraps stationsAdapter and inserts ads, so list positions differ from indexes in stations; it
     * exists only after the first call to setListAdapterWithData.
     */
    private MoPubAdAdapter mAdAdapter;

    /**
     * Reads its input from the host activity's intent extras. In REGULAR mode the activity must be
     * a NewDrawerActivity because of the cast below.
     */
    public void FillDataSourceByType(){

        Bundle bundle=getActivity().getIntent().getExtras();

        switch (type){
            case REGULAR: {
                if(getActivity().getIntent()!=null) {

                    if(bundle!=null) {
                        String uid = bundle.getString("GenreUid");
                        if(uid!=null) {
                            radioGenreParentName = bundle.getString("GenreName");

                            // The PlayMode extra is removed once read, so the next resume of the
                            // same activity falls back to Regular and does not auto-play again.
                            if(bundle.get("PlayMode")!=null) {
                                mode = (Enums.AutoPlayMode) bundle.get("PlayMode");
                                getActivity().getIntent().removeExtra("PlayMode");
                            }else{
                                mode=Enums.AutoPlayMode.Regular;
                            }

                            // Cached stations for the genre come from the local database first;
                            // only an empty result triggers a network load, which later calls
                            // setListAdapterWithData itself.
                            stations = ShoutcastStation.GetStationsByGenreUid(uid, false);

                            if (stations.size() == 0) {
                                LoadStationsThread loadStationsThread = new LoadStationsThread(uid);
                                new Thread(loadStationsThread).start();
                            } else {
                                setListAdapterWithData();
                            }

                            if (radioGenreParentName == null) {
                                radioGenreParentName = "";
                            }


                            //set this fragment to disable drawer open toogle
                            NewDrawerActivity act = (NewDrawerActivity) getActivity();
                            act.disableDrawerIndicator(radioGenreParentName);
                        }
                    }
                }
                break;
            }
            // With no break here, LIKE falls through into SEARCH, so liked stations are rendered
            // by the same setListAdapterWithData call.
            case LIKE: {
                radioGenreParentName = getString(R.string.RadioPageTitle_LikedStations);
                stations = ShoutcastStation.GetLikedStations();
            }
            // In SEARCH mode the list is shown as the search runnable last left it.
            case SEARCH: {
                setListAdapterWithData();
                break;
            }
            // Trending stations are read on a background thread; setListAdapterWithData moves the
            // rendering back to the UI thread.
            case TRENDING:{
                radioGenreParentName = getString(R.string.MainPage_Radio);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        fillLocalTrendingStations();
                    }
                }).start();

                break;
            }
        }
    }
    private RadioStationsAdapter stationsAdapter;
    private String radioGenreParentName ="" ;
    /**
     * Set only by newInstance; a fragment built with the public constructor stays REGULAR.
     */
    private Enums.StationsType type=Enums.StationsType.REGULAR;
    /**
     * True only when hosted by SearchActivity and a search ad id is configured; it picks which ad
     * id setListAdapterWithData loads.
     */
    private boolean isCustomAdEnabled=false;
    private Enums.AutoPlayMode mode=Enums.AutoPlayMode.Regular;
    /**
     * Set in onCreate so the first render scrolls to the playing station; cleared by
     * scrollToPosition and onPause.
     */
    private boolean scrollToPosition=false;
    private boolean scrollToTop=false;
    private AutoCompleteTextView myAutoComplete;
    /**
     * Replaced on each refreshMetadata call; onPause removes the callbacks of the latest one.
     */
    private Handler refreshMetadataHandler=null;

    public RadioStationsFragment(){}

    public  void SetScrollToTopEnabled(){scrollToTop=true;}

    public static RadioStationsFragment newInstance(Enums.StationsType type){
        RadioStationsFragment radioFragment=new RadioStationsFragment();
        radioFragment.type=type;
        return radioFragment;
    }

    /**
     * Registered only while resumed; a play state change only redraws rows, it does not reload
     * stations.
     */
    private BroadcastReceiver playStateChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(stationsAdapter!=null){
                stationsAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Reloads the whole data source for the current type when another component signals that
     * stations changed.
     */
    private BroadcastReceiver dataSourceChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
           FillDataSourceByType();
        }
    };

    /**
     * First run is 30 seconds after the call, then every 30 seconds: with network available it
     * clears each station's currently-played text and re-renders. The finally block reschedules
     * even after an exception, so the loop stops only when onPause removes the handler's
     * callbacks.
     */
    private void refreshMetadata() {

       refreshMetadataHandler = new Handler();

        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    if (Utils.IsNetworkAvailable()) {
                        if (stations != null) {

                            for (ShoutcastStation station : stations) {
                                station.setCurrentlyPlayed("");
                            }

                            setListAdapterWithData();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    refreshMetadataHandler.postDelayed(this, 30000);
                }
            }
        };

        refreshMetadataHandler.postDelayed(run, 30000);
    }

    /**
     * Read and written from search threads, hence volatile; compared case-insensitively, so "Jazz"
     * after "jazz" does not search again.
     */
    private volatile String lastSearchedTerm="";
    /**
     * Runs on the thread started by StartSearch and blocks there for up to about 10 seconds in
     * LoadStationsBySearch.
     */
    private Runnable searchStationsFromShoutcast = new Runnable() {
        @Override
        public void run() {
            Activity activity = getActivity();
            if (activity != null) {
                String searchTerm = myAutoComplete.getText().toString().trim();

                if (!searchTerm.toLowerCase().equals(lastSearchedTerm.toLowerCase())) {
                    scrollToTop=true;

                    // The term is recorded before the blocking search so that a newer search
                    // overwrites it and the check after LoadStationsBySearch can discard this
                    // one's result.
                    lastSearchedTerm = searchTerm;
                    // The old results are dropped and the list hidden, so a stale list is not
                    // shown while searching.
                    stations = new ArrayList<>();

                    activity.runOnUiThread(new Runnable() {
                                               @Override
                                               public void run() {

                                                   setListShown(false);
                                               }
                                           }
                    );

                    DataHolder.SaveLastSearchedTerm(searchTerm, getActivity());

                    // An empty term makes LoadStationsBySearch return an empty list, which leads
                    // to ShowNoItemsToShow.
                    ArrayList<ShoutcastStation> found = LoadStationsBySearch(searchTerm, getContext());
                    // A search started meanwhile has its own term: only the latest search's
                    // stations are shown.
                    if (!searchTerm.equals(lastSearchedTerm)) return;
                    stations = found;

                    if (stations.size() > 0) {
                        // Only terms that found at least one station are saved to history.
                        Utils.SaveHistory(searchTerm);

                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                                       @Override
                                                       public void run() {

                                                           setListAdapterWithData();
                                                       }
                                                   }
                            );
                        }
                    } else {
                        ShowNoItemsToShow();
                    }
                }
            }
        }
    };

    /**
     * Runs on a background thread. With no trending genre the list is rendered empty, which shows
     * the no-items view.
     */
    private void fillLocalTrendingStations(){

        ShoutCastGenre trendingGenre=ShoutCastGenre.GetTrendingGenre();

        if(trendingGenre!=null) {
            stations = ShoutcastStation.GetStationsByGenreUid(trendingGenre.getUid(), true);

            if(stations.size()==0){
                LoadStationsThread loadStationsThread = new LoadStationsThread(trendingGenre.getUid());
                new Thread(loadStationsThread).start();
            }else {
                setListAdapterWithData();
            }
        }else{
            stations=new ArrayList<>();
            setListAdapterWithData();
        }
    }

    /**
     * Empties the list and refreshes the existing adapter; if no adapter was created yet,
     * notifyDataSetChangedOnMainThread changes nothing on screen.
     */
    public void ShowNoItemsToShow(){
        Activity activity = getActivity();
        if (activity != null) {
            stations = new ArrayList<>();

            notifyDataSetChangedOnMainThread();
        }
    }

    /**
     * Lets the next StartSearch run even when the text equals the previous search.
     */
    public void clearLastSearchedTerm() {
        lastSearchedTerm = "";
    }

    public void StartSearch() {
        new Thread(searchStationsFromShoutcast).start();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stations = new ArrayList<>();

        String searchId=DataHolder.GetNativeSearchAdvertiserId(getActivity().getApplicationContext());
       // Requires a non-null search ad id from DataHolder; an empty one disables custom ads.
       isCustomAdEnabled = getActivity().getClass().equals(SearchActivity.class) &&!searchId.isEmpty();
        // The search box lives in the host activity's action bar, so it is looked up there; it is
        // null for hosts without that view.
        myAutoComplete = (AutoCompleteTextView) getActivity().findViewById(R.id.action_bar_auto_complete_view);

        scrollToPosition=true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();


        if(stationsAdapter!=null){
            stationsAdapter.ClearImagesCache();
        }

        if(mAdAdapter!=null) {
            mAdAdapter.destroy();
        }
    }

    @Override
    public void onListItemClick(final ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        String viewType="";

        // Rows carry their kind in a tag; an untagged row gives an empty string and the click is
        // ignored.
        if(v.getTag(R.string.holder_type)!=null){
            viewType=v.getTag(R.string.holder_type).toString();
        }

        switch (viewType){
            case "ad":{
                String  searchTerm=v.getTag(R.string.holder_search_term).toString();

                UIManager.GetThisRingtoneAction(searchTerm, getActivity());
                break;
            }
            case "station":{
                // The station index comes from the row's tag, not from the click position, because
                // ad rows shift positions in the list.
                final ShoutcastStation station = stations.get(Integer.parseInt(v.getTag(R.string.position_st).toString()));

                StartPlayStationRunnable startPlayStationRunnable = new StartPlayStationRunnable(station, radioGenreParentName, getActivity(), new Runnable() {
                    @Override
                    public void run() {
                        // The clicked station itself, not its index: stations may have been
                        // refilled while it started.
                        station.setViews(station.getViews() + 1);
                        station.save();

                        notifyDataSetChangedOnMainThread();
                    }
                });
                // Starting playback runs on its own thread; the callback updates the view count
                // and redraws via the UI thread.
                new Thread(startPlayStationRunnable).start();
            }
            break;

        }
    }

    /**
     * Must run after stationsAdapter exists, since the ad adapter wraps it; ad slots are decided
     * by the server positioning, and the view ids bind the ad fields into
     * native_ad_layout_playlist.
     */
    private void initMopubAdapter() {
        final ViewBinder viewBinder = new ViewBinder.Builder(R.layout.native_ad_layout_playlist)
                .iconImageId(R.id.native_ad_icon_image)
                .titleId(R.id.native_ad_title)
                .textId(R.id.native_ad_text)
                .addExtra("sponsoredtext",R.id.sponsored_text)
                .callToActionId(R.id.call_to_action_id)
                .build();




        MoPubNativeAdPositioning.MoPubServerPositioning placements = MoPubNativeAdPositioning.serverPositioning();

        MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(viewBinder);

        mAdAdapter = new MoPubAdAdapter(getActivity(), stationsAdapter, placements);
        mAdAdapter.registerAdRenderer(adRenderer);
    }

    /**
     * Posts to the UI thread only while attached; a null adapter leaves the list untouched.
     */
    private void notifyDataSetChangedOnMainThread(){
        if(getActivity()!=null && !isDetached() ) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (stationsAdapter != null) {
                        // Hands the current stations list to the adapter, since loaders replace
                        // the list object instead of changing it.
                        stationsAdapter.notifyDataSetChanged(stations);
                        setListShown(true);
                    }
                }
            });
        }
    }

    /**
     * Clears the flag first, so it scrolls at most once per request. It scrolls only when this
     * fragment is visible and the current playlist's name equals this list's title, meaning the
     * playing station belongs to this list.
     */
    private void scrollToPosition(){

        scrollToPosition=false;

        if(DataHolder.getPlayListData()!=null) {
            if (!isVisible()){
                return;
            }
            if(radioGenreParentName!=null && !radioGenreParentName.isEmpty() && DataHolder.getMusicService() != null && DataHolder.getCurrentlyPlayed()!=null && DataHolder.getPlayListData()!=null
                    && radioGenreParentName.equals(DataHolder.getPlayListData().getName())) {

                try {
                    int position = 0;
                    if (mAdAdapter != null) {
                        // With ads present the station position is mapped to its list position,
                        // counting the ad rows before it.
                        position = mAdAdapter.getAdjustedPosition(findPositionOfCurrentlyPlayed());
                    } else {
                        position = findPositionOfCurrentlyPlayed();
                    }

                    // The playing row is placed three rows below the top; for example position 9
                    // selects row 6, while positions 0 to 5 scroll to the top.
                    if (position > 5) {
                        getListView().setSelectionFromTop(position - 3, 0);
                    } else {
                        getListView().setSelectionFromTop(0, 0);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the index of the station whose shoutcast id equals the current song's SoundCloud id,
     * plus one; for example a match at index 4 gives 5. An empty list or no match gives 0.
     */
    private int findPositionOfCurrentlyPlayed(){
        int position=0;

        if(stations==null || stations.size()==0){
            return position;
        }else{

            Song currentlyPlayed=DataHolder.getCurrentlyPlayed();
            for(int i=0; i<stations.size();i++){
                ShoutcastStation station=stations.get(i);
                if(station.getShoutcastId().equals(currentlyPlayed.getSoundCloudId())){
                    position=i+1;
                    return position;
                }
            }
        }

        return position;
    }

    /**
     * Auto-plays at most once per play mode: Random picks a uniform index, MostLiked and
     * MostViewed pick the first station with the highest count. Returns true only when a station
     * was chosen, and then the caller skips its own scrolling.
     */
    private boolean startPlayByPlayMode(){
        boolean result=false;

        if(stations.size()==0){
            return false;
        }else{

            if(mode!=Enums.AutoPlayMode.Regular || mode!=Enums.AutoPlayMode.Used){

                ShoutcastStation stationToPlay=null;

                if(mode!=Enums.AutoPlayMode.Regular && mode!=Enums.AutoPlayMode.Used) {
                    stationToPlay = stations.get(0);

                    switch (mode) {
                        case Random: {
                            Random rand=new Random();
                            int  n = rand.nextInt(stations.size());
                            stationToPlay = stations.get(n);
                            result = true;
                            break;
                        }
                        case MostLiked: {
                            for (ShoutcastStation s : stations) {
                                // The strict comparison keeps the earliest of equal maxima; for
                                // likes 3, 7, 7 the station at index 1 is chosen.
                                if (s.getLikes() > stationToPlay.getLikes()) {
                                    stationToPlay = s;
                                }
                            }
                            result = true;
                            break;
                        }
                        case MostViewed: {
                            for (ShoutcastStation s : stations) {
                                if (s.getViews() > stationToPlay.getViews()) {
                                    stationToPlay = s;
                                }
                            }
                            result = true;
                            break;
                        }
                    }
                }

                // Marking the mode Used stops later renders, such as metadata refreshes, from
                // starting another station.
                mode= Enums.AutoPlayMode.Used;

                if(result && stationToPlay!=null){

                    StartPlayStationRunnable startPlayStationRunnable = new StartPlayStationRunnable(stationToPlay, radioGenreParentName, getActivity(), new Runnable() {
                        @Override
                        public void run() {
                            // Playback may finish after the fragment is gone, so the scroll is
                            // skipped when it is no longer added.
                            if(!isAdded() || getActivity()==null){
                                return;
                            }

                            try {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final Handler handler = new Handler();
                                        // The one second delay gives the started station time to
                                        // become the current song that scrollToPosition searches
                                        // for.
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollToPosition();
                                                handler.removeCallbacksAndMessages(null);
                                            }
                                        }, 1000);
                                    }
                                });
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }

                    });

                    new Thread(startPlayStationRunnable).start();
                }
            }
        }

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops a pending scroll and the metadata loop; receivers are unregistered so broadcasts
        // are ignored while paused.
        scrollToPosition=false;

        if(refreshMetadataHandler!=null){
            refreshMetadataHandler.removeCallbacksAndMessages(null);
        }

        unregisterReceivers();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The data source is refilled on each resume, so changes made elsewhere, such as liked
        // stations, show up on return.
        FillDataSourceByType();

        if(type== Enums.StationsType.TRENDING) {
            refreshMetadata();
        }

        registerReceivers();
    }

    /**
     * Always works on the UI thread, so loaders on background threads can call it. The first call
     * creates the station adapter, wraps it in the ad adapter and loads ads; later calls only pass
     * the new list to the existing adapter.
     */
    private void setListAdapterWithData() {

        Activity activity = getActivity();
        if (activity != null && !isDetached()) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        Activity act = getActivity();
                        if (act != null) {
                            if (stationsAdapter == null) {
                                stationsAdapter = new RadioStationsAdapter(act, stations, isCustomAdEnabled, type);

                                initMopubAdapter();


                                setListAdapter(mAdAdapter);

                                RequestParameters mRequestParameters = new RequestParameters.Builder().build();

                               String advertiserID=DataHolder.GetNativeAdvertiserId(getActivity());
                               String searchID=DataHolder.GetNativeSearchAdvertiserId(getActivity().getApplicationContext());

                                if (mAdAdapter != null) {
                                    // With custom ads the search ad id is used; otherwise ads load
                                    // only when a regular ad id is configured, and with neither no
                                    // ads are requested.
                                    if (isCustomAdEnabled) {
                                        mAdAdapter.loadAds(searchID, mRequestParameters);
                                    } else if(!advertiserID.isEmpty()) {
                                        mAdAdapter.loadAds(advertiserID, mRequestParameters);
                                    }
                                }
                            } else {
                                stationsAdapter.notifyDataSetChanged(stations);
                            }


                            if (getActivity() != null && !isDetached()) {
                                setListShown(true);
                            }

                            // Auto-play wins over scrolling; otherwise an explicit scroll-to-top
                            // request wins over scrolling to the playing station.
                            if (!startPlayByPlayMode()) {
                                if (scrollToTop) {
                                    scrollToTop=false;
                                    getListView().setSelectionFromTop(0, 0);
                                }else if(scrollToPosition){
                                    scrollToPosition();
                                }
                            }



                            //show no results layout
                            if(stations.size()==0 && type!=Enums.StationsType.SEARCH) {
                                Utils.AddNoItemsToShowView(getActivity(), getListView(), true);
                            }else{
                                getListView().removeHeaderView(getListView().findViewById(R.id.playlist_title_layout));
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Replaced, not mutated, by every loader and by the search, often from background threads;
     * readers take whatever list was assigned last.
     */
    private List<ShoutcastStation> stations;
    /**
     * Loads one genre's stations from the server, stores them through MergeStationsWithDB, then
     * re-reads them from the database on the UI thread and renders.
     */
    private class LoadStationsThread implements Runnable{

        private String subgenreUid="";

        public LoadStationsThread(String subgenreUid){
            this.subgenreUid=subgenreUid;
        }

        public void run() {

            String path = UrlHelper.getShoutcastStationsPath(getContext()) + subgenreUid;
            try {

                final NetworkResultWithCode stationsResponse = RequestMaker.makeServiceCallWithStatus(path, Enums.Verbs.GET, null,getContext());

                // Only a 200 response changes anything; any other code leaves the list as it was.
                if (stationsResponse.getCode() == 200) {
                    String  rawData = stationsResponse.getMessage();
                    JSONObject stationsJsonData = new JSONObject(rawData);
                    stations = ApiParser.ParseStations(stationsJsonData.getJSONArray("Stations"));

                    MergeStationsWithDB(stations,subgenreUid);

                    if (getActivity()!=null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Reading back from the database gives the stored records, which
                                // carry the merged names and counts, instead of the parsed
                                // objects.
                                stations=ShoutcastStation.GetStationsByGenreUid(subgenreUid,type==Enums.StationsType.TRENDING);
                                setListAdapterWithData();
                            }
                        });
                    }
                }

            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the Shoutcast source and the app's server concurrently and merges their stations
     * without duplicate shoutcast ids. An empty term returns an empty list and makes no requests.
     */
    public  static ArrayList<ShoutcastStation> LoadStationsBySearch(String searchTerm, Context context){

        ArrayList<ShoutcastStation> result = new ArrayList<>();

        if (!searchTerm.isEmpty()) {

            Utils.SendGoogleEvent("Radio SearchTab", "Radio Search", "term:" + searchTerm, "", context);


            ShoutcastStationsSearchCallable shoutcastCallable=new ShoutcastStationsSearchCallable(searchTerm,context);
            ServerStationsSearchCallable serverCallable=new ServerStationsSearchCallable(searchTerm,context);


            Collection<Callable<Collection<ShoutcastStation>>> collection= new ArrayList<Callable<Collection<ShoutcastStation>>>();
            collection.add(shoutcastCallable);
            collection.add(serverCallable);

            ExecutorService executor = Executors.newFixedThreadPool(2);
            try {
                // invokeAll waits at most 10 seconds for both, cancels any source still running,
                // and returns the futures in the order added, so Shoutcast stations come before
                // server ones.
                for (Future<Collection<ShoutcastStation>> future : executor.invokeAll(collection, 10, TimeUnit.SECONDS)) {
                    try {
                        // A failed source (ExecutionException) is skipped like a cancelled one, so
                        // the other source's stations are kept.
                        Collection<ShoutcastStation> sourceStations = future.get();

                        // skip stations already added from another source
                        for(ShoutcastStation s: sourceStations){
                            boolean alreadyAdded=false;
                            for(ShoutcastStation s1:result){
                                // A station counts as added if any station already in the result
                                // has the same shoutcast id; for results A, B and a new source
                                // holding B, C, only C is added.
                                alreadyAdded=s1.getShoutcastId().equals(s.getShoutcastId()) || alreadyAdded;
                            }

                            if(!alreadyAdded){
                                result.add(s);
                            }
                        }

                    } catch (CancellationException | ExecutionException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // Shutting down in finally releases the two pool threads even after a timeout or
                // failure.
                executor.shutdown();
            }
        }


        return result;
    }

    /**
     * Saves server stations for a genre: stored stations get their names updated, unknown ones are
     * inserted, the genre's link rows are rebuilt and the genre's station total is set.
     */
    private void MergeStationsWithDB( List<ShoutcastStation> loadedStations,String genreUid) {

        List<String> uids=new ArrayList<>();
        List<ShoutcastStation> newStationsArray = new ArrayList<>();
        List<ShoutcastGenreStation> genreStations=new ArrayList<>();

        ArrayList<String> placeholders=new ArrayList<>();

        for(ShoutcastStation s:loadedStations){
            uids.add(String.valueOf(s.getUid()));
            placeholders.add("?");
        }

        // One placeholder per loaded station, so three stations give "UID in (?,?,?)" with the
        // uids as arguments.
        String whereClause=String.format("UID in (%s)",Utils.strJoin(placeholders,","));

        List<ShoutcastStation> localDBStations = ShoutcastStation.find(ShoutcastStation.class, whereClause, uids.toArray(new String[uids.size()]));

        // update names of stations already stored locally, collect the rest as new
        for (int i = 0; i < loadedStations.size(); i++) {

            ShoutcastStation currentStation = loadedStations.get(i);
            ShoutcastStation stationToAdd = currentStation;
            boolean alreadyStored = false;

            for (ShoutcastStation inner : localDBStations) {
                if (currentStation.getUid().equals(inner.getUid())) {

                    if(!inner.getName().equals(stationToAdd.getName())){
                        inner.setName(stationToAdd.getName());
                        inner.save();
                    }

                    alreadyStored = true;
                    break;
                }

            }

            if (!alreadyStored) {
                newStationsArray.add(stationToAdd);
            }

        }


        // All links for the genre are deleted before new ones are saved, so stations no longer
        // returned by the server drop out of the genre.
        ShoutcastGenreStation.deleteAll(ShoutcastGenreStation.class, "GENRE_UID == ?", genreUid);

        for(ShoutcastStation station:loadedStations){
            genreStations.add(new ShoutcastGenreStation(station.getUid(),genreUid));
        }

        for(ShoutcastStation station:localDBStations){
            genreStations.add(new ShoutcastGenreStation(station.getUid(),genreUid));
        }


        ShoutcastStation.saveInTx(newStationsArray);
        ShoutcastGenreStation.saveInTx(genreStations);

        ShoutCastGenre updateGenre=ShoutCastGenre.GetGenreByUid(genreUid);
        // The stored total is only changed when the server returned at least one station, so an
        // empty response keeps the old count.
        if(updateGenre!=null && loadedStations.size()>0){
            updateGenre.setTotalStations(loadedStations.size());
            updateGenre.save();
        }
    }

    /**
     * Called from onResume and paired with unregisterReceivers in onPause, so each receiver is
     * registered once at a time.
     */
    private void registerReceivers() {
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(playStateChanged,
                new IntentFilter("play_state_changed"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dataSourceChanged,
                new IntentFilter("stations_data_source_changed"));
    }

    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(playStateChanged);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dataSourceChanged);
    }
}
