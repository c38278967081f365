/*
 * A search text stored through SugarRecord, stamped with the current time when created or
 * refreshed by updateDate. compareTo sorts items oldest first.
 */
package com.belbefen.music.playrv2.Entities;

import com.orm.SugarRecord;

import java.util.Calendar;
import java.util.Date;

public class SearchHistoryItem extends SugarRecord implements Comparable<SearchHistoryItem> {

    public SearchHistoryItem() {

    }

    public SearchHistoryItem(String text) {
        this.text = text;
        this.date = Calendar.getInstance().getTime();
    }

    private String text;
    private Date date;
    private Long id;

    @Override
    public int compareTo(SearchHistoryItem another) {
        // Ascending by date. An item made with the no-argument constructor has a null date and
        // throws here.
        return this.getDate().compareTo(another.getDate());
    }

    public Date getDate() {
        return date;
    }

    public String getText() {
        return text;
    }

    public void updateDate() {
        this.date = Calendar.getInstance().getTime();
    }
}
