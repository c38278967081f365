/*
 * Runs playback of a playlist of local files, streamed tracks and radio stations in a background
 * Android service, built around one ExoPlayer instance that is rebuilt for each new track. Bound
 * screens, notification buttons (through onStartCommand) and media session callbacks all move
 * songPosn and call prepareSong, which takes the track from the current playlist data, builds its
 * URI and hands it to preparePlayer. Player events return through onPlayerStateChanged, which
 * advances by repeat state and broadcasts play, pause and preloader states, and through
 * onPlayerError, which starts key or track replacement on a separate thread. A one-second timer
 * broadcasts the position and refreshes the notification near a track's start. The service shares
 * the playlist and the current song with DataHolder and keeps the media session, notification and
 * widget in step with the player.
 */
package com.belbefen.music.playrv2.Services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import okhttp3.OkHttpClient;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;
import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.ApplicationListeners.AudioFocusChangeListenerImpl;
import com.belbefen.music.playrv2.Common.ApiParser;
import com.belbefen.music.playrv2.Common.Enums;
import com.belbefen.music.playrv2.Common.UrlHelper;
import com.belbefen.music.playrv2.Common.Utils;
import com.belbefen.music.playrv2.Entities.PlayList;
import com.belbefen.music.playrv2.Entities.PlayListData;
import com.belbefen.music.playrv2.Entities.ShoutcastStation;
import com.belbefen.music.playrv2.Entities.Song;
import com.belbefen.music.playrv2.MainActivity;
import com.belbefen.music.playrv2.Network.OkHttp.OkHttpDataSourceFactory;
import com.belbefen.music.playrv2.Network.RequestMaker;
import com.belbefen.music.playrv2.R;
import com.belbefen.music.playrv2.Runnable.MetaDataCallbackRunnable;
import com.belbefen.music.playrv2.Runnable.MetaDataRunnable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Playback service that is also the player's event listener; most public methods are called by
 * bound screens through MusicBinder and are expected on the main thread.
 */
public class MusicService extends Service implements Player.EventListener {

    private static final String TAG = "PlayerActivity";
    /**
     * One static meter is passed to both data source factories and to the player builder, so
     * bandwidth estimates from every load feed a single meter.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    /**
     * Five minutes in milliseconds (5 * 60 * 1000 = 300000); recentlyPlayed uses it to keep a
     * paused notification in background mode for that long after the last play or state change.
     */
    private static final int IDLE_DELAY = 5 * 60 * 1000;
    public static final String ACTION_CLOSE = "com.belbefen.music.playrv2.CLOSE";
    public static final String NAVIGATE_NOWPLAYING = "navigate_nowplaying";
    /**
     * Notification modes: NONE shows nothing, FOREGROUND posts through startForeground, BACKGROUND
     * posts an ordinary notification with the same id.
     */
    private static final int NOTIFY_MODE_NONE = 0;
    private static final int NOTIFY_MODE_FOREGROUND = 1;
    private static final int NOTIFY_MODE_BACKGROUND = 2;
    /**
     * Notification buttons send these actions back to this service as PendingIntents;
     * onStartCommand maps them to toggle, previous and next.
     */
    public static final String ACTION_TOGGLE_PLAYBACK = "com.belbefen.music.playrv2.TOGGLE_PLAYBACK";
    public static final String ACTION_PREV = "com.belbefen.music.playrv2.PREV";
    public static final String ACTION_NEXT = "com.belbefen.music.playrv2.NEXT";
    /**
     * Keys for updateMediaSession: the play-state key updates only the playback state, the meta
     * key also rewrites title, duration and artwork.
     */
    public static final String META_CHANGED = "playo_metachanged";
    public static final String PLAYSTATE_CHANGED = "playo_playstatechanged";
    private static final int slowInternetConnectionTimeOut = 5000;

    /**
     * Reset to false each time prepareSong starts a track.
     */
    public boolean IsBufferStarted = false;
    /**
     * Cleared by the close action.
     */
    private boolean isShowNotification = true;
    private static boolean isSlowInternetConnectionRetried = false;

    /**
     * Path of the last prepared track, with the client id appended for SoundCloud tracks;
     * prepareSong compares against it to choose between resuming and loading afresh, and
     * ClearCurrentlyPlayed empties it.
     */
    private String currentlyPlayedPath = "";
    /**
     * Zero-based index into the current playlist's tracks, or -1 before any track is chosen; song
     * positions are one-based, so onBind and the replacement search subtract one.
     */
    private int songPosn = -1;
    private final IBinder musicBind = new MusicBinder();
    private Random rand;
    private boolean shuffle = false;
    /**
     * Set when a new player is built and cleared once a media source is prepared, so a source is
     * attached only to a fresh player.
     */
    private boolean playerNeedsSource;

    private PlayListData currentPlayListData;
    /**
     * Read when a track ends: None stops after the last track, All wraps to the first, One
     * restarts the same track.
     */
    private Enums.RepeatState repeatState = Enums.RepeatState.All;

    private Song playedSong;
    /**
     * Set by SongPicked before playSong and reset at the end of a successful prepare.
     */
    private boolean isSongPickedByUser = false;
    private NotificationManagerCompat mNotificationManager;
    private MediaSessionCompat mSession;
    private AudioFocusChangeListenerImpl mAudioFocusChangeListener;
    private AudioManager mAudioManager;
    /**
     * Result of the latest audio focus request; it gates both playWhenReady and whether the media
     * session is active.
     */
    private boolean mFocusGranted;
    /**
     * Mode applied by the previous updateNotification call, compared with the new one to decide
     * whether to leave foreground or cancel the notification.
     */
    private int mNotifyMode = NOTIFY_MODE_NONE;
    private Intent hidePreloaderIntent;
    private Intent showPreloaderIntent;
    private Intent playerStateIntent;
    private Intent durationPositionIntent;
    private Intent bufferProgressIntent;
    private Intent openPlayerActionIntent;
    private Intent brokenTrackProcessed;
    private Intent onDataSourceChangedIntent;

    /**
     * Updated when a track is prepared to play and on every player state change; recentlyPlayed
     * measures IDLE_DELAY from it.
     */
    private long mLastPlayedTime = 0;
    private Uri contentUri;
    private Timer timerScheduler;

    private AudioCapabilities audioCapabilities;
    private Handler playerHandler;
    private SimpleExoPlayer newPlayer;
    private DataSource.Factory mediaDataSourceFactory;
    /**
     * URIs to play; prepareSong fills it with one entry, and preparePlayer concatenates sources
     * only when there are several.
     */
    private Uri[] streams;
    private EventLogger eventLogger;
    private HandlerThread mHandlerThread;
    private MappingTrackSelector trackSelector;

