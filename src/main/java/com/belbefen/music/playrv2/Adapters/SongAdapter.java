/*
 * Binds the tracks of one PlayListData to list rows, optionally with an ad row at row 0 that
 * shifts every track down one row. getCount, getItem, getItemId and getTextToShowInBubble all undo
 * that shift before indexing the track list. getView tells ad rows and song rows apart by the
 * holder_type tag, and caches a song row's subviews in a holder under the holder_song tag. For
 * each song row it loads artwork through a shared ImageLoader and attaches an overflow menu whose
 * actions go to UIManager, the dialogs or a share chooser. It also shows a spinner or pause mark
 * when the song is the one DataHolder reports as playing from the same playlist.
 */
package com.belbefen.music.playrv2.Adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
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
import com.belbefen.music.playrv2.Dialogs.DeleteLocalSongConfirmationDialog;
import com.belbefen.music.playrv2.Dialogs.DeleteSongConfirmationDialog;
import com.belbefen.music.playrv2.Entities.PlayListData;
import com.belbefen.music.playrv2.Entities.Song;
import com.belbefen.music.playrv2.Interfaces.BubbleTextGetter;
import com.belbefen.music.playrv2.R;
import com.belbefen.music.playrv2.Runnable.ShareRunnable;
import com.belbefen.music.playrv2.ViewHolders.VeiwHolders;
import com.belbefen.music.playrv2.lazylist.ImageLoader;

/**
 * A list adapter that also supplies the fast-scroll bubble letter for each row.
 */
public class SongAdapter extends BaseAdapter implements BubbleTextGetter {
    private PlayListData playListData;
    private LayoutInflater songInf;
    /**
     * Overwritten on every song-row bind, so it points at the spinner of whichever row getView
     * bound last, not at any particular row.
     */
    public ImageView spinnerImage;
    public AnimationDrawable frameAnimation;
    private boolean isDragActionIncluded;
    /**
     * Starts as the tinted spinner from init, but getView replaces it with a fresh copy each time
     * it binds the playing row.
     */
    private Drawable animationDrawable;
    private Drawable pause;
    private ImageLoader imageLoader;
    private Context context;
    /**
     * When true, row 0 is the ad and track i sits at row i + 1. The three-argument constructor
     * leaves it false.
     */
    private boolean isCustomAdEnabled = false;

    public SongAdapter(Context context, PlayListData playListData, boolean isDragActionIncluded) {
        init(context, playListData, isDragActionIncluded);
    }

    /**
     * The flag is set before init, because init does not touch it.
     */
    public SongAdapter(Context context, PlayListData playListData, boolean isDragActionIncluded, boolean isCustomAdEnabled) {
        this.isCustomAdEnabled = isCustomAdEnabled;
        init(context, playListData, isDragActionIncluded);

    }

