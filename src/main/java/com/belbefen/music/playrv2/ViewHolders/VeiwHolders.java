/*
 * Groups plain public-field holders, one per kind of list row: local albums, user playlists, songs
 * and system playlists. They have no methods or constructors, so every view field starts null and
 * position starts at 0 until an adapter sets them.
 */
package com.belbefen.music.playrv2.ViewHolders;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Row view holders kept in the rows' R.string.holder_* tags by the list adapters.
 */
public class VeiwHolders {

    public static class ViewHolderLocalAlbums {
        public int position;
        public ImageView mainImage;
        public TextView albumName;
        public ImageView rowActionButton;
        public TextView totalTracksView;
        public ImageView playAllViewImage;
    }

    public static class ViewHolderUserPlaylist {
        public int position;
        public ImageView mainImage;
        public TextView playlistName;
        public ImageView rowActionButton;
        public TextView totalTracksView;
        public ImageView playAllViewImage;
    }

    /**
     * Unlike the album and playlist holders it has no mainImage field, and its picture field is
     * artworkImage.
     */
    public static class ViewHolderSongItem {
        public int position;
        public TextView songTitle;
        public ImageView dragImage;
        public TextView durationView;
        public ImageView rowActionButton;
        public ImageView sppinnerImage;
        public ImageView artworkImage;
    }

    /**
     * This is the only holder with view and like counters besides the track count.
     */
    public static class ViewHolderSystemPlaylist {
        public int position;
        public ImageView mainImage;
        public ImageView rowActionButton;
        public TextView playlistName;
        public TextView totalTracksView;
        public TextView viewsView;
        public ImageView likeImageView;
        public TextView likesTextViewCounter;
    }
}
