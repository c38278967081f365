/*
 * A genre record stored through SugarRecord, with static finders that run SQL where clauses on its
 * table. A top-level genre has an empty parent uid and a positive genre id, and one row with an
 * empty parent and genre id -1 is the trending genre. A sub-genre stores its parent's uid, and
 * ShoutcastGenreStation rows link genres to stations by uid. getName localizes top-level names
 * through app string resources.
 */
package com.belbefen.music.playrv2.Entities;

import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;
import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.Comparators.ShoutcastGenreComparatorByLikes;
import com.belbefen.music.playrv2.Comparators.ShoutcastGenreComparatorByTopViewed;
import com.belbefen.music.playrv2.R;

import java.util.Collections;
import java.util.List;

public class ShoutCastGenre extends SugarRecord {

    @Expose
    private String name;

    @Expose
    private long totalStations;

    @Expose
    private Long views;

    @Expose
    private Long totalLikes;

    /**
     * Empty for top-level genres and the parent's uid for sub-genres; the finders below split
     * genres on this value.
     */
    @Expose
    private String shoutcastParentUid;

    /**
     * The finders treat a positive value as a normal top genre and -1 as the trending genre.
     */
    @Expose
    private Long shoutcastGenreId;

    @Expose
    private String uid;

    @Expose
    private int totalSubgenres;

    @Expose
    private String image;

    @Expose
    private String lastModified;

    public ShoutCastGenre() {

    }

    public ShoutCastGenre(final String name, final String shoutcastParentUid, final Long shoutcastgenreId, final String uid, final String lastModified) {
        this.name = name;
        this.shoutcastParentUid = shoutcastParentUid;
        this.shoutcastGenreId = shoutcastgenreId;
        this.uid = uid;
        this.lastModified = lastModified;
    }

    public static List<ShoutCastGenre> GetAllGenres() {
        return SugarRecord.listAll(ShoutCastGenre.class);
    }

    public static ShoutCastGenre GetGenreByUid(String uid) {
        // String.valueOf turns a null uid into the text "null", which is then bound as the
        // parameter. Only the first match is returned, and null when there is none.
        List<ShoutCastGenre> resList = SugarRecord.find(ShoutCastGenre.class, "UID == ?", String.valueOf(uid));

        if(resList != null && resList.size() > 0) {
            return resList.get(0);
        } else {
            return null;
        }
    }

    public static List<ShoutCastGenre> GetSubGenres() {
        // In SQL a NULL parent uid is neither equal nor unequal to '', so such rows appear in
        // neither this list nor GetTopGenres.
        return find(ShoutCastGenre.class, String.format("SHOUTCAST_PARENT_UID != ''"));
    }

    public static List<ShoutCastGenre> GetSubGenresOfTopGenre(String topGenreUid) {
        // The ORDER BY clause is built into the SQL text, while the parent uid is bound through
        // the placeholder. Results are sorted by name in ascending order.
        return find(ShoutCastGenre.class, String.format("SHOUTCAST_PARENT_UID == ? ORDER BY %s %s", "NAME", "ASC"), String.valueOf(topGenreUid));
    }

    public static List<ShoutCastGenre> GetTopGenres() {
        // The positive id filter keeps the trending row (id -1) out of the top-genre list.
        return find(ShoutCastGenre.class, String.format("SHOUTCAST_PARENT_UID == '' and SHOUTCAST_GENRE_ID > 0"));
    }

    public static ShoutCastGenre GetTrendingGenre() {
        // Returns the first row with id -1, or null if none is stored.
        List<ShoutCastGenre> result = find(ShoutCastGenre.class, String.format("SHOUTCAST_PARENT_UID == '' and SHOUTCAST_GENRE_ID = -1"));

        if(result != null && result.size() > 0) {
             return result.get(0);
        } else {
            return null;
        }
    }

    public void DeleteAllGenreStationConnections() {
        // Removes only the link rows whose GENRE_UID is this genre's uid; the stations themselves
        // stay stored.
        ShoutcastGenreStation.deleteAll(ShoutcastGenreStation.class, "GENRE_UID == ?", String.valueOf(this.uid));
    }

    public ShoutCastGenre GetSubGenreWithTopLikedStation() {
        // Loads the sub-genres whose parent uid is this genre's uid and sorts them with the likes
        // comparator. It returns the first one after sorting, or null when the genre has no
        // sub-genres.
        List<ShoutCastGenre> subGenres = this.GetSubGenresOfTopGenre(this.getUid());

        if(subGenres != null && subGenres.size() > 0) {
            Collections.sort(subGenres, new ShoutcastGenreComparatorByLikes());

            return subGenres.get(0);

        } else {
            return null;
        }
    }

