/*
 * Reacts to Android audio focus changes by adjusting the shared music service held in DataHolder.
 * Regaining focus restores full volume, a duckable loss drops the volume to a tenth, and a
 * transient or permanent loss pauses playback and records the pause as system-initiated. Each
 * branch wraps its work in a try/catch that prints the stack trace, so an exception inside a
 * branch is logged rather than thrown back into the system callback.
 */
package com.belbefen.music.playrv2.ApplicationListeners;

import android.media.AudioManager;
import android.util.Log;

import com.belbefen.music.playrv2.AppData.DataHolder;

public class AudioFocusChangeListenerImpl implements AudioManager.OnAudioFocusChangeListener
{
    private static final String TAG = "AudioFocusChange";

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.i(TAG, "Focus changed");
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                try {
                    if (DataHolder.getMusicService() != null)
                    {
                        // Regaining focus only restores the volume to 1. It does not resume
                        // playback, even when an earlier loss set the system-paused flag.
                        DataHolder.getMusicService().SetVolume(1f);

                        Log.i(TAG, "AUDIOFOCUS_GAIN");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                try {
                    // Ducking keeps playback running at one tenth of full volume instead of
                    // pausing it.
                    DataHolder.getMusicService().SetVolume(0.1f);

                    Log.i(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                try {
                    Log.i(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                    if (DataHolder.getMusicService() != null &&
                            DataHolder.getCurrentlyPlayed() != null) {
                        // Pausing only when playback is running means the system-paused flag is
                        // set only for playback this listener actually stopped, so a pause the
                        // user made stays distinguishable.
                        if (!DataHolder.getMusicService().IsPlaybackPaused()) {
                            DataHolder.getMusicService().PausePlayer(false, true);

                            DataHolder.setSystemPaused(true);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                try {
                    Log.i(TAG, "AUDIOFOCUS_LOSS");
                    if (DataHolder.getMusicService() != null &&
                            DataHolder.getCurrentlyPlayed() != null) {
                        if (!DataHolder.getMusicService().IsPlaybackPaused()) {
                            // A permanent loss is handled exactly like a transient one: pause and
                            // flag, with no release of the player here.
                            DataHolder.getMusicService().PausePlayer(false, true);

                            DataHolder.setSystemPaused(true);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }

    }
}
