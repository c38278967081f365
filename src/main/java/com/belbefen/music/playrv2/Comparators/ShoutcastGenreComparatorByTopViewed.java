/*
 * Sorts Shoutcast genres by views, largest first: comparing rhs against lhs reverses natural
 * order, so 10 precedes 3.
 */
package com.belbefen.music.playrv2.Comparators;

import com.belbefen.music.playrv2.Entities.ShoutCastGenre;

import java.util.Comparator;

public class ShoutcastGenreComparatorByTopViewed implements Comparator<ShoutCastGenre> {

    @Override
    public int compare(ShoutCastGenre lhs, ShoutCastGenre rhs)
    {
        return rhs.getViews().compareTo(lhs.getViews());
    }
}
