/*
 * A Sugar ORM record for a category of system playlists. It is linked to its playlists through
 * CategoryPlaylist rows, which hold the two uids. Static finders look categories up by type, uid,
 * name or trending status. getAllPlaylists reads the linked playlists from the database; when none
 * are stored, or fewer than the saved total, it runs loadSystemPlaylists on a thread and waits for
 * it. That runnable fetches the category's path, merges the parsed playlists into SystemPlayList
 * and PlayList rows, and adds any missing link rows. getName maps known stored English names to
 * localized strings.
 */
package com.belbefen.music.playrv2.Entities;

import android.content.Context;

import com.orm.SugarRecord;
import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.Common.ApiParser;
import com.belbefen.music.playrv2.Common.Enums;
import com.belbefen.music.playrv2.Common.Utils;
import com.belbefen.music.playrv2.Comparators.SystemPlaylistComparatorByTopViewed;
import com.belbefen.music.playrv2.Network.RequestMaker;
import com.belbefen.music.playrv2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category extends SugarRecord {
    private Enums.DataResourceType type;
    private String lastModification, name, path, image, uid;
    private Long id;
    /**
     * Holds the playlist count seen on the last non-empty read in getAllPlaylists. A stored count
     * below it triggers a new fetch.
     */
    private int total;

    public Category() {
    }

    public Category(String uid, String name, String path, String lastModification, Enums.DataResourceType type, String imageUrl) {
        this.uid = uid;
        this.name = name;
        this.path = path;
        this.lastModification = lastModification;
        this.type = type;
        this.image = imageUrl;
    }

    /**
     * The enum's string form is formatted straight into the WHERE clause. Rows are ordered by the
     * stored NAME column, not by the localized getName result.
     */
    public static List<Category> GetCatagories(Enums.DataResourceType type) {
        return Category.find(Category.class, String.format("TYPE == '%s' order by NAME", type));
    }

    public static Category GetCategoryByUid(String categoryUID) {
        List<Category> list = Category.find(Category.class, "UID == ?", String.valueOf(categoryUID));
        return (list != null && list.size() > 0) ? list.get(0) : null;
    }

    /**
     * The trending category is the first TRENDING row in name order, or null when there is none.
     */
    public static Category GetTrendingCategory() {
        List<Category> list = GetCatagories(Enums.DataResourceType.TRENDING);
        return (list != null && list.size() > 0) ? list.get(0) : null;
    }

    public static String GetTrendingCategoryUID() {
        Category c = GetTrendingCategory();
        return (c != null) ? c.getUid() : null;
    }

    /**
     * Matches the raw stored name. A localized value from getName only matches when it equals the
     * stored text.
     */
    public static Category SearchByName(String name) {
        List<Category> list = Category.find(Category.class, "name = ?", String.valueOf(name));
        if (list.size() > 0) {
            return list.get(0);
        }

        return null;
    }

    /**
     * Takes the type as a string and compares it with the TYPE column as stored, returning the
     * first row or null.
     */
    public static Category SearchByType(String type) {
        List<Category> list = Category.find(Category.class, "TYPE = ?", String.valueOf(type));
        if (list.size() > 0) {
            return list.get(0);
        }

        return null;
    }

    /**
     * Deletes only the link rows, one at a time. The SystemPlayList rows they pointed to stay in
     * the database.
     */
    public void DeleteCategoryPlaylistsData() {
        for (CategoryPlaylist data : GetAllCategoryPlaylists()) {
            data.delete();
        }
    }

    public List<CategoryPlaylist> GetAllCategoryPlaylists() {
        return CategoryPlaylist.find(CategoryPlaylist.class, "CATEGORY_UID = ?", String.valueOf(this.getUid()));
    }

    /**
     * Gathers the playlist uids of this category's links. It builds one "?" per uid, so the uids
     * are bound as arguments rather than pasted into the SQL. For example, three links give "UID
     * in (?,?,?) ORDER BY NAME ASC" for a trending category.
     */
    public List<SystemPlayList> GetAllSystemPlaylistsFromDb() {
        List<SystemPlayList> result = new ArrayList<>();

        String orderBy;
        // Trending categories are always listed by name. Other categories use whatever order
        // column DataHolder supplies.
        if (this.getType() == Enums.DataResourceType.TRENDING) {
            orderBy = "NAME";
        } else {
            orderBy = DataHolder.getSystemPlaylistsOrderByString();
        }

        // Only NAME sorts ascending; any other column sorts descending, so larger values come
        // first.
        String orderType = "NAME".equals(orderBy) ? "ASC" : "DESC";
        String query = "UID in (%s) ORDER BY %s %s";

        List<CategoryPlaylist> data = GetAllCategoryPlaylists();

        List<String> placeholders = new ArrayList<>();
        List<String> uids = new ArrayList<>();
        for (CategoryPlaylist categoryPlaylist : data) {
            placeholders.add("?");
            uids.add(String.valueOf(categoryPlaylist.getPlaylistUid()));
        }

        result.addAll(SystemPlayList.find(SystemPlayList.class, String.format(query, Utils.strJoin((ArrayList) placeholders, ","), orderBy, orderType), uids.toArray(new String[uids.size()])));

        return result;
    }

    /**
     * Sorts the full list with SystemPlaylistComparatorByTopViewed and takes its first element.
     * Returns null when the category has no stored playlists.
     */
    public SystemPlayList GetTopViewedPlaylist() {
        SystemPlayList playlist = null;

        List<SystemPlayList> list = GetAllSystemPlaylistsFromDb();
        if (list != null && list.size() > 0) {
            Collections.sort(list, new SystemPlaylistComparatorByTopViewed());

            playlist = list.get(0);
        }

        return playlist;
    }

    /**
     * Returns the stored playlists, refreshing them from the network first when needed. For
     * example, with total 20 and 15 rows stored, it fetches, re-reads and saves the new row count
     * as total.
     */
    public List<SystemPlayList> getAllPlaylists(final Context context) {
        List<SystemPlayList> result = GetAllSystemPlaylistsFromDb();
        // total is overwritten with the last non-empty count, so after the first load a refetch
        // happens only when no rows remain or fewer than the last count do.
        if (result.size() == 0 || result.size() < this.getTotal()) {
            try {
                Thread t = new Thread(loadSystemPlaylists);
                t.start();
                // join blocks the caller until the fetch and its saves finish, so the re-read sees
                // the new rows. If the wait is interrupted, the first read is returned unchanged.
                t.join();

                result = GetAllSystemPlaylistsFromDb();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // An empty result leaves total and the saved row untouched.
        if (result.size() > 0) {
            this.setTotal(result.size());
            this.save();
        }

        return result;
    }

    /**
     * Not a column: Sugar skips this Runnable field.
     */
    @com.orm.dsl.Ignore
    private Runnable loadSystemPlaylists = new Runnable() {

        @Override
        public void run() {
            // Fetches this category's path with a GET and parses its "Playlists" array. Each
            // parsed playlist is matched against the rows already stored. A timeout or JSON error
            // is only printed, so getAllPlaylists then sees just what the database already held.
            try {
                String response = RequestMaker.makeServiceCall(path, Enums.Verbs.GET, null, DataHolder.getAppContext());

                JSONObject jsonObject = new JSONObject(response);
                JSONArray array = jsonObject.getJSONArray("Playlists");

                List<SystemPlayList> systemPlayListList = ApiParser.ParseSystemPlaylists(array);
                List<SystemPlayList> existingPlaylists = SystemPlayList.FindAllExistingPlaylists(systemPlayListList);

                List<CategoryPlaylist> categoryPlaylists = GetAllCategoryPlaylists();
                List<CategoryPlaylist> categoryPlaylistsToSave = new ArrayList<>();
                List<SystemPlayList> systemPlayListToSave = new ArrayList<>();
                List<PlayList> playlistsToSave = new ArrayList<PlayList>();

                for (SystemPlayList playlist : systemPlayListList) {
                    SystemPlayList data = playlist.FindOnList(existingPlaylists);
                    // A playlist not yet stored is queued for insert together with its PlayList
                    // row.
                    if (data == null) {
                        systemPlayListToSave.add(playlist);
                        playlistsToSave.add(playlist.getPlayList());
                    } else {
                        // Stored playlists whose lastModified string matches the response are left
                        // untouched. Changed ones get their header fields copied over and are
                        // saved at once.
                        if (!playlist.getLastModified().equals(data.getLastModified())) {
                            data.setTotalDuration(playlist.getTotalDuration());
                            data.setTotalSongs(playlist.getTotalSongs());
                            data.setName(playlist.getName());
                            data.setNumberOfViews(playlist.getNumberOfViews());
                            data.setLastModified(playlist.getLastModified());
                            data.setImage(playlist.getImage());
                            data.setLikesCounter(playlist.getLikesCounter());
                            data.save();

                            // The songs are deleted after the new header data is saved, so the
                            // stored playlist no longer keeps its previous songs.
                            data.DeleteAllSongs();
                        }

                    }

                    // A link is built for every parsed playlist, new or already stored. This way,
                    // a playlist first stored under another category still gets linked to this
                    // one.
                    CategoryPlaylist categoryPlaylist = new CategoryPlaylist();
                    categoryPlaylist.setPlaylistUid(playlist.getUid());
                    categoryPlaylist.setCategoryUid(getUid());

                    // The check runs against the links read before the loop, so existing pairs are
                    // not inserted again.
                    if (!categoryPlaylist.IsContainsOn(categoryPlaylists)) {
                        categoryPlaylistsToSave.add(categoryPlaylist);
                    }
                }

                // Each batch goes in its own transaction, in this order: new playlists, their
                // PlayList rows, then links. An empty batch is skipped.
                if (systemPlayListToSave.size() > 0) {
                    SystemPlayList.saveInTx(systemPlayListToSave);
                }

                if (playlistsToSave.size() > 0) {
                    PlayList.saveInTx(playlistsToSave);
                }

                if (categoryPlaylistsToSave.size() > 0) {
                    CategoryPlaylist.saveInTx(categoryPlaylistsToSave);
                }
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    };

    public String getImage() {
        return image;
    }

    /**
     * Removes every run of characters other than digits, "-" and "?". For example, "ab12-3?x"
     * becomes "12-3?".
     */
    public String getLastModification() {
        return lastModification.replaceAll("[^-?0-9]+", "");
    }

    public String getName() {
        // A null name is replaced by an empty string and kept in the field, so the switch below
        // always has a value to match.
        if (name == null) {
            name = "";
        }

        // Known genre and mood names are shown localized; others as stored
        String localizedName;
        // Matching is exact and case-sensitive. For example, "rock" falls to the default branch
        // and is returned as stored.
        switch (name) {
            case "Top playlists":
                localizedName = DataHolder.getAppContext().getString(R.string.MainPage_FindMusic);
                break;
            case "Global Charts":
                localizedName = DataHolder.getAppContext().getString(R.string.Genre_GlobalCharts);
                break;
            case "Alternative":
                localizedName = DataHolder.getAppContext().getString(R.string.Genre_Alternative);
                break;
            case "Blues":
                localizedName = DataHolder.getAppContext().getString(R.string.Genre_Blues);
                break;
            case "Classical":
                localizedName = DataHolder.getAppContext().getString(R.string.Genre_Classical);
                break;
            case "Comedy":
                localizedName = DataHolder.getAppContext().getString(R.string.Genre_Comedy);
                break;
            case "Compilation":
                localizedName = DataHolder.getAppContext().getString(R.string.Genre_Compilation);
                break;
            case "Country":
                localizedName = DataHolder.getAppContext().getString(R.string.Genre_Country);
                break;
            case "Dance":
                localizedName = DataHolder.getAppContext().getString(R.string.Genre_Dance);
                break;
            case "Disco":
                localizedName = DataHolder.getAppContext().getString(R.string.Genre_Disco);
                break;
            case "Electronica":
                localizedName = DataHolder.getAppContext().getString(R.string.Genre_Electronica);
                break;
            case "Folk":
                localizedName = DataHolder.getAppContext().getString(R.string.Genre_Folk);
                break;
            case "Hard Rock/Metal":
                localizedName = DataHolder.getAppContext().getString(R.string.Genre_HardRock_Metal);
                break;
            case "Hip-Hop/Rap":
                localizedName = DataHolder.getAppContext().getString(R.string.Genre_HipHop_Rap);
                break;
            case "House":
                localizedName = DataHolder.getAppContext().getString(R.string.Genre_House);
                break;
            case "Jazz":
                localizedName = DataHolder.getAppContext().getString(R.string.Genre_Jazz);
                break;
            case "Latin":
                localizedName = DataHolder.getAppContext().getString(R.string.Genre_Latin);
                break;
            case "Pop":
                localizedName = DataHolder.getAppContext().getString(R.string.Genre_Pop);
                break;
            case "Punk":
                localizedName = DataHolder.getAppContext().getString(R.string.Genre_Punk);
                break;
            case "R&B":
                localizedName = DataHolder.getAppContext().getString(R.string.Genre_RandB);
                break;
            case "Reggae":
                localizedName = DataHolder.getAppContext().getString(R.string.Genre_Reggae);
                break;
            case "Rock":
                localizedName = DataHolder.getAppContext().getString(R.string.Genre_Rock);
                break;
            case "Soul":
                localizedName = DataHolder.getAppContext().getString(R.string.Genre_Soul);
                break;
            case "Soundtrack":
                localizedName = DataHolder.getAppContext().getString(R.string.Genre_Soundtrack);
                break;
            case "Techno":
                localizedName = DataHolder.getAppContext().getString(R.string.Genre_Techno);
                break;
            case "World":
                localizedName = DataHolder.getAppContext().getString(R.string.Genre_World);
                break;
            case "Angry":
                localizedName = DataHolder.getAppContext().getString(R.string.Mood_Angry);
                break;
            case "Chillout":
                localizedName = DataHolder.getAppContext().getString(R.string.Mood_Chillout);
                break;
            case "Cool":
                localizedName = DataHolder.getAppContext().getString(R.string.Mood_Cool);
                break;
            case "Dark":
                localizedName = DataHolder.getAppContext().getString(R.string.Mood_Dark);
                break;
            case "Dramatic":
                localizedName = DataHolder.getAppContext().getString(R.string.Mood_Dramatic);
                break;
            case "Energetic":
                localizedName = DataHolder.getAppContext().getString(R.string.Mood_Energetic);
                break;
            case "Funny":
                localizedName = DataHolder.getAppContext().getString(R.string.Mood_Funny);
                break;
            case "Futuristic":
                localizedName = DataHolder.getAppContext().getString(R.string.Mood_Futuristic);
                break;
            case "Groovy":
                localizedName = DataHolder.getAppContext().getString(R.string.Mood_Groovy);
                break;
            case "Happy":
                localizedName = DataHolder.getAppContext().getString(R.string.Mood_Happy);
                break;
            case "Intimate":
                localizedName = DataHolder.getAppContext().getString(R.string.Mood_Intimate);
                break;
            case "Party":
                localizedName = DataHolder.getAppContext().getString(R.string.Mood_Party);
                break;
            default:
                localizedName = name;
                break;
        }

        return localizedName;
    }

    public String getPath() {
        return path;
    }

    public int getTotal() {
        return total;
    }

    public Enums.DataResourceType getType() {
        return type;
    }

    public String getUid() {
        return uid;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setLastModification(String lastModification) {
        this.lastModification = lastModification;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setType(Enums.DataResourceType type) {
        this.type = type;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
