/*
 * Maps hardware media-button key events onto the shared music service: a play/pause toggle,
 * explicit play and pause, and previous and next. Nothing happens while DataHolder has no service,
 * and any exception raised during handling is printed and swallowed.
 */
package com.belbefen.music.playrv2.ApplicationListeners;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.view.KeyEvent;

import com.belbefen.music.playrv2.AppData.DataHolder;

public class MusicIntentReceiver extends WakefulBroadcastReceiver {
    private int headsetSwitch = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DataHolder.getMusicService() == null) return;

        try {
            if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
                KeyEvent event = (KeyEvent)intent.getExtras().get(Intent.EXTRA_KEY_EVENT);

                // A single button press delivers both a down and an up event. Acting only on
                // ACTION_DOWN keeps one press from triggering the action twice.
                if (event.getAction() != KeyEvent.ACTION_DOWN)
                    return;

                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        // When IsPng returns true the player is paused; otherwise playback is
                        // forced to start.
                        if (DataHolder.getMusicService().IsPng())
                        {
                            // Media-button pauses pass true as the first argument and do not set
                            // the system-paused flag, unlike the focus, headset and phone
                            // listeners, which pass false and set it.
                            DataHolder.getMusicService().PausePlayer(true, true);
                        }
                        else {
                            DataHolder.getMusicService().ForceStartPlay();
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        DataHolder.getMusicService().ForceStartPlay();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        DataHolder.getMusicService().PausePlayer(true, true);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        DataHolder.getMusicService().PlayPrev();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        DataHolder.getMusicService().PlayNext(true);

                        break;
                    // Any other key code, such as stop, is ignored.
                    default:
                        break;
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