    public ShoutCastGenre GetSubGenreWithTopViewedStation() {
        // Same as the method above, but sorts with the top-viewed comparator.
        List<ShoutCastGenre> subGenres = this.GetSubGenresOfTopGenre(this.getUid());

        if(subGenres != null && subGenres.size() > 0) {
            Collections.sort(subGenres, new ShoutcastGenreComparatorByTopViewed());

            return subGenres.get(0);

        } else {
            return null;
        }
    }

    public String getImage() {
        return image;
    }

    public String getLastModified() {
        return lastModified;
    }

    public String getName() {
        if(this.name == null) {
            this.name = "";
        }

        // Unlike isTopLevelGenre, this needs a non-null parent uid; a null one throws here.
        if(this.getShoutcastParentUid().isEmpty()) {
            // Matches the stored English name exactly and case-sensitively, and needs the app
            // context from DataHolder. An unknown top-level name, and every sub-genre name, is
            // returned unchanged.
            switch(this.name)
            {
                case "Alternative":
                    return DataHolder.getAppContext().getString(R.string.Genre_Alternative);

                case "Blues":
                    return DataHolder.getAppContext().getString(R.string.Genre_Blues);

                case "Classical":
                    return DataHolder.getAppContext().getString(R.string.Genre_Classical);

                case "Country":
                    return DataHolder.getAppContext().getString(R.string.Genre_Country);

                case "Decades":
                    return DataHolder.getAppContext().getString(R.string.Genre_Decades);

                case "Easy Listening":
                    return DataHolder.getAppContext().getString(R.string.Genre_EasyListening);

                case "Electronic":
                    return DataHolder.getAppContext().getString(R.string.Genre_Electronica);

                case "Folk":
                    return DataHolder.getAppContext().getString(R.string.Genre_Folk);

                case "Inspirational":
                    return DataHolder.getAppContext().getString(R.string.Genre_Inspirational);

                case "International":
                    return DataHolder.getAppContext().getString(R.string.Genre_International);

                case "Jazz":
                    return DataHolder.getAppContext().getString(R.string.Genre_Jazz);

                case "Latin":
                    return DataHolder.getAppContext().getString(R.string.Genre_Latin);

                case "Metal":
                    return DataHolder.getAppContext().getString(R.string.Genre_Metal);

                case "Misc":
                    return DataHolder.getAppContext().getString(R.string.Genre_Miscellaneous);

                case "New Age":
                    return DataHolder.getAppContext().getString(R.string.Genre_NewAge);

                case "Pop":
                    return DataHolder.getAppContext().getString(R.string.Genre_Pop);

                case "Public Radio":
                    return DataHolder.getAppContext().getString(R.string.Genre_PublicRadio);

                case "R&B and Urban":
                    return DataHolder.getAppContext().getString(R.string.Genre_RB_Urban);

                case "Rap":
                    return DataHolder.getAppContext().getString(R.string.Genre_Rap);

                case "Reggae":
                    return DataHolder.getAppContext().getString(R.string.Genre_Reggae);

                case "Rock":
                    return DataHolder.getAppContext().getString(R.string.Genre_Rock);

                case "Seasonal and Holiday":
                    return DataHolder.getAppContext().getString(R.string.Genre_Seasonal);

                case "Soundtracks":
                    return DataHolder.getAppContext().getString(R.string.Genre_Soundtrack);

                case "Themes":
                    return DataHolder.getAppContext().getString(R.string.Genre_Themes);

                default:
                    return this.name;
            }
        } else {
            return this.name;
        }
    }

    public Long getShoutcastGenreId() {
        return shoutcastGenreId;
    }

    public String getShoutcastParentUid() {
        return shoutcastParentUid;
    }

    public Long getTotalLikes() {
        return totalLikes;
    }

    public long getTotalStations() {
        return this.totalStations;
    }

    public int getTotalSubgenres() {
        return totalSubgenres;
    }

    public String getUid() {
        return this.uid;
    }

    public Long getViews() {
        return views;
    }

    public boolean isTopLevelGenre() {
        // Treats a null parent uid the same as an empty one.
        return this.getShoutcastParentUid() == null || this.getShoutcastParentUid().isEmpty();
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setShoutcastGenreId(Long shoutcastGenreId) {
        this.shoutcastGenreId = shoutcastGenreId;
    }

    public void setShoutcastParentUid(String shoutcastParentUid) {
        this.shoutcastParentUid = shoutcastParentUid;
    }

    public void setTotalLikes(Long totalLikes) {
        this.totalLikes = totalLikes;
    }

    public void setTotalStations(long totalStations) {
        this.totalStations = totalStations;
    }

    public void setTotalSubgenres(int totalSubgenres) {
        this.totalSubgenres = totalSubgenres;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setViews(Long views) {
        this.views = views;
    }
}
