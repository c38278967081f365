/*
 * Static helpers that open the app's screens, run a dialog that creates a named user playlist,
 * send song lookups to outside web pages, tear down view trees and tell a tap from a drag. Most
 * open methods build an explicit Intent, attach string-keyed extras and call startActivity.
 * Several first check a static active flag or DataHolder's auth service, and send the user to
 * login instead. The playlist dialog checks input in its own listeners, then hands the name to
 * performPositiveAction, which saves the playlist and broadcasts the change. The lyrics, video and
 * ringtone actions share one way of reading artist and title from a song name.
 */
package com.belbefen.music.playrv2.Common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.belbefen.music.playrv2.AboutActivity;
import com.belbefen.music.playrv2.AddLocalSongToPlaylistActivity;
import com.belbefen.music.playrv2.AddToPlaylistActivity;
import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.AppLoginActivity;
import com.belbefen.music.playrv2.DevMode;
import com.belbefen.music.playrv2.Dialogs.LocalPlaylistCreateDialog;
import com.belbefen.music.playrv2.Entities.Category;
import com.belbefen.music.playrv2.Entities.PlayList;
import com.belbefen.music.playrv2.Entities.Song;
import com.belbefen.music.playrv2.ExploreActivity;
import com.belbefen.music.playrv2.InnerPlaylistActivity;
import com.belbefen.music.playrv2.LocalPlaylistSongsActivity;
import com.belbefen.music.playrv2.MainActivity;
import com.belbefen.music.playrv2.MyMusicActivity;
import com.belbefen.music.playrv2.PlayoProActivity;
import com.belbefen.music.playrv2.R;
import com.belbefen.music.playrv2.RadioGenresActivity;
import com.belbefen.music.playrv2.RadioStationsActivity;
import com.belbefen.music.playrv2.RadioSubgenersActivity;
import com.belbefen.music.playrv2.ResetPasswordAccessCodeActivity;
import com.belbefen.music.playrv2.ResetPasswordActivity;
import com.belbefen.music.playrv2.SearchActivity;
import com.belbefen.music.playrv2.SplashActivity;
import com.belbefen.music.playrv2.SystemPlaylistsActivity;
import com.belbefen.music.playrv2.SystemSongsActivity;
import com.belbefen.music.playrv2.TracksActivity;
import com.belbefen.music.playrv2.UserPlayListsActivity;
import com.belbefen.music.playrv2.ViewFlipperSampleActivity;
import com.belbefen.music.playrv2.WebViewActivity;

public class UIManager {
    /**
     * The intent is built against the application context but started with the caller's context.
     * The target screen reads the link and heading from the "web_view_link" and "title" extras.
     */
    public static void OpenWebViewActivity(Context context, String url, String title) {
        Intent intent = new Intent(context.getApplicationContext(), WebViewActivity.class);
        intent.putExtra("web_view_link", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    public static void OpenPlayoProActivity(Context context) {
        // Nothing is launched while PlayoProActivity.active is true. Repeated calls, such as
        // performPositiveAction hitting the playlist limit, therefore do not stack a second copy
        // of the screen.
        if(!PlayoProActivity.active){
            Intent intent = new Intent(context.getApplicationContext(), PlayoProActivity.class);
            context.startActivity(intent);
        }
    }

    public static void OpenSystemTracksActivity(Context context, long playlistId, String playlistActivityTitle) {
        Intent intent = new Intent(context.getApplicationContext(), SystemSongsActivity.class);
        intent.putExtra("playlistId", playlistId);
        // A null title is sent as an empty string, so the extra always holds a String.
        intent.putExtra("playlistActivityTitle", playlistActivityTitle == null ? "" : playlistActivityTitle);
        context.startActivity(intent);
    }

    public static void OpenDevModeActivity(Context context) {
        Intent intent = new Intent(context, DevMode.class);
        context.startActivity(intent);
    }

    public static void OpenResetPasswordEnterCodedActivity(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), ResetPasswordAccessCodeActivity.class);
        context.startActivity(intent);
    }

