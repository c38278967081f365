/*
 * Shows a list of local songs, either one local playlist chosen by a "playlistId" extra on the
 * host activity's intent or the list from LocalPlaylist.GetListOfSongs, with MoPub native ads
 * mixed in by wrapping SongAdapter in a MoPubAdAdapter. onCreateView inflates the layout and wires
 * row clicks, onActivityCreated reads the playlist id and builds both adapters, and onResume
 * reloads data, registers local broadcast receivers, builds the playlist header and attaches the
 * adapter. onPause unregisters the receivers. The fields songs, playListData and playlist are
 * rebuilt by fillPlaylistData and then read by the click handlers, the header and the receivers.
 * When the activity was opened with an audio intent, the matching song is handed to the music
 * service.
 */
package com.belbefen.music.playrv2.Fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.belbefen.music.playrv2.Common.ParallaxStickyAnimator;
import com.belbefen.music.playrv2.Common.Utils;
import com.belbefen.music.playrv2.Dialogs.LocalPlaylistDeleteDialog;
import com.belbefen.music.playrv2.Dialogs.LocalPlaylistRenameDialog;
import com.belbefen.music.playrv2.Entities.LocalPlaylist;
import com.belbefen.music.playrv2.Entities.PlayListData;
import com.belbefen.music.playrv2.Entities.Song;
import com.belbefen.music.playrv2.R;
import com.belbefen.music.playrv2.Widget.FastScroller;
import com.belbefen.music.playrv2.lazylist.ImageLoader;

import java.util.ArrayList;

/**
 * Fragment that lists songs; a header with shuffle, menu and summary is added only when the
 * playlist id is at least 1.
 */
public class LocalSongsFragment extends Fragment {

    private ListView localSongsListView;
    private Context mContext;
    private LocalPlaylist playlist;
    private ArrayList<Song> songs;
    private PlayListData playListData;
    private SongAdapter songAdt;
    /**
     * Values below 1 mean no playlist: fillPlaylistData then loads the full song list, and
     * addPlayListHeader adds no header.
     */
    private Long playlistId = 0L;
    private ImageLoader imageLoader;
    private ImageView mainImage;
    private ImageView centerImage;
    /**
     * Wraps songAdt and is the adapter normally set on the list; created in onActivityCreated and
     * destroyed in onDestroy.
     */
    private MoPubAdAdapter mAdAdapter;

    private View rootView;
    /**
     * Path from the last audio intent that was handled, so that later reloads do not start the
     * same song again.
     */
    private String externalPath = "";

    /**
     * True from onCreate until the first onPause; it is passed to reloadDataOnResume so that the
     * list scrolls to the current song only on the first resume after creation.
     */
    private boolean fromOnCreate = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // isUseFastScroll is set by newInstance before the view exists; only the fast-scroll
        // layout holds a FastScroller, so fastScroller stays null otherwise.
        if(isUseFastScroll) {
            rootView = inflater.inflate(R.layout.fragment_local_songs_fast_scroll, container, false);
            fastScroller = (FastScroller)rootView.findViewById(R.id.fastscroller);
        } else {
            rootView = inflater.inflate(R.layout.fragment_local_songs, container, false);
        }
        localSongsListView = (ListView) rootView.findViewById(R.id.fragment_local_songs_list_view);

        localSongsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Song song = null;

                // The row's tag holds an index into songs; a row without this tag leaves song null
                // and shows the error toast below.
                if (view.getTag(R.string.position_song) != null) {
                    song = songs.get((Integer) view.getTag(R.string.position_song));
                }

                // Publishes this list before the pick so the service selects within it.
                DataHolder.setPlayListData(playListData);

