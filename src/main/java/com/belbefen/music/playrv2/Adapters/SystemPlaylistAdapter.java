/*
 * Backs a list of system playlists, optionally preceded by a single ad row at position 0.
 * getCount, getItem, getItemId and getView share the isCustomAdEnabled shift, so list position p
 * maps to playLists index p-1 when the ad row is on. getView binds each playlist row through a
 * cached view holder and wires a play-all cover button and a popup menu whose choices play,
 * shuffle, like or unlike, remove or share the playlist. Playback goes through playAll, which
 * stores the playlist locally if it is not stored yet, starts it and opens the tracks screen. List
 * edits go through notifyDataSetChanged(List), which swaps the backing list before redrawing.
 */
package com.belbefen.music.playrv2.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.Common.Enums;
import com.belbefen.music.playrv2.Common.UIManager;
import com.belbefen.music.playrv2.Common.Utils;
import com.belbefen.music.playrv2.Entities.SyncAction;
import com.belbefen.music.playrv2.Entities.SystemPlayList;
import com.belbefen.music.playrv2.NewDrawerActivity;
import com.belbefen.music.playrv2.R;
import com.belbefen.music.playrv2.Runnable.ShareRunnable;
import com.belbefen.music.playrv2.SearchActivity;
import com.belbefen.music.playrv2.UserPlayListsActivity;
import com.belbefen.music.playrv2.ViewHolders.VeiwHolders;
import com.belbefen.music.playrv2.lazylist.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SystemPlaylistAdapter extends BaseAdapter {

    /**
     * Backing list; it is replaced wholesale by notifyDataSetChanged(List) and edited in place by
     * the like and remove menu actions.
     */
    private ArrayList< SystemPlayList > playLists;
    private LayoutInflater playListInf;
    private Context         context;
    private ImageLoader     imageLoader;
    /**
     * When true, an extra ad row sits at position 0 and every playlist row is one position lower
     * than its index here.
     */
    private boolean         isCustomAdEnabled = false;
    /**
     * Chooses the popup menu: LIKE lists get a remove item (id 4) instead of the like/unlike
     * toggle (id 3).
     */
    private Enums.SystemPlaylistFromType type;

    public SystemPlaylistAdapter(Context context, ArrayList< SystemPlayList > systemPlayLists, Enums.SystemPlaylistFromType type) {

        init(context, systemPlayLists, type);

    }

    /**
     * Sets the ad flag before init so the flag is already in place when the list is first queried.
     */
    public SystemPlaylistAdapter(Context context, ArrayList< SystemPlayList > systemPlayLists, Enums.SystemPlaylistFromType type, boolean isCustomAdEnabled) {
        this.isCustomAdEnabled = isCustomAdEnabled;
        init(context, systemPlayLists, type);

    }

    /**
     * Shared by both constructors; each adapter owns its own ImageLoader, whose cache
     * ClearImagesCache empties.
     */
    private void init(Context context, ArrayList< SystemPlayList > systemPlayLists, Enums.SystemPlaylistFromType type) {
        playLists = systemPlayLists;
        playListInf = LayoutInflater.from(context);
        this.context = context;
        this.imageLoader = new ImageLoader(this.context);
        this.type = type;
    }

    public void ClearImagesCache() { this.imageLoader.clearCache(); }

    /**
     * Playlist count plus one for the ad row, e.g. 5 playlists with the ad on gives 6.
     */
    public int getCount() {
        int size = playLists.size();
        if (isCustomAdEnabled) {
            size += 1;
        }
        return size;
    }

    public Object getItem(int arg0) {
        // Null for the ad row or for a position one past the last playlist. Other positions index
        // playLists one lower with the ad row, as getView does.
        if ((isCustomAdEnabled && arg0 == 0) || playLists.size() == (isCustomAdEnabled ? arg0 - 1 : arg0)) {
            return null;
        }
        return playLists.get(isCustomAdEnabled ? arg0 - 1 : arg0);
    }

    public long getItemId(int arg0) {
        // Same position mapping as getItem; the ad row and the row past the end report id -1
        // instead of a playlist id.
        if ((isCustomAdEnabled && arg0 == 0) || playLists.size() == (isCustomAdEnabled ? arg0 - 1 : arg0)) {
            return -1;
        }
        return playLists.get(isCustomAdEnabled ? arg0 - 1 : arg0).getId();
    }

    public View getView(int position, View convertView, final ViewGroup parent) {

        // The ad row is filled in only when a fresh view is inflated; a reused ad view keeps the
        // search term it was given then.
        if (isCustomAdEnabled && position == 0) {
            // The holder_type tag tells ad views from playlist views, so a recycled view of the
            // other kind is inflated anew instead of reused.
            if (convertView == null || convertView.getTag(R.string.holder_type) != "ad") {
                convertView = playListInf.inflate(R.layout.custom_ad_layout_playlist, parent, false);
                convertView.setTag(R.string.holder_type, "ad");
                ImageView imageView = (ImageView) convertView.findViewById(R.id.native_ad_icon_image);
                imageLoader.DisplayImage("", imageView);

                TextView adCallToAction = (TextView) convertView.findViewById(R.id.call_to_action_id);
                adCallToAction.setText("[ad]");

                TextView adTitle = (TextView) convertView.findViewById(R.id.native_ad_title);
                // The ad title shows the last search term, capitalized, and the raw term is also
                // kept on the view under holder_search_term.
                String lastSearchedTerm = DataHolder.GetLastSearchedTerm(convertView.getContext());
                adTitle.setText(Utils.CapitalizeString(lastSearchedTerm));
                convertView.setTag(R.string.holder_search_term, lastSearchedTerm);
            }
        } else {
            // The ad row occupies position 0, so playlist rows are shifted by one
            if (isCustomAdEnabled) {
                position--;
            }

            VeiwHolders.ViewHolderSystemPlaylist holder;

            // A new row view gets a fresh holder with all child views looked up once; a reused
            // playlist view takes its holder back from the holder_pl tag.
            if (convertView == null || convertView.getTag(R.string.holder_type) != "playlist") {
                convertView = playListInf.inflate
                (R.layout.system_playlists_row_item, parent, false);
                holder = new VeiwHolders.ViewHolderSystemPlaylist();
                // Holds the position at the time the row was created; it is not updated when the
                // view is reused.
                holder.position = position;
                holder.mainImage = (ImageView) convertView.findViewById(R.id.system_playlist_image);
                holder.rowActionButton = (ImageView) convertView.findViewById(R.id.system_playlist_rowActionButton);
                holder.playlistName = (TextView) convertView.findViewById(R.id.system_playlist_name);
                holder.totalTracksView = (TextView) convertView.findViewById(R.id.system_playlist_total_tracks);
                holder.viewsView = (TextView) convertView.findViewById(R.id.system_playlist_views_counter);
                holder.likeImageView = (ImageView) convertView.findViewById(R.id.system_playlist_like_image);
                holder.likesTextViewCounter = (TextView) convertView.findViewById(R.id.system_playlist_likes);
                // Resolves the theme's selectableItemBackground to give the row touch feedback;
                // any failure is printed and the row keeps its default background.
                if (context != null) {
                    try {
                        TypedValue outValue = new TypedValue();
                        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                        convertView.setBackgroundResource(outValue.resourceId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                holder = (VeiwHolders.ViewHolderSystemPlaylist) convertView.getTag(R.string.holder_pl);
            }

            final SystemPlayList pl = playLists.get(position);
            // Tags are rewritten on every bind so a reused view always carries its current
            // position, holder and type.
            convertView.setTag(R.string.position_pl, position);
            convertView.setTag(R.string.holder_pl, holder);
            convertView.setTag(R.string.holder_type, "playlist");

            String imageUrl = pl.getImage();

            ImageView imageView = holder.mainImage;
            imageLoader.DisplayImage(imageUrl, imageView);

            ImageView playAllBtn = (ImageView) convertView.findViewById(R.id.system_playlist_play_all);
            // Listeners are attached again on every bind, so a recycled row acts on its current
            // playlist and not on the one it was first made for.
            final int finalPosition = position;
            playAllBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SystemPlaylistAdapter.this.playAll(playLists.get(finalPosition), Enums.PlaylistEventType.Cover);
                }
            });

            final View playListLay = convertView;
            holder.rowActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final SystemPlayList pl = playLists.get(finalPosition);
                    // The menu is built on each click so the like/unlike label matches the
                    // playlist's liked state at that moment.
                    PopupMenu popup = new PopupMenu(playListLay.getContext(), view);
                    MenuInflater inflater = popup.getMenuInflater();
                    //inflating menu from xml resource
                    popup.getMenu().add(Menu.FIRST, 1, 1, R.string.Button_Play);
                    popup.getMenu().add(Menu.FIRST, 2, 2, R.string.Button_Shuffle);
                    // Items 3 and 4 never both appear: liked-playlist lists offer removal, all
                    // others offer the like toggle.
                    if (type == Enums.SystemPlaylistFromType.LIKE)
                    {
                        popup.getMenu().add(Menu.FIRST, 4, 4, R.string.Button_RemovePlaylist);
                    }
                    else {
                        popup.getMenu().add(Menu.FIRST, 3, 3, pl.isLiked() ? playListLay.getContext().getString(R.string.Button_Unlike) : playListLay.getContext().getString(R.string.Button_Like));
                    }

                    popup.getMenu().add(Menu.FIRST, 5, 5, R.string.AboutPage_Share);
                    // Items from the menu_player_row resource are added after the five built in
                    // code.
                    inflater.inflate(R.menu.menu_player_row, popup.getMenu());
                    //registering popup with OnMenuItemClickListener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                            case 1:
                                SystemPlaylistAdapter.this.playAll(pl, Enums.PlaylistEventType.All);
                                break;

                            case 2:
                                SystemPlaylistAdapter.this.playAll(pl, Enums.PlaylistEventType.Shuffle);

                                break;

                            case 3:
                                // Liking needs a signed-in user; otherwise the login screen opens
                                // and nothing else changes.
                                if (!DataHolder.getAuthService().isAuthorized()) {
                                    UIManager.OpenLoginActivity(context);
                                    break;
                                }

                                // A playlist not yet stored under its UID is saved, together with
                                // its inner playlist, before its liked flag is flipped.
                                if (SystemPlayList.FindByUID(pl.getUid()) == null) {
                                    pl.save();
                                    pl.getPlayList().save();
                                }

                                pl.setIsLiked(!pl.isLiked());

                                // On the liked-playlists screen an unliked playlist drops out of
                                // the list at once.
                                if (!pl.isLiked() && context.getClass().equals(UserPlayListsActivity.class)) {
                                    playLists.remove(pl);
                                }

                                SystemPlaylistAdapter.this.notifyDataSetChanged(playLists);
                                break;

                            case 4:
                                // The row is removed and redrawn first; then the playlist's like
                                // sync action is set to value 1 with status NEW and saved, and a
                                // local broadcast signals that the playlist counters changed.
                                final SystemPlayList pli = playLists.get(finalPosition);
                                playLists.remove(finalPosition);
                                SystemPlaylistAdapter.this.notifyDataSetChanged(playLists);
                                final SyncAction playlistSyncAction = SyncAction.FindLikeActionByUid(pli.getUid());
                                playlistSyncAction.setValue(1L);
                                playlistSyncAction.setStatus(Enums.EntityStatus.NEW);
                                playlistSyncAction.save();
                                LocalBroadcastManager.getInstance(context).sendBroadcast
                                        (new Intent("change_playlists_counter_occured"));
                                break;

                            case 5:
                                // The share link is produced asynchronously; the callback reads
                                // the link field set on the ShareRunnable.
                                pl.generateShareLink(context, new ShareRunnable() {
                                    public void run() {
                                        if (context == null) {
                                            return;
                                        }

                                        // An empty link means no link was made, so an error toast
                                        // is shown instead of the share sheet.
                                        if (link.isEmpty()) {
                                            Utils.ShowErrorToastMessage(context);
                                        } else {
                                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                            sendIntent.setType("text/plain");
                                            String playlistText = String.format(context.getString(R.string.Share_Playlist_Body), Utils.CapitalizeString(pl.getName()));
                                            // The message body is the formatted share text, a
                                            // newline, then the link, e.g. the playlist name
                                            // capitalized followed by its URL.
                                            String text = playlistText + " \n" + Uri.parse(link);

                                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(context.getString(R.string.Share_Song_Title), Utils.CapitalizeString(pl.getName())));
                                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                                            context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.AboutPage_Share)));
                                        }
                                    }
                                });
                                break;
                            }
                            // Returning false for every item, including the handled ones, reports
                            // the click as not consumed.
                            return false;
                        }
                    });

                    popup.show();//showing popup menu
                }
            }); //closing the setOnClickListener method

            holder.playlistName.setText(pl.getName());
            holder.totalTracksView.setText(pl.getTotalSongs() + " " + convertView.getContext().getResources().getString(R.string.PlayListOption_Tracks));
            holder.viewsView.setText(Utils.ArabicToRegularNumbersString(Utils.formatStringNumber(pl.getNumberOfViews())));
            // The displayed likes count adds one while the playlist is liked, e.g. a stored
            // counter of 41 shows as 42 once liked.
            long counterNumberToDisplay = pl.getLikesCounter();
            holder.likesTextViewCounter.setText(Utils.ArabicToRegularNumbersString(Utils.formatStringNumber(pl.isLiked() ? counterNumberToDisplay + 1 : counterNumberToDisplay)));

        }

        return convertView;
    }

    /**
     * Swaps in the given list as the backing list before asking the base adapter to redraw; the
     * cast expects an ArrayList.
     */
    public void notifyDataSetChanged(List<SystemPlayList> systemPlayLists) {
        playLists = (ArrayList)systemPlayLists;
        super.notifyDataSetChanged();
    }

    /**
     * Shuffle sets randomly to true; Cover and All both play in order and differ only in the
     * analytics event sent.
     */
    private void playAll(final SystemPlayList pl, Enums.PlaylistEventType playlistEventType) {
        final boolean randomly = playlistEventType == Enums.PlaylistEventType.Shuffle;
        switch (playlistEventType) {
            case Shuffle:
                Utils.SendGoogleEvent("", "Playlist", "Shuffle Play click from playlist row", "", this.context);
                break;
            case Cover:
                Utils.SendGoogleEvent("", "Playlist", "Play All playlist cover image", "", this.context);
                break;
            case All:
                Utils.SendGoogleEvent("", "Playlist", "Play All click from playlist row", "", this.context);
                break;
            default:
                break;
        }

        // Shows the centered preloader through NewDrawerActivity; if the context is not that
        // activity the cast exception is caught and printed, and playback still goes ahead.
        if (context != null) {
            try {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((NewDrawerActivity) context).ShowCenterPreloader();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Without a context there is no activity to post playback to, so nothing plays.
        if (context == null) {
            return;
        }

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A playlist not yet stored is saved together with its inner playlist, then looked
                // up again so playback and the tracks screen use the stored record and its id.
                SystemPlayList systPl = SystemPlayList.FindByUID(pl.getUid());
                if (systPl == null) {
                    pl.save();
                    pl.getPlayList().save();
                    systPl = SystemPlayList.FindByUID(pl.getUid());
                }
                systPl.StartPlayPlaylist(randomly);
                String screenTitle = "";
                // The tracks screen title comes from the host screen: liked playlists, search, or
                // otherwise the playlist's category name; with none of these it stays empty.
                if (SystemPlaylistAdapter.this.context.getClass().equals(UserPlayListsActivity.class)) {
                    screenTitle = SystemPlaylistAdapter.this.context.getResources().getString(R.string.PlayListPageTitle_LikedPlaylists);
                } else if (SystemPlaylistAdapter.this.context.getClass().equals(SearchActivity.class)) {
                    screenTitle = SystemPlaylistAdapter.this.context.getResources().getString(R.string.MainPage_Search);
                } else if (systPl.GetCategory() != null) {
                    screenTitle = systPl.GetCategory().getName();
                }
                UIManager.OpenSystemTracksActivity(SystemPlaylistAdapter.this.context, systPl.getId(), screenTitle);
            }
        });
    }
}
