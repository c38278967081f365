/*
 * Drives a draggable player panel that sits as a footer under the content: collapsed, it shows a
 * mini player strip, and dragged or animated upward it becomes a full-screen player with cover
 * art, seek bar and transport buttons. Setup runs in order: the constructor stores the host views,
 * initUiElements looks up and sizes the child views, and initializePlayer wires click and seek
 * listeners, returning early if that lookup has not happened. Playback lives in MusicService,
 * reached through the hosting NewDrawerActivity; this class sends commands to it and mirrors its
 * state back from local broadcasts for position, buffer, play state, data source, preloader and
 * network changes. The footer's top margin is the one position value shared by touch dragging,
 * ValueAnimator runs and the alpha cross-fade in performAnimationOnMove.
 */
package com.belbefen.music.playrv2;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.Common.ApiSynchronizer;
import com.belbefen.music.playrv2.Common.Enums;
import com.belbefen.music.playrv2.Common.UIManager;
import com.belbefen.music.playrv2.Common.Utils;
import com.belbefen.music.playrv2.CustomUiControls.MySeekBar;
import com.belbefen.music.playrv2.Entities.Category;
import com.belbefen.music.playrv2.Entities.ShoutcastStation;
import com.belbefen.music.playrv2.Entities.Song;
import com.belbefen.music.playrv2.Fragments.TracksListFragment;
import com.belbefen.music.playrv2.Network.NetworkUtil;
import com.belbefen.music.playrv2.Runnable.ShareRunnable;
import com.belbefen.music.playrv2.Services.MusicService;
import com.belbefen.music.playrv2.lazylist.ImageLoader;

public class MyPlayer implements View.OnTouchListener {

    /**
     * Icons swapped in by changePlayPauseButtonsState; the plain ones go on the large full-player
     * button and the Small ones on the mini-player button. They are loaded once in initUiElements
     * and stay null until then.
     */
    private Drawable pauseCircleDrawable;
    private Drawable playCircleDrawable;
    private Drawable pauseSmallCircleDrawable;
    private Drawable playSmallCircleDrawable;
    private Drawable stopSmallCircleDrawable;
    private Drawable stopCircleDrawable;
    /**
     * Local copies of the service's shuffle and repeat settings; the button handlers cycle these
     * and push them to MusicService, while rebuildUserInterface reads them back from the service.
     */
    private boolean isShuffleOn = false;
    private Enums.RepeatState repeatState = Enums.RepeatState.All;
    /**
     * Mirror of the service's paused flag. startPlay flips it before calling the service, and the
     * data-source, position and play-state broadcasts overwrite it with the service's value.
     */
    private boolean playbackPaused = false;
    private MySeekBar playerDurationSeekBar;
    private MySeekBar miniPlayerSeekBar;
    private ImageButton stopPlayButton;
    private ImageButton smallStopPlayButton;
    private ImageButton nextButton;
    private ImageButton previousButton;
    private ImageButton repeatImageButton;
    private ImageButton shuffleImageButton;
    private ImageView mainImage;
    private ImageView mainImageBlured;
    private TextView playerTitle;
    private TextView trackProgressTimeView;
    private TextView trackDurationTimeView;
    private ImageButton smallMenuPlayerButton;
    private FrameLayout mContentFrame;
    private Activity mActivity;
    private RelativeLayout footer;
    private RelativeLayout drawerLayout;
    /**
     * Pixel sizes computed by initUiElements. screenAreaToMove is the screen height minus the
     * action bar height and is the denominator of the drag fade in performAnimationOnMove.
     */
    private int screenHeight = 0;
    private int screenAreaToMove = 0;
    private int screenWidth = 0;
    /**
     * Duration in ms used for the opening animation and passed by ScrollPlayerUp,
     * ScrollPlayerDown, the slide-down button and touch release.
     */
    public int playerAnimationDuration = 300;
    /**
     * Set true only by performAfterCloseOpenAction once an opening finishes at the top, and false
     * once a closing finishes; most tap handlers act only while it is true.
     */
    public boolean isPlayerUp = false;
    private RelativeLayout playerHeader;
    /**
     * Footer top margin when fully open. It stays -6 below API 19 and becomes the status bar
     * height in pixels from API 19 on.
     */
    private int topOffset = -6;
    /**
     * Footer top margin when collapsed, computed once in initUiElements; drags and the closing
     * animation stop at this value.
     */
    private int footerMarginTop;
    /**
     * False while the preloader spinner runs. While false, startPlay ignores taps on the open
     * player and onStartTrackingTouch does not begin a user seek.
     */
    private boolean isLoadFinished = true;
    /**
     * Set while the finger is on the full seek bar, so onProgressChanged previews the target time
     * only during a user drag.
     */
    private boolean isUserSeeking = false;
    /**
     * One-shot guard: set before opening another screen from the player, it makes the next
     * performAnimation call return without moving the panel, and that call clears it.
     */
    private boolean preventPlayerClosing = false;
    private ImageView slideDownButton;
    private TextView trackNumberTextView;
    private ImageButton openPlaylistPlayerButton;
    private LinearLayout shadowLayout;
    private TextView smallTitleView;
    /**
     * Drag state from onTouch: yDelta is the finger's raw Y minus the footer's top margin at
     * ACTION_DOWN, and lastYPosition is the previous raw Y used to tell drag direction.
     */
    private int yDelta = 0;
    private int lastYPosition = 0;
    /**
     * Tri-state drag direction: true for upward, false for downward, null for no movement yet. A
     * null at ACTION_UP turns the touch into a toggle, and performAfterCloseOpenAction resets it
     * to null.
     */
    public Boolean isUp;
    private final Object lockObject = new Object();
    private TracksListFragment tracksListFragment;
    private ImageButton smallAvatarIcon;
    private ImageLoader imageLoader;
    private ImageView iconPreloader;
    private ImageView iconPreloaderLine;
    private ImageView iconPreloaderBottom;
    private ImageView iconPreloaderLineBottom;
    /**
     * Handler bound to the looper of the thread that runs initUiElements, and the self-reposting
     * Runnable that spins the preloader lines; showPreloader starts it and hidePreloader stops it.
     */
    private Handler animationHandler = null;
    private Runnable animationRunnable = null;
    private ImageButton addToPlaylistButton;
    ImageView getThisRingtoneImageView;
    ImageView watchThisVideoImageView;
    ImageView findThisLyricsImageView;
    /**
     * Last text received on the radio_metadata_action broadcast.
     */
    private String radioMetaData = "";
    /**
     * Station for the current Radio track, looked up by uid in rebuildUserInterface and read by
     * the like button.
     */
    ShoutcastStation playedStation;

    /**
     * The context must be an Activity, and getMusicService further casts it to NewDrawerActivity.
     * Only references are stored here; no view is touched until initUiElements.
     */
    public MyPlayer(Context context, RelativeLayout footer, RelativeLayout drawerLayout, FrameLayout contentFrame, ImageLoader imageLoader) {
        this.mActivity = (Activity) context;
        this.footer = footer;
        this.drawerLayout = drawerLayout;
        this.mContentFrame = contentFrame;
        this.imageLoader = imageLoader;
    }

    /**
     * Picks icons from the paused flag and the current track type: while playing, Radio gets stop
     * icons and every other type pause icons; while paused, both buttons show play. Does nothing
     * before initUiElements has set stopPlayButton or when no track is current.
     */
    private void changePlayPauseButtonsState() {
        if (stopPlayButton != null && DataHolder.getCurrentlyPlayed() != null) {
            if (!playbackPaused) {

                switch (DataHolder.getCurrentlyPlayed().getType()) {
                    case Radio:
                        stopPlayButton.setImageDrawable(stopCircleDrawable);
                        smallStopPlayButton.setImageDrawable(stopSmallCircleDrawable);
                        break;
                    default:
                        stopPlayButton.setImageDrawable(pauseCircleDrawable);
                        smallStopPlayButton.setImageDrawable(pauseSmallCircleDrawable);
                        break;
                }
            }
            else {
                stopPlayButton.setImageDrawable(playCircleDrawable);
                smallStopPlayButton.setImageDrawable(playSmallCircleDrawable);
            }
        }
    }

