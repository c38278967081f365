/*
 * Shows a song list either for a system playlist or for search results, with native ads mixed into
 * the rows. For a playlist, onResume reads a positive "playlistId" from the host activity's intent
 * and runs loadData on a worker thread. loadData reads the playlist, replaces songList and calls
 * setAdapter on the UI thread. For a search, StartSearchSongs runs LoadSongsFromSearch on its own
 * thread and then calls setAdapter. setAdapter wraps a SongAdapter in a MoPubAdAdapter, loads ads
 * and can scroll to the playing song. addPlayListHeader builds a sticky header with shuffle, menu
 * and like controls, and three local broadcasts registered in onActivityCreated and released in
 * onDestroy refresh the rows.
 */
package com.belbefen.music.playrv2.Fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import it.carlom.stikkyheader.core.StikkyHeaderBuilder;

import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.belbefen.music.playrv2.Adapters.SongAdapter;
import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.CallableActions.ServerSongsSearchCallable;
import com.belbefen.music.playrv2.CallableActions.SoundCloudSearchCallable;
import com.belbefen.music.playrv2.Common.ParallaxStickyAnimator;
import com.belbefen.music.playrv2.Common.UIManager;
import com.belbefen.music.playrv2.Common.Utils;
import com.belbefen.music.playrv2.Entities.PlayList;
import com.belbefen.music.playrv2.Entities.PlayListData;
import com.belbefen.music.playrv2.Entities.Song;
import com.belbefen.music.playrv2.Entities.SystemPlayList;
import com.belbefen.music.playrv2.NewDrawerActivity;
import com.belbefen.music.playrv2.R;
import com.belbefen.music.playrv2.Runnable.ShareRunnable;
import com.belbefen.music.playrv2.SearchActivity;
import com.belbefen.music.playrv2.lazylist.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class SystemTracksListFragment extends ListFragment {

    /**
     * Created in onActivityCreated and used by the header for the blurred cover and the center
     * image; onDestroy clears its cache.
     */
    private ImageLoader imageLoader;
    /**
     * Passed into every PlayListData, and compared in setAdapter with the name of the list
     * DataHolder is playing to decide whether to scroll to the current song.
     */
    private String playListName = "";
    /**
     * Null until onResume, loadData or a search sets it; each of these replaces the whole list
     * rather than editing it in place.
     */
    private ArrayList<Song> songList;
    private SongAdapter songAdt;
    /**
     * Stays null unless the activity intent carries a positive "playlistId"; addPlayListHeader
     * does nothing while it is null or below 1.
     */
    private Long playlistId;
    /**
     * Wraps songAdt and is the adapter the ListView actually uses; it is destroyed before each
     * replacement and again in onDestroy.
     */
    private MoPubAdAdapter mAdAdapter;
    /**
     * True only when the host is exactly SearchActivity and a search advertiser id exists. It
     * selects which ad id setAdapter loads and suppresses the empty-list view.
     */
    private boolean isCustomAdEnabled = false;
    private ImageView mainImage;
    private ImageView centerImage;
    /**
     * Like state shown in the header, toggled together with the playlist's own flag; it decides
     * the heart icon and the +1 on the displayed counter.
     */
    private boolean isLiked;

    /**
     * Blocks its caller while both sources are searched, with a combined limit of 10 seconds, so
     * StartSearchSongs calls it on a worker thread. It returns the merged list without duplicate
     * ids and numbers the songs from 1. An empty query returns an empty list, and the result is
     * never null.
     */
    public static ArrayList<Song> LoadSongsFromSearch(String query, Context context) {
        final ArrayList<Song> songs = new ArrayList<>();

        if(!query.isEmpty()) {
            Callable<Collection<Song>> serverSearchCallable = new ServerSongsSearchCallable(query, context);
            Callable<Collection<Song>> soundCloudSearchCallable = new SoundCloudSearchCallable(query, context);
            Collection<Callable<Collection<Song>>> tasks = new ArrayList<>();
            tasks.add(serverSearchCallable);
            tasks.add(soundCloudSearchCallable);

            // Two threads let both searches run at the same time instead of one after the other.
            ExecutorService taskExecutor = Executors.newFixedThreadPool(2);

            List<Future<Collection<Song>>> fetchedSongs;
            try {
                // invokeAll with a timeout cancels any task still running at 10 seconds; get() on
                // its future then throws CancellationException, which the inner catch handles.
                fetchedSongs = taskExecutor.invokeAll(tasks, 10, TimeUnit.SECONDS);

                // Futures come back in task order, so server results win over SoundCloud
                // duplicates. A failed source (ExecutionException) is skipped like a cancelled
                // one, so the other source's songs are kept.
                for (Future<Collection<Song>> value : fetchedSongs) {
                    try {
                        Collection<Song> songFetched = value.get();
                        for (Song item : songFetched) {

                            // Skip songs already returned by the other source
                            boolean isFound = false;
                            for (Song songInLisItem : songs) {
                                // Duplicates are matched on getSoundCloudId with equals. Example:
                                // server ids A,B and second source ids B,C produce A,B,C, with B
                                // kept from the server.
                                if (songInLisItem.getSoundCloudId().equals(item.getSoundCloudId())) {
                                    isFound = true;
                                }
                            }

                            if (!isFound) {
                                songs.add(item);
                            }

                        }
                    } catch (CancellationException | ExecutionException e) {
                        e.printStackTrace();
                    }
                }

                // Positions are 1-based list order; onListItemClick later subtracts 1 from them to
                // pick the song in the music service.
                for (int i=0; i < songs.size(); i++)
                    songs.get(i).setPosition(i + 1);
            } catch (Exception e) {
                // Catches an interrupt or any other failure of invokeAll; the songs gathered so
                // far are still returned.
                e.printStackTrace();
            } finally {
                // shutdown lets the pool's threads end once their tasks stop; it does not wait for
                // them.
                taskExecutor.shutdown();
            }
        }

        return songs;

    }

    /**
     * Fills the activity's playlist header from the stored SystemPlayList and wires its buttons.
     * It then attaches the sticky parallax behaviour only when the list has no header views yet.
     * Any exception is printed and leaves the header as far as it got.
     */
    private void addPlayListHeader() {
        if (this.playlistId == null || this.playlistId < 1 || !this.isAdded())
            return;


        final SystemPlayList systemPlayList = SystemPlayList.findById(SystemPlayList.class, this.playlistId);
        try {

            final ListView listView = getListView();

            if (listView == null || getActivity() == null)
                return;

            // Removes a previously added title header so that repeated calls, such as one on every
            // resume, do not stack headers.
            if (listView.getHeaderViewsCount() > 0) {
                listView.removeHeaderView(listView.findViewById(R.id.playlist_title_layout));

            }

            // The header view belongs to the activity layout and is not inflated here, so all
            // lookups below depend on that layout.
            final View headerView = getActivity().findViewById(R.id.playlist_header);


            final ImageView shuffleButton = (ImageView) headerView.findViewById(R.id.playlist_header_shuffle_button);
            shuffleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    playAll(systemPlayList, true);
                    Utils.SendGoogleEvent("", "Playlist", "Play All playlist header button", "", getActivity());
                }
            });
            // Replaces the icon with a shadowed copy of its bitmap; the cast requires the button's
            // drawable to be a BitmapDrawable.
            Bitmap bitmap = ( (BitmapDrawable) shuffleButton.getDrawable() ).getBitmap();
            shuffleButton.setImageBitmap(ImageLoader.CreateShadowBitmap(bitmap));

            final ImageButton popupMenuButton = (ImageButton) getActivity().findViewById(R.id.playlist_header_menu);
            Utils.applyNewColor(popupMenuButton.getDrawable(), getActivity().getString(R.string.light_gray_color));

            popupMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Items use group 1 with ids 1 to 4 and order equal to id, so Share is added
                    // first but sorted last. Items inflated from menu_player_row have other ids,
                    // which the switch below ignores.
                    PopupMenu popup = new PopupMenu(headerView.getContext(), v);
                    MenuInflater menuInflater = popup.getMenuInflater();
                    popup.getMenu().add(1, 4, 4, R.string.AboutPage_Share);
                    popup.getMenu().add(1, 1, 1, R.string.Button_Play);
                    popup.getMenu().add(1, 2, 2, R.string.Button_Shuffle);
                    // The label reflects the like state at the moment the menu opens.
                    popup.getMenu().add(1, 3, 3, systemPlayList.isLiked() ? R.string.Button_Unlike : R.string.Button_Like);

                    menuInflater.inflate(R.menu.menu_player_row, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            switch (item.getItemId()) {
                                case 1:
                                    playAll(systemPlayList, false);
                                    Utils.SendGoogleEvent("", "Playlist", "Play All click from dropdown menu", "", getActivity());
                                    break;
                                case 2:
                                    playAll(systemPlayList, true);
                                    Utils.SendGoogleEvent("", "Playlist", "Shuffle Play click from dropdown menu", "", getActivity());
                                    break;
                                case 3:
                                    // Liking needs a logged-in user; it flips both the local flag
                                    // and the playlist's flag, then redraws the like area.
                                    // Otherwise the login screen opens.
                                    if (DataHolder.getAuthService().isAuthorized()) {

                                        isLiked = !isLiked;
                                        systemPlayList.setIsLiked(!systemPlayList.isLiked());
                                        loadLikeHeaderElement(systemPlayList, headerView);
                                    } else {
                                        UIManager.OpenLoginActivity(getActivity());
                                    }

                                    break;
                                case 4:
                                    // The link is produced asynchronously, so the callback first
                                    // checks that the fragment still has an activity. An empty
                                    // link is treated as a failure and shows the error toast.
                                    systemPlayList.generateShareLink(getActivity(), new ShareRunnable() {
                                        @Override
                                        public void run() {
                                            if (getActivity()!=null) {

                                                if (link.isEmpty()) {
                                                    Utils.ShowErrorToastMessage(getActivity());
                                                    return;
                                                }

                                                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                                sharingIntent.setType("text/plain");

                                                String shareBody = String.format(getActivity().getString(R.string.Share_Playlist_Body), systemPlayList.getName()) + " \n" + Uri.parse(link);
                                                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format(getActivity().getString(R.string.Share_Song_Title), systemPlayList.getName()));
                                                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                                                getActivity().startActivity(Intent.createChooser(sharingIntent, getContext().getString(R.string.AboutPage_Share)));
                                            }
                                        }
                                    });

                                    break;

                            }
                            return false;
                        }

                    });
                    popup.show();
                }
            });


            final TextView title = (TextView) headerView.findViewById(R.id.playlist_header_title);
            mainImage = (ImageView) headerView.findViewById(R.id.playlist_header_main_image);
            centerImage = (ImageView) headerView.findViewById(R.id.centerImage);


            TextView summary = (TextView) headerView.findViewById(R.id.playlist_header_summary);
            // Exactly 1 song uses the single-track phrase; otherwise the count is followed by the
            // plural word. Example: 12 songs give "12 <Tracks>, " followed by the total duration
            // string.
            long totalSongs = systemPlayList.getTotalSongs();
            summary.setText((totalSongs == 1 ? this.mContext.getResources().getString(R.string.PlayListOption_1Track) + ", " :
                    String.valueOf(totalSongs) + " " + this.mContext.getResources().getString(R.string.PlayListOption_Tracks) + ", ") + systemPlayList.getTotalDurationString());

            imageLoader.DisplayBluredImage(systemPlayList.getBigImage(), mainImage, "cover_blur_default.jpg");
            // Sizes the frame and the center image before the sharp image is loaded into it.
            applyImageFrameFix(headerView);
            imageLoader.DisplayImage(systemPlayList.getBigImage(), centerImage, "placeholder_bw_256.png");


            title.setText(systemPlayList.getName());

            // Seeds the local like flag from the stored playlist before the like area is drawn.
            this.isLiked = systemPlayList.isLiked();
            loadLikeHeaderElement(systemPlayList, headerView);


            // If attaching the sticky header throws, it is retried once after 500 ms, again only
            // if no header has been added in the meantime.
            try {

                if (listView.getHeaderViewsCount() == 0) {
                    applyHeaderAnimationPlugin(listView, headerView);
                }
            } catch (Exception e) {

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (listView.getHeaderViewsCount() == 0) {
                            applyHeaderAnimationPlugin(listView, headerView);
                        }

                        // Clears anything still queued on this handler after the single retry.
                        handler.removeCallbacksAndMessages(null);
                    }
                }, 500);

            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }
    /**
     * The header sticks to the list and collapses to a minimum height of 70dp, with
     * ParallaxStickyAnimator driving the animation.
     */
    private  void applyHeaderAnimationPlugin(ListView listView, View headerView) {
        StikkyHeaderBuilder.stickTo(listView)
                .setHeader(headerView)
                .minHeightHeader((int) Utils.ConvertDpToPixel(70, getActivity()))
                .animator(new ParallaxStickyAnimator())
                .build();
    }

    /**
     * The frame height is 78.5% of the screen width, and the center image is a square of that
     * height minus 110dp, with a top margin of a third of the offset. Example: on a 1080 px screen
     * where 110dp is 330 px, the frame is 847 px, the image is 517x517 and the margin is 110 px.
     */
    private void applyImageFrameFix(View headerView) {


        FrameLayout frameLayout = (FrameLayout)headerView.findViewById(R.id.playlist_header_main_image_layout);

        int frameHeight = (int) (Utils.GetScreenWidthOnPx(getActivity().getWindowManager()) * 0.785f);
        ViewGroup.LayoutParams param = frameLayout.getLayoutParams();

        param.height = frameHeight;
        frameLayout.setLayoutParams(param);

        // Starts from the center image's current params so that other layout fields are kept.
        FrameLayout.LayoutParams imageParam = new FrameLayout.LayoutParams(centerImage.getLayoutParams());


        int offset = (int)Utils.ConvertDpToPixel(110, getContext());
        imageParam.height =  param.height- offset;
        imageParam.width =  imageParam.height;
        imageParam.gravity = Gravity.CENTER_HORIZONTAL;
        imageParam.setMargins(0, offset / 3, 0,0);


        centerImage.setLayoutParams(imageParam);

    }



    /**
     * Maps the ad layout's view ids to a static renderer and lets the ad server choose ad
     * positions. The new ad adapter wraps the current songAdt, so it must be built after songAdt
     * is replaced, as setAdapter does.
     */
    private void createNativeAdRequest()
    {

        ViewBinder viewBinder = new ViewBinder.Builder(R.layout.native_ad_layout_song)
                .iconImageId(R.id.native_ad_icon_image)
                .titleId(R.id.native_ad_title)
                .textId(R.id.native_ad_text)
                .addExtra("sponsoredtext", R.id.sponsored_text)
                .callToActionId(R.id.call_to_action_id).build();
        MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
        MoPubNativeAdPositioning.MoPubServerPositioning adPositioning = MoPubNativeAdPositioning.serverPositioning();

        // The ad adapter of the last list is released before it is replaced.
        if (mAdAdapter != null)
            mAdAdapter.destroy();
        mAdAdapter = new MoPubAdAdapter(getActivity(), songAdt, adPositioning);
        mAdAdapter.registerAdRenderer(adRenderer);
    }
    /**
     * Wraps the current songList and name with id -1L.
     */
    private PlayListData getPlaylistData() {
        return new PlayListData(this.songList, this.playListName, -1L);
    }
    /**
     * The displayed counter is the stored count plus one only while the flag is set and the user
     * is logged in; the stored count itself is not changed. Each call reassigns the click
     * listeners of both the button and the icon. Example: 9 stored likes while liked shows the
     * formatted 10, two characters long, so the button is 75dp plus 22 px wide.
     */
    private void loadLikeHeaderElement(SystemPlayList playList, final View headerView) {

        ImageView likeIcon = (ImageView) headerView.findViewById(R.id.playlist_header_like_image);
        TextView likeCounter = (TextView)headerView.findViewById(R.id.playlist_header_likes_counter);


        boolean isUserLoggedIn = DataHolder.getAuthService().isAuthorized();
        int likesCounter = playList.getLikesCounter();

        if (isLiked && isUserLoggedIn) {
            likesCounter++;

            try {
                Drawable drawable = Utils.getAssetImage(DataHolder.getAppContext(), "fullhearticon.png");
                likeIcon.setImageDrawable(drawable);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {

            try {
                Drawable drawable = Utils.getAssetImage(DataHolder.getAppContext(), "emptyhearticon.png");
                likeIcon.setImageDrawable(drawable);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        String formattedLikesCounter = Utils.formatStringNumber(likesCounter);
        likeCounter.setText(Utils.ArabicToRegularNumbersString(formattedLikesCounter));


        ImageView likeButton = (ImageView)headerView.findViewById(R.id.playlist_header_like_button);

        // Widen the like button for each extra digit of the counter
        int counterLength = likesCounter > 0 ? formattedLikesCounter.length() : 1;
        ViewGroup.LayoutParams param = likeButton.getLayoutParams();
        param.width = (int) Utils.ConvertDpToPixel(75, getActivity()) + (counterLength-1) * 22;
        likeButton.setLayoutParams(param);

        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DataHolder.getAuthService().isAuthorized()) {

                    isLiked = !isLiked;
                    playList.setIsLiked(!playList.isLiked());
                    loadLikeHeaderElement(playList, headerView);
                } else {
                    UIManager.OpenLoginActivity(getActivity());
                }
            }
        });

        // The heart icon toggles exactly like the button, so a tap on either keeps the two flags
        // in step.
        likeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DataHolder.getAuthService().isAuthorized()) {

                    isLiked = !isLiked;
                    playList.setIsLiked(!playList.isLiked());
                    loadLikeHeaderElement(playList, headerView);
                } else {
                    UIManager.OpenLoginActivity(getActivity());
                }
            }
        });


    }


    /**
     * Takes no arguments; the playlist id is read from the activity intent in onResume.
     */
    public static SystemTracksListFragment newInstance() {
        SystemTracksListFragment fragment = new SystemTracksListFragment();

        return fragment;
    }
    /**
     * Does nothing for a null playlist or a null inner PlayList; failures while starting playback
     * are only printed.
     */
    private void playAll(SystemPlayList playList, boolean isShuffle) {
        if (playList != null) {
            PlayList list = playList.getPlayList();
            if (list != null) {
                try {
                    list.StartPlayPlaylist(isShuffle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Called from onActivityCreated and paired with unregisterReceivers in onDestroy, so the three
     * receivers live for the fragment's whole life.
     */
    private void registerReceivers() {


        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brokenTrackProcessed, new IntentFilter("broken_track_processed"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(closePlayerActionOccurred, new IntentFilter("close_player_action_occurred"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(playStateChanged, new IntentFilter("play_state_changed"));
    }
    /**
     * Called from the search thread, so the change is posted to the UI thread, and only while the
     * fragment is visible. IllegalStateException from the list calls is caught.
     */
    private void setListShownWithExceptionHandling(final boolean isShown) {
        if (getActivity() != null && this != null) {
            try {

                if (this.isVisible()) {
                    this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getListView()!=null) {
                                setListShown(isShown);
                            }
                        }
                    });
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }
    private void unregisterReceivers() {

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(closePlayerActionOccurred);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brokenTrackProcessed);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(playStateChanged);
    }


    /**
     * Written and read by search threads, hence volatile. It holds the latest requested term, so a
     * slower search whose term was replaced drops its results, and a repeat of the same term is
     * skipped.
     */
    private volatile String lastTermTracks = "";
    /**
     * Runs on a worker thread from onResume. It reads the playlist by id, counts one view,
     * replaces songList and then builds a new SongAdapter on the UI thread. Only the first load
     * forces setAdapter to rebuild the ad wrapper, and every run asks it to scroll to the playing
     * song.
     */
    private Runnable loadData = new Runnable() {
        @Override
        public void run() {

            if (getActivity() == null) return;

            SystemPlayList systemPlayList = SystemPlayList.findById(SystemPlayList.class, new Long(playlistId));
            if (systemPlayList == null) return;


            systemPlayList.IncreaseNumberOfViews();

            setPlayListName(systemPlayList.getName());
            // Computed before songList is replaced, so it reflects whether anything was loaded
            // before this run.
            boolean isFirstLoad = songList == null || songList.size() == 0;
            songList = (ArrayList) systemPlayList.getPlayList().getSongs();


            // Checked again after the database work, since the fragment may have been detached in
            // the meantime.
            if (getActivity() == null) return;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    songAdt = new SongAdapter(getActivity(), getPlaylistData(), false, isCustomAdEnabled);
                    setAdapter(isFirstLoad, true);
                }
            });


        }
    };



    /**
     * A play-state change only redraws the existing rows.
     */
    private BroadcastReceiver playStateChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(songAdt != null) {
                songAdt.notifyDataSetChanged();
            }
        }
    };
    /**
     * Refreshes without rebuilding, and only while a service exists and a song is current; errors
     * are logged under SETLISTADAPTER.
     */
    private BroadcastReceiver closePlayerActionOccurred = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DataHolder.getMusicService() != null && DataHolder.getCurrentlyPlayed() != null) {
                try {
                    setAdapter(false, false);
                } catch (Exception e) {
                    Log.e("SETLISTADAPTER", e.toString());
                }
            }
        }
    };
    /**
     * Same refresh as on player close, run after a broken track has been handled.
     */
    private BroadcastReceiver brokenTrackProcessed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DataHolder.getMusicService() != null && DataHolder.getCurrentlyPlayed() != null) {
                try {
                    setAdapter(false, false);
                } catch (Exception e) {
                    Log.e("SETLISTADAPTER", e.toString());
                }
            }
        }
    };

    /**
     * Forcing a rebuild with an empty list clears the adapter and shows the empty view, except in
     * SearchActivity with custom ads enabled.
     */
    public void ShowNoItemsToShow() {

        this.songList = new ArrayList<>();
        if(getActivity() != null) {
            setAdapter(true, false);

        }

    }
    /**
     * The thread skips an empty query or a term equal to the last one, ignoring case; example:
     * after "Rain", "rain" returns at once. It records the term, hides the list, blocks on the
     * search and keeps only the newest term's results. It then saves the term and adds to the
     * history only when songs were found, before a forced setAdapter on the UI thread.
     */
    public void StartSearchSongs(final String query , final Context context) {
        Thread songsSearchingThread = new Thread(new Runnable() {
            @Override
            public void run() {

                if (context == null || query.isEmpty()) return;
                if (lastTermTracks.toLowerCase().equals(query.toLowerCase())) return;
                lastTermTracks = query;

                setListShownWithExceptionHandling(false);

                ArrayList<Song> found = SystemTracksListFragment.LoadSongsFromSearch(query, context);
                // A search started meanwhile has its own term: only the latest search's songs are
                // shown.
                if (!query.equals(lastTermTracks)) return;
                songList = found;

                try {
                    DataHolder.SaveLastSearchedTerm(query, context);
                    Utils.SendGoogleEvent("SearchTab", "search", "term:" + query, String.valueOf(songList.size()), context);


                    if (songList.size() > 0) {
                        Utils.SaveHistory(query);
                    }
                    // The list is shown again before the adapter is rebuilt.
                    setListShownWithExceptionHandling(true);


                // The fragment may have been detached during the search, so the result is dropped
                // in that case.
                if (getActivity() == null || !isAdded()) return;
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        setAdapter(true, false);
                    }
                });

            } catch (Exception e) {

                Log.e("SETLISTSHOWN", e.toString());
            }
        }
    });
        songsSearchingThread.start();
}

    /**
     * Application context taken when the fragment is built; addPlayListHeader reads its summary
     * strings through it.
     */
    private Context mContext = DataHolder.getAppContext();

    /**
     * Lets the next StartSearchSongs call with the same term run again.
     */
    public void clearLastSearchedTerm()
    {
        this.lastTermTracks = "";
    }

    /**
     * Receivers, the image loader and the custom ad flag need the activity, so they are set here
     * once per activity creation.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        registerReceivers();
        this.imageLoader = new ImageLoader(getActivity());
        String searchAdvertiserId = DataHolder.GetNativeSearchAdvertiserId(getActivity().getApplicationContext());
        // Compares the exact class, so a subclass of SearchActivity does not enable custom ads.
        this.isCustomAdEnabled = getActivity().getClass().equals(SearchActivity.class) && !searchAdvertiserId.isEmpty();

    }


     @Override
    public void onCreate(Bundle savedInstanceState) {

         super.onCreate(savedInstanceState);
     }
     /**
      * Unregisters the receivers, destroys the ad adapter and clears both image caches.
      */
     @Override
     public void onDestroy(){
         super.onDestroy();

         unregisterReceivers();

         if (mAdAdapter != null)
             mAdAdapter.destroy();

         if (imageLoader != null) {
             imageLoader.clearCache();
         }

         if (this.songAdt != null) {
             this.songAdt.ClearImagesCache();
         }
     }
    @Override
    public void onDetach(){
        super.onDetach();
    }


    /**
     * Rows tagged "ad" open the ringtone action for the row's search term. Other rows take their
     * song index from the position_song tag, so header and ad rows do not shift it. A row without
     * that tag shows the server error toast, and any exception shows the generic error toast.
     */
    @Override
    public void onListItemClick(ListView listView, View v, int position, long id)
    {
        super.onListItemClick(listView, v, position, id);

        try {

            Song song = null;

            String tag  = "";
            if (v.getTag(R.string.holder_type) != null)
                tag = v.getTag(R.string.holder_type).toString();

            switch(tag)
            {
                case "ad":
                    UIManager.GetThisRingtoneAction(v.getTag(R.string.holder_search_term).toString(), getActivity());
                    break;
                default:
                    if (v.getTag(R.string.position_song) != null)
                        song = this.songList.get((Integer) v.getTag(R.string.position_song));

                    if (song != null) {
                        // Makes this list the playing list, with a capitalized name and the song's
                        // own playlist id.
                        DataHolder.setPlayListData(new PlayListData(songList, Utils.CapitalizeString(playListName), song.getPlayListId()));
                        if (DataHolder.getMusicService() != null)
                            DataHolder.getMusicService().SongPicked(song.getPosition() - 1);
                        setAdapter(false, false);
                    }
                    else {
                        Utils.ShowToastMessage(getActivity(), getActivity().getResources().getString(R.string.ToastPrompt_SoundCloudServerError));
                    }
                    break;
            }


        } catch (Exception e) {
            Utils.ShowErrorToastMessage(getActivity());
            e.printStackTrace();
        }
    }
     public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }
    /**
     * Guarantees a non-null list and an initial adapter, then loads the playlist only when an id
     * is present and no songs exist yet. It then sets single choice and rebuilds the header on the
     * UI thread.
     */
    @Override
    public void onResume(){
        super.onResume();

        if (this.songList == null) {

            try{
                this.songList = new ArrayList<>();
                this.setAdapter(false, false);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        // getLong returns 0 for a missing key, so an absent id fails the > 0 test.
        if (getActivity().getIntent() != null &&
            getActivity().getIntent().getExtras() != null &&
            getActivity().getIntent().getExtras().getLong("playlistId") > 0) {

            playlistId = getActivity().getIntent().getExtras().getLong("playlistId");

            // Avoids reloading the playlist on every resume once songs are present.
            if (songList == null || songList.size() == 0)
                new Thread(loadData).start();
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                addPlayListHeader();
            }
        });

    }

    /**
     * The adapter's frame animation runs only between onStart and onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (songAdt !=null && songAdt.frameAnimation != null)
            songAdt.frameAnimation.start();
    }
    @Override
    public void onStop(){
        super.onStop();
        if (songAdt !=null && songAdt.frameAnimation != null)
            songAdt.frameAnimation.stop();
    }
    /**
     * Returns early when both songList and songAdt are null or the fragment is not added. The
     * adapters are rebuilt when forced, when there is no adapter, or when the current adapter
     * holds an empty track list; otherwise the new data is pushed into the existing adapter. When
     * the flag is set and this list is the one being played, the list scrolls to the playing song.
     * The host activity must be a NewDrawerActivity, because its center preloader is hidden at the
     * end.
     */
    public void setAdapter(boolean ForceRefresh, final boolean isPlaySongGoToPlayingSong)
    {
        // By operator precedence this is (songAdt == null && songList == null) || !isAdded().
        if (this.songAdt == null && this.songList == null || !this.isAdded())
            return;

        if(this.songList == null)
            this.songList = new ArrayList<>();

        Activity activity = getActivity();
        if(activity != null) {

            // On the UI thread runOnUiThread runs this at once; from another thread it is queued
            // and may run after the rebuild below.
            activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(isDetached()) return;

                // An empty list drops the adapters and adds the empty view, except in
                // SearchActivity with custom ads enabled.
                if(songList.size() == 0)
                {
                    songAdt = null;
                    setListAdapter(null);

                    if (getActivity() != null && (!getActivity().getClass().equals(SearchActivity.class) || !isCustomAdEnabled)) {
                        Utils.AddNoItemsToShowView(getActivity(), getListView(), true);
                    }
                }
                else
                {
                    if(getListView().getHeaderViewsCount() > 0)
                        getListView().removeHeaderView(getListView().findViewById(R.id.playlist_title_layout));
                }
            }
        });

            PlayListData data = getPlaylistData();

            if(songAdt == null || ForceRefresh || (songAdt != null && songAdt.getPlayListData() !=null && (songAdt.getPlayListData().getTracks() != null && songAdt.getPlayListData().getTracks().size() == 0)))
            {
                this.songAdt = new SongAdapter(activity, getPlaylistData(), false, this.isCustomAdEnabled);
                createNativeAdRequest();
                setListAdapter(mAdAdapter);

                RequestParameters mRequestParameters = new RequestParameters.Builder().build();
                String advertiserId = DataHolder.GetNativeAdvertiserId(getActivity().getApplicationContext());
                String searchAdvertiserId = DataHolder.GetNativeSearchAdvertiserId(getActivity().getApplicationContext());

                if (mAdAdapter!=null) {
                    // Search screens load ads with the search advertiser id; elsewhere ads load
                    // only when a general advertiser id exists.
                    if(isCustomAdEnabled){
                        mAdAdapter.loadAds(searchAdvertiserId, mRequestParameters);
                    }else{
                        if(!advertiserId.isEmpty())
                            mAdAdapter.loadAds(advertiserId, mRequestParameters);
                    }
                }
            }
            else
                songAdt.notifyDataSetChanged(data);

            if (isPlaySongGoToPlayingSong) {

                if (!isAdded())
                    return;


                if (DataHolder.getMusicService() != null && DataHolder.getCurrentlyPlayed() != null && DataHolder.getPlayListData() != null)
                {
                    if (this.playListName.equals(DataHolder.getPlayListData().getName()))
                    {
                        try{
                            if (mAdAdapter != null) {
                                // Selection is header count plus the ad-adjusted position minus 2.
                                // Example: 1 header and playing position 5 with no ads before it
                                // give 1 + 5 - 2 = 4.
                                getListView().setSelectionFromTop(getListView().getHeaderViewsCount() + mAdAdapter.getAdjustedPosition(DataHolder.getCurrentlyPlayed().getPosition()) - 2, 0);
                            }
                            else {
                                getListView().setSelectionFromTop(getListView().getHeaderViewsCount() + DataHolder.getCurrentlyPlayed().getPosition() - 2, 0);
                            }

                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            if(getActivity() != null)
                ((NewDrawerActivity)getActivity()).HideCenterPreloader();


        }
    }

    /**
     * This name goes into PlayListData and is compared with the playing list's name in setAdapter.
     */
    public void setPlayListName(String name)
    {
        playListName = name;
    }

}