    public static void OpenResetPasswordActivity(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), ResetPasswordActivity.class);
        context.startActivity(intent);
    }

    public static void OpenRadioGenresActivity(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), RadioGenresActivity.class);
        context.startActivity(intent);
    }

    /**
     * Opens the tour screen and records the flag in DataHolder.
     */
    public static void OpenTour(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), ViewFlipperSampleActivity.class);
        context.startActivity(intent);
        // The flag is recorded as soon as startActivity returns, which means when the tour is
        // launched, not when the user finishes it.
        DataHolder.SetFlipperPassed(context);
    }

    public static void OpenTracksList(Context context, boolean isStartPlay, long playListId) {
        Intent intent = new Intent(context.getApplicationContext(), TracksActivity.class);
        intent.putExtra("IS_START_PLAY", isStartPlay);
        intent.putExtra("PLAY_LIST_ID", playListId);
        context.startActivity(intent);
    }

    public static void OpenInnerTracksActivity(Context context){
        Intent intent = new Intent(context, InnerPlaylistActivity.class);
        intent.putExtra("InnerPlaylist",true);
        context.startActivity(intent);
    }


    public static void OpenLoginActivity(Context context) {
        Intent intent = new Intent(context, AppLoginActivity.class);
        // The page type is sent as the enum ordinal, so reordering the AuthPageType constants
        // changes the number the login screen receives. OpenSignUpActivity uses the same key with
        // SignUp's ordinal.
        intent.putExtra("type", Enums.AuthPageType.Login.ordinal());
        context.startActivity(intent);
    }

    public static void OpenSignUpActivity(Context context) {
        Intent intent = new Intent(context, AppLoginActivity.class);
        intent.putExtra("type", Enums.AuthPageType.SignUp.ordinal());
        context.startActivity(intent);
    }


    public static void OpenMyMusicActivity(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), MyMusicActivity.class);
        context.startActivity(intent);
    }

    /**
     * Extras are looked up by exact key, so anything reading this intent must use
     * "RadioGenreParenName" spelled as it is here.
     */
    public static void OpenRadioSubgenersActivity(Context context, String uid, String name) {
        Intent intent = new Intent(context.getApplicationContext(), RadioSubgenersActivity.class);
        intent.putExtra("RadioGenreParentUid", uid);
        intent.putExtra("RadioGenreParenName", name);
        context.startActivity(intent);
    }


    public static void OpenStaionActivity(Context context, String uid, String name) {
        Intent intent = new Intent(context.getApplicationContext(), RadioStationsActivity.class);
        intent.putExtra("GenreUid", uid);
        intent.putExtra("GenreName", name);
        context.startActivity(intent);
    }


    /**
     * playlistId is a boxed Long, so Java picks putExtra(String, Serializable) rather than the
     * long overload. The extra is stored as a Serializable, and a null passes through as null.
     * OpenSystemTracksActivity, by contrast, stores a primitive long.
     */
    public static void OpenLocalPlaylistSongsActivity(Context context, Long playlistId) {
        Intent intent = new Intent(context.getApplicationContext(), LocalPlaylistSongsActivity.class);
        intent.putExtra("playlistId", playlistId);
        context.startActivity(intent);
    }

    /**
     * Share mode sends the IsForShare flag and the station as JSON, with no genre uid or name
     * extras.
     */
    public static void OpenStaionActivityForShare(Context context, String StationJson) {
        Intent intent = new Intent(context.getApplicationContext(), RadioStationsActivity.class);
        intent.putExtra("IsForShare", true);
        intent.putExtra("StationJson", StationJson);
        context.startActivity(intent);
    }

    public static void OpenStaionActivityWithPlayMode(Context context, String uid, String name, Enums.AutoPlayMode playMode) {
        Intent intent = new Intent(context.getApplicationContext(), RadioStationsActivity.class);
        intent.putExtra("GenreUid", uid);
        intent.putExtra("GenreName", name);
        // The AutoPlayMode enum goes in as a Serializable, since every Java enum is Serializable.
        intent.putExtra("PlayMode", playMode);
        context.startActivity(intent);
    }


    public static void OpenGenrePlaylistsActivity(Context context, String uid, String name) {
        Intent intent = new Intent(context.getApplicationContext(), SystemPlaylistsActivity.class);
        intent.putExtra("UID", uid);
        intent.putExtra("CategoryName", name);
        context.startActivity(intent);
    }


    public static void OpenSplashActivity(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), SplashActivity.class);
        intent.putExtra("to_show_ad", false);
        context.startActivity(intent);
    }

    /**
     * Same as OpenSplashActivity, plus FLAG_ACTIVITY_NEW_TASK. Android requires that flag when the
     * starting context is not an Activity.
     */
    public static void OpenSplashActivityAsNewTask(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), SplashActivity.class);
        intent.putExtra("to_show_ad", false);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    public static void OpenMainActivity(Context context) {
        // The launch is skipped while MainActivity.active is set. The intent opens on the trending
        // category's UID.
        if (!MainActivity.active) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("UID", Category.GetTrendingCategoryUID());

            // With SINGLE_TOP and CLEAR_TOP together, an existing MainActivity in the task has the
            // activities above it removed and receives this intent, instead of being created
            // again.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            context.startActivity(intent);
        }
    }


    /**
     * A user who is not authorized is sent to login instead of the playlists screen.
     */
    public static void OpenPlayListsActivity(Context context) {
        if (!DataHolder.getAuthService().isAuthorized()) {
            OpenLoginActivity(context);
        } else {
            Intent intent = new Intent(context.getApplicationContext(), UserPlayListsActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * Uses the same authorization gate before the add-to-playlist screen, which receives the song
     * as JSON.
     */
    public static void OpenConnectPlayLists(Context context, Song songToAdd) {
        if (!DataHolder.getAuthService().isAuthorized()) {
            OpenLoginActivity(context);
        } else {
            OpenAddToPlaylistActivity(context, songToAdd);
        }
    }


    public static void OpenSearchActivity(Context context) {
        Intent intent = new Intent(context, SearchActivity.class);
        // The search screen starts on tab index 0. OpenSearchActivityAndSelectTab lets the caller
        // choose the tab.
        intent.putExtra("selectedIndex", 0);
        context.startActivity(intent);
    }

    public static void OpenSearchActivity(Context context, String term) {
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra("term", term);
        intent.putExtra("selectedIndex", 0);
        context.startActivity(intent);
    }

    public static void OpenSearchActivityAndSelectTab(Context context, int tabIndex) {
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra("selectedIndex", tabIndex);
        context.startActivity(intent);
    }

    public static void OpenCategoriesActivity(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), ExploreActivity.class);
        context.startActivity(intent);
    }


    public static void OpenAboutActivity(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), AboutActivity.class);
        context.startActivity(intent);
    }

    public static void OpenCreateLocalPlaylistDialog(Context context) {
        LocalPlaylistCreateDialog.newInstance().Build(context).show();
    }

    /**
     * Only for authorized users. Shows a non-cancelable dialog with one text field. The name is
     * checked in two places, the OK button and the keyboard's Done action. Each path trims the
     * text and rejects an empty name or one PlayList.findByName already finds. A name that passes
     * goes to performPositiveAction, which checks again after stripping apostrophes.
     */
    public static void OpenCreatePlaylistDialog(final Context context, final Song s) {
        if (!DataHolder.getAuthService().isAuthorized()) {
            OpenLoginActivity(context);
        } else {
            LayoutInflater inflate = LayoutInflater.from(context);
            final View prompt = inflate.inflate(R.layout.prompt, null);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

            // With setCancelable(false), the back key and taps outside do not close the dialog.
            // Only the buttons and the listeners below do.
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setView(prompt);
            final EditText userInput = (EditText) prompt.findViewById(R.id.editTextDialogUserInput);

            // A single-line field with IME_ACTION_DONE shows a Done key on the keyboard. The
            // editor-action listener below handles that key.
            userInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
            userInput.setSingleLine(true);

            // The positive button's listener is replaced after show() so the dialog stays open on invalid input
            alertDialogBuilder
                    .setCancelable(false)
                    .setPositiveButton(context.getString(R.string.Button_OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .setNegativeButton(context.getString(R.string.Button_Cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Cancel closes the dialog without creating anything.
                                    dialog.cancel();
                                }
                            });

            final AlertDialog alertDialog = alertDialogBuilder.create();
            // Android creates the button views only when the dialog is shown, so show() must run
            // before getButton().
            alertDialog.show();

            Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // This listener sits directly on the button view, so the dialog's own dismiss-on-click
            // does not run. The dialog closes only through the explicit dismiss on the success
            // branch.
            b.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The text is trimmed before checking. "  Rock  " becomes "Rock", and a field
                    // of only spaces becomes empty and gets the empty-name toast.
                    String name = userInput.getText().toString().trim();

                    if (name.length() <= 0) {
                        Utils.ShowToastMessage(context, context.getString(R.string.CreatePlayListPage_CreateEmptyPlaylist));
                    } else {
                        PlayList playList = PlayList.findByName(name);
                        if (playList != null) {
                            Utils.ShowToastMessage(context, context.getString(R.string.CreatePlayListPage_CreateDuplicatePlaylist));
                        } else {
                            // The dialog is dismissed even if performPositiveAction then refuses.
                            // For example, "'''" passes the check here, becomes empty once its
                            // apostrophes are stripped, and only a toast follows.
                            UIManager.performPositiveAction(name, context, s);
                            alertDialog.dismiss();
                        }
                    }
                }
            });

            // Returning true on bad input consumes the Done action and keeps the dialog open. On
            // success the dialog is cancelled and control falls through to return false, the same
            // result as for any other action id.
            userInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String name = userInput.getText().toString().trim();

                        if (name.length() <= 0) {
                            Utils.ShowToastMessage(context, context.getString(R.string.CreatePlayListPage_CreateEmptyPlaylist));
                            return true;
                        } else {
                            PlayList playList = PlayList.findByName(name);
                            if (playList != null) {
                                Utils.ShowToastMessage(context, context.getString(R.string.CreatePlayListPage_CreateDuplicatePlaylist));
                                return true;
                            } else {
                                UIManager.performPositiveAction(name, context, s);
                                alertDialog.cancel();
                            }
                        }
                    }
                    return false;
                }
            });

            // Names are capped at 50 characters. setFilters replaces any filters the layout
            // declared on the field.
            userInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
            // The keyboard request is posted to run 200 ms later, after show() has put the field
            // on screen. Flag 0 asks for no special show behaviour.
            userInput.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager
                            keyboard =
                            (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.showSoftInput(userInput, 0);
                }
            }, 200);
        }
    }

    /**
     * Takes a name the dialog has already trimmed. It strips apostrophes, then checks emptiness
     * and duplicates again on the stripped name. It enforces the playlist limit, saves a USER
     * playlist at the next position, and tells listeners the playlist count changed. If a song was
     * given, the song is added to the new playlist. Any failure while saving is printed and
     * swallowed, with no toast.
     */
    private static void performPositiveAction(String name, Context context, Song songToInsert) {

        // All apostrophes are removed, so "O'Neil" is stored and looked up as "ONeil". Two names
        // that differ only by apostrophes therefore count as duplicates.
        name = name.replace("'", "");

        if (name.length() == 0) {
            Utils.ShowToastMessage(context, context.getString(R.string.CreatePlayListPage_NameYourPlaylist));
        } else {
            PlayList findPLayList = PlayList.findByName(name);

            if (findPLayList != null) {
                Utils.ShowToastMessage(context, context.getString(R.string.CreatePlayListPage_CreateDuplicatePlaylist));
            } else if (PlayList.CountUserPlaylists() >= Constants.GetPlaylistsLimitNumber()) {
                Utils.ShowToastMessage(context, String.format(context.getString(R.string.PlaylistsLimit), Constants.GetPlaylistsLimitNumber()));
                if (!Constants.IsPremium()) {
                    OpenPlayoProActivity(context);
                }
            } else {
                try {
                    // Positions are repaired before the new position is taken from the list's
                    // size. With three playlists in that list, the new one is placed at position
                    // 4.
                    PlayList.RepairPositions();
                    PlayList p = new PlayList(0L, name, PlayList.GetAllByPositionAsc().size() + 1, Enums.PlaylistType.USER);
                    p.save();

                    // The counter-change broadcast goes out through the application context's
                    // LocalBroadcastManager, whichever context opened the dialog.
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(DataHolder.getAppContext());
                    localBroadcastManager.sendBroadcast(new Intent("change_playlists_counter_occured"));

                    // With a song, the saved playlist is looked up again by name, the song is
                    // added, and an "added" toast follows. Without a song, a "refresh_playlists"
                    // broadcast is sent instead. That broadcast has its own try, so a failure
                    // there is only logged.
                    if (songToInsert != null) {
                        PlayList p1 = PlayList.findByName(name);
                        p1.addNewSong(songToInsert, context);
                        Utils.ShowToastMessage(context, context.getString(R.string.AddToMyPlayListPage_Added));
                    } else {
                        try {
                            localBroadcastManager = LocalBroadcastManager.getInstance(context);
                            localBroadcastManager.sendBroadcast(new Intent("refresh_playlists"));
                        } catch (Exception e) {
                            Log.e("SETPLAYLISTADAPTER", e.toString());
                        }
                    }
                } catch (Exception e) {
                    // An exception from any step of saving lands here. By then some steps, such as
                    // RepairPositions or save, may already have run.
                    e.printStackTrace();
                }
            }
        }
    }


    public static void OpenAddLocalSongToPlaylistActivity(Context context, Song song) {
        Intent intent = new Intent(context, AddLocalSongToPlaylistActivity.class);
        String songData = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(song);
        intent.putExtra("songToProcess", songData);
        context.startActivity(intent);
    }

    public static void OpenAddToPlaylistActivity(Context context, Song song) {
        Intent intent = new Intent(context, AddToPlaylistActivity.class);
        String songData = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(song);
        intent.putExtra("songToProcess", songData);
        context.startActivity(intent);
    }

    /**
     * Builds a lyrics page URL and opens it in a viewer. A local song whose artist is non-null and
     * does not contain the lowercase text "unknown" uses its artist and title fields directly. Any
     * other song is parsed from one string: the artist for radio, otherwise the title without
     * ".mp3". The artist is appended straight after the base link, followed by "/song/" and the
     * title. Spaces become underscores, and a double space is removed entirely, so "A  B" becomes
     * "AB".
     */
    public static void FindThisLyricsAction(Song s, Context context) {
        String mainUrl = UrlHelper.getWorldofmusicLink();
        String url = mainUrl + "/";
        // The check is case-sensitive, so an artist of "Unknown" still takes this branch.
        if (s.getType() == Enums.SongType.Local
                && s.getArtist() != null
                && !s.getArtist().contains("unknown")) {

            String artist = s.getArtist()
                    .trim()
                    .replace("  ", "")
                    .replace(" ", "_").trim();

            String title = s.getTitle()
                    .replace(".mp3", "")
                    .trim()
                    .replace("  ", "")
                    .replace(" ", "_")
                    .trim();
            url = mainUrl + artist + "/" + "song/" + title + "/";

        } else {
            String title;

            if (s.getType() == Enums.SongType.Radio) {
                title = s.getArtist();
            } else {
                title = s.getTitle().replace(".mp3", "");
            }

            // A string with no "-" keeps the fallback URL, the base link plus "/". Java's split
            // drops trailing empty pieces, so "Queen-" also splits into one piece and keeps the
            // fallback.
            if (title.split("-").length >= 2) {

                // Leading numeric part (track number) is skipped when picking the artist
                String rawArtist;

                // A numeric first piece is skipped. For "07 - Queen - Bohemian Rhapsody", piece 0
                // trims to "07", so rawArtist is " Queen " and the artist is "Queen".
                if (TextUtils.isDigitsOnly(title.split("-")[0].trim())) {
                    rawArtist = title.split("-")[1];
                } else {
                    rawArtist = title.split("-")[0];
                }

                String artist = rawArtist
                        .trim()
                        .replace("  ", "")
                        .replace(" ", "_").trim();

                // The title is the text after the first occurrence of rawArtist. In the example
                // that is "- Bohemian Rhapsody". It goes through Utils.Trim with "-", is trimmed
                // again, and spaces become underscores.
                title = Utils.Trim(title.substring(title.indexOf(rawArtist) + rawArtist.length()), "-", true).trim()
                        .replace("  ", "")
                        .replace(" ", "_")
                        .trim();

                url = mainUrl + artist + "/" + "song/" + title + "/";
            }
        }

        try {
            // Any exception from starting the viewer, such as no app being able to handle the URL,
            // shows the generic error toast.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        } catch (Exception ex) {
            Utils.ShowErrorToastMessage(context);
        }
    }

    /**
     * Follows the same steps and edge cases as FindThisLyricsAction. Only the base link differs,
     * so a change to the parsing should be made in both.
     */
    public static void FindThisVideoAction(Song s, Context context) {
        String mainUrl = UrlHelper.getYoPlayerLink();
        String url = mainUrl + "/";

        if (s.getType() == Enums.SongType.Local
                && s.getArtist() != null
                && !s.getArtist().contains("unknown")) {
            String artist = s.getArtist()
                    .trim()
                    .replace("  ", "")
                    .replace(" ", "_").trim();
            String title = s.getTitle()
                    .replace(".mp3", "")
                    .trim()
                    .replace("  ", "")
                    .replace(" ", "_")
                    .trim();

            url = mainUrl + artist + "/" + "song/" + title + "/";

        } else {
            String title;
            if (s.getType() == Enums.SongType.Radio) {
                title = s.getArtist();
            } else {
                title = s.getTitle().replace(".mp3", "");
            }

            if (title.split("-").length >= 2) {
                String rawArtist;
                if (TextUtils.isDigitsOnly(title.split("-")[0].trim())) {
                    rawArtist = title.split("-")[1];
                } else {
                    rawArtist = title.split("-")[0];
                }

                String artist = rawArtist
                        .trim()
                        .replace("  ", "")
                        .replace(" ", "_").trim();

                title = Utils.Trim(title.substring(title.indexOf(rawArtist) + rawArtist.length()), "-", true).trim()
                        .replace("  ", "")
                        .replace(" ", "_")
                        .trim();

                url = mainUrl + artist + "/" + "song/" + title + "/";
            }
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        } catch (Exception ex) {
            Utils.ShowErrorToastMessage(context);
        }
    }

    /**
     * A null name does nothing. The artist and song are appended as "&" query parameters to the
     * base link, with spaces turned into "+". For "Adele - Hello.mp3", ".mp3" is stripped,
     * rawArtist is "Adele ", and the artist is "Adele". The remainder " - Hello" goes through
     * Utils.Trim with "-" to become the song.
     */
    public static void GetThisRingtoneAction(String songName, Context context) {
        if (songName != null) {

            songName = songName.replace(".mp3", "");
            String url = UrlHelper.getToneshubLink();

            if (songName.split("-").length >= 2) {

                String rawArtist;

                if (TextUtils.isDigitsOnly(songName.split("-")[0].trim())) {
                    rawArtist = songName.split("-")[1];
                } else {
                    rawArtist = songName.split("-")[0];
                }

                String artist = rawArtist.trim()
                        .replace("  ", "")
                        .replace(" ", "+").trim();

                String song = Utils.Trim(songName.substring(songName.indexOf(rawArtist) + rawArtist.length()), "-", true).trim()
                        .replace("  ", "")
                        .replace(" ", "+")
                        .trim();

                // Encoded, so an '&' or '#' in a name stays in its parameter; the '+' for a space
                // stays as it is.
                url += "&artist=" + Uri.encode(artist, "+") + "&song=" + Uri.encode(song, "+");
            } else {
                // With no "-", the whole name becomes the artist parameter. "Hello World" gives
                // "&artist=Hello+World".
                url += "&artist=" + Uri.encode(songName.trim()
                        .replace("  ", "")
                        .replace(" ", "+"), "+");
            }
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
            } catch (Exception ex) {
                Utils.ShowErrorToastMessage(context);
            }
        }
    }

    /**
     * A local song with a usable artist builds its own URL, with spaces as underscores and both
     * parts encoded by Uri.encode. Every other case picks one string and hands it to the String
     * overload. A local song with an unknown or null artist uses its raw title, whose ".mp3" the
     * overload strips. A radio song uses its artist; when that is null, nothing opens. Any other
     * type uses the title.
     */
    public static void GetThisRingtoneAction(Song s, Context context) {
        String songName;
        switch (s.getType()) {
            case Local:
                if (s.getArtist() != null && !s.getArtist().contains("unknown")) {
                    songName = s.getTitle().replace(".mp3", "");

                    String url = UrlHelper.getToneshubLink();
                    url += "&artist=" + Uri.encode(s.getArtist().trim()
                            .replace("  ", "")
                            .replace(" ", "_").trim());

                    url += "&song=" + Uri.encode(songName
                            .trim()
                            .replace("  ", "")
                            .replace(" ", "_").trim());
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        context.startActivity(intent);
                    } catch (Exception ex) {
                        Utils.ShowErrorToastMessage(context);
                    }
                    // The return keeps the String overload from also running for this song.
                    return;
                } else {
                    songName = s.getTitle();
                }
                break;
            case Radio:
                songName = s.getArtist();
                break;
            default:
                songName = s.getTitle();
                break;
        }
        GetThisRingtoneAction(songName, context);
    }


    /**
     * Walks a view tree from the top down. Each background drawable's callback is cleared, each
     * ImageView's image is cleared with resource 0, and each ViewGroup's children are handled
     * before being removed. A null view does nothing, and any exception is printed.
     */
    public static void UnbindDrawables(View view) {
        try {
            if (view != null) {
                if (view.getBackground() != null) {
                    view.getBackground().setCallback(null);
                }
                if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
                    ((ImageView) view).setImageResource(0);
                }
                // AdapterView is skipped because its removeAllViews throws
                // UnsupportedOperationException. Its children are therefore neither visited nor
                // removed.
                if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
                    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                        UnbindDrawables(((ViewGroup) view).getChildAt(i));
                    }
                    ((ViewGroup) view).removeAllViews();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // A movement of at most 5 units on both axes counts as a click
    public static boolean isAClick(float startX, float endX, float startY, float endY) {
        float differenceX = Math.abs(startX - endX);
        float differenceY = Math.abs(startY - endY);
        // A move from (10, 10) to (14, 16) has differences of 4 and 6. The Y difference exceeds
        // the threshold, so the move is not a click.
        if (differenceX > 5.0F || differenceY > 5.0F) {
            return false;
        }
        return true;
    }
}