    private Context getContext() {
        return this.mActivity;
    }

    /**
     * Fetches the service from the host activity on each call instead of caching it, so callers
     * see whatever the activity currently reports, including null.
     */
    private MusicService getMusicService() {
        return ((NewDrawerActivity) getContext()).GetService();
    }

    /**
     * The top pair of spinner views belongs to the collapsed strip and the bottom pair to the open
     * player; showPreloader and performAfterCloseOpenAction pick the pair that matches isPlayerUp.
     */
    private void hideBottomPreloader() {
        this.iconPreloaderBottom.setVisibility(View.INVISIBLE);
        this.iconPreloaderLineBottom.setVisibility(View.INVISIBLE);
    }

    private void hideTopPreloader() {
        this.iconPreloader.setVisibility(View.INVISIBLE);
        this.iconPreloaderLine.setVisibility(View.INVISIBLE);
    }

    /**
     * Final step of each open or close, run when the animation reaches its end margin or when
     * performAnimation finds the panel already there. Opening enables seeking, hides the mini play
     * button and shows the full-player buttons and times; closing does the reverse and removes the
     * inner playlist. If a load is still running, the spinner is moved to the half that stays
     * visible. Exceptions are printed and swallowed.
     */
    private void performAfterCloseOpenAction(Boolean isOpening) {
        try {
            if (isOpening) {
                this.playerDurationSeekBar.setEnabled(true);

                this.isPlayerUp = true;
                // The playlist button is an ImageButton, the same class as smallAvatarIcon, so
                // onTouch would treat its touches as panel drags; its touch listener is removed
                // while open and restored on close, so it drags only the collapsed panel.
                this.openPlaylistPlayerButton.setOnTouchListener(null);
                this.smallStopPlayButton.setAlpha(0f);
                this.openPlaylistPlayerButton.setAlpha(1f);
                this.smallMenuPlayerButton.setAlpha(1f);
                this.trackDurationTimeView.setVisibility(View.VISIBLE);
                this.trackProgressTimeView.setVisibility(View.VISIBLE);
                hideTopPreloader();
                if (!isLoadFinished) {
                    showBottomPreloader();
                }
            } else {

                hideBottomPreloader();

                if (!isLoadFinished) {
                    showTopPreloader();
                }

                this.playerDurationSeekBar.setEnabled(false);

                this.smallStopPlayButton.setAlpha(1f);
                this.openPlaylistPlayerButton.setAlpha(0f);
                this.smallMenuPlayerButton.setAlpha(0f);
                this.isPlayerUp = false;
                hideInnerPlayList();
                this.openPlaylistPlayerButton.setOnTouchListener(this);

            }

            // Clearing the direction means the next release without movement toggles from the new
            // isPlayerUp value.
            this.isUp = null;
            Utils.HideKeypadGlobal(this.mActivity);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Maps the footer's top margin to a cross-fade between the full player and the mini header,
     * with alpha = 1 - y / screenAreaToMove. With screenAreaToMove 1800, a margin of 900 gives 0.5
     * for both layers; a margin of 90 gives 0.95, and since 1 - 0.95 is under 0.1 the header is
     * hidden and the track number shown.
     */
    private void performAnimationOnMove(float y) {
        float alpha = ((100 - ((y / this.screenAreaToMove) * 100)) / 100);

        this.trackProgressTimeView.setAlpha(alpha);
        this.trackDurationTimeView.setAlpha(alpha);
        this.playerDurationSeekBar.setAlpha(alpha);

        this.playerHeader.setAlpha(1 - alpha);

        this.mainImageBlured.setAlpha(alpha);
        this.mainImage.setAlpha(alpha);
        this.shadowLayout.setAlpha(alpha);

        this.trackNumberTextView.setAlpha(alpha);

        if (1 - alpha < 0.1) {
            this.playerHeader.setVisibility(View.INVISIBLE);
            this.trackNumberTextView.setVisibility(View.VISIBLE);
        } else {
            this.playerHeader.setVisibility(View.VISIBLE);
            this.trackNumberTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A next button below full alpha marks a Radio track in rebuildUserInterface, so the tap is
     * ignored. The local paused flag is cleared after the call, and later service broadcasts
     * overwrite it.
     */
    private void playNext() {

        if (nextButton.getAlpha() < 1.0f)
            return;

        MusicService service = this.getMusicService();
        if (service == null)
            return;

        service.PlayNext(true);

        if (this.playbackPaused) {
            this.playbackPaused = false;
        }
    }

    /**
     * Uses the next button's alpha as the Radio check as well; rebuildUserInterface always gives
     * both buttons the same alpha, so the result matches checking previousButton.
     */
    private void playPrev() {
        if (nextButton.getAlpha() < 1.0f)
            return;

        MusicService service = this.getMusicService();
        if (service == null)
            return;

        service.PlayPrev();

        if (this.playbackPaused) {
            this.playbackPaused = false;
        }
    }

    private void showBottomPreloader() {
        this.iconPreloaderBottom.setVisibility(View.VISIBLE);
        this.iconPreloaderLineBottom.setVisibility(View.VISIBLE);
    }

    private void showTopPreloader() {
        this.iconPreloader.setVisibility(View.VISIBLE);
        this.iconPreloaderLine.setVisibility(View.VISIBLE);
    }

    /**
     * Toggles playback. While the full player is open and a load is running, the tap is dropped.
     * The local flag is flipped before the service call, so a second quick tap goes the other way
     * even before a state broadcast arrives.
     */
    private void startPlay() {
        if (isPlayerUp && !isLoadFinished) {
            return;
        }

        MusicService service = this.getMusicService();
        if (service == null)
            return;

        if (!playbackPaused) {
            this.playbackPaused = true;
            service.PausePlayer(true, true);
        } else {
            this.playbackPaused = false;
            service.ForceStartPlay();
        }
    }

    /**
     * Cycles All to One, One to None and None to All, sets the matching icon and tint, then pushes
     * the new state to the service.
     */
    private void updateRepeatButton(ImageButton button) {
        switch (this.repeatState) {
            case None:
                this.repeatState = Enums.RepeatState.All;
                button.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.repeat));
                Utils.applyNewColor(button.getDrawable(), mActivity.getString(R.string.base_blue_color));
                break;

            case One:
                this.repeatState = Enums.RepeatState.None;
                button.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.repeat));
                Utils.applyNewColor(button.getDrawable(), mActivity.getString(R.string.default_gray_color));
                break;

            case All:
                this.repeatState = Enums.RepeatState.One;
                button.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.repeat_one));
                Utils.applyNewColor(button.getDrawable(), mActivity.getString(R.string.base_blue_color));
                break;
        }
        this.getMusicService().SetRepeatState(this.repeatState);
    }

    /**
     * Flips shuffle, tints the same icon blue when on and gray when off, then pushes the flag to
     * the service.
     */
    private void updateShuffleButton(ImageButton button) {
        if (this.isShuffleOn) {
            this.isShuffleOn = false;
            button.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.shuffle));
            Utils.applyNewColor(button.getDrawable(), mActivity.getString(R.string.default_gray_color));
        } else {
            this.isShuffleOn = true;
            button.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.shuffle));
            Utils.applyNewColor(button.getDrawable(), mActivity.getString(R.string.base_blue_color));
        }
        this.getMusicService().SetShuffle(this.isShuffleOn);
    }

    /**
     * Registers nine local-broadcast receivers; UnregisterReceiversOnPause removes the same nine,
     * so calls to the two should alternate. removePlayerEventOccured is not in this set and has
     * its own pair, registerReceivers and unregisterReceivers.
     */
    public void RegisterReceiversOnResume() {
        LocalBroadcastManager.getInstance(this.mActivity).registerReceiver(this.radioMetaDataChanged, new IntentFilter("radio_metadata_action"));
        LocalBroadcastManager.getInstance(this.mActivity).registerReceiver(this.openPlayerActionOccurred, new IntentFilter("open_player_action_occurred"));
        LocalBroadcastManager.getInstance(this.mActivity).registerReceiver(this.mediaPlayerDataSourceChanged, new IntentFilter("MEDIA_PLAYER_DATA_SOURCE_CHANGED"));
        LocalBroadcastManager.getInstance(this.mActivity).registerReceiver(this.hidePreloader, new IntentFilter("hide_preloader_action"));
        LocalBroadcastManager.getInstance(this.mActivity).registerReceiver(this.showPreloader, new IntentFilter("show_preloader_action"));

        LocalBroadcastManager.getInstance(this.mActivity).registerReceiver(this.playStateChanged, new IntentFilter("play_state_changed"));
        LocalBroadcastManager.getInstance(this.mActivity).registerReceiver(this.trackDurationChanged, new IntentFilter("duration_position_changed"));
        LocalBroadcastManager.getInstance(this.mActivity).registerReceiver(this.playerBufferChanged, new IntentFilter("buffer_progress_changed"));
        LocalBroadcastManager.getInstance(this.mActivity).registerReceiver(this.networkStateChanged, new IntentFilter("network_state_changed"));
    }

    /**
     * Public entry points that run the standard-duration animation; they are subject to the same
     * hidden-footer check and preventPlayerClosing skip as any other performAnimation call.
     */
    public void ScrollPlayerDown() {
        performAnimation(false, this.playerAnimationDuration);
    }

    public void ScrollPlayerUp() {
        performAnimation(true, this.playerAnimationDuration);
    }

    /**
     * Besides unregistering, stops the spinner runnable so it does not keep reposting itself every
     * 10 ms while the activity is paused.
     */
    public void UnregisterReceiversOnPause() {
        LocalBroadcastManager.getInstance(this.mActivity).unregisterReceiver(this.radioMetaDataChanged);
        LocalBroadcastManager.getInstance(this.mActivity).unregisterReceiver(this.openPlayerActionOccurred);
        LocalBroadcastManager.getInstance(this.mActivity).unregisterReceiver(this.mediaPlayerDataSourceChanged);
        LocalBroadcastManager.getInstance(this.mActivity).unregisterReceiver(this.showPreloader);
        LocalBroadcastManager.getInstance(this.mActivity).unregisterReceiver(this.hidePreloader);
        LocalBroadcastManager.getInstance(this.mActivity).unregisterReceiver(this.playStateChanged);
        LocalBroadcastManager.getInstance(this.mActivity).unregisterReceiver(this.trackDurationChanged);
        LocalBroadcastManager.getInstance(this.mActivity).unregisterReceiver(this.playerBufferChanged);
        LocalBroadcastManager.getInstance(this.mActivity).unregisterReceiver(this.networkStateChanged);

        if (this.animationHandler != null && this.animationRunnable != null) {
            this.animationHandler.removeCallbacks(this.animationRunnable);
        }
    }

    /**
     * Removes the inner tracks fragment with a plain commit and forgets it; with no fragment it
     * does nothing.
     */
    public void hideInnerPlayList() {
        if (tracksListFragment != null) {
            ((NewDrawerActivity) this.mActivity).getSupportFragmentManager().beginTransaction().remove(tracksListFragment).commit();
            tracksListFragment = null;
        }
    }

    /**
     * Stops the spinner, restores the full seek bar from the 0.4 alpha that showPreloader sets
     * while the panel is open, hides both spinners and re-enables seeking. Calling it with no
     * spinner running only repeats these resets.
     */
    public void hidePreloader() {
        if (this.animationHandler != null) {
            this.animationHandler.removeCallbacks(this.animationRunnable);
        }

        if (this.playerDurationSeekBar != null) {
            if (this.isPlayerUp) {
                this.playerDurationSeekBar.setAlpha(1);
            }
        }

        this.hideTopPreloader();
        this.hideBottomPreloader();

        if (this.playerDurationSeekBar != null) {
            this.playerDurationSeekBar.setEnabled(true);
        }

        this.isLoadFinished = true;
    }

    /**
     * Must run before initializePlayer and before any broadcast arrives, since both read the views
     * looked up here. It measures the screen, sizes the footer and centre frame, gives the views
     * the transparency of the collapsed state, preloads the play, pause and stop icons, builds the
     * spinner runnable and shows the optional action icons that DataHolder enables.
     */
    public void initUiElements() {
// get screen height and with in pixels
        this.screenHeight = Utils.GetScreenHeightOnPx(this.mActivity.getWindowManager());

        this.shadowLayout = (LinearLayout) this.drawerLayout.findViewById(R.id.shadowLayout);


        // The action bar height comes back in dp and is converted to pixels wherever pixel math
        // needs it.
        int actionBarHeight = Utils.GetActionBarHeightOnDp(this.getContext());

        //Padding top from androind 4.4
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.topOffset = Utils.GetStatusBarHeight(this.getContext());
        }

        this.playerHeader = (RelativeLayout) this.footer.findViewById(R.id.player_header_layout);