                if (song != null) {
                    // Song positions are one-based, so position 3 is sent to SongPicked as index
                    // 2.
                    if (DataHolder.getMusicService() != null)
                        DataHolder.getMusicService().SongPicked(song.getPosition() - 1);
                } else {
                    Utils.ShowToastMessage(getActivity(), getActivity().getResources().getString(R.string.ToastPrompt_SoundCloudServerError));
                }
            }
        });

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks a fresh creation; onResume passes this flag on as the scroll-to-current request.
        fromOnCreate = true;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mContext = getActivity();
        // Created here because it needs the activity as context, which onCreateView does not keep.
        imageLoader = new ImageLoader(mContext);

        // Must run before createAdaptersWithAds, because the first SongAdapter is built with
        // playlistId.
        getExternalParameter();

        createAdaptersWithAds();
    }

    @Override
    public void onDestroy() {
        // The ad adapter exists only if onActivityCreated ran, hence the null check.
        if(mAdAdapter != null) {
            mAdAdapter.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cleared so later resumes refresh the list without jumping to the playing song.
        fromOnCreate = false;

        // Paired with registerReceivers in onResume, so updates arrive only while the fragment is
        // resumed.
        unregisterReceivers();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a created view there is nothing to fill.
        if (localSongsListView == null) {
            return;
        }

        // Without read-storage permission the list gets an empty SongAdapter and a no-items view,
        // and no receivers or header are set up.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            reloadDataOnResume(fromOnCreate);

            registerReceivers();

            // onResume runs on the main thread, so runOnUiThread runs the header setup at once,
            // after reloadDataOnResume has loaded playlist.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addPlayListHeader();
                }
            });

            // The adapter is attached only once; later resumes keep it and refresh through
            // notifyDataSetChanged. The fast scroller is bound after the adapter is in place.
            if (localSongsListView.getAdapter() == null) {
                localSongsListView.setAdapter(mAdAdapter);
                if(isUseFastScroll && fastScroller != null) {
                    fastScroller.setListView(localSongsListView);
                }
            }
        } else {
            // Empty data with id -1 stands for no playlist, so click handlers and receivers work
            // on an empty list.
            playListData = new PlayListData(new ArrayList<Song>(), "", -1L);
            songAdt = new SongAdapter(mContext, new PlayListData(new ArrayList<Song>(), "", playlistId), false, false);
            localSongsListView.setAdapter(songAdt);

            Utils.AddNoItemsToShowView(getActivity(), localSongsListView, true);
        }
    }

    private void getExternalParameter() {
        if (getActivity() == null) {
            return;
        }

        Intent intent = getActivity().getIntent();
        // The id is read only when the extra is present; otherwise playlistId keeps its default of
        // 0.
        if (intent != null && intent.getExtras() != null && intent.getExtras().get("playlistId") != null) {
            playlistId = intent.getExtras().getLong("playlistId");
        }
    }

    private boolean isUseFastScroll = false;
    private FastScroller fastScroller;

    /**
     * Create a new instance of the fragment
     */
    public static LocalSongsFragment newInstance(boolean useFastScroll) {
        // The fast-scroll choice is written straight into the field of the new instance.
        LocalSongsFragment localSongsFragment = new LocalSongsFragment();
        localSongsFragment.isUseFastScroll = useFastScroll;
        return localSongsFragment;
    }

    private void applyHeaderAnimationPlugin(ListView listView, View localPlaylistHeader) {
        // Makes the header stick to the list with a parallax animation, shrinking to no less than
        // 70 dp.
        StikkyHeaderBuilder.stickTo(listView)
                .setHeader(localPlaylistHeader)
                .minHeightHeader((int) Utils.ConvertDpToPixel(70, getContext()))
                .animator(new ParallaxStickyAnimator()).build();
    }

    private void addPlayListHeader() {
        // Only a real playlist (id 1 or more) gets a header; playlist was set by fillPlaylistData
        // just before.
        if (playlistId == null || playlistId < 1 || getActivity() == null) {
            return;
        }

        // Removes a header left from an earlier resume before it is set up again.
        if (localSongsListView.getHeaderViewsCount() > 0) {
            localSongsListView.removeHeaderView(localSongsListView.findViewById(R.id.local_playlist_header));
        }

        // The header view comes from the activity's layout, not from this fragment's; any failure
        // in the setup, such as a missing view, is printed and the header is left as it is.
        try {
            final View headerView = getActivity().findViewById(R.id.local_playlist_header);
            // ### PREPARE VIEWS ###

            ImageView shuffleButton = (ImageView) headerView.findViewById(R.id.playlist_header_shuffle_button);

            shuffleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playlist.StartPlayPlaylist(true);
                    Utils.SendGoogleEvent("", "Local Playlist", "Shuffle playlist header button", "", getActivity());
                }
            });

            // Replaces the button image with a shadowed copy of its bitmap; the cast requires the
            // drawable to be a BitmapDrawable.
            shuffleButton.setImageBitmap(ImageLoader.CreateShadowBitmap(((BitmapDrawable) shuffleButton.getDrawable()).getBitmap()));

            ImageButton popUpButton = (ImageButton) getActivity().findViewById(R.id.playlist_header_menu);

            Utils.applyNewColor(popUpButton.getDrawable(), getActivity().getString(R.string.light_gray_color));

            final TextView titleView = (TextView) headerView.findViewById(R.id.playlist_header_title);

            popUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup;

                    popup = new PopupMenu(headerView.getContext(), v);

                    MenuInflater menuInflater = popup.getMenuInflater();
                    // A playlist with no songs gets the reduced menu.
                    menuInflater.inflate(playlist.getTotalSongs() > 0 ? R.menu.menu_local_playlist : R.menu.menu_local_playlist_empty, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Each play option starts the playlist and logs an event; edit and
                            // delete open their dialogs.
                            switch (item.getItemId()) {
                                case R.id.action_play:
                                    playlist.StartPlayPlaylist(false);
                                    Utils.SendGoogleEvent("", "Local Playlist", "Play All click from dropdown menu", "", getActivity());
                                    break;
                                case R.id.action_play_random:
                                    playlist.StartPlayPlaylist(true);
                                    Utils.SendGoogleEvent("", "Local Playlist", "Shuffle Play click from dropdown menu", "", getActivity());
                                    break;
                                case R.id.action_edit: {
                                    LocalPlaylistRenameDialog dialog = LocalPlaylistRenameDialog.newInstance(playlist, new Runnable() {
                                        @Override
                                        public void run() {
                                            // After a rename the playlist is fetched again by id
                                            // so that the title shows the new name.
                                            playlist = LocalPlaylist.GetPlaylistById(playlistId);

                                            titleView.setText(playlist.getName());
                                        }
                                    });

                                    dialog.Build(getActivity());
                                    break;
                                }
                                case R.id.action_delete: {
                                    LocalPlaylistDeleteDialog dialog = LocalPlaylistDeleteDialog.newInstance(playlist);
                                    dialog.Build(getActivity()).show();
                                    break;
                                }
                            }
                            // Returns false for every item.
                            return false;
                        }

                    });
                    popup.show();
                }
            });

            // Stored in fields because applyImageFrameFix reads centerImage.
            mainImage = (ImageView) headerView.findViewById(R.id.playlist_header_main_image);
            centerImage = (ImageView) headerView.findViewById(R.id.centerImage);

            updateSummaryView(headerView);

            // Both images are given an empty source, so the named default assets are shown.
            imageLoader.DisplayLocalBluredImage("", mainImage, "cover_blur_default.jpg");
            imageLoader.DisplayImage("", centerImage, "placeholder_bw_256.png");

            applyImageFrameFix(headerView);
            titleView.setText(playlist.getName());

            // The sticky plugin is applied only while the list has no header. If it throws, it is
            // tried once more after 500 ms with the same check.
            try {
                if (localSongsListView.getHeaderViewsCount() == 0) {
                    applyHeaderAnimationPlugin(localSongsListView, headerView);
                }
            } catch (Exception e) {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (localSongsListView.getHeaderViewsCount() == 0) {
                            applyHeaderAnimationPlugin(localSongsListView, headerView);
                        }

                        // remove all callbacks before exit
                        handler.removeCallbacksAndMessages(null);
                    }
                }, 500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void applyImageFrameFix(View headerView) {
        FrameLayout imageFrame = (FrameLayout) headerView.findViewById(R.id.playlist_header_main_image_layout);
        ViewGroup.LayoutParams params = imageFrame.getLayoutParams();
        // The frame height is 0.785 of the screen width: 1080 px gives 847 px after the cast drops
        // the fraction.
        params.height = (int) ((float) Utils.GetScreenWidthOnPx(getActivity().getWindowManager()) * 0.785f);
        imageFrame.setLayoutParams(params);

        FrameLayout.LayoutParams centerParams = new FrameLayout.LayoutParams(centerImage.getLayoutParams());
        // The center image is a square, 110 dp smaller than the frame, with a top margin of a
        // third of that gap. At 3 px per dp: padding 330, frame 847, side 517, margin 110.
        int padding = (int) Utils.ConvertDpToPixel(110, getContext());
        centerParams.height = params.height - padding;
        centerParams.width = centerParams.height;
        centerParams.gravity = Gravity.CENTER_HORIZONTAL;
        centerParams.setMargins(0, padding / 3, 0, 0);
        centerImage.setLayoutParams(centerParams);
    }

    private void registerReceivers() {
        // Local broadcasts only; the action strings must match the ones the senders use.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(playStateChanged, new IntentFilter("play_state_changed"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(closePlayerActionOccurred, new IntentFilter("close_player_action_occurred"));
    }

    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(playStateChanged);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(closePlayerActionOccurred);
    }

    private BroadcastReceiver closePlayerActionOccurred = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A closed player only needs the list refreshed, without scrolling.
            reloadDataOnResume(false);
        }
    };

    private BroadcastReceiver playStateChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Before an adapter exists there is nothing to refresh. Otherwise the data is
                // reloaded, the adapter updated and the header summary redrawn; any exception is
                // only logged.
                if (songAdt != null) {
                    fillPlaylistData();
                    songAdt.notifyDataSetChanged(playListData);
                    updateSummaryView(getActivity().findViewById(R.id.local_playlist_header));
                }
            } catch (Exception e) {
                Log.e("SETLISTADAPTER", e.toString());
            }
        }
    };

    private void createAdaptersWithAds() {
        // Starts with an empty list; the real songs arrive later through notifyDataSetChanged in
        // reloadDataOnResume. It must exist before createNativeAdRequest wraps it.
        songAdt = new SongAdapter(mContext, new PlayListData(new ArrayList<Song>(), "", playlistId), false, false);
        createNativeAdRequest();

        RequestParameters mRequestParameters = new RequestParameters.Builder()
                .build();
        String nativeAdvertiserId = DataHolder.GetNativeAdvertiserId(getContext());
        // With an empty advertiser id no ads are requested, but the wrapping adapter is still what
        // the list shows.
        if(!nativeAdvertiserId.isEmpty()) {
            mAdAdapter.loadAds(nativeAdvertiserId, mRequestParameters);
        }
    }

    private void createNativeAdRequest() {
        // Maps the fields of the native ad layout to the views that show an ad's icon, title,
        // text, sponsored label and call to action.
        ViewBinder songViewBinder = new ViewBinder.Builder(R.layout.native_ad_layout_song)
                .iconImageId(R.id.native_ad_icon_image)
                .titleId(R.id.native_ad_title)
                .textId(R.id.native_ad_text)
                .addExtra("sponsoredtext", R.id.sponsored_text)
                .callToActionId(R.id.call_to_action_id)
                .build();
        MoPubStaticNativeAdRenderer mMoPubStaticNativeAdRenderer = new MoPubStaticNativeAdRenderer(songViewBinder);
        // Ad slots are placed by positions from the MoPub server rather than fixed in code.
        MoPubNativeAdPositioning.MoPubServerPositioning mMoPubServerPositioning = new MoPubNativeAdPositioning.MoPubServerPositioning();
        // The ad adapter wraps songAdt, so replacing songAdt later does not change what it wraps.
        mAdAdapter = new MoPubAdAdapter(getActivity(), songAdt, mMoPubServerPositioning);
        mAdAdapter.registerAdRenderer(mMoPubStaticNativeAdRenderer);
    }

    /**
     * Builds text such as "1 Track, " or "12 Tracks, " followed by the total duration; the count
     * comes from playlist but the duration from songs.
     */
    private void updateSummaryView(View headerView) {
        if (headerView != null) {
            TextView summaryView = (TextView) headerView.findViewById(R.id.playlist_header_summary);
            String summary = "";

            long totalSongs = playlist.getTotalSongs();
            summary = totalSongs == 1 ?
                    mContext.getResources().getString(R.string.PlayListOption_1Track) + ", " :
                    String.valueOf(totalSongs) + " " + mContext.getResources().getString(R.string.PlayListOption_Tracks) + ", ";

            summary += LocalPlaylist.GetTotalDurationString(songs);

            summaryView.setText(summary);
        }
    }

    private void reloadDataOnResume(boolean scrollToCurrent) {
        // Data is reloaded first; the steps after it need the fragment attached.
        fillPlaylistData();

        if(isDetached()) {
            return;
        }

        songAdt.notifyDataSetChanged(playListData);

        // Scrolling only happens when it was requested and the fragment is visible.
        if(!isVisible() || !scrollToCurrent) {
            return;
        }

        // Each object the scroll reads must be present.
        if (localSongsListView == null || DataHolder.getPlayListData() == null || DataHolder.getMusicService() == null || DataHolder.getCurrentlyPlayed() == null) {
            return;
        }

        // Scrolls only when the service's current list is this playlist; ids are compared as Long
        // values.
        if (!playlistId.equals(DataHolder.getPlayListData().playLisId)) {
            return;
        }


        try {
            if(mAdAdapter != null) {
                // Posted so it runs after the list has laid out the new data. getAdjustedPosition
                // maps a song adapter position to the list position with ad rows counted, and one
                // is taken off because song positions are one-based.
                localSongsListView.post(new Runnable() {
                    @Override
                    public void run() {
                        localSongsListView.setSelectionFromTop(mAdAdapter.getAdjustedPosition(DataHolder.getCurrentlyPlayed().getPosition()) - 1, 0);
                    }
                });
            } else {
                localSongsListView.post(new Runnable() {
                    @Override
                    public void run() {
                        localSongsListView.setSelectionFromTop(DataHolder.getCurrentlyPlayed().getPosition() - 1, 0);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fillPlaylistData() {

        // The default title is used when no playlist id is set.
        String playlistTitle = getString(R.string.MyMusic);
        if (playlistId > 0) {
            playlist = LocalPlaylist.GetPlaylistById(playlistId);
            // If no playlist exists for the id, the host activity is finished, and playListData
            // keeps its old value.
            if(playlist == null) {
                if(getActivity() == null) {
                    return;
                } else {
                    getActivity().finish();
                    return;
                }
            }
            playlistTitle = playlist.getName();
            songs = LocalPlaylist.GetSongsByPlaylistId(playlistId);
        } else {
            songs = LocalPlaylist.GetListOfSongs();
        }

        // playListData is rebuilt on every call, so readers see the latest songs.
        playListData = new PlayListData(songs, playlistTitle, playlistId);

        // An audio intent with data names a song to start: by media id for a media-store path, or
        // otherwise by file path.
        Intent startedIntent = getActivity().getIntent();
        if (startedIntent != null && startedIntent.getType() != null && startedIntent.getType().contains("audio") && startedIntent.getData() != null) {
            try {
                String path = startedIntent.getData().getPath();

                // The same path as last time returns at once, so resumes and broadcasts do not
                // restart the song.
                if(!externalPath.equals(path)) {
                    externalPath = path;
                } else {
                    return;
                }

                // For "/external/audio/media/42" the id 42 is looked up; text that is not a number
                // makes Long.valueOf throw, which the catch below prints.
                if (externalPath.contains("/external/audio/media/")) {
                    String songIdString = externalPath.replace("/external/audio/media/", "");
                    for (Song iSong : songs) {
                        if (iSong.getId().equals(Long.valueOf(songIdString))) {
                            // The song is picked only if the service exists, and it is marked as
                            // currently played first.
                            DataHolder.setPlayListData(playListData);
                            if (DataHolder.getMusicService() != null) {
                                DataHolder.setCurrentlyPlayed(iSong);
                                DataHolder.getMusicService().SongPicked(iSong.getPosition() - 1);
                            }
                            return;
                        }
                    }
                    // A media path with no matching id stops here, without matching by file path.
                    return;
                }

                // Other paths are matched against each song's file path, and the first match is
                // picked.
                for (Song iSong : songs) {
                    if (iSong.getPath().equals(externalPath)) {
                        DataHolder.setPlayListData(playListData);
                        if (DataHolder.getMusicService() != null) {
                            DataHolder.setCurrentlyPlayed(iSong);
                            DataHolder.getMusicService().SongPicked(iSong.getPosition() - 1);
                        }
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
