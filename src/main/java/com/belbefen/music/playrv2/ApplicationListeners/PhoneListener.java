/*
 * Pauses the shared music service when a call starts ringing or goes off-hook, and records each
 * such pause as system-initiated in DataHolder. An off-hook call additionally sets the volume to
 * 0. When the phone returns to idle, only the flag is cleared, so playback is not resumed here.
 */
package com.belbefen.music.playrv2.ApplicationListeners;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.belbefen.music.playrv2.AppData.DataHolder;

public class PhoneListener extends PhoneStateListener {
    private Context context;

    public PhoneListener(Context context) {
        this.context = context;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        switch (state) {
            case TelephonyManager.CALL_STATE_OFFHOOK:
                try {
                    if (DataHolder.getMusicService() != null &&
                            DataHolder.getCurrentlyPlayed() != null) {
                        // This guard ensures the system-paused flag marks only playback that this
                        // listener stopped, not a pause the user had already made.
                        if (!DataHolder.getMusicService().IsPlaybackPaused()) {
                            DataHolder.getMusicService().PausePlayer(false, true);

                            DataHolder.setSystemPaused(true);

                            // After the pause the volume is also set to 0. A later resume
                            // therefore starts silent until something, such as the audio-focus
                            // gain handler, sets the volume back to 1.
                            DataHolder.getMusicService().SetVolume(0);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                break;
            case TelephonyManager.CALL_STATE_IDLE:
                try {
                    // Idle clears the flag left by a ringing or off-hook pause, but the player
                    // itself is left paused.
                    if (DataHolder.isSystemPaused()) {
                        DataHolder.setSystemPaused(false);
                        if (DataHolder.getMusicService() != null) {
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                break;
            case TelephonyManager.CALL_STATE_RINGING:
                Log.d("CallRecorder", "CALL_STATE_RINGING");
                try {
                    if (DataHolder.getMusicService() != null &&
                            DataHolder.getCurrentlyPlayed() != null) {
                        if (!DataHolder.getMusicService().IsPlaybackPaused()) {
                            // Ringing pauses playback without changing the volume, unlike the
                            // off-hook case.
                            DataHolder.getMusicService().PausePlayer(false, true);

                            DataHolder.setSystemPaused(true);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                break;
            default:
                break;
        }
    }
}
