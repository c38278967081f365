/*
 * Pauses the shared music service when a headset is unplugged or when the system broadcasts that
 * audio is becoming noisy, and marks that pause as system-initiated through DataHolder. Plugging a
 * headset in only logs, and nothing here resumes playback.
 */
package com.belbefen.music.playrv2.ApplicationListeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belbefen.music.playrv2.AppData.DataHolder;

public class HeadsetIntentReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
            // The headset "state" extra is 0 when unplugged and 1 when plugged. When the extra is
            // absent, the default of -1 falls through to the default branch, which only logs.
            int state = intent.getIntExtra("state", -1);
            switch (state) {
                case 0:
                    if (DataHolder.getMusicService() != null &&
                            DataHolder.getCurrentlyPlayed() != null) {
                        // The pause and the flag apply only when a track is loaded and not already
                        // paused, so a pause the user made is not relabelled as system-initiated.
                        if (!DataHolder.getMusicService().IsPlaybackPaused()) {
                            DataHolder.getMusicService().PausePlayer(false, true);

                            DataHolder.setSystemPaused(true);
                        }
                    }
                    Log.d("MusicIntentReceiver", "Headset is unplugged");
                    break;
                case 1:
                    Log.d("MusicIntentReceiver", "Headset is plugged");
                    break;
                default:
                    Log.d("MusicIntentReceiver", "I have no idea what the headset state is");
            }
        } else if ("android.media.AUDIO_BECOMING_NOISY".equals(intent.getAction())) {
            if (DataHolder.getMusicService() != null &&
                    DataHolder.getCurrentlyPlayed() != null) {
                if (!DataHolder.getMusicService().IsPlaybackPaused()) {
                    DataHolder.getMusicService().PausePlayer(false, true);

                    DataHolder.setSystemPaused(true);
                }
            }
        }
    }
}
