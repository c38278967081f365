/*
 * A Sugar ORM link row that joins a category uid to a system playlist uid. Category writes, reads
 * and de-duplicates these rows when it loads playlists. One category can have many links, and one
 * playlist can be linked from several categories.
 */
package com.belbefen.music.playrv2.Entities;

import com.orm.SugarRecord;

import java.util.List;

public class CategoryPlaylist extends SugarRecord {
    private String categoryUid, playlistUid;

    private Long id;

    public CategoryPlaylist() {
    }

    public CategoryPlaylist(String playlistUid, String categoryUid) {
        this.playlistUid = playlistUid;
        this.categoryUid = categoryUid;
    }

    /**
     * Returns only the first matching link, or null. With several playlists in a category, which
     * one comes back depends on the row order the query returns.
     */
    public static CategoryPlaylist FindByCategoryUID(String uid) {
        List<CategoryPlaylist> list = CategoryPlaylist.find(CategoryPlaylist.class, "CATEGORY_UID == ?", String.valueOf(uid));
        return (list != null && list.size() > 0) ? list.get(0) : null;
    }

    public static CategoryPlaylist FindBySystemPlaylistUID(String uid) {
        List<CategoryPlaylist> list = CategoryPlaylist.find(CategoryPlaylist.class, "PLAYLIST_UID == ?", String.valueOf(uid));
        return (list != null && list.size() > 0) ? list.get(0) : null;
    }

    /**
     * A linear scan that returns true only when some entry has both the same category uid and the
     * same playlist uid; either uid alone is not enough.
     */
    public boolean IsContainsOn(List<CategoryPlaylist> playlists) {
        for (CategoryPlaylist c : playlists) {
            if (c.getCategoryUid().equals(this.getCategoryUid()) && c.getPlaylistUid().equals(this.getPlaylistUid())) {
                return true;
            }
        }

        return false;
    }

    public String getCategoryUid() {
        return categoryUid;
    }

    public String getPlaylistUid() {
        return playlistUid;
    }

    public void setCategoryUid(String categoryUid) {
        this.categoryUid = categoryUid;
    }

    public void setPlaylistUid(String playlistUid) {
        this.playlistUid = playlistUid;
    }
}
