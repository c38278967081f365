/*
 * Binds a list of PlayList entities to rows in an AdapterView, reusing each row's views through a
 * holder stored as a view tag. Each bound row gets a play-all button and an overflow button. The
 * overflow button's popup menu can play, shuffle, rename, open search or delete. Both play paths
 * go through playAll, which sends an event, starts playback and asks the owning PlayListsFragment
 * to open the tracks screen. notifyDataSetChanged re-reads the whole list from
 * PlayList.GetAllUserPlaylistsByPositionDesc before redrawing, so the list given to the
 * constructor is replaced on the first refresh.
 */
package com.belbefen.music.playrv2.Adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belbefen.music.playrv2.Common.UIManager;
import com.belbefen.music.playrv2.Common.Utils;
import com.belbefen.music.playrv2.Dialogs.RenamePlaylistDialog;
import com.belbefen.music.playrv2.Dialogs.UserPlaylistDeleteDialog;
import com.belbefen.music.playrv2.Entities.PlayList;
import com.belbefen.music.playrv2.Fragments.PlayListsFragment;
import com.belbefen.music.playrv2.R;
import com.belbefen.music.playrv2.ViewHolders.VeiwHolders;
import com.belbefen.music.playrv2.lazylist.ImageLoader;

import java.util.List;

public class PlayListAdapter extends BaseAdapter {

    /**
     * Backing rows. notifyDataSetChanged replaces this reference, so after a refresh, later edits
     * to the list the constructor received no longer show.
     */
    private List<PlayList> playLists;
    private LayoutInflater playListInf;
    private Context context;
    private ImageLoader imageLoader;
    /**
     * Hosting fragment: supplies the activity for the rename dialog and opens the tracks screen
     * after playAll.
     */
    private PlayListsFragment caller;

    //constructor
    public PlayListAdapter(Context context, List<PlayList> playLists, PlayListsFragment caller){
        this.playLists = playLists;
        this.playListInf = LayoutInflater.from(context);
        this.imageLoader = new ImageLoader(context);
        this.context = context;
        this.caller = caller;
    }

    /**
     * Lets the owner drop artwork cached by this adapter's ImageLoader; it only delegates to
     * clearCache.
     */
    public void ClearImageLoaderCache()
    {
        imageLoader.clearCache();
    }

    @Override
    public int getCount() {
        return playLists.size();
    }

    @Override
    public Object getItem(int i) {
        return playLists.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row ids are the playlists' own ids, not their positions.
        return playLists.get(i).getId();
    }