// get area which is start and slide equals action bar.
        this.screenAreaToMove = (this.screenHeight - (int) Utils.ConvertDpToPixel(actionBarHeight, this.getContext()));

        this.screenWidth = Utils.GetScreenWidthOnPx(this.mActivity.getWindowManager());
        float screenDpHeight = Utils.ConvertPixelsToDp(this.screenHeight, this.getContext());

        this.smallStopPlayButton = (ImageButton) this.footer.findViewById(R.id.smallPlayButton);
        this.slideDownButton = (ImageView) this.footer.findViewById(R.id.player_slide_down);
        // Replaces the icon with a shadowed copy of its bitmap; the cast needs the layout drawable
        // to be a BitmapDrawable.
        this.slideDownButton.setImageBitmap(ImageLoader.CreateShadowBitmap(((BitmapDrawable) this.slideDownButton.getDrawable()).getBitmap()));
        this.trackNumberTextView = (TextView) this.footer.findViewById(R.id.player_track_number);
        this.trackNumberTextView.setAlpha(0f);
        this.trackNumberTextView.setVisibility(View.INVISIBLE);
        this.smallTitleView = (TextView) this.footer.findViewById(R.id.small_title_view);
        this.smallAvatarIcon = (ImageButton) this.footer.findViewById(R.id.smallCoverImageView);
        this.smallAvatarIcon.setOnTouchListener(this);

        this.trackProgressTimeView = (TextView) this.footer.findViewById(R.id.trackProgressTimeView);

        this.trackDurationTimeView = (TextView) this.footer.findViewById(R.id.trackDurationTimeView);


