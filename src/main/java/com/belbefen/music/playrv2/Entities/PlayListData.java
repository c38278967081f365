/*
 * Holds a named playlist of Song objects with Gson-exposed fields. The constructor renumbers the
 * given songs from 1 and keeps that same list as its tracks. The getters turn a null name or track
 * list into an empty one.
 */
package com.belbefen.music.playrv2.Entities;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class PlayListData {

    @Expose
    private ArrayList<Song> tracks;

    @Expose
    private String name;

    @Expose
    public Long playLisId;

    public PlayListData(ArrayList<Song> songList, String playListName, Long playLisId) {
        // On a new object every field is still null, so this test passes for any non-null name and
        // the body always runs. A null playListName throws NullPointerException.
        if (this.playLisId != playLisId || playListName.equals(this.name) == false || tracks.size() != songList.size()) {
            tracks = this.rebuildPositions(songList);
            this.name = playListName;
            this.playLisId = playLisId;
        }
    }

    /**
     * Sets positions 1..n in list order on the given Song objects and returns the same list, so
     * three songs get 1, 2 and 3.
     */
    private ArrayList<Song> rebuildPositions(ArrayList<Song> songList) {
        // rebuild the positions of the songs
        int newPlayListPosition = 1;
        for (Song song : songList) {
            song.setPosition(newPlayListPosition);
            newPlayListPosition++;
        }

        return songList;
    }

    public String getName() {
        if(name == null) {
            name = "";
        }

        // Compares case-insensitively, so two known names come back with fixed casing whatever
        // casing was stored; any other name is returned as stored.
        if (name.toLowerCase().equals("mtv")) {
            return "MTV";
        } else if (name.toLowerCase().equals("itunes")) {
            return "iTunes";
        } else {
            return this.name;
        }
    }

    public ArrayList<Song> getTracks() {
        // Creates the list on first use, so callers never get null; the returned list is the live
        // field.
        if (tracks == null) {
            tracks = new ArrayList<>();
        }
        return this.tracks;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTracks(ArrayList<Song> tracks) {
        this.tracks = tracks;
    }
}