    @Override
    public View getView(final int playListPosition, View convertView, ViewGroup parent) {

        VeiwHolders.ViewHolderUserPlaylist holderUserPlaylist;

        // Get values of the component
        if (convertView == null) {
            // attachToRoot is false because the AdapterView attaches the returned row itself.
            convertView = playListInf.inflate(R.layout.user_playlists_row_item, parent, false);
            holderUserPlaylist = new VeiwHolders.ViewHolderUserPlaylist();
            holderUserPlaylist.position = playListPosition;
            holderUserPlaylist.mainImage = (ImageView) convertView.findViewById(R.id.play_list_artwork_image);
            holderUserPlaylist.playlistName = (TextView) convertView.findViewById(R.id.play_list_name);
            holderUserPlaylist.rowActionButton = (ImageView) convertView.findViewById(R.id.rowActionButton);
            holderUserPlaylist.totalTracksView = (TextView) convertView.findViewById(R.id.system_playlist_total_tracks);
            holderUserPlaylist.playAllViewImage = (ImageView) convertView.findViewById(R.id.play_all_image_view);

            // Put tags into convert view
            convertView.setTag(R.string.position_pl, playListPosition);
            convertView.setTag(R.string.holder_pl, holderUserPlaylist);

            // Set Background Ripple Effect
            if (context != null) {
                try {
                    TypedValue outValue = new TypedValue();
                    // Resolves the theme's selectableItemBackground so rows show press feedback; a
                    // failure is printed and the row keeps its layout background.
                    context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                    convertView.setBackgroundResource(outValue.resourceId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // A recycled row already has its holder, so no view lookups are repeated.
            holderUserPlaylist = (VeiwHolders.ViewHolderUserPlaylist) convertView.getTag(R.string.holder_pl);
        }
        // Listeners are set on every bind, not only when the row is created, because a recycled
        // row may now show another playlist; each closure captures this bind's pl and position.
        final PlayList pl = playLists.get(playListPosition);

        holderUserPlaylist.playAllViewImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playAll(pl, false);
            }
        });

        final View playListLay = convertView;
        holderUserPlaylist.rowActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(playListLay.getContext(), v);
                MenuInflater inflater = popupMenu.getMenuInflater();

                // A playlist with no songs gets the reduced menu: totalSongs() of 0 picks
                // menu_play_list_empty, and 3 picks menu_play_list.
                inflater.inflate(((pl.totalSongs() > 0) ? R.menu.menu_play_list : R.menu.menu_play_list_empty), popupMenu.getMenu());

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        switch (item.getItemId()) {
                            case R.id.action_play:
                                playAll(pl, false);
                                break;
                            case R.id.action_play_random:
                                playAll(pl, true);
                                break;
                            case R.id.action_edit:
                                RenamePlaylistDialog dialog = RenamePlaylistDialog.newInstance(pl);
                                dialog.Build(caller.getActivity()).show();
                                break;
                            case R.id.action_search:
                                UIManager.OpenSearchActivity(context);
                                break;
                            case R.id.action_delete:
                                // The delete dialog receives the position as it was when this row
                                // was last bound.
                                UserPlaylistDeleteDialog deleteDialog = UserPlaylistDeleteDialog.newInstance(pl, playListPosition);
                                deleteDialog.Build(context).show();
                                break;
                        }

                        return false;
                    }
                });

                popupMenu.show();
            }
        });

        holderUserPlaylist.playlistName.setText(pl.getName());

        String imageUrl = pl.getCoverUrl();
        // Load errors, including OutOfMemoryError while decoding, are printed so one bad cover
        // does not stop the rest of the row from binding.
        try {
            imageLoader.DisplayImage(imageUrl, holderUserPlaylist.mainImage);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        }

        //Get total number of tracks and set as Text
        long totalTracks = pl.totalSongs();
        String totalSongsStr = "";
        // Label rule: 0 gives the no-tracks string, 1 gives the single-track string, and anything
        // else gives the count, a space and the plural word, e.g. 12 yields "12 " followed by
        // PlayListOption_Tracks.
        if (totalTracks == 0) {
            totalSongsStr = context.getString(R.string.PlayListOption_NoTracks);
        } else if (totalTracks == 1) {
            totalSongsStr = context.getString(R.string.PlayListOption_1Track);
        } else {
            totalSongsStr = String.valueOf(totalTracks) + " " + context.getString(R.string.PlayListOption_Tracks);
        }

        holderUserPlaylist.totalTracksView.setText(totalSongsStr);
        //return the view
        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        // Reloads from storage before notifying, so rows always show the descending-position order
        // that this query returns.
        playLists = PlayList.GetAllUserPlaylistsByPositionDesc();
        super.notifyDataSetChanged();
    }

    /**
     * Shared by the play button and the menu; isRandom chooses shuffle over ordered play, and both
     * cases open the tracks screen afterwards.
     */
    private void playAll(PlayList playList, boolean isRandom) {

        // The event label is chosen by isRandom: true sends the "Shuffle Play" label, false sends
        // the "Play All" label.
        if (isRandom) {
            Utils.SendGoogleEvent("", "User Playlist", "Shuffle Play click from playlist row", "", context);
        } else {
            Utils.SendGoogleEvent("", "User Playlist", "Play All click from playlist row", "", context);
        }

        //start playing the playlist
        playList.StartPlayPlaylist(isRandom);
        //open the playlist's tracks screen
        caller.openTracksActivity(playList.getId(), false);
    }
}