// set layout height
        int playerHeight = (int) screenDpHeight - actionBarHeight;

        // Below API 19 the status bar height, converted to dp, is also taken off the player
        // height.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            playerHeight -= (int) Utils.ConvertPixelsToDp(Utils.GetStatusBarHeight(getContext()), getContext());
        }

        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) this.footer.getLayoutParams();

        // Collapsed top margin: with a 640 dp screen, a 56 dp action bar and density 3 on API 19
        // or later, playerHeight is 584 dp and this is 1752 px; the centre frame below gets the
        // same height.
        this.footerMarginTop = (int) Utils.ConvertDpToPixel(playerHeight, this.getContext());
        params.topMargin = this.footerMarginTop;

        this.footer.setLayoutParams(params);

        FrameLayout centerFrame = (FrameLayout) this.drawerLayout.findViewById(R.id.centerFrame);

        ViewGroup.LayoutParams centerParams = centerFrame.getLayoutParams();
        centerParams.height = (int) Utils.ConvertDpToPixel(playerHeight, this.getContext());
        centerFrame.setLayoutParams(centerParams);

        this.mainImage = (ImageView) this.footer.findViewById(R.id.playerCoverImage);
        this.mainImageBlured = (ImageView) this.footer.findViewById(R.id.playerCoverImageBlured);
        this.mainImageBlured.setAlpha(0f);

        // Square cover sized from the screen width minus 180 dp: a 1080 px wide screen at density
        // 3 gives 1080 - 540 = 540 px per side.
        FrameLayout.LayoutParams fLayoutParams = new FrameLayout.LayoutParams(mainImage.getLayoutParams());
        fLayoutParams.width = this.screenWidth - (int) Utils.ConvertDpToPixel(180.0f, this.getContext());
        fLayoutParams.height = fLayoutParams.width;
        fLayoutParams.gravity = Gravity.CENTER;
        this.mainImage.setLayoutParams(fLayoutParams);
        // Cover, blurred cover and full seek bar start transparent to match the collapsed panel;
        // performAnimationOnMove fades them in as the panel rises.
        this.mainImage.setAlpha(0f);
        this.nextButton = (ImageButton) this.footer.findViewById(R.id.nexImageBtn);
        this.previousButton = (ImageButton) this.footer.findViewById(R.id.prevImageBtn);
        this.addToPlaylistButton = (ImageButton) this.footer.findViewById(R.id.playr_add_to_playlist);
        this.playerTitle = (TextView) this.footer.findViewById(R.id.playr_title);

