/*
 * Shows the user's local playlists as rows with a name, an artwork image and a track count. A
 * cover tap, or the play and shuffle choices in the row's popup, go through playAll, which can
 * send an event, starts playback and opens the playlist's songs screen. The popup menu resource
 * depends on whether the playlist has songs, and it also offers rename and delete dialogs. Rows
 * are recycled with a view holder stored under a tag, and listeners are set again on each bind so
 * they act on the current playlist.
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
import com.belbefen.music.playrv2.Dialogs.LocalPlaylistDeleteDialog;
import com.belbefen.music.playrv2.Dialogs.LocalPlaylistRenameDialog;
import com.belbefen.music.playrv2.Entities.LocalPlaylist;
import com.belbefen.music.playrv2.R;
import com.belbefen.music.playrv2.ViewHolders.VeiwHolders;
import com.belbefen.music.playrv2.lazylist.ImageLoader;

import java.util.List;

public class LocalPlaylistAdapter extends BaseAdapter {

    private List<LocalPlaylist> playlists;
    private LayoutInflater playListInf;
    private ImageLoader imageLoader;
    private Context context;

    public LocalPlaylistAdapter(Context context, List<LocalPlaylist> playlists){

        this.playlists = playlists;
        playListInf = LayoutInflater.from(context);
        this.imageLoader = new ImageLoader(context);
        this.context = context;
    }

    /**
     * isRandom goes straight to StartPlayPlaylist and also picks which event name is sent. The
     * third flag controls whether an event is sent at all; the cover click passes false and sends
     * its own event.
     */
    private void playAll(LocalPlaylist playlist, boolean isRandom, boolean allowSendGoogleEvent){
        if(allowSendGoogleEvent) {
            if(isRandom)
                Utils.SendGoogleEvent("", "Local Playlist", "Shuffle Play click from playlist row", "", this.context);
            else
                Utils.SendGoogleEvent("", "Local Playlist", "Play All click from  playlist row", "", this.context);
        }
        playlist.StartPlayPlaylist(isRandom);
        UIManager.OpenLocalPlaylistSongsActivity(this.context, playlist.getPlaylistId());
    }

    /**
     * The list is replaced before the refresh, so getCount and getView read the new list when the
     * view redraws.
     */
    public void NotifyDataSetChanged(List<LocalPlaylist> newPlaylists){
        this.playlists = newPlaylists;
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playlists.size();
    }

    @Override
    public Object getItem(int arg0) {
        return playlists.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        // Row ids are playlist ids, so a row stays identified by its playlist whatever its
        // position.
        return playlists.get(arg0).getPlaylistId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VeiwHolders.ViewHolderLocalAlbums holder;

        final LocalPlaylist playlist = playlists.get(position);
        View playlistLay;
        if (convertView == null){
            playlistLay = playListInf.inflate
                    (R.layout.user_playlists_row_item, parent, false);
            holder = new VeiwHolders.ViewHolderLocalAlbums();
            holder.position = position;
            holder.mainImage = (ImageView)playlistLay.findViewById(R.id.play_list_artwork_image);
            holder.albumName = (TextView)playlistLay.findViewById(R.id.play_list_name);
            holder.rowActionButton = (ImageView)playlistLay.findViewById(R.id.rowActionButton);

            holder.totalTracksView = (TextView)playlistLay.findViewById(R.id.system_playlist_total_tracks);
            holder.playAllViewImage = (ImageView)playlistLay.findViewById(R.id.play_all_image_view);

            // These tags are set only when the row is first inflated. When a row is reused, only
            // the holder tag is read back.
            playlistLay.setTag(R.string.position_pl, position);
            playlistLay.setTag(R.string.playlist_id, playlist.getPlaylistId());
            playlistLay.setTag(R.string.holder_pl, holder);

            if (this.context != null) {
                try {
                    TypedValue outValue = new TypedValue();
                    this.context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                    playlistLay.setBackgroundResource(outValue.resourceId);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        else {
            playlistLay = convertView;
            // The holder was stored when the row was inflated, so every view lookup happens once
            // per row and not once per bind.
            holder = (VeiwHolders.ViewHolderLocalAlbums) playlistLay.getTag(R.string.holder_pl);
        }

        // Set on every bind because a recycled row's holder would otherwise still point at the
        // playlist it showed before.
        holder.playAllViewImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playAll(playlist, false, false);
                Utils.SendGoogleEvent("", "Local Playlist", "Play All playlist cover image", "", context);
            }
        });

        final View rowView = playlistLay;
        holder.rowActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(rowView.getContext(), view);
                MenuInflater popupMenuInflater = popup.getMenuInflater();
                // A playlist with at least one song gets menu_local_playlist; a playlist with zero
                // songs gets the empty variant.
                popupMenuInflater.inflate((playlist.getTotalSongs() > 0)? R.menu.menu_local_playlist : R.menu.menu_local_playlist_empty, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()){
                            case R.id.action_play:
                                playAll(playlist, false, true);
                                break;
                            case R.id.action_play_random:
                                playAll(playlist, true, true);
                                break;
                            case R.id.action_edit:
                                LocalPlaylistRenameDialog.newInstance(playlist, null).Build(context);
                                break;
                            case R.id.action_delete:
                                // The delete dialog is built for this playlist and shown at once.
                                LocalPlaylistDeleteDialog.newInstance(playlist).Build(context).show();
                                break;
                        }
                        // Returning false reports the click as not consumed to the popup.
                        return false;
                    }
                });

                popup.show();
            }
        });

        holder.albumName.setText(playlist.getName());
        this.imageLoader.DisplayImage("", holder.mainImage);

        long totalTracks = playlist.getTotalSongs();
        String totalTracksString;
        // Zero and one use their own strings; any other count puts the number before the tracks
        // label, so 7 gives "7 " and then the label.
        if (totalTracks == 0){
            totalTracksString = context.getString(R.string.PlayListOption_NoTracks);
        }
        else if (totalTracks == 1){
            totalTracksString = context.getString(R.string.PlayListOption_1Track);
        }
        else{
            totalTracksString = String.valueOf(totalTracks) + " " + context.getString(R.string.PlayListOption_Tracks);
        }
        holder.totalTracksView.setText(totalTracksString);
        return playlistLay;
    }
}
