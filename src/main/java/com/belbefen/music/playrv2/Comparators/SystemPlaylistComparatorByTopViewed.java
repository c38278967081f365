/*
 * Sorts system playlists by number of views, largest first: comparing rhs against lhs reverses
 * order, so 10 precedes 3.
 */
package com.belbefen.music.playrv2.Comparators;

import com.belbefen.music.playrv2.Entities.SystemPlayList;

import java.util.Comparator;

public class SystemPlaylistComparatorByTopViewed implements Comparator<SystemPlayList> {

    @Override
    public int compare(SystemPlayList lhs, SystemPlayList rhs)
    {
        return rhs.getNumberOfViews().compareTo(lhs.getNumberOfViews());
    }
}
