/*
 * Groups the app's shared enum types as nested enums of one holder class. Renaming a constant
 * changes its name() and toString() text. Reordering the constants changes their ordinal() values
 * and the order values() returns. Anything that stores or sends these values therefore depends on
 * both the names and the order.
 */
package com.belbefen.music.playrv2.Common;

public class Enums {

    /**
     * Enum Type of Associated Playlist
     */
    public enum PlaylistType {
        USER,
        SYSTEM,
        LOCAL
    }

    /**
     * Enum Type of Account
     */
    public enum AccountType {
        EmailAccountSettings,
        FacebookAccountSettings,
        GoogleAccountSettings
    }

    /**
     * Enum Type of RequesMethod
     */
    public enum Verbs {
        /**
         * Auth passes POST from this enum as the HTTP method argument to
         * RequestMaker.makeServiceCallWithStatus.
         */
        GET,
        POST,
        PUT,
        DELETE
    }

    public enum DataResourceType {
        TRENDING,
        MOOD,
        GENRE,
        SEARCH,
        NONE
    }

    /**
     * Enum Type of SongObject
     */
    public enum SongType {
        SoundCloudSong,
        Local,
        Radio
    }

    public enum EntityStatus {
        SYNCHRONIZED,
        NEW,
        UPDATE,
        DELETE
    }


    public enum SystemPlaylistFromType {
        CATEGORY,
        LIKE,
        SEARCH
    }

    /**
     * Enum type of RepeateState of Player
     */
    public enum RepeatState {
        /**
         * Three repeat modes for the player, declared in the order None, One, All.
         */
        None,
        One,
        All
    }

    /**
     * Enum type of Player State
     */
    public enum PlayerState {
        Play,
        Pause,
        Stop
    }

    public enum PlaylistEventType {
        All,
        Shuffle,
        Cover
    }

    public enum AuthPageType {
        Login,
        SignUp
    }


    public enum EntityAction {
        LIKE,
        VIEWS,
        STATION_VIEWS,
        STATION_LIKE

    }

    public enum StationsType {
        REGULAR,
        LIKE,
        TRENDING,
        SEARCH,
        SHARE
    }

    public enum AutoPlayMode{
        MostLiked,
        MostViewed,
        Random,
        Regular,
        Used
    }

}