    /**
     * Fetches a replacement client key from the app's server, reads the "SoundCloudKey" field,
     * stores it in DataHolder and reports an analytics event. The retry counter is raised before
     * the request, so timeouts and bad JSON still count toward the limit of five.
     */
    private Runnable getSoundCloudId = new Runnable() {
        @Override
        public void run() {
            try {
                numberOfKeyReplaceRetries++;
                String jsonStr = RequestMaker.makeServiceCall(UrlHelper.getAdditionalSoundCloudKeyPath(MusicService.this), Enums.Verbs.GET, null, MusicService.this);
                JSONObject jsonObject = new JSONObject(jsonStr);
                String soundCloudKey = jsonObject.getString("SoundCloudKey");
                DataHolder.ReplaceCurrentSoundCloudKey(soundCloudKey);
                Utils.SendGoogleEvent("", "Player", "Broken SoundCloud Key", soundCloudKey, MusicService.this);
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    // The error thread hands these to the main thread, which builds, pauses and releases the
    // player, so the player is not released under the main thread's hands.
    private Runnable pauseAfterError = new Runnable() {
        @Override
        public void run() {
            PausePlayer(false, true);
        }
    };

    /**
     * Posted to the main thread after a key change; allowResume is false, so prepareSong rebuilds
     * the path with the new key instead of resuming the old stream.
     */
    private Runnable playAfterKeyChange = new Runnable() {
        @Override
        public void run() {
            playSong(false);
        }
    };

    /**
     * Upper bound shared by the key-replacement and track-replacement counters.
     */
    private static final int retriesNumber = 5;
    /**
     * Both counters go back to zero when the player reaches STATE_READY, so the limit applies to
     * consecutive failures only.
     */
    private int numberOfKeyReplaceRetries = 0;
    private int numberOfTrackReplaceRetries = 0;
    /**
     * When true, prepareSong will not resume the current path and a track ending does not advance
     * the playlist; the ready state clears it.
     */
    private boolean wasBrokenTrack = false;
    /**
     * SoundCloud ids that have failed during this service's life; the replacement search adds the
     * failing id and skips any result already listed.
     */
    private ArrayList<Long> brokenStreamsIds;

    /**
     * Intent to MainActivity with the now-playing action; buildNotification wraps it as the
     * notification's tap target.
     */
    public static Intent getNowPlayingIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(NAVIGATE_NOWPLAYING);
        return intent;
    }

    /**
     * Lets bound clients in the same process get this service instance directly and call its
     * public methods.
     */
    public class MusicBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A failure while creating the media session is only logged, so the rest of creation still
        // runs.
        try {
            setUpMediaSession();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mNotificationManager = NotificationManagerCompat.from(this);
        // initMusicPlayer below starts the position timer, which already runs while no player
        // exists; GetPosn returns 0 in that case.
        brokenStreamsIds = new ArrayList<Long>();
        initMusicPlayer();
        rand = new Random();

        // These intents are created once and reused for every broadcast; extras such as position
        // or state are overwritten before each send.
        playerStateIntent = new Intent("play_state_changed");
        durationPositionIntent = new Intent("duration_position_changed");
        bufferProgressIntent = new Intent("buffer_progress_changed");
        openPlayerActionIntent = new Intent("open_player_action_occurred");
        brokenTrackProcessed = new Intent("broken_track_processed");
        onDataSourceChangedIntent = new Intent("MEDIA_PLAYER_DATA_SOURCE_CHANGED");
        hidePreloaderIntent = new Intent("hide_preloader_action");
        showPreloaderIntent = new Intent("show_preloader_action");
        //init and register intent for headphones
        IntentFilter filter = new IntentFilter(
                Intent.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // The headset receiver comes from DataHolder and is unregistered in onDestroy with the
        // same getter.
        registerReceiver(DataHolder.getHeadsetIntentReceiver(), filter);
        DataHolder.setMusicService(this);

        // fillDefaultPlaylistData may still leave no playlist, so the result is checked again
        // before it is adopted.
        if (DataHolder.getPlayListData() == null) {
            Utils.fillDefaultPlaylistData();
        }

        if (DataHolder.getPlayListData() != null) {
            SetCurrentPlayListData(DataHolder.getPlayListData());
        }

        if (DataHolder.getCurrentlyPlayed() != null) {
            playedSong = DataHolder.getCurrentlyPlayed();
        }

        Utils.UpdateWidget(this);

        // Background-priority thread whose handler is cleared in onDestroy.
        mHandlerThread = new HandlerThread("MusicPlayerHandler", Process.THREAD_PRIORITY_BACKGROUND);
        mHandlerThread.start();
        playerHandler = new Handler(mHandlerThread.getLooper());
        // Two factories are built once: OkHttp for network tracks and the default factory for
        // local ones; preparePlayer picks between them by the track's type.
        mediaDataSourceFactory = buildDataSourceFactory(true, false);
        localDataSourceFactory = buildDataSourceFactory(true, true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (DataHolder.getCurrentlyPlayed() != null) {
            // Persisted positions are one-based, so a stored position of 3 gives songPosn 2; the
            // song is prepared without playing and without resuming, loading its stream afresh.
            songPosn = DataHolder.getCurrentlyPlayed().getPosition() - 1;
            prepareSong(false, false);
        }
        return musicBind;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called when clients bind again.
        return false;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * Tears down in order: session, handler thread and its queue, then timer, foreground state,
     * player, headset receiver, audio focus and notifications, and finally clears DataHolder's
     * playlist and current song. All steps after the timer share one try block, so an exception
     * stops the remaining ones.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mSession != null) {
            mSession.release();
        }

        if (Utils.isJellyBeanMR2()) {
            mHandlerThread.quitSafely();
        } else {
            mHandlerThread.quit();
        }
        playerHandler.removeCallbacksAndMessages(null);
        try {
            // The position timer's thread ends with the service.
            timerScheduler.cancel();
            stopForeground(true);
            if (newPlayer != null) {
                newPlayer.release();
                newPlayer = null;
            }
            unregisterReceiver(DataHolder.getHeadsetIntentReceiver());
            mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
            DataHolder.setPlayListData(null);
            DataHolder.setCurrentlyPlayed(null);
            Utils.UpdateWidget(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the action string to a command code and dispatches it; a null or unknown action gives
     * -1 and does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            try {
                final String action = intent.getAction();
                int cmd;
                switch (action != null ? action : "") {
                    case ACTION_TOGGLE_PLAYBACK:
                        cmd = 0;
                        break;
                    case ACTION_PREV:
                        cmd = 1;
                        break;
                    case ACTION_NEXT:
                        cmd = 2;
                        break;
                    case ACTION_CLOSE:
                        cmd = 3;
                        break;
                    default:
                        cmd = -1;
                }
                switch (cmd) {
                    case 0:
                        // With no player, or a ready player that is not set to play, the toggle
                        // resumes; otherwise it pauses as a user action and refreshes the
                        // notification.
                        if (this.IsPlaybackPaused()) {
                            this.ForceStartPlay();
                        } else {
                            this.PausePlayer(true, true);
                        }
                        break;
                    case 1:
                        this.PlayPrev();
                        break;
                    case 2:
                        PlayNext(true);
                        break;
                    case 3:
                        // Close removes the foreground notification, then pauses without
                        // refreshing it so the notification is not posted again.
                        isShowNotification = false;
                        stopForeground(true);
                        this.PausePlayer(true, false);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated until started or
        // bound again.
        return START_NOT_STICKY;
    }

    /**
     * Media session callbacks map onto the same methods the notification buttons use; skip
     * requests are ignored when no song is loaded or the current one is a radio station.
     */
    private void setUpMediaSession() {
        mSession = new MediaSessionCompat(this, "AllInOneSession");
        mSession.setCallback(
                new MediaSessionCompat.Callback() {
                    @Override
                    public void onPause() {
                        PausePlayer(true, true);
                    }

                    @Override
                    public void onStop() {
                        PausePlayer(true, true);
                    }

                    @Override
                    public void onPlay() {
                        ForceStartPlay();
                    }

                    @Override
                    public void onSkipToNext() {
                        if (playedSong != null && playedSong.getType() != Enums.SongType.Radio) {
                            PlayNext(true);
                        }
                    }

                    @Override
                    public void onSkipToPrevious() {
                        if (playedSong != null && playedSong.getType() != Enums.SongType.Radio) {
                            PlayPrev();
                        }
                    }
                }
        );
        // Declares that the session receives transport controls and media buttons.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);
    }

    private Context getContext() {
        return MusicService.this.getApplicationContext();
    }

    /**
     * Does nothing without a current song or for any key other than the two constants. It reads
     * the position from newPlayer, so callers wrap it in a try block because the player can be
     * null.
     */
    private void updateMediaSession(final String what) {
        if (playedSong == null) return;

        // Buffering counts as paused, because IsPng is true only for a ready player that is set to
        // play.
        int playState = IsPng()
                ? PlaybackStateCompat.STATE_PLAYING
                : PlaybackStateCompat.STATE_PAUSED;

        // Artwork comes only from the image loader's cache; a missing image leaves the bitmap null
        // in the metadata.
        Bitmap img = DataHolder.GetImageLoader(DataHolder.getAppContext()).getImageFromCache(playedSong.getSmallImage());

        if (what.equals(PLAYSTATE_CHANGED)) {
            mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                    .setState(playState, newPlayer.getCurrentPosition(), 1.0f)
                    .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PAUSE |
                            PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                    .build());
        } else if (what.equals(META_CHANGED)) {
            MediaMetadataCompat.Builder mediaMetaBuilder = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, playedSong.getTitle())
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, playedSong.getDuration())
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, img);

            // For non-radio tracks the duration key is written again with the same value.
            if (playedSong.getType() != Enums.SongType.Radio) {
                mediaMetaBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, playedSong.getDuration());
            }

            mSession.setMetadata(mediaMetaBuilder.build());
            mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                    .setState(playState, newPlayer.getCurrentPosition(), 1.0f)
                    .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PAUSE |
                            PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                    .build());
        }
    }

    /**
     * Creates the one-second position timer (first run immediately), the audio manager and the
     * focus listener lazily, so repeated calls keep the existing instances.
     */
    private void initMusicPlayer() {
        if (timerScheduler == null) {
            timerScheduler = new Timer();
            timerScheduler.schedule(new positionUpdateTask(), 0, 1_000);
        }

        if (mAudioManager == null) {
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }

        if (mAudioFocusChangeListener == null) {
            mAudioFocusChangeListener = new AudioFocusChangeListenerImpl();
        }
    }

    /**
     * Sets uri for tracks to be played
     * @param playWhenReady - boolean
     */
    private void preparePlayer(boolean playWhenReady) {
        //store time of last started track playing for correct notification displaying
        //(recentlyPlayed() checks against this time)
        if (playWhenReady) {
            mLastPlayedTime = System.currentTimeMillis();
        }

        // releasePlayer leaves newPlayer null, so the block below builds a new player on every
        // call and the media source is always prepared again.
        releasePlayer();
        requestAudiFocus();
        // The session is activated only when focus was granted.
        mSession.setActive(mFocusGranted);

        if (newPlayer == null) {
            AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
            trackSelector = new DefaultTrackSelector(this, trackSelectionFactory);
            eventLogger = new EventLogger(trackSelector);
            DefaultLoadControl loadControl = new DefaultLoadControl();
            newPlayer = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector)
                .setLoadControl(loadControl).setBandwidthMeter(BANDWIDTH_METER).build();
            // The position timer and the radio title's thread read the player from other threads.
            newPlayer.setThrowsWhenUsingWrongThread(false);
            newPlayer.addListener(this);
            newPlayer.addAnalyticsListener(eventLogger);
            // Playback starts once prepared only if focus was granted and the caller asked to
            // play.
            newPlayer.setPlayWhenReady(mFocusGranted && playWhenReady);
            playerNeedsSource = true;
        }
        if (playerNeedsSource) {
            // One progressive source per URI; local tracks use the default factory, others the
            // OkHttp one. This reads playedSong, so a current song must be set before any call.
            MediaSource[] mediaSources = new MediaSource[streams.length];
            for (int i = 0; i < streams.length; i++) {
                mediaSources[i] = new ProgressiveMediaSource.Factory((playedSong.getType() == Enums.SongType.Local) ? localDataSourceFactory : mediaDataSourceFactory,
                        new DefaultExtractorsFactory()).createMediaSource(MediaItem.fromUri(streams[i]));

            }
            MediaSource mediaSource = mediaSources.length == 1 ? mediaSources[0]
                    : new ConcatenatingMediaSource(mediaSources);
            // resetPosition and resetState are true, so the new source starts from its beginning
            // with no state left from the previous track.
            newPlayer.prepare(mediaSource, true, true);
            playerNeedsSource = false;
        }
    }

