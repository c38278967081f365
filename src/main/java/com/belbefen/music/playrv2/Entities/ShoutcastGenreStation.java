/*
 * A link row joining one station uid to one genre uid, stored through SugarRecord. ShoutCastGenre
 * deletes these rows by genre uid, and ShoutcastStation reads them to find a genre's stations.
 */
package com.belbefen.music.playrv2.Entities;

import com.orm.SugarRecord;

import java.util.List;

public class ShoutcastGenreStation extends SugarRecord {
    private String stationUid;
    private String genreUid;

    public ShoutcastGenreStation() {

    }

    public ShoutcastGenreStation(String stationUid, String genreUid) {
        this.stationUid = stationUid;
        this.genreUid = genreUid;
    }

    public static List<ShoutcastGenreStation> GetShoutcastGenreStationByGenreUid(String uid) {
        // Returns every link row for the genre; a null uid is bound as the text "null".
        return find(ShoutcastGenreStation.class, "GENRE_UID == ?", String.valueOf(uid));
    }

    public String getGenreUid() {
        return genreUid;
    }

    public String getStationUid() {
        return stationUid;
    }

    public void setGenreUid(String genreUid) {
        this.genreUid = genreUid;
    }

    public void setStationUid(String stationUid) {
        this.stationUid = stationUid;
    }
}