// init seek bar
        this.playerDurationSeekBar = (MySeekBar) this.footer.findViewById(R.id.playerDurationSeekBar);
        this.miniPlayerSeekBar = (MySeekBar) this.footer.findViewById(R.id.playerDurationSeekBarTop);
        Utils.applyNewColor(this.playerDurationSeekBar.getSeekBarThumb(), mActivity.getString(R.string.base_blue_color));
        // Consumes every touch, so the mini-player bar shows progress but cannot be dragged to
        // seek.
        this.miniPlayerSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        this.slideDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlayerUp) {
                    performAnimation(false, playerAnimationDuration);
                }
            }
        });

        // The full seek bar starts hidden and disabled; performAfterCloseOpenAction enables it
        // once the panel is open.
        this.playerDurationSeekBar.setAlpha(0f);
        this.playerDurationSeekBar.setEnabled(false);
        this.openPlaylistPlayerButton = (ImageButton) this.footer.findViewById(R.id.open_playlists_player_button);
        this.openPlaylistPlayerButton.setAlpha(0f);
        this.openPlaylistPlayerButton.setOnTouchListener(this);
        this.openPlaylistPlayerButton.setImageBitmap(ImageLoader.CreateShadowBitmap(((BitmapDrawable) this.openPlaylistPlayerButton.getDrawable()).getBitmap()));
        this.smallMenuPlayerButton = (ImageButton) this.footer.findViewById(R.id.small_menu_button);
        this.smallMenuPlayerButton.setAlpha(0f);
        this.stopPlayButton = (ImageButton) this.footer.findViewById(R.id.stopPlayBtn);
        this.repeatImageButton = (ImageButton) this.footer.findViewById(R.id.repeatImageBtn);
        this.shuffleImageButton = (ImageButton) this.footer.findViewById(R.id.shuffleImageBtn);
        this.iconPreloader = (ImageView) this.footer.findViewById(R.id.icon_preloader);
        this.iconPreloaderLine = (ImageView) this.footer.findViewById(R.id.icon_preloader_line);
        this.iconPreloaderBottom = (ImageView) this.footer.findViewById(R.id.icon_preloader_b);
        this.iconPreloaderLineBottom = (ImageView) this.footer.findViewById(R.id.icon_preloader_line_b);

        LinearLayout buttonsAreaLayout = (LinearLayout) this.footer.findViewById(R.id.buttons_area_linear_layout);

        // Setting a click listener makes these layouts clickable, so taps on their blank areas are
        // consumed there instead of reaching views behind them.
        buttonsAreaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        LinearLayout menuBarLayout = (LinearLayout) this.footer.findViewById(R.id.menu_bar_layout);
        menuBarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        Utils.applyNewColor(this.addToPlaylistButton.getDrawable(), mActivity.getString(R.string.light_gray_color));
        Utils.applyNewColor(this.smallMenuPlayerButton.getDrawable(), mActivity.getString(R.string.light_gray_color));

        this.pauseCircleDrawable = ResourcesCompat.getDrawable(this.mActivity.getResources(), R.drawable.pause, null);
        this.pauseSmallCircleDrawable = ResourcesCompat.getDrawable(this.mActivity.getResources(), R.drawable.pause_white, null);
        this.playSmallCircleDrawable = ResourcesCompat.getDrawable(this.mActivity.getResources(), R.drawable.play_white, null);
        this.playCircleDrawable = ResourcesCompat.getDrawable(this.mActivity.getResources(), R.drawable.play_circled, null);
        this.stopCircleDrawable = ResourcesCompat.getDrawable(this.mActivity.getResources(), R.drawable.stop_circled, null);
        this.stopSmallCircleDrawable = ResourcesCompat.getDrawable(this.mActivity.getResources(), R.drawable.stop_white, null);

        // The Handler binds to the calling thread's looper, so initUiElements must run on a thread
        // that has one.
        this.animationHandler = new Handler();
        // A one-element array lets the anonymous runnable keep a mutable counter. Each run rotates
        // both lines by angle * 4 degrees and reposts itself 10 ms later; angle goes 0 to 90 and
        // then back to 0, so a full turn from 0 to 360 degrees takes 91 steps, about 0.9 s plus
        // scheduling delay.
        final int[] angle = new int[]{0};

        if (this.animationRunnable == null) {
            this.animationRunnable = new Runnable() {
                @Override
                public void run() {
                    if (angle[0] > 90) {
                        angle[0] = 0;
                    }
                    iconPreloaderLine.setRotation(angle[0] * 4);
                    iconPreloaderLineBottom.setRotation(angle[0] * 4);
                    angle[0]++;
                    animationHandler.postDelayed(this, 10);
                }
            };
        }

        this.getThisRingtoneImageView = (ImageView) this.footer.findViewById(R.id.player_get_this_ringtone);
        this.watchThisVideoImageView = (ImageView) this.footer.findViewById(R.id.player_watch_this_video);
        this.findThisLyricsImageView = (ImageView) this.footer.findViewById(R.id.player_get_song_lyrics);

        // Each optional action icon is shown and wired only when its DataHolder flag is on; taps
        // act only while the panel is open and set preventPlayerClosing so the next
        // performAnimation call is skipped.
        if (DataHolder.GetThisRingtoneButtonEnabled(getContext())) {
            this.getThisRingtoneImageView.setVisibility(View.VISIBLE);
            this.getThisRingtoneImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isPlayerUp) {
                        preventPlayerClosing = true;
                        UIManager.GetThisRingtoneAction(DataHolder.getCurrentlyPlayed(), MyPlayer.this.getContext());
                        Utils.SendGoogleEvent("", "Toneshub", "Get this ringtone", "Player icon", getContext());
                    }
                }
            });
            this.getThisRingtoneImageView.setImageBitmap(ImageLoader.CreateShadowBitmap(((BitmapDrawable) this.getThisRingtoneImageView.getDrawable()).getBitmap()));
        }
        
        if (DataHolder.GetWatchThisVideoButtonEnabled(getContext())) {
            this.watchThisVideoImageView.setVisibility(View.VISIBLE);
            this.watchThisVideoImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isPlayerUp) {
                        preventPlayerClosing = true;
                        UIManager.FindThisVideoAction(DataHolder.getCurrentlyPlayed(), MyPlayer.this.getContext());
                        Utils.SendGoogleEvent("", "Toneshub", "Watch this video", "Player icon", getContext());
                    }
                }
            });
            this.watchThisVideoImageView.setImageBitmap(ImageLoader.CreateShadowBitmap(((BitmapDrawable) this.watchThisVideoImageView.getDrawable()).getBitmap()));
        }
        
        if (DataHolder.GetFindThisLyricButtonEnabled(getContext())) {
            this.findThisLyricsImageView.setVisibility(View.VISIBLE);
            this.findThisLyricsImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isPlayerUp) {
                        preventPlayerClosing = true;
                        UIManager.FindThisLyricsAction(DataHolder.getCurrentlyPlayed(), MyPlayer.this.getContext());
                        Utils.SendGoogleEvent("", "Toneshub", "Find This Lyrics", "Player icon", getContext());
                    }
                }
            });
            this.findThisLyricsImageView.setImageBitmap(ImageLoader.CreateShadowBitmap(((BitmapDrawable) this.findThisLyricsImageView.getDrawable()).getBitmap()));
        }
    }

    /**
     * Wires listeners on views found by initUiElements and returns early if that has not run. The
     * seek bar works in percent of the track duration: progress 25 on a 240000 ms track maps to
     * 60000 ms.
     */
    public void initializePlayer() {
        if (this.openPlaylistPlayerButton == null || this.playerDurationSeekBar == null)
            return;

        // Opens the inner tracks screen only while the panel is open, and sets
        // preventPlayerClosing so the next performAnimation call is consumed.
        this.openPlaylistPlayerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlayerUp) {
                    preventPlayerClosing = true;
                    UIManager.OpenInnerTracksActivity(getContext());
                }
            }
        });

        this.playerDurationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Previews the target time during a user drag; the position is duration * progress
                // / 100 computed in float, so a 240000 ms track at progress 25 shows 60000 ms.
                if (isUserSeeking && isPlayerUp && DataHolder.getCurrentlyPlayed() != null) {
                    float position = ((float) DataHolder.getCurrentlyPlayed().getDuration() * progress / 100);
                    trackProgressTimeView.setText(Utils.FormatTimeFromMs((int) position));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // A drag that starts while loading leaves isUserSeeking false, so no time preview
                // appears.
                if (isLoadFinished) {
                    isUserSeeking = true;
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (isPlayerUp) {
                    isUserSeeking = false;
                    // Multiplying before dividing keeps whole-millisecond precision in long
                    // arithmetic: 240000 * 25 / 100 gives 60000.
                    final long seekPosition = DataHolder.getCurrentlyPlayed().getDuration() * seekBar.getProgress() / 100;
                    getMusicService().Seek(seekPosition);
                }
            }
        });

        // Builds the overflow menu afresh on each tap from the current track and DataHolder flags.
        // Item ids select the action below: 0 share, 1 track page, 2 user page, 3 ringtone, 4
        // lyrics, 5 video, 6 more versions. The order argument, not the add order, sets position,
        // so lyrics at order 5 sits above video at order 6.
        this.smallMenuPlayerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(getContext(), v);
                MenuInflater inflater = popup.getMenuInflater();
                final Song track = DataHolder.getCurrentlyPlayed();

                // Local tracks get no share entry; the two page links are added only for
                // SoundCloudSong tracks and only when the ad-button flag is on.
                if (!track.getType().equals(Enums.SongType.Local)) {
                    popup.getMenu().add(1, 0, 1, R.string.AboutPage_Share);

                    if (track.getType().equals(Enums.SongType.SoundCloudSong)) {
                        if (DataHolder.GetCompanyAdButtonIsEnabled(getContext())) {
                            popup.getMenu().add(1, 1, 2, R.string.Button_GoToTrackPage);
                            popup.getMenu().add(1, 2, 3, R.string.Button_GoToUserPage);
                        }
                    }
                }

                if (DataHolder.GetThisRingtoneButtonEnabled(getContext())) {
                    popup.getMenu().add(1, 3, 4, R.string.Button_GetThisRingtone);
                }

                if (DataHolder.GetWatchThisVideoButtonEnabled(getContext())) {
                    popup.getMenu().add(1, 5, 6, R.string.Button_WatchThisVideo);
                }

                if (DataHolder.GetFindThisLyricButtonEnabled(getContext())) {
                    popup.getMenu().add(1, 4, 5, R.string.Button_FindLyric);
                }
                popup.getMenu().add(1, 6, 7, R.string.Button_HearMoreVersions);
                // Entries from the menu_player_row resource are inflated into the same menu after
                // the ones added in code.
                inflater.inflate(R.menu.menu_player_row, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Returns false for every item, leaving the click unconsumed after the
                        // action runs.
                        switch (menuItem.getItemId()) {
                            case 0:
                                // Share builds its link asynchronously through a ShareRunnable; an
                                // empty link shows an error toast, otherwise a text/plain chooser
                                // opens with the title in the subject and the title plus the link
                                // in the body. Types other than Radio and SoundCloudSong fall
                                // through without sharing.
                                switch (track.getType()) {
                                    case Radio:
                                        final ShoutcastStation station = ShoutcastStation.GetStationByUid(track.getUid());
                                        station.GenerateShareLink(getContext(), new ShareRunnable() {
                                            @Override
                                            public void run() {
                                                // A null context ends the callback before any string
                                                // lookup or intent work.
                                                if (getContext() == null)
                                                    return;

                                                if (link.isEmpty()) {
                                                    Utils.ShowErrorToastMessage(getContext());
                                                } else {
                                                    Intent sendIntent = new Intent();
                                                    sendIntent.setAction(Intent.ACTION_SEND);

                                                    sendIntent.setType("text/plain");
                                                    String body = String.format(getContext().getString(R.string.Share_Song_Body), Utils.CapitalizeString(station.getName()));
                                                    body += " \n" + Uri.parse(link);
                                                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(getContext().getString(R.string.Share_Song_Title), Utils.CapitalizeString(station.getName())));
                                                    sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                                                    getContext().startActivity(Intent.createChooser(sendIntent, getContext().getString(R.string.AboutPage_Share)));
                                                }
                                            }
                                        });

                                        break;
                                    case SoundCloudSong:
                                        track.generateShareLink(getContext(), new ShareRunnable() {
                                            @Override
                                            public void run() {
                                                if (getContext() == null)
                                                    return;

                                                if (link.isEmpty()) {
                                                    Utils.ShowErrorToastMessage(getContext());
                                                } else {
                                                    Intent sendIntent = new Intent();
                                                    sendIntent.setAction(Intent.ACTION_SEND);
                                                    sendIntent.setType("text/plain");
                                                    // The SoundCloudSong branch reads the title from
                                                    // DataHolder when the link arrives, not from the
                                                    // track captured when the menu opened.
                                                    String body = String.format(getContext().getString(R.string.Share_Song_Body), Utils.CapitalizeString(DataHolder.getCurrentlyPlayed().getTitle()));
                                                    body += " \n" + Uri.parse(link);
                                                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(getContext().getString(R.string.Share_Song_Title), Utils.CapitalizeString(DataHolder.getCurrentlyPlayed().getTitle())));
                                                    sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                                                    getContext().startActivity(Intent.createChooser(sendIntent, getContext().getString(R.string.AboutPage_Share)));
                                                }
                                            }
                                        });                                        break;
                                }
                                break;

                            case 1:
                                preventPlayerClosing = true;
                                UIManager.OpenWebViewActivity(getContext(), track.getTrackSoundCloudLink(), "");
                                break;
                            case 2:
                                preventPlayerClosing = true;
                                UIManager.OpenWebViewActivity(getContext(), track.getUserSoundCloudLink(), "");
                                break;
                            case 3:
                                preventPlayerClosing = true;
                                UIManager.GetThisRingtoneAction(track, getContext());
                                Utils.SendGoogleEvent("", "Toneshub", "Get this ringtone", "Player dropdown", getContext());
                                break;
                            case 4:
                                preventPlayerClosing = true;
                                UIManager.FindThisLyricsAction(track, getContext());
                                Utils.SendGoogleEvent("", "Toneshub", "Find This Lyrics", "Player dropdown", getContext());
                                break;
                            case 5:
                                preventPlayerClosing = true;
                                UIManager.FindThisVideoAction(track, getContext());
                                Utils.SendGoogleEvent("", "Toneshub", "Watch this video", "Player dropdown", getContext());
                                break;
                            case 6:
                                // More versions searches by the on-screen title for Radio, which
                                // radio metadata may have replaced, and by the clean title for
                                // SoundCloudSong; an empty Radio title shows an error toast
                                // instead. Other types do nothing.
                                switch (track.getType()) {
                                    case Radio:
                                        if (playerTitle == null || playerTitle.getText() == null || playerTitle.getText().toString().isEmpty()) {
                                            Utils.ShowErrorToastMessage(getContext());
                                        }
                                        else {
                                            UIManager.OpenSearchActivity(getContext(), playerTitle.getText().toString());
                                        }
                                        break;

                                    case SoundCloudSong:
                                        UIManager.OpenSearchActivity(getContext(), track.getClearTitle());
                                        break;
                                }
                                break;
                        }
                        return false;
                    }
                });

                popup.show();
            }
        });

        // Both the mini and the full play buttons go through startPlay, so they share its loading
        // check and toggle.
        this.smallStopPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPlay();
            }
        });

        this.stopPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPlay();
            }
        });

        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playNext();
            }
        });

        this.previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPrev();
            }
        });

        this.repeatImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateRepeatButton(repeatImageButton);
            }
        });

        this.shuffleImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateShuffleButton(shuffleImageButton);
            }
        });
    }

    /**
     * Handles open_player_action_occurred by making sure the footer is shown and then animating it
     * open.
     */
    private BroadcastReceiver openPlayerActionOccurred = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            insertMiniPlayer();
            performAnimation(true, playerAnimationDuration);
        }
    };

    /**
     * Returns without change when there is no playlist or it has no tracks. Otherwise, when the
     * content frame has no bottom margin or the footer is hidden, it reserves 60 dp under the
     * content and shows the footer; a call with both already in place changes nothing.
     */
    public void insertMiniPlayer() {
// show the mini player and make room for it below the content
        if (DataHolder.getPlayListData() == null)
            return;

        if (DataHolder.getPlayListData() != null && DataHolder.getPlayListData().getTracks().size() == 0)
            return;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.mContentFrame.getLayoutParams();
        if (params != null && params.bottomMargin == 0 || this.footer.getVisibility() == View.INVISIBLE) {
            params.bottomMargin = (int) Utils.ConvertDpToPixel(60, getContext());
            this.mContentFrame.setLayoutParams(params);
            this.footer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handledTouch = false;

        if (v.getClass() == this.footer.getClass()
                || v.getClass() == this.smallAvatarIcon.getClass()
                ) {
            Log.i("ACTIONEVENT", String.valueOf(event.getAction()));

            try {
                //ignore touching when hided player
                if (footer.getAlpha() < 1) {
                    return false;
                }

                final int Y = (int) event.getRawY();
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        final RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) footer.getLayoutParams();

                        // Example: a press at raw Y 1700 on a footer at margin 1650 gives yDelta
                        // 50, so the finger keeps its offset from the panel top while dragging.
                        this.yDelta = Y - lParams.topMargin;
                        this.lastYPosition = lParams.topMargin;
                        break;

                    case MotionEvent.ACTION_UP:
                        // A release after movement uses the last direction; a tap with no movement
                        // leaves isUp null and toggles from isPlayerUp, so tapping the collapsed
                        // strip opens it.
                        this.isUp = this.isUp != null ? this.isUp : !this.isPlayerUp;
                        this.performAnimation(this.isUp, this.playerAnimationDuration);

                        break;

                    case MotionEvent.ACTION_MOVE:
                        synchronized (this.lockObject) {

                            // Moves under 2 px count as no direction and skip the position update;
                            // otherwise a smaller raw Y than last time means upward.
                            this.isUp = Math.abs(this.lastYPosition - Y) < 2 ? null : Y < this.lastYPosition;

                            if (this.isUp == null) {
                                break;
                            }

                            final RelativeLayout.LayoutParams move = (RelativeLayout.LayoutParams) footer.getLayoutParams();

                            // Distance between the current margin and where the finger puts it.
                            // Continuing the example, moving to raw Y 1600 targets margin 1550, so
                            // SPEED is 100 and an upward move takes the margin from 1650 to 1550.
                            final float SPEED = Math.abs(move.topMargin - (Y - this.yDelta));


                            if (SPEED == this.topOffset
                                    )
                            {
                                return false;
                            }


                            if (this.isUp) {

                                // Upward moves stop at topOffset and downward ones at
                                // footerMarginTop; a move already at the limit returns false
                                // early, which also skips the lastYPosition update below.
                                if (move.topMargin == this.topOffset) {
                                    return false;
                                }
                                if (move.topMargin - (int) SPEED < this.topOffset) {
                                    move.topMargin = this.topOffset;
                                } else
                                    move.topMargin -= (int) SPEED;
                                footer.setLayoutParams(move);
                            } else {

                                if (move.topMargin == this.footerMarginTop) {
                                    return false;
                                }

                                if (move.topMargin + (int) SPEED > this.footerMarginTop) {
                                    move.topMargin = this.footerMarginTop;
                                } else
                                    move.topMargin += (int) SPEED;
                                footer.setLayoutParams(move);

                            }

                            // Recomputes the fade for the new margin after each step.
                            this.performAnimationOnMove(move.topMargin);
                        }

                        break;
                }

                // Recorded for each action that gets this far, so the next ACTION_MOVE compares
                // against this event.
                this.lastYPosition = Y;
            } catch (Exception ex) {
                Log.e("onTouch event error ex:", ex.toString());
            }

            handledTouch = true;
        }

        return handledTouch;
    }

    /**
     * Animates the footer's top margin to topOffset when opening or to footerMarginTop when
     * closing, updating the fade each frame and calling performAfterCloseOpenAction once the end
     * value arrives. Does nothing for a missing or hidden footer, and swallows one call when
     * preventPlayerClosing is set.
     */
    public void performAnimation(final Boolean up, int duration) {
        if (this.footer == null || this.footer.getLayoutParams() == null || this.footer.getVisibility() == View.INVISIBLE)
            return;

        if (this.preventPlayerClosing) {
            this.preventPlayerClosing = false;
            return;
        }

        final RelativeLayout.LayoutParams upParams = (RelativeLayout.LayoutParams) footer.getLayoutParams();

        if (up) {
            // Already fully open: only the open-state settings are reapplied instead of running an
            // animation from and to the same value.
            if (isPlayerUp && upParams.topMargin == this.topOffset) {
                performAfterCloseOpenAction(up);
                return;
            }

            ValueAnimator valueAnimator = ValueAnimator.ofInt(upParams.topMargin, this.topOffset);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {

                    Integer value = (Integer) valueAnimator.getAnimatedValue();
                    upParams.topMargin = value;
                    performAnimationOnMove(upParams.topMargin);
                    footer.requestLayout();

                    // The finishing step depends on the animator delivering the exact end value;
                    // the Integer is unboxed against the int field, so the comparison is by value.
                    if (value == topOffset) {
                        performAfterCloseOpenAction(up);
                    }
                }
            });

            valueAnimator.setDuration(duration);
            valueAnimator.start();
        } else {
            if (!isPlayerUp && upParams.topMargin == this.footerMarginTop) {
                performAfterCloseOpenAction(up);
                return;
            }

            // Closing announces close_player_action_occurred before the animation starts, so
            // receivers hear it while the panel is still moving.
            Intent intent = new Intent("close_player_action_occurred");
            LocalBroadcastManager.getInstance(this.mActivity).sendBroadcast(intent);

            ValueAnimator valueAnimator = ValueAnimator.ofInt(upParams.topMargin, this.footerMarginTop);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {

                    Integer value = (Integer) valueAnimator.getAnimatedValue();
                    upParams.topMargin = value;
                    performAnimationOnMove(upParams.topMargin);
                    footer.requestLayout();

                    if (value == footerMarginTop) {
                        performAfterCloseOpenAction(up);
                    }
                }
            });

            valueAnimator.setDuration(300);
            valueAnimator.start();

            // Set right after start; the update listener overwrites it with the fade value on each
            // frame.
            mainImage.setAlpha(1f);
        }
    }

    /**
     * Rebuilds the UI for a new data source only when both the service and a current track exist,
     * since rebuildUserInterface dereferences both.
     */
    private BroadcastReceiver mediaPlayerDataSourceChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getMusicService() == null)
                return;

            if (DataHolder.getCurrentlyPlayed() == null)
                return;

            rebuildUserInterface();
        }
    };

    /**
     * Copies the current track and the service's state into the player views: titles, cover
     * images, repeat and shuffle icons, play or pause icons, progress and a Radio-specific layout.
     * The caller must make sure both a current track and the service exist, since both are
     * dereferenced here.
     */
    public void rebuildUserInterface() {
        this.insertMiniPlayer();

        final Song currentlyPLayed = DataHolder.getCurrentlyPlayed();

        if (currentlyPLayed.getType() == Enums.SongType.Radio) {
            this.playedStation = ShoutcastStation.GetStationByUid(currentlyPLayed.getUid());
        }

        this.footer.setAlpha(1f);
        final Long duration = currentlyPLayed.getDuration();
        this.trackDurationTimeView.setText(Utils.FormatTimeFromMs(duration));
        float playerPosition = getMusicService().GetPosn(false);
        // Percent of the track played: a 60000 ms position in a 240000 ms track gives 25. The
        // buffer bars are reset to 0 for the new source.
        float progress = ((playerPosition / duration) * 100);
        this.playerDurationSeekBar.setProgress((int) progress);
        this.playerDurationSeekBar.setSecondaryProgress(0);
        this.miniPlayerSeekBar.setProgress((int) progress);
        this.miniPlayerSeekBar.setSecondaryProgress(0);
        this.miniPlayerSeekBar.setClickable(false);

        if (currentlyPLayed != null && DataHolder.getPlayListData() != null) {
            if (currentlyPLayed.getType() != Enums.SongType.Radio) {
                // Non-radio tracks show the track position, the of-word from resources and the
                // playlist size, such as 3 of 12; Radio shows the station's clean title instead.
                String format = String.format("%s %s %s", currentlyPLayed.getPosition(), getContext().getResources().getString(R.string.PlayerPage_Of), DataHolder.getPlayListData().getTracks().size());
                this.trackNumberTextView.setText(format);
            } else {
                this.trackNumberTextView.setText(Utils.CapitalizeString(currentlyPLayed.getClearTitle()));
            }
        }

        // For Radio the big title shows the artist field, and the small title falls back to the
        // clean title when the artist is empty. The heart icon mirrors whether playedStation is
        // liked.
        if (currentlyPLayed.getType() == Enums.SongType.Radio) {
            this.playerTitle.setText(Utils.CapitalizeString(currentlyPLayed.getArtist()));
            if (!currentlyPLayed.getArtist().isEmpty()) {
                this.smallTitleView.setText(Utils.CapitalizeString(currentlyPLayed.getArtist()));
            } else {
                this.smallTitleView.setText(Utils.CapitalizeString(currentlyPLayed.getClearTitle()));
            }

            if (!this.playedStation.IsLiked()) {
                this.addToPlaylistButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.heart_empty_radio));
            } else {
                this.addToPlaylistButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.heart_radio));
            }

        } else {
            this.smallTitleView.setText(Utils.CapitalizeString(currentlyPLayed.getClearTitle()));
            this.addToPlaylistButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.add_to_playlist));
            this.playerTitle.setText(Utils.CapitalizeString(currentlyPLayed.getClearTitle()));
        }

        this.playerTitle.setSelected(true);

        // Image tags hold the last URL shown, so a rebuild for the same track skips reloading its
        // covers. Local tracks load album art from the album id rather than from the URL.
        final String smallCover = currentlyPLayed.getSmallImage();
        if (smallAvatarIcon.getTag() == null || !smallAvatarIcon.getTag().equals(smallCover)) {
            smallAvatarIcon.setTag(smallCover);
            try {
                switch (currentlyPLayed.getType()) {
                    case Local:
                        imageLoader.DisplayLocalAlbumImage(Utils.GetAlbumImageUrl(currentlyPLayed.getAlbumId()).toString(), smallAvatarIcon, "");
                        break;
                    default:
                        imageLoader.DisplayImage(smallCover, smallAvatarIcon);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e1) {
                e1.printStackTrace();
            }
        }

        final String cover = currentlyPLayed.getBigImage();

        if (mainImage.getTag() == null || !mainImage.getTag().equals(cover)) {
            this.mainImage.setTag(cover);

            try {
                switch (currentlyPLayed.getType()) {
                    case Local:
                        imageLoader.DisplayLocalAlbumImage(Utils.GetAlbumImageUrl(currentlyPLayed.getAlbumId()).toString(), mainImage, "placeholder_bw_256.png");
                        imageLoader.DisplayLocalBluredImage(Utils.GetAlbumImageUrl(currentlyPLayed.getAlbumId()).toString(), mainImageBlured, "cover_blur_default.jpg");
                        break;
                    default:
                        imageLoader.DisplayImage(cover, mainImage, "placeholder_bw_256.png");
                        imageLoader.DisplayBluredImage(cover, mainImageBlured, "cover_blur_default.jpg");

                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Repeat and shuffle are read back from the service so the icons follow the service's
        // settings rather than this class's copies.
        this.repeatState = getMusicService().GetRepeatState();
        this.isShuffleOn = getMusicService().GetShuffle();

        switch (this.repeatState) {
            case None:
                this.repeatImageButton.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.repeat));
                Utils.applyNewColor(this.repeatImageButton.getDrawable(), mActivity.getString(R.string.default_gray_color));
                break;
            case All:
                this.repeatImageButton.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.repeat));
                Utils.applyNewColor(this.repeatImageButton.getDrawable(), mActivity.getString(R.string.base_blue_color));
                break;
            case One:
                this.repeatImageButton.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.repeat_one));
                Utils.applyNewColor(this.repeatImageButton.getDrawable(), mActivity.getString(R.string.base_blue_color));
                break;
        }

        if (this.isShuffleOn) {
            this.shuffleImageButton.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.shuffle));
            Utils.applyNewColor(this.shuffleImageButton.getDrawable(), mActivity.getString(R.string.base_blue_color));
        } else {
            this.shuffleImageButton.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.shuffle));
            Utils.applyNewColor(this.shuffleImageButton.getDrawable(), mActivity.getString(R.string.default_gray_color));
        }
        // The paused state comes from the service, and the play and pause icons are refreshed from
        // it.
        this.playbackPaused = getMusicService().IsPlaybackPaused();

        this.changePlayPauseButtonsState();

        // Radio collapses the seek bar to zero width and the time labels to zero size, dims next
        // and previous to 0.5 alpha, which playNext and playPrev treat as disabled, and hides
        // shuffle, repeat and the playlist button; other types restore them.
        if (currentlyPLayed.getType() == Enums.SongType.Radio) {
            this.playerDurationSeekBar.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT));
            this.trackProgressTimeView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
            this.trackDurationTimeView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
            this.nextButton.setAlpha(0.5f);
            this.previousButton.setAlpha(0.5f);
            this.shuffleImageButton.setVisibility(View.INVISIBLE);
            this.repeatImageButton.setVisibility(View.INVISIBLE);
            this.openPlaylistPlayerButton.setVisibility(View.INVISIBLE);
        } else {
            this.playerDurationSeekBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            this.trackProgressTimeView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f));
            this.trackDurationTimeView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f));
            this.nextButton.setAlpha(1f);
            this.previousButton.setAlpha(1f);
            this.shuffleImageButton.setVisibility(View.VISIBLE);
            this.repeatImageButton.setVisibility(View.VISIBLE);
            this.openPlaylistPlayerButton.setVisibility(View.VISIBLE);
        }

        // Re-attached on each rebuild, replacing the previous listener. Radio toggles the station
        // like, opening login first when not authorized, and picks the heart icon from the state
        // before the toggle; Local and other types open a playlist screen and set
        // preventPlayerClosing.
        this.addToPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Song song = DataHolder.getCurrentlyPlayed();

                switch (song.getType()) {
                    case Radio:
                        if (!DataHolder.getAuthService().isAuthorized()) {
                            UIManager.OpenLoginActivity(getContext());
                        }
                        else {
                            boolean stationIsLiked = playedStation.IsLiked();
                            playedStation.SetIsLikedWithEvent(!stationIsLiked);

                            if (stationIsLiked) {
                                addToPlaylistButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.heart_empty_radio));
                            }
                            else {
                                addToPlaylistButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.heart_radio));
                            }
                        }

                        break;

                    case Local:
                        preventPlayerClosing = true;
                        UIManager.OpenAddLocalSongToPlaylistActivity(getContext(), song);
                        break;

                    default:
                        preventPlayerClosing = true;
                        UIManager.OpenConnectPlayLists(getContext(), song);
                        break;
                }
            }
        });
    }

    /**
     * Position updates from the service. Radio tracks skip the progress and time updates, but
     * every track still syncs the paused flag and icons and may end the spinner.
     */
    private BroadcastReceiver trackDurationChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (footer == null)
                return;

            if (DataHolder.getCurrentlyPlayed() == null)
                return;

            if (getMusicService() == null)
                return;

            long playerPosition = intent.getLongExtra("player_position_value", 0);
            // Example: position 90000 of a 360000 ms track gives 25.0, cast down to 25 for both
            // bars.
            float progress = (((float) playerPosition / DataHolder.getCurrentlyPlayed().getDuration()) * 100);

            if (DataHolder.getCurrentlyPlayed().getType() != Enums.SongType.Radio) {
                playerDurationSeekBar.setProgress((int) progress);
                miniPlayerSeekBar.setProgress((int) progress);
                trackProgressTimeView.setText(Utils.FormatTimeFromMs(playerPosition));
            }

            // The ready state ends the loading spinner. Any other state leaves it as it is.
            if (getMusicService().GetPlayerState() == Player.STATE_READY) {
                hidePreloader();
            }

            playbackPaused = getMusicService().IsPlaybackPaused();

            changePlayPauseButtonsState();
        }
    };

    /**
     * Listens for remove_player_event_occured; it is registered through registerReceivers, not the
     * resume and pause pair.
     */
    private BroadcastReceiver removePlayerEventOccured = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            removeMiniPlayer();
        }
    };

    /**
     * Any state other than Pause, including a missing extra, counts as not paused.
     */
    private BroadcastReceiver playStateChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (footer == null)
                return;

            Enums.PlayerState state = (Enums.PlayerState) intent.getSerializableExtra("player_state");
            playbackPaused = state == Enums.PlayerState.Pause;
            changePlayPauseButtonsState();
        }
    };

    /**
     * An empty or missing value clears only the big title, and the small title keeps its last
     * text; non-empty metadata replaces both.
     */
    private BroadcastReceiver radioMetaDataChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            radioMetaData = intent.getStringExtra("radioMetadata");

            if (radioMetaData == null || radioMetaData.isEmpty()) {
                playerTitle.setText("");
            } else {
                playerTitle.setText(Utils.CapitalizeString(radioMetaData));
                smallTitleView.setText(Utils.CapitalizeString(radioMetaData));
            }
        }
    };

    /**
     * Posts its work to the main looper, so the view changes run on the UI thread whatever thread
     * calls it. It clears the current track before touching the service, pauses and clears the
     * service when IsPng reports true, removes the content margin, hides the footer, cancels the
     * app's notifications, clears the playlist and takes the service out of the foreground.
     * Exceptions are printed and swallowed.
     */
    public void removeMiniPlayer() {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {

                    DataHolder.setCurrentlyPlayed(null);
                    MusicService service = getMusicService();

                    if (service != null) {
                        if (service.IsPng()) {
                            service.PausePlayer(true, false);
                            service.ClearCurrentlyPlayed();
                        }
                    }
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mContentFrame.getLayoutParams();

                    // Runs when a margin is still reserved or the footer is visible; it reverses
                    // what insertMiniPlayer set up.
                    if (params != null && params.bottomMargin != 0 || footer.getVisibility() == View.VISIBLE) {
                        params.bottomMargin = 0;
                        mContentFrame.setLayoutParams(params);
                        footer.setVisibility(View.INVISIBLE);
                    }

                    NotificationManager nm = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancelAll();

                    shadowLayout.setAlpha(0f);
                    DataHolder.setPlayListData(null);
                    if (getMusicService() != null) {
                        getMusicService().stopForeground(true);
                        Utils.UpdateWidget(getMusicService());
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    handler.removeCallbacksAndMessages(null);
                }
            }
        });
    }

    /**
     * Kept apart from the resume and pause set, so this receiver's lifetime follows whoever calls
     * registerReceivers and unregisterReceivers.
     */
    public void registerReceivers() {
        LocalBroadcastManager.getInstance(this.mActivity).registerReceiver(removePlayerEventOccured, new IntentFilter("remove_player_event_occured"));
    }

    public void unregisterReceivers() {
        LocalBroadcastManager.getInstance(this.mActivity).unregisterReceiver(removePlayerEventOccured);
    }

    /**
     * Restarts the spinner, dims the full seek bar while the panel is open, shows the spinner on
     * whichever half of the panel is visible and disables seeking until hidePreloader. Removing
     * callbacks before posting keeps a single spinner chain running even if this is called twice.
     * Needs initUiElements to have created the handler.
     */
    public void showPreloader() {
        this.animationHandler.removeCallbacks(this.animationRunnable);
        this.animationHandler.postDelayed(this.animationRunnable, 10);

        if (this.playerDurationSeekBar != null) {
            if (this.isPlayerUp) {
                this.playerDurationSeekBar.setAlpha(0.4f);
            }
        }

        if (isPlayerUp) {
            showBottomPreloader();
        }
        else {
            showTopPreloader();
        }

        this.isLoadFinished = false;
        this.playerDurationSeekBar.setEnabled(false);
    }

    private BroadcastReceiver showPreloader = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showPreloader();
        }
    };

    private BroadcastReceiver hidePreloader = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hidePreloader();
        }
    };

    /**
     * On disconnect, shows a toast and stops any spinner. On connect, reloads the TRENDING
     * category's playlists, or parses the app settings first when that category is not known yet.
     */
    private BroadcastReceiver networkStateChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int network = intent.getIntExtra("network_state", 0);

            if (network == NetworkUtil.TYPE_NOT_CONNECTED) {
                Utils.ShowToastMessage(mActivity, mActivity.getString(R.string.MainPage_NoInternetConnetion));
                hidePreloader();
            } else {
                Category trendingCategory = Category.SearchByType("TRENDING");
                if (trendingCategory == null) {
                    final ApiSynchronizer synchronizer = DataHolder.getSynchronizerInstance();
                    // The wait for the settings runs on a thread of its own, not on the main thread
                    // that receives this.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                synchronizer.ParseAppSettingsAndWait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } else {
                    trendingCategory.getAllPlaylists(getContext());
                }
            }
        }
    };

    /**
     * Copies the buffer progress extra, default 0, into the secondary progress of both bars.
     */
    private BroadcastReceiver playerBufferChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (footer == null)
                return;

            int progress = intent.getIntExtra("player_buffer_progress", 0);
            playerDurationSeekBar.setSecondaryProgress(progress);
            miniPlayerSeekBar.setSecondaryProgress(progress);
        }
    };
}
