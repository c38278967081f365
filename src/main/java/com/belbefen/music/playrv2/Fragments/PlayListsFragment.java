/*
 * Shows the user's playlists in a drag-sort list. getNewDslvFragment sets the drag mode fields,
 * which onCreateView reads when it inflates the list and attaches a controller built from them.
 * onActivityCreated wires item clicks, drops and removals, registers two local receivers,
 * "close_player_action_occurred" and "refresh_playlists", and loads the list; onDestroyView
 * unregisters both. Every reload goes through setListAdapter. It re-reads the playlists from
 * PlayList, drops the title header when playlists exist and the user is authorized, and otherwise
 * clears the adapter and toggles the no-items view. It then creates or notifies the adapter. A
 * drop reorders the playlists through PlayList.changeIndex and reloads.
 */
package com.belbefen.music.playrv2.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.belbefen.music.playrv2.Adapters.PlayListAdapter;
import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.Common.UIManager;
import com.belbefen.music.playrv2.Common.Utils;
import com.belbefen.music.playrv2.Dialogs.UserPlaylistDeleteDialog;
import com.belbefen.music.playrv2.Entities.PlayList;
import com.belbefen.music.playrv2.R;

import java.util.List;

public class PlayListsFragment extends ListFragment {

    // DSLV fields
    public boolean dragEnabled, sortEnabled, removeEnabled;
    private DragSortListView mDslv;
    private DragSortController mController;

    public int removeMode;
    public int dragStartMode;

    /**
     * This is replaced on every setListAdapter call, and the click and remove handlers index into
     * it, so their positions refer to the latest load.
     */
    private List<PlayList> playLists;

    // Playlists adapter
    private PlayListAdapter playListAdapterAdt;

    //// ////// //// ////// //// ////// //// ////// ////// //// ////// ////// //// ////// ////// ////// ////// //// ////// ////// //// ////// //// ////// ////// //// //// ////////////////
    /// BROADCAST RECEIVERS