    /**
     * The listener is removed before stop so stopping does not deliver an idle state to this
     * service and trigger a pause broadcast.
     */
    private void releasePlayer() {
        if (newPlayer != null) {
            newPlayer.removeListener(this);
            newPlayer.stop();
            newPlayer.release();
            newPlayer = null;
            if (trackSelector != null) {
                trackSelector = null;
            }
            if (eventLogger != null) {
                eventLogger = null;
            }
        }
    }

    /**
     * Local tracks get the default factory, remote ones the OkHttp factory; passing false for the
     * meter builds either without bandwidth tracking.
     */
    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter, boolean isLocal) {
        return isLocal
                ? buildDefaultDataSourceFactory(useBandwidthMeter ? BANDWIDTH_METER : null)
                : buildOkHttpDataSourceFactory(useBandwidthMeter ? BANDWIDTH_METER : null);
    }

    DataSource.Factory buildDefaultDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        // The user agent is built from the application context and the "PlayoApp" name.
        return new DefaultDataSourceFactory(getContext(), Util.getUserAgent(this, "PlayoApp"), bandwidthMeter);
    }
    private DataSource.Factory localDataSourceFactory;
    DataSource.Factory buildOkHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        // Each factory gets its own new OkHttpClient.
        return new OkHttpDataSourceFactory(new OkHttpClient(), Util.getUserAgent(this, "PlayoApp"), bandwidthMeter);
    }

    /**
     * Player could be started only after audio focus is received
     */
    private void requestAudiFocus() {
        // Any result other than granted or failed leaves mFocusGranted as it was.
        int result = mAudioManager.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        switch (result) {
            case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                mFocusGranted = false;
                break;
            case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
                mFocusGranted = true;
                break;
        }
    }

    /**
     * Each second it reads the position with a broadcast, so screens receive it even while paused.
     * While playing, a position inside 0–1900 ms refreshes the notification, so a new track is
     * reflected within about two ticks: ticks at 400 ms and 1400 ms both refresh, one at 2400 ms
     * does not.
     */
    private class positionUpdateTask extends TimerTask {

        @Override
        public void run() {
            try {
                long position = GetPosn(true);
                if (newPlayer != null && IsPng()) {
                    if (position > 0 && GetPosn(true) < 1900) {
                        try {
                            updateNotification();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Prepares and plays; allowResume decides whether the same path may continue instead of
     * reloading.
     */
    private void playSong(boolean allowResume) {
        prepareSong(allowResume, true);
    }

    /**
     * Runs on the error thread. The code defaults to 401, becomes the HTTP status when the cause
     * is exactly an invalid-response exception, and 0 when inspecting the cause throws. A 401
     * becomes 429 if the key is not authorized, otherwise 404. Code 429 replaces the key, 404 and
     * 302 search for a replacement track, anything else shows a toast and pauses.
     */
    private void handleStreamException(ExoPlaybackException err) {
        int errorCode = 401;
        try {
            Throwable cause = err.getCause();
            // getClass().equals matches only that exact class; any other cause keeps the default
            // 401.
            if (cause.getClass().equals(HttpDataSource.InvalidResponseCodeException.class)) {
                HttpDataSource.InvalidResponseCodeException invalidResponseCode = (HttpDataSource.InvalidResponseCodeException) cause;
                errorCode = invalidResponseCode.responseCode;
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            errorCode = 0;
        }

        Utils.SendGoogleEvent("", "Stream exception", "Code : " + String.valueOf(errorCode) + "; Message : " + err.getMessage(), "", this);

        if (errorCode == 401) {
            if (!Utils.CheckIfKeyIsAuthorized(DataHolder.GetSoundCloudId(), this)) {
                errorCode = 429;
            } else {
                errorCode = 404;
            }
        }

        if (errorCode == 429) {
            // After five key attempts it gives up: toast, pause on the main thread, hide the
            // preloader and reset the counter so a later error starts a fresh round.
            if (numberOfKeyReplaceRetries >= retriesNumber) {
                Utils.ShowToastMessage(this, getString(R.string.ToastPrompt_SoundCloudServerError));
                new Handler(Looper.getMainLooper()).post(pauseAfterError);
                hidePreloadAnimation();
                numberOfKeyReplaceRetries = 0;
            } else {
                // Runs the key fetch on another thread and joins it, so this error thread waits
                // until the new key is stored before the replay is posted.
                Thread thread = new Thread(getSoundCloudId);
                thread.start();
                try {
                    thread.join();
                    new Handler(Looper.getMainLooper()).post(playAfterKeyChange);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else if (errorCode == 404 || errorCode == 302) {
            // The track counter is not reset when the limit is hit here; only a later ready state
            // clears it.
            if (numberOfTrackReplaceRetries >= retriesNumber) {
                Utils.ShowToastMessage(this, getString(R.string.ToastPrompt_SoundCloudServerError));
                new Handler(Looper.getMainLooper()).post(pauseAfterError);
                hidePreloadAnimation();
            } else {
                numberOfTrackReplaceRetries++;
                // Removes the first parenthesized part before searching: "Song (Live) Mix" loses
                // substring(5, 11) = "(Live)" and becomes "Song  Mix". If ')' comes before '(' the
                // substring call throws, is logged, and the title is used unchanged.
                String title = playedSong.getTitle();
                try {
                    int perenthIndexStart = title.indexOf('(');
                    int perenthIndexEnd = title.indexOf(')');

                    if (perenthIndexStart >= 0 && perenthIndexEnd > 0) {
                        String symbolsToRemove = title.substring(perenthIndexStart, perenthIndexEnd + 1);
                        title = title.replace(symbolsToRemove, "").trim();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String url = null;
                try {
                    // Searches public tracks of 120000–600000 ms (two to ten minutes), at most 100
                    // results, with the cleaned title URL-encoded.
                    url = UrlHelper.getSoundCloudApiRoot() + "tracks?client_id=" + DataHolder.GetSoundCloudId() + "&offset=0&limit=100&filter=public&duration[from]=120000&duration[to]=600000&q=" + URLEncoder.encode(title, "UTF8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The task's result string decides between replaying, pausing and moving to the
                // next track.
                new SearchTrackTask().execute(url);
            }
        } else {
            Utils.ShowToastMessage(this, getString(R.string.ToastPrompt_SoundCloudServerError));
            new Handler(Looper.getMainLooper()).post(pauseAfterError);
            hidePreloadAnimation();
        }
    }

    /**
     * Radio errors are not retried: toast, a pause on the main thread (which also releases the
     * player for radio), hide the preloader and reset the key counter.
     */
    private void handleRadioStreamException(ExoPlaybackException err) {
        Utils.ShowErrorToastMessage(getContext());
        new Handler(Looper.getMainLooper()).post(pauseAfterError);
        this.hidePreloadAnimation();
        numberOfKeyReplaceRetries = 0;
    }

    /**
     * Picks the track at songPosn from the refreshed playlist. If it is the same path in the same
     * playlist, not broken, and resuming is allowed, it resumes or just asks the screens to open
     * the player. Otherwise it builds the URI and rebuilds the player. An out-of-range index or no
     * playlist only hides the preloader.
     */
    private void prepareSong(boolean allowResume, boolean playWhenReady) {
        //We are starting to play new song, so the system paused flag should be false
        DataHolder.setSystemPaused(false);
        //get currently played playlist id, to know whether the same playlist is still played
        long prevPlayListId = 0;
        if (GetCurrentPlayListData() != null) {
            prevPlayListId = GetCurrentPlayListData().playLisId;
        }
        //refresh currently played playlist from DataHolder
        SetCurrentPlayListData(DataHolder.getPlayListData());
        IsBufferStarted = false;
        // Valid indexes are 0 through size - 1; songPosn -1 or one past the end prepares nothing.
        if (GetCurrentPlayListData() != null && songPosn >= 0 && songPosn <= GetCurrentPlayListData().getTracks().size() - 1) {
            playedSong = GetCurrentPlayListData().getTracks().get(songPosn);

            // Non-local tracks need a network; without one the screens are told the source changed
            // and no player is built.
            if (!Utils.IsNetworkAvailable() && playedSong.getType() != Enums.SongType.Local) {
                Utils.ShowToastMessage(this, getString(R.string.MainPage_NoInternetConnetion));
                LocalBroadcastManager.getInstance(this).sendBroadcast(onDataSourceChangedIntent);
            } else {
                try {
                    // The notification is refreshed before the player is rebuilt, so it already
                    // names the new song.
                    updateNotification();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                DataHolder.setCurrentlyPlayed(playedSong);

                if (currentlyPlayedPath == null)
                    currentlyPlayedPath = "";
                // contains() lets a SoundCloud path stored with its key still match:
                // "x/stream?client_id=K" contains "x/stream".
                if (currentlyPlayedPath.contains(playedSong.getPath()) && (prevPlayListId == GetCurrentPlayListData().playLisId) && !wasBrokenTrack && allowResume) {
                    if (!IsPng()) {
                        go();
                    } else {
                        LocalBroadcastManager.getInstance(this).sendBroadcast(openPlayerActionIntent);
                    }
                } else {
                    currentlyPlayedPath = playedSong.getPath();
                    //SoundCloud tracks are streamed with the client id appended
                    if (playedSong.getType() == Enums.SongType.SoundCloudSong) {
                        currentlyPlayedPath = currentlyPlayedPath + "?client_id=" + DataHolder.GetSoundCloudId();
                    }

                    // An empty path shows an error toast and no player is built.
                    if (currentlyPlayedPath.isEmpty()) {
                        Utils.ShowErrorToastMessage(getContext());
                    } else {
                        try {
                            contentUri = Uri.parse(currentlyPlayedPath);
                            streams = new Uri[1];
                            streams[0] = contentUri;

                            preparePlayer(playWhenReady);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            // On IllegalStateException the player is rebuilt, the message shown,
                            // and playback retried with resume allowed; the early return skips the
                            // preloader and source-changed broadcasts.
                            e.printStackTrace();
                            releasePlayer();
                            preparePlayer(playWhenReady);
                            Utils.ShowToastMessage(this, e.getMessage());
                            this.playSong(true);
                            return;
                        }
                        this.showPreloadAnimation();
                        LocalBroadcastManager.getInstance(this).sendBroadcast(onDataSourceChangedIntent);
                        isSongPickedByUser = false;
                    }
                }
            }
        } else {
            hidePreloadAnimation();
        }
    }

    /**
     * Posts a non-user pause without a notification refresh to the main thread, so it can be
     * called from any thread; the handler is new, so clearing its queue affects only this post.
     */
    public void ForcePausePlay() {
        final Handler handlerPause = new Handler(Looper.getMainLooper());
        handlerPause.post(new Runnable() {
            @Override
            public void run() {
                PausePlayer(false, false);
                handlerPause.removeCallbacksAndMessages(null);
            }
        });
    }

    public void ForceStartPlay() {
        go();
    }

    /**
     * The index is set at once, and the play runs on the main thread marked as a user pick; errors
     * are only logged.
     */
    public void SongPicked(final int songIndex) {
        try {
            SetSong(songIndex);

            final Handler handlerPlay = new Handler(Looper.getMainLooper());
            handlerPlay.post(new Runnable() {
                @Override
                public void run() {
                    isSongPickedByUser = true;

                    playSong(true);
                    handlerPlay.removeCallbacksAndMessages(null);
                }
            });
        } catch (Exception exc) {
            Log.e("PLAY_SONG_ERROR", exc.toString());
        }
    }

    /**
     * Prepares the current index without starting playback, resuming the same path if possible.
     */
    public void PrepareSongToPlay() {
        prepareSong(true, false);
    }

    /**
     * Position in milliseconds, or 0 without a player; when asked, it also broadcasts the value as
     * "player_position_value". Exceptions are swallowed and the value read so far is returned.
     */
    public long GetPosn(boolean sendBrodcast) {
        long result = 0;
        if (newPlayer != null) {
            try {
                result = newPlayer.getCurrentPosition();
                if (sendBrodcast) {
                    durationPositionIntent.putExtra("player_position_value", result);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(durationPositionIntent);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Returns the player's value as is, including its unset marker when the duration is not yet
     * known, and 0 without a player.
     */
    public long GetDur() {
        long result = 0;
        if (newPlayer != null) {
            result = newPlayer.getDuration();
        }
        return result;
    }

    /**
     * In shuffle mode it picks a random track like next. Otherwise, more than 5000 ms into the
     * track restarts it at 1 ms; earlier it steps back, wrapping 0 to the last index. Without a
     * player the position read throws, is logged, and it steps back.
     */
    public void PlayPrev() {
        if (this.shuffle) {
            PlayNext(true);
        } else {
            this.sendPauseIntent();
            try {
                if (newPlayer.getCurrentPosition() > 5000) {
                    Seek(1);
                    return;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            songPosn--;
            if (songPosn < 0) {
                songPosn = GetCurrentPlayListData().getTracks().size() - 1;
            }
            playSong(true);
        }
    }

    private void sendPauseIntent() {
        //send broadcast intent to update player elements
        playerStateIntent.putExtra("player_state", Enums.PlayerState.Pause);
        LocalBroadcastManager.getInstance(this).sendBroadcast(playerStateIntent);
    }

    private void sendPlayIntent() {
        //send broadcast intent to update player elements
        playerStateIntent.putExtra("player_state", Enums.PlayerState.Play);
        LocalBroadcastManager.getInstance(this).sendBroadcast(playerStateIntent);
    }

    /**
     * Requires a current playlist. Shuffle with more than one track draws random indexes until one
     * differs from the current; otherwise it increments and wraps, e.g. size 4: 3 becomes 4 and
     * then 0.
     */
    public void PlayNext(boolean allowResume) {
        this.sendPauseIntent();

        int listSize = GetCurrentPlayListData().getTracks().size();
        // With a single track shuffle falls back to the increment, so 0 becomes 1 and wraps back
        // to 0.
        if (shuffle && listSize > 1) {
            int newSong = songPosn;
            while (newSong == songPosn) {
                newSong = rand.nextInt(listSize);
            }
            songPosn = newSong;
        } else {
            songPosn++;
        }
        if (songPosn >= GetCurrentPlayListData().getTracks().size()) {
            songPosn = 0;
        }
        this.playSong(allowResume);
    }

    /**
     * Decrementing before PlayNext lands on the same index when shuffle is off (2 to 1 to 2) or
     * the list has one track; with shuffle on and several tracks PlayNext draws an index other
     * than songPosn - 1.
     */
    public void PlaySameIndex(boolean allowResume) {
        SetCurrentPlayListData(DataHolder.getPlayListData());
        --songPosn;
        PlayNext(allowResume);
    }

    private boolean recentlyPlayed() {
        // music is in use or was played within the idle delay
        return IsPng() || (System.currentTimeMillis() - mLastPlayedTime < IDLE_DELAY);
    }

    /**
     * Foreground while playing, background while paused within IDLE_DELAY, none afterwards.
     * Leaving foreground calls stopForeground and removes the notification when going to none
     * (before Lollipop also when going to background, where it is then posted again with notify).
     * Going from background to none cancels it. The service's hashCode is the id throughout.
     */
    public void updateNotification() {
        final int newNotifyMode;
        if (IsPng()) {
            newNotifyMode = NOTIFY_MODE_FOREGROUND;
        } else if (recentlyPlayed()) {
            newNotifyMode = NOTIFY_MODE_BACKGROUND;
        } else {
            newNotifyMode = NOTIFY_MODE_NONE;
        }

        int notificationId = hashCode();

        if (mNotifyMode != newNotifyMode) {
            if (mNotifyMode == NOTIFY_MODE_FOREGROUND) {
                if (Utils.isLollipop()) {
                    // Pass true to indicate that if the notification is showing, it should be removed.
                    stopForeground(newNotifyMode == NOTIFY_MODE_NONE);
                } else {
                    stopForeground(newNotifyMode == NOTIFY_MODE_NONE
                            || newNotifyMode == NOTIFY_MODE_BACKGROUND);
                }
            } else if (newNotifyMode == NOTIFY_MODE_NONE) {
                mNotificationManager.cancel(notificationId);
            }
        }

        if (playedSong != null) {
            if (newNotifyMode == NOTIFY_MODE_FOREGROUND) {
                startForeground(notificationId, buildNotification());
            } else if (newNotifyMode == NOTIFY_MODE_BACKGROUND) {
                mNotificationManager.notify(notificationId, buildNotification());
            }
        }

        Utils.UpdateWidget(this);

        mNotifyMode = newNotifyMode;
    }

    /**
     * Removes the notification in both forms and records the none mode.
     */
    private void cancelNotification() {
        stopForeground(true);
        mNotificationManager.cancel(hashCode());
        mNotifyMode = NOTIFY_MODE_NONE;
    }

    /**
     * Returns null without a song. The play button shows play when paused, stop for a playing
     * radio and pause otherwise; radio gets icon 0 for previous and next. The cover comes from
     * cache or a placeholder.
     */
    private Notification buildNotification() {
        if (playedSong == null) return null;

        Enums.SongType songType = playedSong.getType();

        boolean isPaused = this.IsPlaybackPaused();

        int playButtonResId = isPaused
                ? R.drawable.play_icon
                : (songType == Enums.SongType.Radio ? R.drawable.stop_icon : R.drawable.pause_icon);
        int nextButtonResId = playedSong.getType() == Enums.SongType.Radio ? 0 : R.drawable.next_icon;
        int prevButtonResId = playedSong.getType() == Enums.SongType.Radio ? 0 : R.drawable.prev_icon;

        Bitmap coverBitmap = DataHolder.GetImageLoader(DataHolder.getAppContext()).getImageFromCache(playedSong.getSmallImage());

        if (coverBitmap == null) {
            coverBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.placeholder_bw_100);
        }

        Intent nowPlayingIntent = getNowPlayingIntent(this);
        PendingIntent clickIntent = PendingIntent.getActivity(this, 0,
                nowPlayingIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String title = playedSong.getTitle();
        String artist = "";

        // The title is split on '-': "Foo - Bar - Baz" gives title "Foo " and artist " Bar - Baz",
        // both trimmed when shown; a title without '-' keeps an empty artist.
        List<String> splittedSongTitle = Arrays.asList(playedSong.getTitle().split("-"));

        if (splittedSongTitle.size() > 1) {
            title = splittedSongTitle.get(0);
            String[] artistWords = new String[splittedSongTitle.size() - 1];
            for (int i = 0; i < artistWords.length; i++) {
                artistWords[i] = splittedSongTitle.get(i + 1);
            }
            artist = Utils.strJoin(artistWords, "-");
        }

        NotificationCompat.Builder builder = new android.support.v7.app.NotificationCompat.Builder(this)
                .setSmallIcon(isPaused ? R.drawable.notif_logo_pause : R.drawable.notif_logo_play)
                .setLargeIcon(coverBitmap)
                .setContentIntent(clickIntent)
                .setContentTitle(Utils.CapitalizeString(title.trim()))
                .setWhen(System.currentTimeMillis())
                .addAction(prevButtonResId, "", retrievePlaybackAction(ACTION_PREV))
                .addAction(playButtonResId, "", retrievePlaybackAction(ACTION_TOGGLE_PLAYBACK))
                .addAction(nextButtonResId, "", retrievePlaybackAction(ACTION_NEXT));

        // Non-radio tracks show their formatted duration as subtext; radio shows the artist field,
        // which holds the station's stream title once metadata arrives.
        if (songType != Enums.SongType.Radio) {
            builder.setSubText(Utils.FormatTimeFromMs(playedSong.getDuration()));

            if (!artist.isEmpty()) {
                builder.setContentText(Utils.CapitalizeString(artist.trim()));
            }
        } else {
            if (!(playedSong.getArtist().isEmpty())) {
                builder.setContentText(Utils.CapitalizeString(playedSong.getArtist()));
            }
        }

        if (Utils.isJellyBeanMR1()) {
            builder.setShowWhen(false);
        }

        if (Utils.isLollipop()) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setStyle(new android.support.v7.app.NotificationCompat.MediaStyle()
                            .setMediaSession(mSession.getSessionToken())
                            .setShowActionsInCompactView(0, 1, 2, 3));
        }

        return builder.build();
    }


    /**
     * Explicit intent to this service; with request code 0 for all three buttons, they still stay
     * distinct PendingIntents because their actions differ.
     */
    private final PendingIntent retrievePlaybackAction(final String action) {
        final ComponentName serviceName = new ComponentName(this, MusicService.class);
        Intent intent = new Intent(action);
        intent.setComponent(serviceName);
        return PendingIntent.getService(this, 0, intent, 0);
    }

    /**
     * Screens show a loading indicator on this broadcast; the ready state and PausePlayer hide it.
     */
    private void showPreloadAnimation() {
        try {
            LocalBroadcastManager.getInstance(this).sendBroadcast(showPreloaderIntent);
        } catch (Exception exc) {
            Log.e("SHOW_PRELOADER_ERROR", exc.getMessage());
        }
    }

    private void hidePreloadAnimation() {
        try {
            LocalBroadcastManager.getInstance(this).sendBroadcast(hidePreloaderIntent);
        } catch (Exception exc) {
            Log.e("HIDE_PRELOADER_ERROR", exc.getMessage());
        }
    }

    /**
     * Reports idle when no player exists.
     */
    public int GetPlayerState() {
        if (newPlayer == null) {
            // idle
            return Player.STATE_IDLE;
        } else {
            return newPlayer.getPlaybackState();
        }
    }

    /**
     * Reads the player directly, so a player must exist.
     */
    public int GetPlaybackState() {
        return newPlayer.getPlaybackState();
    }

    /**
     * Requests focus, then resumes the existing player if focus was granted, or rebuilds it from
     * the last streams and plays (this needs streams and playedSong already set). The notification
     * is refreshed either way.
     */
    private void go() {
        requestAudiFocus();
        try {
            if (newPlayer != null) {
                newPlayer.setPlayWhenReady(mFocusGranted);
            } else {
                showPreloadAnimation();
                preparePlayer(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            updateNotification();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hides the preloader and broadcasts pause; a user pause also clears the system-paused flag. A
     * radio player is released completely, so resuming goes through go() and rebuilds the live
     * stream.
     */
    public void PausePlayer(boolean fromUser, boolean updateNotification) {
        hidePreloadAnimation();
        sendPauseIntent();
        if (fromUser) {
            DataHolder.setSystemPaused(false);
        }
        if (newPlayer != null) {
            newPlayer.setPlayWhenReady(false);
            if (playedSong != null && playedSong.getType() == Enums.SongType.Radio) {
                releasePlayer();
            }
        }

        if (updateNotification) {
            try {
                updateNotification();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Only a ready player set to play counts; buffering, idle and ended give false.
     */
    public boolean IsPng() {
        boolean result = false;
        try {
            if (newPlayer != null) {
                // ready and set to play
                if (newPlayer.getPlaybackState() == Player.STATE_READY && newPlayer.getPlayWhenReady()) {
                    result = true;
                }
            }
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public boolean IsPlaybackPaused() {
        // && binds tighter than ||: true with no player, or with a ready player not set to play;
        // buffering, idle or ended with a player give false.
        return (newPlayer == null) || (newPlayer.getPlaybackState() == Player.STATE_READY) && !newPlayer.getPlayWhenReady();
    }

    /**
     * The preloader shown here is hidden by the next ready state; a paused player is set to play
     * after seeking.
     */
    public void Seek(long posn) {
        if (newPlayer != null) {
            newPlayer.seekTo(posn);
            showPreloadAnimation();
            if (this.IsPlaybackPaused()) {
                newPlayer.setPlayWhenReady(true);
            }
        }
    }

    public void SetShuffle(boolean flag) {
        shuffle = flag;
    }

    public void SetRepeatState(Enums.RepeatState state) {
        repeatState = state;
    }

    public boolean GetShuffle() {
        return shuffle;
    }

    public Enums.RepeatState GetRepeatState() {
        return repeatState;
    }

    public PlayListData GetCurrentPlayListData() {
        return currentPlayListData;
    }

    /**
     * Radio metadata is stored in the song's artist field, which the notification shows for radio.
     */
    public void UpdateMetaData(String fillData) {
        if (playedSong != null) {
            playedSong.setArtist(fillData);
        }
    }

    /**
     * Reads the playing station's ICY title off the main thread; it becomes the song's artist
     * (player and notification) and goes to the screens as "radio_metadata_action".
     */
    private void requestRadioMetaData() {
        // Called from the ready state at position 0 for radio; it does nothing when the station is
        // unknown or has no sources.
        ShoutcastStation station = ShoutcastStation.GetStationByUid(playedSong.getUid());
        if (station == null || station.GetSourcesArray().length == 0)
            return;

        new Thread(new MetaDataRunnable(station, songPosn, new MetaDataCallbackRunnable() {
            @Override
            public void run() {
                UpdateMetaData(title);
                updateNotification();
                Intent intent = new Intent("radio_metadata_action");
                intent.putExtra("radioMetadata", title);
                LocalBroadcastManager.getInstance(MusicService.this).sendBroadcast(intent);
            }
        })).start();
    }

    public void SetCurrentPlayListData(PlayListData data) {
        currentPlayListData = data;
    }

    public void SetVolume(float volume) {
        if (this.newPlayer != null) {
            this.newPlayer.setVolume(volume);
        }
    }

    /**
     * No bounds check; prepareSong ignores an index outside the list.
     */
    public void SetSong(int songIndex) {
        songPosn = songIndex;
    }

    /**
     * With the path empty, the next prepareSong of a non-empty path loads it afresh instead of
     * resuming.
     */
    public void ClearCurrentlyPlayed() {
        currentlyPlayedPath = "";
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {

    }

    /**
     * New tracks mean new metadata, so title, duration and artwork are pushed to the session.
     */
    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        try {
            updateMediaSession(META_CHANGED);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlayerError(final ExoPlaybackException err) {
        // Error handling runs on a new thread because the stream handlers block on network calls
        // and thread joins; the pause or replay they end in is posted to the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Local files get no retry: toast, pause on the main thread, hide the preloader,
                // reset the key counter.
                if (playedSong != null) {

                    switch (playedSong.getType()) {
                        case Local:
                            Utils.ShowToastMessage(MusicService.this, getString(R.string.ToastPrompt_SoundCloudServerError));
                            new Handler(Looper.getMainLooper()).post(pauseAfterError);
                            hidePreloadAnimation();
                            numberOfKeyReplaceRetries = 0;
                            break;
                        case SoundCloudSong:
                            handleStreamException(err);
                            break;
                        case Radio:
                            handleRadioStreamException(err);
                            break;
                    }
                }
            }
        }).start();
    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    /**
     * Builds a log line and reacts per state; every state except an early return in ended
     * refreshes the session's playback state and the last-played time.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        String text = "playWhenReady=" + playWhenReady + ", playbackState=";
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                text += "buffering";
                // Buffering sends the buffered percentage, shows pause in the screens and the
                // preloader.
                bufferProgressIntent.putExtra("player_buffer_progress", newPlayer.getBufferedPercentage());
                LocalBroadcastManager.getInstance(this).sendBroadcast(bufferProgressIntent);
                this.sendPauseIntent();

                this.showPreloadAnimation();
                break;
            case Player.STATE_ENDED:
                text += "ended";
                //handle broken tracks
                if (GetCurrentPlayListData() == null || GetCurrentPlayListData().getTracks().size() == 0) {
                    return;
                }
                if (wasBrokenTrack) {
                    return;
                } else {
                    switch (repeatState) {
                        case None:
                            // With repeat off at the last track, PlayNext wraps to index 0 and
                            // starts it, then the pause stops it, leaving the first track loaded
                            // and paused.
                            if (songPosn >= GetCurrentPlayListData().getTracks().size() - 1) {
                                PlayNext(false);
                                PausePlayer(false, true);
                            } else {
                                PlayNext(false);
                            }
                            break;
                        case All:
                            PlayNext(false);
                            break;
                        case One:
                            // Repeat one seeks to 1 ms so the same track plays again without
                            // rebuilding the player.
                            newPlayer.seekTo(1L);
                            break;
                    }
                }
                break;
            case Player.STATE_IDLE:
                text += "idle";
                this.sendPauseIntent();
                break;
            case Player.STATE_READY:

                // Reaching ready clears the broken flag and both retry counters, ending any run of
                // failures.
                isSlowInternetConnectionRetried = false;

                text += "ready";
                wasBrokenTrack = false;
                if (numberOfKeyReplaceRetries != 0) {
                    numberOfKeyReplaceRetries = 0;
                }
                if (numberOfTrackReplaceRetries != 0) {
                    numberOfTrackReplaceRetries = 0;
                }

                if (!playWhenReady) {
                    this.sendPauseIntent();
                } else {
                    this.sendPlayIntent();
                }
                hidePreloadAnimation();

                // Position 0 marks a freshly started track: analytics events are sent, and radio
                // also starts a metadata request.
                if (newPlayer.getCurrentPosition() == 0) {
                    switch (playedSong.getType()) {
                        case Local:
                            Utils.SendGoogleEvent("Player", "play local song", playedSong.getClearTitle(), playedSong.getClearTitle(), this);
                            break;
                        case Radio:
                            Utils.SendGoogleEvent("Player", "play radio", playedSong.getClearTitle(), playedSong.getClearTitle(), this);
                            requestRadioMetaData();
                            break;
                        default:
                            break;
                    }
                    Utils.SendGoogleEvent("Player", "play song", playedSong.getClearTitle(), playedSong.getClearTitle(), this);
                }
                break;
            default:
                text += "unknown";
                break;
        }
        Log.d("Player State", text);
        try {
            updateMediaSession(PLAYSTATE_CHANGED);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        mLastPlayedTime = System.currentTimeMillis();
    }

    /**
     * Replaces a failing SoundCloud track with a search result, returning "true" when replaced,
     * "last" when nothing fits and the playlist has one track, and "false" otherwise (including an
     * empty response or a timeout).
     */
    private class SearchTrackTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String result = "false";
            try {
                // Holds the current song's lock while it is read, deleted and replaced.
                synchronized (playedSong) {

                    brokenStreamsIds.add(playedSong.getSoundCloudId());
                    String jsonStr = RequestMaker.makeServiceCall(params[0], Enums.Verbs.GET, null, MusicService.this);
                    if (!jsonStr.isEmpty()) {
                        List<Song> tracks = ApiParser.ParseSoundCloudSongs(jsonStr, MusicService.this);
                        boolean foundReplacingTrack = false;
                        for (Song track : tracks) {
                            // A candidate must differ from the current id, not be in the broken
                            // list, and not already be in the song's playlist; the playlist check
                            // is skipped when the song has no playlist id or playlist.
                            if (track.getSoundCloudId() != playedSong.getSoundCloudId()
                                    && !brokenStreamsIds.contains(track.getSoundCloudId())
                                    && (playedSong.getPlayListId() <= 0 || playedSong.getPlaylist() == null || playedSong.getPlaylist().findSongBySoundCloudIdInCurrentPlayList(track.getSoundCloudId().toString()) == null)) {
                                track.setPosition(playedSong.getPosition());
                                track.setPlayListId(playedSong.getPlayListId());

                                PlayList playlist = playedSong.getPlaylist();

                                // A persisted old song is removed with delete() in user playlists
                                // and superDelete() in others before the replacement is saved.
                                if (playedSong.getId() != null && playedSong.getId() > 0 && playlist != null) {
                                    if (playlist.getType() == Enums.PlaylistType.USER) {
                                        playedSong.delete();
                                    } else {
                                        playedSong.superDelete();
                                    }
                                }

                                track.baseSave();

                                if (GetCurrentPlayListData() != null && GetCurrentPlayListData().getTracks() != null && track != null) {
                                    // The replacement takes the old one-based position, so it goes
                                    // into index position - 1 of the in-memory tracks.
                                    GetCurrentPlayListData().getTracks().set(playedSong.getPosition() - 1, track);
                                }
                                foundReplacingTrack = true;
                                break;
                            }
                        }
                        if (!foundReplacingTrack) {
                            Utils.ShowToastMessage(MusicService.this, getString(R.string.ToastPrompt_SoundCloudServerError));
                            if (DataHolder.getPlayListData().getTracks().size() == 1) {
                                result = "last";
                            }
                        } else {
                            result = "true";
                        }
                    }
                }
            } catch (TimeoutException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public void onPostExecute(String result) {
            // doInBackground returns these same string literals, which Java interns, so the
            // reference comparison matches them.
            if (result == "last") {
                PausePlayer(false, true);
            } else {
                if (result == "true") {
                    LocalBroadcastManager.getInstance(MusicService.this).sendBroadcast(brokenTrackProcessed);
                    playSong(true);
                } else {
                    // "false" moves on to the next track with resume allowed.
                    PlayNext(true);
                }
            }
        }
    }

    public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
        // The stored capabilities start null, so the first call always counts as a change; a
        // change or a missing player rebuilds the player and starts playing.
        boolean audioCapabilitiesChanged = !audioCapabilities.equals(this.audioCapabilities);
        if (newPlayer == null || audioCapabilitiesChanged) {
            this.audioCapabilities = audioCapabilities;
            releasePlayer();
            preparePlayer(true);
        }
    }
}