    /**
     * Everything is assigned only when context is non-null. With a null context, playListData and
     * imageLoader stay null, and the other methods then have nothing to read, so callers need to
     * pass a real context.
     */
    private void init(Context context, PlayListData playListData, boolean isDragActionIncluded) {
        if (context != null) {
            this.playListData = playListData;
            songInf = LayoutInflater.from(context);
            this.isDragActionIncluded = isDragActionIncluded;
            this.context = context;
            // The pause mark and the spinner are each tinted once here with the same colour string
            // resource.
            pause = ResourcesCompat.getDrawable(context.getResources(), R.drawable.eq_empty, null);
            Utils.applyNewColor(pause, this.context.getString(R.string.base_blue_color));

            imageLoader = new ImageLoader(this.context);
            animationDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.spin_animation, null);
            Utils.applyNewColor(animationDrawable, this.context.getString(R.string.base_blue_color));

        }
    }

    /**
     * Also done internally when loading artwork runs out of memory.
     */
    public void ClearImagesCache() {
        imageLoader.clearCache();
    }

    @Override
    public int getCount() {
        // With the ad row enabled, 10 tracks give 11 rows. Without it, they give 10.
        return isCustomAdEnabled ? (playListData.getTracks().size() + 1) : playListData.getTracks().size();
    }

    @Override
    public Object getItem(int arg0) {
        // Row 0 of an ad-enabled list has no Song and yields null. Row 3 maps to track 2.
        return (isCustomAdEnabled && arg0 == 0) ? null : playListData.getTracks().get(isCustomAdEnabled ? arg0 - 1 : arg0);
    }

    @Override
    public long getItemId(int arg0) {
        // Returns -1 for the ad row, a missing list or a position past the last track; otherwise
        // the id of the track shown there (one index lower with the ad row).
        return (playListData == null || playListData.getTracks() == null || playListData.getTracks().size() <= (isCustomAdEnabled ? arg0 - 1 : arg0) || (isCustomAdEnabled && arg0 == 0)) ? -1 : playListData.getTracks().get(isCustomAdEnabled ? arg0 - 1 : arg0).getId();

    }

    public PlayListData getPlayListData() {
        return playListData;
    }

    /**
     * Letter shown in the fast-scroll bubble. Titles starting with a digit all share "#", and an
     * empty or null list or the ad row gives an empty string.
     */
    @Override
    public String getTextToShowInBubble(int pos) {
        String result = "";
        if (playListData != null && playListData.getTracks().size() != 0 && !(isCustomAdEnabled && pos == 0)) {
            // The same one-row shift as getItem applies, so with the ad row pos 4 reads the title
            // of track 3.
            Character firstTitleChar = playListData.getTracks().get(isCustomAdEnabled ? pos - 1 : pos).getTitle().charAt(0);

            if (Character.isDigit(firstTitleChar)) {
                result = "#";
            } else {
                result = Character.toString(firstTitleChar);
            }
        }

        return result;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        //map to song layout
        View songLay = convertView;
        TextView songView;
        ImageView dragView;
        ImageView rowActionButton;
        ImageView artworkIMage;
        VeiwHolders.ViewHolderSongItem viewHolder;

        // The ad row is only built when the recycled view is missing or not tagged as an ad. A
        // reused ad view is returned as-is, keeping the search term it was built with.
        if (isCustomAdEnabled && position == 0) {
            if (convertView == null || convertView.getTag(R.string.holder_type) != "ad") {
                songLay = songInf.inflate(R.layout.custom_ad_layout_song, parent, false);
                songLay.setTag(R.string.holder_type, "ad");
                ImageView imageView = (ImageView) songLay.findViewById(R.id.native_ad_icon_image);

                // The icon is requested with an empty address. The loader is called the same way
                // as for song artwork.
                imageLoader.DisplayImage("", imageView);
                TextView textView = (TextView) songLay.findViewById(R.id.call_to_action_id);
                textView.setText("[ad]");
                TextView titleView = (TextView) songLay.findViewById(R.id.native_ad_title);
                // The last searched term is shown capitalized as the ad title and kept raw on the
                // view under holder_search_term.
                String lastTerm = DataHolder.GetLastSearchedTerm(songLay.getContext());
                titleView.setText(Utils.CapitalizeString(lastTerm));
                songLay.setTag(R.string.holder_search_term, lastTerm);
            }
        } else {
            if (isCustomAdEnabled) {
                // From here on, position is a track index, so row 1 becomes track 0.
                position--;
            }
            // A fresh row is inflated when nothing can be recycled or the recycled view is not a
            // song row. Only then are the subviews looked up, so findViewById runs once per
            // inflated row.
            if (convertView == null || convertView.getTag(R.string.holder_type) != "song") {
                //inflate
                songLay = songInf.inflate
                        (R.layout.song_row_item, parent, false);

                //get title and duration views
                viewHolder = new VeiwHolders.ViewHolderSongItem();
                songView = (TextView) songLay.findViewById(R.id.song_title);
                dragView = (ImageView) songLay.findViewById(R.id.drag_handle);
                viewHolder.songTitle = songView;
                viewHolder.dragImage = dragView;
                viewHolder.durationView = (TextView) songLay.findViewById(R.id.songsCounter);
                viewHolder.rowActionButton = (ImageView) songLay.findViewById(R.id.track_row_action_open_menu);
                viewHolder.sppinnerImage = (ImageView) songLay.findViewById(R.id.animation_frame_id);
                viewHolder.artworkImage = (ImageView) songLay.findViewById(R.id.artworkImage);
                // This is recorded only when the holder is created. A reused holder keeps the
                // index of the row it was first built for.
                viewHolder.position = position;
                if (context != null) {
                    try {
                        // The theme's selectableItemBackground attribute is resolved to a resource
                        // id to give the row touch feedback. Any failure is only logged and leaves
                        // the default background.
                        TypedValue outValue = new TypedValue();
                        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                        songLay.setBackgroundResource(outValue.resourceId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // The holder is available because every song bind below stores it under
                // holder_song.
                viewHolder = (VeiwHolders.ViewHolderSongItem) convertView.getTag(R.string.holder_song);
            }
            songView = viewHolder.songTitle;
            dragView = viewHolder.dragImage;
            spinnerImage = viewHolder.sppinnerImage;

            // Without dragging, the handle is detached from its parent. On later binds of the same
            // row getParent returns null, so it is not removed twice.
            if (!isDragActionIncluded && dragView != null) {
                ViewGroup owner = (ViewGroup) dragView.getParent();
                if (owner != null) {
                    owner.removeView(dragView);
                }
            }

            artworkIMage = viewHolder.artworkImage;
            rowActionButton = viewHolder.rowActionButton;

            //get song using position
            final Song currSong = playListData.getTracks().get(position);
            // The tags are rewritten on each bind so the reuse check and holder lookup above work
            // next time. position_song stores the track index, without the ad offset.
            songLay.setTag(R.string.holder_song, viewHolder);
            songLay.setTag(R.string.position_song, position);
            songLay.setTag(R.string.holder_type, "song");
            //get title
            songView.setText(currSong.getClearTitle());
            String albumArt = currSong.getSmallImage();

            // Local songs get artwork from a URI built from their album id. Every other type uses
            // its small-image URL.
            try {
                switch (currSong.getType()) {
                    case Local: {
                        imageLoader.DisplayLocalAlbumImage(Utils.GetAlbumImageUrl(currSong.getAlbumId()).toString(), artworkIMage, "");
                        break;
                    }
                    default: {
                        imageLoader.DisplayImage(albumArt, artworkIMage);
                        break;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                imageLoader.clearCache();
            }

            // A final copy is needed because the anonymous listener captures it.
            final View finalSongLay = songLay;
            // The listener is replaced on every bind, so a recycled row's menu always acts on the
            // song it currently shows.
            rowActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popup = new PopupMenu(finalSongLay.getContext(), view);
                    MenuInflater inflater = popup.getMenuInflater();

                    // Each item's id equals its order value and matches a case in onMenuItemClick.
                    // The order sorts the items as 1 to 7, whatever sequence they are added in.
                    popup.getMenu().add(Menu.FLAG_APPEND_TO_GROUP, 1, 1, context.getString(R.string.Button_AddToPlaylist));
                    popup.getMenu().add(Menu.FLAG_APPEND_TO_GROUP, 5, 5, R.string.Button_HearMoreVersions);
                    // Delete is offered for a local song with a playlist id above 0. It is also
                    // offered for any other song with a playlist id above 0 whose playlist object
                    // exists and is of USER type.
                    if ((currSong.getType() == Enums.SongType.Local && currSong.getPlayListId() > 0)
                            || (currSong.getType() != Enums.SongType.Local && currSong.getPlayListId() > 0 && currSong.getPlaylist() != null && currSong.getPlaylist().getType() == Enums.PlaylistType.USER)) {
                        popup.getMenu().add(Menu.FLAG_APPEND_TO_GROUP, 6, 6, context.getString(R.string.Button_DeleteFromPlaylist));
                    }
                    // The ringtone, video and lyric entries each depend on a separate setting read
                    // from DataHolder when the menu opens.
                    if (DataHolder.GetThisRingtoneButtonEnabled(context)) {
                        popup.getMenu().add(Menu.FLAG_APPEND_TO_GROUP, 2, 2, context.getString(R.string.Button_GetThisRingtone));
                    }
                    if (DataHolder.GetWatchThisVideoButtonEnabled(context)) {
                        popup.getMenu().add(Menu.FLAG_APPEND_TO_GROUP, 4, 4, context.getString(R.string.Button_WatchThisVideo));
                    }
                    if (DataHolder.GetFindThisLyricButtonEnabled(context)) {
                        popup.getMenu().add(Menu.FLAG_APPEND_TO_GROUP, 3, 3, context.getString(R.string.Button_FindLyric));
                    }
                    // Only SoundCloud songs get a share entry.
                    if (currSong.getType() == Enums.SongType.SoundCloudSong) {
                        popup.getMenu().add(Menu.FLAG_APPEND_TO_GROUP, 7, 7, context.getString(R.string.AboutPage_Share));
                    }
                    //inflate menu
                    inflater.inflate(R.menu.menu_player_row, popup.getMenu());
                    //set item click listener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Adding to a playlist and deleting each branch on local versus other
                            // songs, because the two are handled by different screens and dialogs.
                            switch (item.getItemId()) {
                                case 1: {
                                    switch (currSong.getType()) {
                                        case Local: {
                                            UIManager.OpenAddLocalSongToPlaylistActivity(context, currSong);
                                            break;
                                        }
                                        default: {
                                            UIManager.OpenConnectPlayLists(context, currSong);
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 2: {
                                    UIManager.GetThisRingtoneAction(currSong, context);
                                    // Each of the three optional actions also sends an analytics
                                    // event labelled with the action name and "Dropdown menu".
                                    Utils.SendGoogleEvent("", "Toneshub", "Get this ringtone", "Dropdown menu", context);
                                    break;
                                }
                                case 3: {
                                    UIManager.FindThisLyricsAction(currSong, context);
                                    Utils.SendGoogleEvent("", "Toneshub", "Find This Lyrics", "Dropdown menu", context);
                                    break;
                                }
                                case 4: {
                                    UIManager.FindThisVideoAction(currSong, context);
                                    Utils.SendGoogleEvent("", "Toneshub", "Watch this video", "Dropdown menu", context);
                                    break;
                                }
                                case 5: {
                                    UIManager.OpenSearchActivity(context, currSong.getClearTitle());
                                    break;
                                }
                                case 6: {
                                    switch (currSong.getType()) {
                                        case Local: {
                                            // The local delete dialog gets only the playlist id,
                                            // while the other dialog gets the whole PlayListData.
                                            DeleteLocalSongConfirmationDialog.newInstance(currSong, playListData.playLisId).Build(context).show();
                                            break;
                                        }
                                        default: {
                                            DeleteSongConfirmationDialog.newInstance(currSong, playListData).Build(context).show();
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 7: {
                                    // The share text is built in the runnable's run, from the link
                                    // field it reads. An empty link shows an error toast instead
                                    // of opening the chooser.
                                    currSong.generateShareLink(context, new ShareRunnable() {
                                        @Override
                                        public void run() {
                                            if (context != null) {
                                                if (link.isEmpty()) {
                                                    Utils.ShowErrorToastMessage(context);
                                                } else {
                                                    Intent sendIntent = new Intent();
                                                    sendIntent.setAction(Intent.ACTION_SEND);
                                                    sendIntent.setType("text/plain");
                                                    // The body is the formatted Share_Song_Body with the
                                                    // capitalized title, then a newline and the link.
                                                    // For example, a title "hello" becomes "Hello"
                                                    // inside that string.
                                                    String songTitle = String.format(context.getString(R.string.Share_Song_Body), Utils.CapitalizeString(currSong.getTitle()));
                                                    String parsedLink = Uri.parse(link).toString();
                                                    String totalShare = songTitle + " \n" + parsedLink;
                                                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(context.getString(R.string.Share_Song_Title), Utils.CapitalizeString(currSong.getTitle())));
                                                    sendIntent.putExtra(Intent.EXTRA_TEXT, totalShare);
                                                    context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.AboutPage_Share)));
                                                }

                                            }
                                        }
                                    });
                                    break;
                                }
                            }
                            // Every item, handled or not, returns false.
                            return false;
                        }
                    });
                    //show menu
                    popup.show();
                }
            });

            // A row counts as playing when a music service exists and the current song's path
            // equals this song's path. The adapter's playlist name must also match DataHolder's,
            // compared after lowercasing both, so "Rock" and "rock" count as the same list.
            if (DataHolder.getMusicService() != null
                    && DataHolder.getCurrentlyPlayed() != null
                    && DataHolder.getCurrentlyPlayed().getPath().equals(currSong.getPath())
                    && DataHolder.getPlayListData() != null
                    && playListData.getName().toLowerCase().equals(DataHolder.getPlayListData().getName().toLowerCase())
                    ) {
                //play list is the same!
                spinnerImage.setVisibility(View.VISIBLE);
                // The static pause mark is shown when the service's IsPng() returns false.
                // Otherwise an animated spinner is shown.
                if (!DataHolder.getMusicService().IsPng()) {
                    spinnerImage.setBackground(pause);
                } else {
                    // When playing, the spinner drawable is fetched again, tinted like the one from
                    // init and started as a frame animation. frameAnimation keeps the last one started.
                    animationDrawable = ContextCompat.getDrawable(context, R.drawable.spin_animation);
                    Utils.applyNewColor(animationDrawable, this.context.getString(R.string.base_blue_color));
                    spinnerImage.setBackground(animationDrawable);
                    // The cast relies on spin_animation being a frame animation, since the
                    // background was just set to it.
                    frameAnimation = (AnimationDrawable) spinnerImage.getBackground();
                    frameAnimation.start();
                }
            } else {
                // Clearing the background stops a recycled row from keeping the indicator of the
                // song it showed before.
                spinnerImage.setBackground(null);
            }
            //get duration
            viewHolder.durationView.setText(Utils.FormatTimeFromMs(currSong.getDuration()));
        }

        return songLay;
    }

    /**
     * The track list is swapped before notifying, so the list's next getCount and getView calls
     * read the new playlist. The image cache is left as it is.
     */
    public void notifyDataSetChanged(PlayListData playListData) {
        this.playListData = playListData;
        super.notifyDataSetChanged();
    }

}