    private BroadcastReceiver refreshPlaylists = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            // A failed reload is only logged, so a broadcast arriving while the list view is
            // unavailable does not crash the app.
            try {setListAdapter();} catch(Exception ex){Log.e("SETLISTADAPTER", ex.toString());}
        }
    };

    private BroadcastReceiver closePlayerActionOccurred = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            try {setListAdapter();} catch(Exception ex){Log.e("SETLISTADAPTER", ex.toString());}
        }
    };

    //// ////// //// ////// //// ////// //// ////// ////// //// ////// ////// //// ////// ////// ////// ////// //// ////// ////// //// ////// //// ////// ////// //// //// ////////////////
    /// DSLV LISTENERS

    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // Dropping an item back on its own position changes nothing, so no reorder or reload
            // happens.
            if (from != to) {
                // Change items postion
                PlayList.changeIndex(from + 0, to + 0);

                // The list is rebuilt from PlayList after the move, so the rows show the stored
                // order rather than a local rearrangement.
                setListAdapter();
            }
        }
    };

    private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {
            // A removal gesture does not delete anything here; it opens a confirmation dialog
            // carrying the playlist and its position.
            UserPlaylistDeleteDialog.newInstance(playLists.get(which), which).Build(getActivity()).show();
        }
    };

    //// ////// //// ////// //// ////// //// ////// ////// //// ////// ////// //// ////// ////// ////// ////// //// ////// ////// //// ////// //// ////// ////// //// //// ////////////////
    /// CONSTRUCTOR

    public PlayListsFragment() {}

    //// ////// //// ////// //// ////// //// ////// ////// //// ////// ////// //// ////// ////// ////// ////// //// ////// ////// //// ////// //// ////// ////// //// //// ////////////////
    /// STATIC

    // Get class fragment with drag and drop settings
    public static Fragment getNewDslvFragment() {

        // The mode values are set after construction and before the view is built, because
        // buildController reads them in onCreateView. They live in plain fields, not in the
        // arguments bundle.
        PlayListsFragment frag = newInstance();

        // Set common attributes
        frag.removeMode = DragSortController.FLING_REMOVE;
        // With these values, dragging, sorting and removal all start switched off.
        frag.removeEnabled = false;
        frag.dragStartMode = DragSortController.ON_DRAG;
        frag.sortEnabled = false;
        frag.dragEnabled = false;

        return frag;
    }

    public static PlayListsFragment newInstance() {
        PlayListsFragment fragment = new PlayListsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    //// ////// //// ////// //// ////// //// ////// ////// //// ////// ////// //// ////// ////// ////// ////// //// ////// ////// //// ////// //// ////// ////// //// //// ////////////////
    /// OVERRIDE

    public DragSortController buildController(DragSortListView dslv) {
        // Removal is switched off here directly rather than from removeEnabled. Sorting, drag
        // start and remove mode do come from the fields set by getNewDslvFragment.
        DragSortController controller = new DragSortController(dslv);
        controller.setDragHandleId(R.id.drag_handle);
        controller.setClickRemoveId(R.id.click_remove);
        controller.setRemoveEnabled(false);
        controller.setSortEnabled(sortEnabled);
        controller.setDragInitMode(dragStartMode);
        controller.setRemoveMode(removeMode);
        return controller;
    }

    // Layout for the dslv
    protected int getLayout() {
        // The layout root must be a DragSortListView, since onCreateView casts the inflated view
        // to that type.
        return R.layout.dslv_fragment_main;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Get dslv
        mDslv = (DragSortListView) getListView();

        mDslv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Open tracks activity
                PlayListsFragment.this.openTracksActivity(playLists.get(position - mDslv.getHeaderViewsCount()).getId(), false);
            }

        });

        // Both listeners replace the library's default handling of drops and removals with the
        // handlers above.
        mDslv.setDropListener(onDrop);
        mDslv.setRemoveListener(onRemove);

        // Register close player occurred action broadcast receiver//listener
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(closePlayerActionOccurred, new IntentFilter("close_player_action_occurred"));

        // Register refresh playlists action broadcast receiver//listener
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshPlaylists, new IntentFilter("refresh_playlists"));

        // Load the list items
        setListAdapter();

        // If there are no user lists - open create playlist dialog
        if(PlayList.CountUserPlaylists() == 0 && DataHolder.getAuthService().isAuthorized()) {
            // Show create playlist
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    UIManager.OpenCreatePlaylistDialog(getActivity(),null);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        /// Apply custom controller
        mDslv = (DragSortListView) inflater.inflate(getLayout(), container, false);
        // The controller is built here, so removeMode, dragStartMode and sortEnabled must be set
        // before the view is created.
        mController = buildController(mDslv);

        // One controller acts both as the float view manager and as the touch listener; the list
        // needs both to detect and draw drags.
        mDslv.setFloatViewManager(mController);
        mDslv.setOnTouchListener(mController);
        mDslv.setDragEnabled(dragEnabled);

        return mDslv;
    }

    @Override
    public void onDestroyView() {
        // Unregistering here pairs with the registration in onActivityCreated, so no receiver
        // reaches a list whose view is gone.
        super.onDestroyView();

        // Unregister close player occurred action broadcast receiver//listener
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(closePlayerActionOccurred);

        // Unregister refresh playlists action broadcast receiver//listener
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshPlaylists);

        // Remove unoccupied images from cache
        if (playListAdapterAdt != null)
            playListAdapterAdt.ClearImageLoaderCache();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    //// ////// //// ////// //// ////// //// ////// ////// //// ////// ////// //// ////// ////// ////// ////// //// ////// ////// //// ////// //// ////// ////// //// //// ////////////////
    /// METHODS

    public void openTracksActivity(long playlistId, boolean play){
        // play is passed through to UIManager.OpenTracksList; the item click passes false.
        UIManager.OpenTracksList(getActivity(), play, playlistId);
    }

    /**
     * This overload takes no arguments and is separate from ListFragment's
     * setListAdapter(ListAdapter), which it calls.
     */
    public void setListAdapter() {

        // Get all user playlists
        playLists = PlayList.GetAllUserPlaylistsByPositionDesc();
        // With playlists present and the user authorized, the title header is removed. In every
        // other case the adapter is cleared, so a new one is built below; for example, a
        // signed-out user with two playlists gets a fresh adapter and the no-items view is hidden.
        if(playLists.size() != 0 && DataHolder.getAuthService().isAuthorized()) {

            View titleLayout = getListView().findViewById(R.id.playlist_title_layout);
            getListView().removeHeaderView(titleLayout);
        } else {

            // Clear adapter
            this.setListAdapter(playListAdapterAdt = null);

            // Display or hide custom no-items view layout
            Utils.AddNoItemsToShowView(getActivity(), getListView(), (playLists.size() == 0));
        }

        // Adapter is null
        if (playListAdapterAdt == null) {
            // Set adapter
            playListAdapterAdt = new PlayListAdapter(getActivity(), playLists, this);
            // The adapter receives the fragment itself as well as the current playlist list.
            this.setListAdapter(playListAdapterAdt);
        } else {
            // Notify adapter
            playListAdapterAdt.notifyDataSetChanged();
        }
    }
}
