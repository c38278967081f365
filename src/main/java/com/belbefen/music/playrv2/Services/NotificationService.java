/*
 * Shows periodic reminder notifications that reopen the app on a chosen song. A handler loop
 * checks once a minute whether enough time has passed since the user was last seen and since the
 * last notification. If so, a worker thread picks a song and shows it. Song choice rotates by the
 * last saved notification type: the paused current song, then a random user playlist, then a
 * trending playlist. The chosen list is kept in the playListData field between finding and
 * showing, so Show must follow findSongForNotification.
 */
package com.belbefen.music.playrv2.Services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.IBinder;

import com.google.gson.GsonBuilder;
import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.Common.TimeUtils;
import com.belbefen.music.playrv2.Common.Utils;
import com.belbefen.music.playrv2.Entities.PlayList;
import com.belbefen.music.playrv2.Entities.PlayListData;
import com.belbefen.music.playrv2.Entities.Song;
import com.belbefen.music.playrv2.Entities.SystemPlayList;
import com.belbefen.music.playrv2.MainActivity;
import com.belbefen.music.playrv2.R;
import com.belbefen.music.playrv2.lazylist.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class NotificationService extends Service{

    private Handler myHandler;
    private Runnable myRunnable;
    private ImageLoader imageLoader;
    private PlayListData playListData;
    /**
     * Only user playlists with at least this many songs are candidates.
     */
    private final static int MINIMUM_SONGS_COUNTER = 3;

    @Override
    public void onCreate() {
        super.onCreate();
        // The first check is posted to this thread's queue, so it runs after onCreate returns and
        // imageLoader is set.
        startMessagesTask();

        imageLoader = new ImageLoader(getContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Removing callbacks ends the self-reposting check loop.
            myHandler.removeCallbacksAndMessages(null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    private void startMessagesTask() {
        myHandler = new Handler();
        myRunnable = new Runnable() {
            public void run() {
                try {
                    boolean showFlag = calculateIfShowNotification(getApplicationContext());
                    if (showFlag)
                        (new Thread(new Runnable() {
                            public void run() {
                                Show(findSongForNotification());
                            }
                        })).start();
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // Reposts every minute even when the check throws.
                    myHandler.postDelayed(myRunnable, TimeUtils.ONE_MINUTE);
                }
            }
        };

        myHandler.postDelayed(myRunnable, 0);
    }

    /**
     * Compares whole minutes. Example: a start delay of 1,800,000 ms is 30 minutes and a reminder
     * of 60 minutes; last seen 45 minutes ago and last shown 90 minutes ago gives true. Shown 50
     * minutes ago gives false.
     */
    private boolean calculateIfShowNotification(Context context) {
        Boolean showNotificationFlag = false;
        long notificationsDelayDurationInMiliseconds = DataHolder.GetNotificationStartInMs(context);
        // A start delay of zero disables notifications entirely.
        if (notificationsDelayDurationInMiliseconds != 0) {
            long notificationsDelayDurationInMinutes = notificationsDelayDurationInMiliseconds / 1000 / 60;
            long notificationsMinimumIntervalInMinutes = DataHolder.GetNotificationReminderInMs(context) / 1000 / 60;

            Date lastSeenTime = DataHolder.GetLastSeenTime(context);
            Date lastNotificationShowTime = DataHolder.GetLastNotificationShow(context);
            Date currentTime = new Date();

            long diff = currentTime.getTime() - lastSeenTime.getTime();
            long diff2 = currentTime.getTime() - lastNotificationShowTime.getTime();
            // Integer division truncates, so 59.9 elapsed minutes count as 59.
            long diffMinutesLastSeenTime = diff / TimeUtils.ONE_MINUTE;
            long diffMinutesLastNotificationShowTime = diff2 / TimeUtils.ONE_MINUTE;

            showNotificationFlag = diffMinutesLastSeenTime >= notificationsDelayDurationInMinutes && diffMinutesLastNotificationShowTime >= notificationsMinimumIntervalInMinutes;
        }
        return showNotificationFlag;
    }

    /**
     * Returns a song, or null, and sets playListData to its list. The saved type drives rotation.
     * After Notification1 with paused playback it picks the current song (Notification2).
     * Otherwise, unless the last was Notification3, it picks a user playlist (Notification3). It
     * falls back to a trending list (Notification1).
     */
    private Song findSongForNotification() {
        Song song = null;

        // Disabled song notifications return before playListData is touched.
        if (!DataHolder.GetIsSongNotificationsEnabled(getApplicationContext())) return null;

        String playListName = "";
        ArrayList<Song> listSongs = new ArrayList<Song>();
        Long playListId = -1L;

        String notificationsOrder = DataHolder.GetLastShowedNotificationType(getApplicationContext());

        // The paused-playback branch applies only after a trending notification and needs a
        // running service and current song.
        if (notificationsOrder.equals("com.belbefen.music.playrv2.Notification1") && DataHolder.getMusicService() != null && DataHolder.getCurrentlyPlayed() != null) {
            if (DataHolder.getMusicService().IsPlaybackPaused()) {
                DataHolder.SaveLastShowedNotificationType(getContext(), "com.belbefen.music.playrv2.Notification2");

                song = DataHolder.getCurrentlyPlayed();
                listSongs = DataHolder.getPlayListData().getTracks();
                playListName = DataHolder.getPlayListData().getName();
                playListId = DataHolder.getPlayListData().playLisId;


            }
        }

        if (song == null) {
            // Skipped right after a playlist notification, so two playlist notifications don't
            // follow each other.
            if (!notificationsOrder.equals("com.belbefen.music.playrv2.Notification3")) {
                List<PlayList> userAllPlaylists = PlayList.GetAllUserPlaylistsByPositionDesc();

                List<PlayList> filteredPlaylists = new ArrayList<PlayList>();
                PlayList randomPlaylist = null;

                for (PlayList pl : userAllPlaylists) {
                    if (pl.totalSongs() >= MINIMUM_SONGS_COUNTER) {
                        filteredPlaylists.add(pl);
                    }
                }

                if (filteredPlaylists.size() > 0) {
                    if (filteredPlaylists.size() > 1)
                        randomPlaylist = filteredPlaylists.get(new Random().nextInt(filteredPlaylists.size()));
                    else
                        randomPlaylist = filteredPlaylists.get(0);

                    // Picks a random index below totalSongs; the list from getSongs is cast to
                    // ArrayList.
                    song = randomPlaylist.getSongs().get(new Random().nextInt((int) randomPlaylist.totalSongs()));
                    listSongs = (ArrayList<Song>) randomPlaylist.getSongs();
                    playListName = randomPlaylist.getName();
                    playListId = randomPlaylist.getId();
                }

                // Saved even when no playlist qualified, so the next round skips this branch.
                DataHolder.SaveLastShowedNotificationType(getContext(), "com.belbefen.music.playrv2.Notification3");
            }

            if (song == null) {
                List<SystemPlayList> trendingPlaylist = DataHolder.GetTrendingPlaylists(getContext());
                if ((trendingPlaylist != null && trendingPlaylist.size() != 0)) {
                    SystemPlayList randomTrendingPlaylist = trendingPlaylist.get(new Random().nextInt(trendingPlaylist.size()));

                    List<Song> songs = randomTrendingPlaylist.getPlayList().getSongs();
                    // Only the first 10 songs are sampled; a shorter list leaves song null and the
                    // saved type unchanged.
                    int size = 10;
                    if (songs.size() >= size) {
                        // A blank song stands as the current one unless playback is paused, so
                        // then only songs without a SoundCloud id are skipped.
                        Song currentlyPlaying = new Song();
                        song = new Song();
                        if (DataHolder.getMusicService() != null && DataHolder.getCurrentlyPlayed() != null && DataHolder.getMusicService().IsPlaybackPaused())
                            currentlyPlaying = DataHolder.getCurrentlyPlayed();

                        // Repeats until the song has a SoundCloud id different from the paused
                        // current song; when none of the first 10 has one, there is no song.
                        boolean anyOther = false;
                        for (Song s : songs.subList(0, size))
                            anyOther |= s.getSoundCloudId() != null && !s.getSoundCloudId().equals(currentlyPlaying.getSoundCloudId());
                        if (!anyOther)
                            return null;
                        while (song.getSoundCloudId() == null || song.getSoundCloudId().equals(currentlyPlaying.getSoundCloudId())) {
                            song = songs.get(new Random().nextInt(size));
                        }
                        listSongs = (ArrayList<Song>) songs;
                        playListName = randomTrendingPlaylist.getName();
                        playListId = -1L;
                        DataHolder.SaveLastShowedNotificationType(getApplicationContext(), "com.belbefen.music.playrv2.Notification1");
                    }
                } else {
                    // With no trending lists the order resets to Notification1 and playListData
                    // keeps its old value.
                    DataHolder.SaveLastShowedNotificationType(getContext(), "com.belbefen.music.playrv2.Notification1");
                    return null;
                }
            }
        }
        // Shared with Show, which serializes it into the intent.
        playListData = new PlayListData(listSongs, playListName, playListId);
        return song;
    }

    public Context getContext() {
        return this;
    }

    /**
     * Builds and posts the notification for the song with the saved type, and records the time
     * shown.
     */
    public void Show(Song song) {
        // Nothing is shown while the music service runs in the foreground, without network,
        // without a song, or with notifications disabled.
        if ((Utils.isServiceRunningOnForeground(MusicService.class, getApplicationContext()) || !Utils.IsNetworkAvailable()) || song == null || !DataHolder.GetIsSongNotificationsEnabled(getApplicationContext()))
            return;

        if (DataHolder.getMusicService() != null && DataHolder.getMusicService().IsPng())
            return;

        // The type read here is the one findSongForNotification just saved, and it picks both the
        // intent action and the texts.
        String notificationsType = DataHolder.GetLastShowedNotificationType(getApplicationContext());

        Intent intent = new Intent(getContext(), MainActivity.class);
        intent.setAction(notificationsType);
        // Only @Expose-annotated fields of the playlist data are put into the JSON extra.
        intent.putExtra("notificationData", (new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(playListData)));
        // Passes the song's position minus one.
        intent.putExtra("notificationDataSongPosition", song.getPosition() - 1);
        // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of any earlier pending
        // intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder mBuilder = new Notification.Builder(getApplicationContext())
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.notif_logo_play)
                .setAutoCancel(false);
        // The image comes only from the cache; when absent, no large icon is set.
        Bitmap bitmap = imageLoader.getImageFromCache(song.getBigImage());

        mBuilder.setStyle(new Notification.BigPictureStyle()
                .bigPicture(bitmap)
                .bigLargeIcon(((BitmapDrawable) getResources().getDrawable(R.drawable.app_icon)).getBitmap()));
        if (bitmap != null) mBuilder.setLargeIcon(bitmap);

        if (notificationsType.equals("com.belbefen.music.playrv2.Notification1")) {
            mBuilder.setContentText(song.getClearTitle())
                        .setContentTitle(getContext().getString(R.string.Notification_Title3))
                        .setSubText("");
                Utils.SendGoogleEvent("", "Song Notifications", "Trending song", "Show", getApplicationContext());
            }
        if (notificationsType.equals("com.belbefen.music.playrv2.Notification2")) {
            mBuilder.setContentText(song.getClearTitle())
                        .setContentTitle(getContext().getString(R.string.Notification_Description1))
                        .setSubText("");
                Utils.SendGoogleEvent("", "Song Notifications", "Pause resume", "Show", getApplicationContext());
            }
        if (notificationsType.equals("com.belbefen.music.playrv2.Notification3")) {
            // The playlist type names the song's own playlist in the text.
            mBuilder.setContentText(String.format(getContext().getString(R.string.Notification_Title2), song.getPlaylist().getName()))
                        .setContentTitle(getContext().getString(R.string.Notification_Title1))
                        .setSubText(song.getClearTitle());
                Utils.SendGoogleEvent("", "Song Notifications", "Playlist song", "Show", getApplicationContext());
            }

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling then notifying under one id keeps a single notification on screen.
        mNotificationManager.cancel(DataHolder.NOTIFY_ID);
        Notification notification = mBuilder.build();
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        mNotificationManager.notify(DataHolder.NOTIFY_ID, notification);
        // Updating this time restarts the reminder interval checked in
        // calculateIfShowNotification.
        DataHolder.UpdateLastNotificationShow(getApplicationContext());
    }

}
