/*
 * Shows a playlist's songs in a drag-sortable list, either a stored playlist whose id comes from
 * the activity's intent or the "inner" queue held in DataHolder. onCreate reads the inner flag and
 * registers local broadcast receivers, onCreateView resolves the id and PlayList and builds the
 * drag controller, and onResume wires the collapsing header, adapter and drop/remove listeners.
 * setListAdapter(boolean) is the shared refresh path: it rebuilds playListData, picks the plain
 * song adapter or the ad-wrapping adapter, and updates the header summary. The receivers, row
 * clicks and drops all funnel back into it, and a drop also moves the playing position in the
 * music service.
 */
package com.belbefen.music.playrv2.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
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

import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.DragSortController;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.belbefen.music.playrv2.Adapters.SongAdapter;
import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.Common.Enums;
import com.belbefen.music.playrv2.Common.ParallaxStickyAnimator;
import com.belbefen.music.playrv2.Common.UIManager;
import com.belbefen.music.playrv2.Common.Utils;
import com.belbefen.music.playrv2.Dialogs.DeleteSongConfirmationDialog;
import com.belbefen.music.playrv2.Dialogs.RenamePlaylistDialog;
import com.belbefen.music.playrv2.Dialogs.UserPlaylistDeleteDialog;
import com.belbefen.music.playrv2.Entities.PlayList;
import com.belbefen.music.playrv2.Entities.PlayListData;
import com.belbefen.music.playrv2.Entities.Song;
import com.belbefen.music.playrv2.Entities.SystemPlayList;
import com.belbefen.music.playrv2.R;
import com.belbefen.music.playrv2.lazylist.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class TracksListFragment extends ListFragment {
    /**
     * Built lazily by setListAdapter; a null value makes the next call create a fresh adapter, and
     * the empty or unauthorized refresh path sets it back to null.
     */
    private SongAdapter songAdt;
    private DragSortListView mDslv;
    private DragSortController mController;

    /**
     * Read from the "InnerPlaylist" intent extra in onCreate, before onCreateView needs it; true
     * means tracks come from DataHolder instead of the stored PlayList.
     */
    private boolean isInnerPlayList = false;
    /**
     * Stays -1 unless onCreateView finds a positive PLAY_LIST_ID extra or, in inner mode, copies
     * the id from DataHolder.
     */
    private long playListId = -1;
    /**
     * Snapshot of the tracks on screen; setListAdapter replaces it on every call, and the drop
     * listener edits it in place.
     */
    private PlayListData playListData;

    private PlayList playList;

    /**
     * Public defaults handed to the controller in buildController; they only take effect if set
     * before onCreateView runs.
     */
    public int dragStartMode = DragSortController.ON_DOWN;
    public int removeMode = DragSortController.FLING_REMOVE;
    public boolean sortEnabled = true;
    public boolean dragEnabled = true;
    /**
     * Mirrors the system playlist's liked flag; flipped by the like button and written back
     * through setIsLiked.
     */
    private boolean isLiked = false;
    /**
     * True from onCreate until the first onPause, so scrollToFirst jumps to the playing song only
     * on the first display after creation.
     */
    private boolean fromOnCreate = false;

    private ImageView mainImage, centerImage;
    private ImageLoader imageLoader;

    /**
     * Wraps songAdt and inserts native ads; only created for inner lists that are not user
     * playlists.
     */
    private MoPubAdAdapter mAdAdapter;

    /**
     * Sets up the stored playlist's header, which is a view in the activity layout rather than a
     * list header; the early return for ids below 1 or an existing list header keeps it to a
     * single setup.
     */
    private void addPlayListHeader() {
        if (playListId < 1 || getListView().getHeaderViewsCount() > 0) {
            return;
        }
        final ListView listView = getListView();
        if (listView == null || getActivity() == null) {
            return;
        }
        if (listView.getHeaderViewsCount() > 0){
            listView.removeHeaderView(listView.findViewById(R.id.playlist_title_layout));
        }
        try {
            // Any missing header view throws here or below, and the outer catch prints the trace
            // and skips the rest of the header setup.
            final View headerView = getActivity().findViewById(R.id.user_playlist_header);
            ImageView shuffleButton = (ImageView) headerView.findViewById(R.id.playlist_header_shuffle_button);
            shuffleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playAll(playList, true);
                    Utils.SendGoogleEvent("","Playlist","Play All playlist header button","",getActivity());
                }
            });
            // Replaces the shuffle icon with a shadowed copy of its own bitmap; the cast requires
            // the drawable to be a BitmapDrawable.
            shuffleButton.setImageBitmap(ImageLoader.CreateShadowBitmap(((BitmapDrawable)shuffleButton.getDrawable()).getBitmap()));
            ImageButton menu = (ImageButton) getActivity().findViewById(R.id.playlist_header_menu);
            menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(headerView.getContext(), v);
                    MenuInflater menuInflater = popup.getMenuInflater();
                    // The menu resource is chosen at click time from the current song count, so it
                    // reflects tracks added or removed after the header was wired.
                    menuInflater.inflate(TracksListFragment.this.playList.totalSongs() > 0 ? R.menu.menu_play_list : R.menu.menu_play_list_empty, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.action_play:
                                    playAll(playList, false);
                                    Utils.SendGoogleEvent("","Playlist","Play All click from dropdown menu","",getActivity());
                                    break;
                                case R.id.action_play_random:
                                    playAll(playList, true);
                                    Utils.SendGoogleEvent("","Playlist","Shuffle Play click from dropdown menu","",getActivity());
                                    break;
                                case R.id.action_edit:
                                    RenamePlaylistDialog.newInstance(playList).Build(getActivity()).show();
                                    break;
                                case R.id.action_delete:
                                    // The delete dialog receives the number of user playlists
                                    // minus this playlist's position; for example 5 playlists and
                                    // position 2 pass 3.
                                    UserPlaylistDeleteDialog.newInstance(playList, (int) PlayList.CountUserPlaylists() - playList.getPosition()).Build(getActivity()).show();
                                    break;
                                case R.id.action_search:
                                    UIManager.OpenSearchActivity(getActivity());
                                    break;
                            }
                            return false;
                        }
                    });
                    popup.show();
                }
            });
            mainImage = (ImageView) headerView.findViewById(R.id.playlist_header_main_image);
            centerImage = (ImageView) headerView.findViewById(R.id.centerImage);
            applyImageFrameFix(headerView);
            loadTracksSummaryData(headerView, playList);
            // Attaching the sticky header can throw before the list is laid out; the catch retries
            // once after 500 ms on a Handler created on the current (main) thread.
            try {
                applyHeaderAnimationPlugin(listView, headerView);
            } catch (Exception ex) {
                // retry once the list view has been laid out
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        applyHeaderAnimationPlugin(listView, headerView);
                        // The handler is local to this retry, so clearing its queue only drops
                        // this already-running runnable.
                        handler.removeCallbacksAndMessages(null);
                    }
                }, 500);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Pins the header over the list, letting it collapse to a 70 dp minimum height while the
     * parallax animator moves its content.
     */
    private void applyHeaderAnimationPlugin(ListView listView, View headerView) {
        StikkyHeaderBuilder.stickTo(listView)
                .setHeader(headerView)
                .minHeightHeader((int) Utils.ConvertDpToPixel(70, getActivity()))
                .animator(new ParallaxStickyAnimator())
                .build();
    }

    /**
     * Sizes the image frame to 0.785 of the screen width and makes the center image a square that
     * is 110 dp shorter, offset down by a third of that gap; at 1080 px wide and density 3 the
     * frame is 847 px, the margin 330 px, the square 517 px and its top margin 110 px.
     */
    private void applyImageFrameFix(View headerView) {
        FrameLayout fl = (FrameLayout)headerView.findViewById(R.id.playlist_header_main_image_layout);
        ViewGroup.LayoutParams params = fl.getLayoutParams();
        params.height = (int)(Utils.GetScreenWidthOnPx(getActivity().getWindowManager()) * 0.785f);
        fl.setLayoutParams(params);

        ViewGroup.LayoutParams bcParams = centerImage.getLayoutParams();
        // Copies the existing size into FrameLayout params so gravity and margins can be set on
        // them.
        FrameLayout.LayoutParams cParams = new FrameLayout.LayoutParams(bcParams);
        int margin = (int)(Utils.ConvertDpToPixel(110, getContext()));
        cParams.height = params.height - margin;
        cParams.width = cParams.height;
        cParams.gravity = Gravity.CENTER_HORIZONTAL;
        cParams.setMargins(0, margin/3, 0, 0);
        centerImage.setLayoutParams(cParams);
    }

    /**
     * Maps the native ad layout's view ids for the renderer and wraps the current songAdt with
     * server-side ad positioning; songAdt must already exist when this runs.
     */
    private void createNativeAdRequest() {
        final ViewBinder viewBinder = new ViewBinder.Builder(R.layout.native_ad_layout_song)
                .iconImageId(R.id.native_ad_icon_image)
                .titleId(R.id.native_ad_title)
                .textId(R.id.native_ad_text)
                .addExtra("sponsoredtext", R.id.sponsored_text)
                .callToActionId(R.id.call_to_action_id)
                .build();
        final MoPubNativeAdPositioning.MoPubServerPositioning adPositioning = MoPubNativeAdPositioning.serverPositioning();
        final MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
        // The ad adapter of the last refresh is released before it is replaced.
        if (mAdAdapter != null)
            mAdAdapter.destroy();
        mAdAdapter = new MoPubAdAdapter(getActivity(), songAdt, adPositioning);
        mAdAdapter.registerAdRenderer(adRenderer);
    }

    private void loadImages() {
        String coverUrl = playList.getBigCoverUrl();

        // The tag holds the last cover URL sent to the loader, so repeated summary refreshes only
        // start downloads when the URL changes; the blurred copy goes to the main image and the
        // sharp one to the center, each with its own fallback asset.
        if (centerImage.getTag() == null || !centerImage.getTag().equals(coverUrl)) {
            centerImage.setTag(coverUrl);
            imageLoader.DisplayBluredImage(coverUrl, mainImage, "cover_blur_default.jpg");
            imageLoader.DisplayImage(coverUrl, centerImage, "placeholder_bw_256.png");
        }
    }

    /**
     * Writes the title and a "count, duration" summary; a null header view, as in the inner queue,
     * skips everything including the image load.
     */
    private void loadTracksSummaryData(View headerView, PlayList playList) {
        if (headerView == null) {
            return;
        }
        TextView tv = (TextView)headerView.findViewById(R.id.playlist_header_title);
        tv.setText(playList.getName());
        tv = (TextView)headerView.findViewById(R.id.playlist_header_summary);

        long tracksCount = playList.totalSongs();
        // Exactly one track uses the singular string; any other count, 0 included, is prefixed by
        // the number, so 12 tracks gives "12 " plus the plural string and ", " before the
        // duration.
        String tracks = tracksCount == 1
                ? this.getActivity().getResources().getString(R.string.PlayListOption_1Track) + ", "
                : String.valueOf(tracksCount) + " " + this.getActivity().getResources().getString(R.string.PlayListOption_Tracks) + ", ";
        tv.setText(tracks + playList.getTotalDurationString());
        loadImages();
    }

    /**
     * Exceptions from starting playback are printed and swallowed, so a header or menu click never
     * crashes the screen.
     */
    private void playAll(PlayList selectedPlayList, boolean shuffle) {
        try {
            selectedPlayList.StartPlayPlaylist(shuffle);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Override this to return a resource representing your desired layout.
     *
     * @return a resource representing your desired layout for this fragment.
     */
    protected int getLayout() {
        return R.layout.dslv_fragment_main;
    }

    /**
     * Return a new controller with the given drag handle id and remove button id.
     *
     * @param dslv
     * @return new drag-sort controller
     */
    public DragSortController buildController(DragSortListView dslv) {
        // Removal by fling or by the click_remove view is enabled only for user playlists with a
        // loaded PlayList; onCreateView looks up playList just before calling this, so that order
        // matters.
        DragSortController controller = new DragSortController(dslv);
        controller.setDragHandleId(R.id.drag_handle);
        controller.setClickRemoveId(R.id.click_remove);
        controller.setRemoveEnabled(playListId > -1 && playList != null && playList.getType() == Enums.PlaylistType.USER);
        controller.setSortEnabled(sortEnabled);
        controller.setDragInitMode(dragStartMode);
        controller.setRemoveMode(removeMode);
        return controller;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fromOnCreate = true;
        imageLoader = new ImageLoader(getActivity());
        // Reads the host activity's intent, so the fragment's configuration comes from how the
        // activity was launched.
        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle != null && !bundle.isEmpty()) {
            isInnerPlayList = bundle.getBoolean("InnerPlaylist", false);
            if (getActivity() != null) {
                Utils.SendGoogleEvent("", "Player", "Playing queue listing click", "Click", getActivity());
            }
        }
        registerReceivers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A missing or non-positive PLAY_LIST_ID leaves playListId unchanged; inner mode takes the
        // id of the queue held in DataHolder.
        if (!isInnerPlayList) {
            Bundle bundle = getActivity().getIntent().getExtras();
            if (bundle != null && bundle.getLong("PLAY_LIST_ID") > 0) {
                playListId = bundle.getLong("PLAY_LIST_ID");
            }
        } else {
            playListId = DataHolder.getPlayListData().playLisId;
        }
        // May yield null, for instance for id -1; a null playList turns off removal, the
        // user-adapter checks and, for stored playlists, setListAdapter itself.
        playList = PlayList.findById(PlayList.class, playListId);
        // The inflated DragSortListView becomes this ListFragment's list view; the controller
        // serves as both float view manager and touch listener because it detects drags and flings
        // from touch events.
        mDslv = (DragSortListView) inflater.inflate(getLayout(), container,
                false);
        mController = buildController(mDslv);
        mDslv.setFloatViewManager(mController);
        mDslv.setOnTouchListener(mController);
        mDslv.setDragEnabled(dragEnabled);
        return mDslv;
    }

    /**
     * Action strings must match those broadcast elsewhere in the app; each receiver here is undone
     * in unregisterReceivers.
     */
    private void registerReceivers() {
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(closePlayerActionOccurred, new IntentFilter("close_player_action_occurred"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateTrackActionOccurred, new IntentFilter("update_tracks_action_occurred"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brokenTrackProcessed, new IntentFilter("broken_track_processed"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(playStateChanged, new IntentFilter("play_state_changed"));
    }

    private void scrollToFirst() {
        // Jumps only on the first display, with a service and current song present, and when the
        // shown list has the same name as the playing one.
        if (fromOnCreate && DataHolder.getMusicService() != null && DataHolder.getCurrentlyPlayed() != null && playListData != null && DataHolder.getPlayListData() != null && playListData.getName().equals(DataHolder.getPlayListData().getName())) {
            // Selects the current song's position plus the header count minus 2; position 5 with
            // one header puts list row 4 at the top edge.
            mDslv.setSelectionFromTop(DataHolder.getCurrentlyPlayed().getPosition() + mDslv.getHeaderViewsCount() - 2, 0);
        }
    }

    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(closePlayerActionOccurred);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brokenTrackProcessed);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(playStateChanged);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateTrackActionOccurred);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if (mAdAdapter != null) {
            mAdAdapter.destroy();
        }
        unregisterReceivers();

        if (songAdt != null)
            songAdt.ClearImagesCache();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // With a header present, position 0 is the header row and is ignored.
        if (position ==0 && getListView().getHeaderViewsCount() > 0)
            return;
        // Through the ad adapter the item may be an ad rather than a Song; any non-Song item shows
        // the server-error toast instead.
        Object o = getListView().getAdapter().getItem(position);
        Class objectClass = o.getClass();
        if (objectClass.equals(Song.class)) {
            Song s = (Song) o;
            // Tapping the song already playing in the inner queue, while the service's IsPng is
            // true, pauses instead of restarting it.
            if (DataHolder.getCurrentlyPlayed() != null && playListData != null && DataHolder.getCurrentlyPlayed().getPath().equals(s.getPath()) && isInnerPlayList && DataHolder.getMusicService() != null && DataHolder.getMusicService().IsPng()) {
                DataHolder.getMusicService().PausePlayer(true, true);
            } else {
                // Otherwise this list becomes the active playlist, the service is handed the
                // song's position minus one, and the adapter is refreshed without the empty-state
                // handling.
                DataHolder.setPlayListData(playListData);
                if (DataHolder.getMusicService() != null) {
                    DataHolder.getMusicService().SongPicked(s.getPosition() - 1);
                }
                setListAdapter(false);
            }
        } else {
            Utils.ShowToastMessage(getActivity(), this.getActivity().getResources().getString(R.string.ToastPrompt_SoundCloudServerError));
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // Later resumes then keep the user's scroll position instead of jumping to the playing
        // song.
        fromOnCreate = false;
    }

    @Override
    public void onResume(){
        super.onResume();
        // The collapsing header exists only for stored playlists.
        if (playListId > 0 && !isInnerPlayList) {
            addPlayListHeader();
        }

        // Runs the full refresh on every resume, then attaches the drop and remove listeners to
        // the list view inflated in onCreateView.
        setListAdapter(true);
        mDslv = (DragSortListView) getListView();
        mDslv.setDropListener(onDrop);
        mDslv.setRemoveListener(onRemove);
        mDslv.setBackgroundColor(Color.WHITE);
        if (isInnerPlayList) {
            // In inner mode the title and like button are activity views filled from the playing
            // queue.
            if (playListData == null) {
                playListData = DataHolder.getPlayListData();
            }
            if (playListData != null) {
                TextView tv = (TextView) getActivity().findViewById(R.id.title_view);
                tv.setText(playListData.getName());

                // Authorization is captured once per resume; the click listener keeps this value,
                // so a login is only seen after the next resume.
                final boolean isAuthorized = DataHolder.getAuthService().isAuthorized();
                final ImageView likeImage = (ImageView) getActivity().findViewById(R.id.like_button);
                if (playList == null) {
                    likeImage.setVisibility(View.INVISIBLE);
                } else {
                    // USER hides the like button and SYSTEM shows it; other types leave its
                    // visibility unchanged.
                    Enums.PlaylistType type = playList.getType();
                    switch (type) {
                        case USER:
                            likeImage.setVisibility(View.INVISIBLE);
                            break;
                        case SYSTEM:
                            final SystemPlayList systemPlayList = playList.getSystemPlaylist();
                            likeImage.setVisibility(View.VISIBLE);
                            isLiked = systemPlayList.isLiked();

                            // The filled heart shows only when the user is both authorized and has
                            // liked the playlist.
                            if (isAuthorized && isLiked){
                                likeImage.setImageResource(R.drawable.heart);
                            } else {
                                likeImage.setImageResource(R.drawable.heart_white);
                            }
                            likeImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // An unauthorized tap opens login; an authorized tap flips the
                                    // icon and the stored liked flag together.
                                    if (!isAuthorized) {
                                        UIManager.OpenLoginActivity(getActivity());
                                    } else {
                                        if (!isLiked) {
                                            likeImage.setImageResource(R.drawable.heart);
                                        } else {
                                            likeImage.setImageResource(R.drawable.heart_white);
                                        }
                                        isLiked = !isLiked;
                                        systemPlayList.setIsLiked(isLiked);
                                    }
                                }
                            });
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        // Restarts the adapter's frame animation if one exists; the refresh_playlists receiver
        // lives only between onStart and onStop.
        if (songAdt != null){
            if (songAdt.frameAnimation != null) {
                songAdt.frameAnimation.start();
            }
        }
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshPlaylist, new IntentFilter("refresh_playlists"));
    }

    @Override
    public void onStop(){
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshPlaylist);

    }

    /**
     * Rebuilds playListData from DataHolder in inner mode or from the stored playlist's songs,
     * returning silently when that playlist is missing or the fragment is detached; refresh true
     * is used from onResume and the close-player broadcast. The one-argument calls with an adapter
     * or null below go to ListFragment's own setListAdapter, not to this method.
     */
    public void setListAdapter(final boolean refresh) {
        if (isInnerPlayList) {
            playListData = DataHolder.getPlayListData();
        } else {
            if (playList == null)
                return;
            playListData = new PlayListData((ArrayList<Song>)playList.getSongs(), playList.getName(), playList.getId());
        }

        if (getActivity() == null) {
            return;
        }

        if (refresh) {
            // An empty list or an unauthorized user detaches the adapter and adds the no-items
            // view, whose last argument says whether the list is empty; songAdt is nulled, so the
            // block below builds a new adapter in the same call.
            if (playListData.getTracks().size() == 0 || !DataHolder.getAuthService().isAuthorized()) { //clear current list and ensure the proper canvas is displayed
                setListAdapter(null);
                songAdt = null;
                Utils.AddNoItemsToShowView(getActivity(), getListView(), playListData.getTracks().size() == 0);
            }
            // A list with tracks drops the no-items header of an earlier empty state; an empty
            // list keeps the one just added.
            if (playListData.getTracks().size() > 0)
                getListView().removeHeaderView(getListView().findViewById(R.id.playlist_title_layout));
        }

        if (songAdt == null){
            // The third argument holds only for a user playlist with a valid id, the same
            // condition that enables removal in buildController.
            songAdt = new SongAdapter(getActivity(), playListData, playListData.playLisId > -1 && playList != null && playList.getType() == Enums.PlaylistType.USER);

            // Stored playlists and user playlists get the plain adapter; other inner lists get the
            // ad adapter wrapping songAdt.
            if (!isInnerPlayList || (playList != null && playList.getType() == Enums.PlaylistType.USER)) {
                setListAdapter(songAdt);
            } else {
                createNativeAdRequest();
                setListAdapter(mAdAdapter);

                RequestParameters params = new RequestParameters.Builder().build();
                // Ads are requested only when a native advertiser id is configured.
                if (!DataHolder.GetNativeAdvertiserId(getActivity()).isEmpty() && mAdAdapter != null) {
                    mAdAdapter.loadAds(DataHolder.GetNativeAdvertiserId(getActivity()), params);
                }
            }
        } else {
            // An existing adapter receives the new data instead of being replaced, so the list
            // keeps its scroll position.
            songAdt.notifyDataSetChanged(playListData);
        }
        if (refresh) {
            scrollToFirst();
        }
        // Refreshes the header summary each call; without a header view in the activity this is
        // skipped.
        loadTracksSummaryData(getActivity().findViewById(R.id.user_playlist_header), playList);
    }

    /**
     * Re-reads the playlist; a missing one or one marked DELETE finishes the activity, otherwise
     * the header is refreshed from the fresh copy. Errors, such as a detached fragment, are only
     * logged.
     */
    private BroadcastReceiver refreshPlaylist = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                PlayList p = PlayList.findById(PlayList.class, playListId);
                if (p == null || p.getStatus() == Enums.EntityStatus.DELETE) {
                    getActivity().finish();
                }
                else {
                    loadTracksSummaryData(getActivity().findViewById(R.id.user_playlist_header), p);
                }

            } catch (Exception e) {
                Log.e("SETLISTADAPTER", e.toString());
            }
        }
    };


    /**
     * from and to are data positions reported by the list; when they match nothing happens.
     */
    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            if (from != to) {
                List<Song> tracks = playListData.getTracks();
                tracks = Song.changeIndex(from, to, tracks);
                playListData.setTracks((ArrayList<Song>)tracks);

                // When the edited list is the one playing, compared by id with equals, the shared
                // queue gets the new order and the current song's new position is sent to the
                // service as position minus one.
                if (DataHolder.getPlayListData() != null && playListData.playLisId.equals(DataHolder.getPlayListData().playLisId)) {
                    DataHolder.getPlayListData().setTracks(playListData.getTracks());
                    if (DataHolder.getCurrentlyPlayed() != null) {
                        int newPos = Song.findNewPosition(playListData.getTracks(), DataHolder.getCurrentlyPlayed());
                        if (DataHolder.getMusicService() != null)
                            DataHolder.getMusicService().SetSong(newPos - 1);
                        DataHolder.getCurrentlyPlayed().setPosition(newPos);
                    }
                }
                // Redraws the list and then broadcasts that the player's data source changed.
                setListAdapter(false);
                if (getActivity() != null) {
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("MEDIA_PLAYER_DATA_SOURCE_CHANGED"));
                }
            }
        }
    };

    private DragSortListView.RemoveListener onRemove =
            new DragSortListView.RemoveListener() {
                @Override
                public void remove(int which) {
                    // which indexes playListData's tracks; removal itself is left to the
                    // confirmation dialog built from the song and playlist data.
                    Song song = playListData.getTracks().get(which);
                    DeleteSongConfirmationDialog dscd = DeleteSongConfirmationDialog.newInstance(song, playListData);
                    dscd.Build(getActivity()).show();
                }
            };

    private BroadcastReceiver brokenTrackProcessed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Rebuilds the list without the empty-state handling after a broken track is
                // processed.
                setListAdapter(false);
            } catch (Exception e) {
                Log.e("SETLISTADAPTER", e.toString());
            }
        }
    };

    private BroadcastReceiver closePlayerActionOccurred = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Uses the full refresh, so closing the player can bring up the no-items view.
                setListAdapter(true);
            } catch (Exception e) {
                Log.e("SETLISTADAPTER", e.toString());
            }
        }
    };

    private BroadcastReceiver playStateChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A play state change only redraws the existing rows; playListData is not rebuilt.
                if (songAdt != null)
                    songAdt.notifyDataSetChanged();
            } catch (Exception e) {
                Log.e("SETLISTADAPTER", e.toString());
            }
        }
    };

    private BroadcastReceiver updateTrackActionOccurred = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Rebuilds the list data after tracks are updated, keeping the current adapter.
                setListAdapter(false);
            } catch (Exception e) {
                Log.e("SETLISTADAPTER", e.toString());
            }
        }
    };
}
