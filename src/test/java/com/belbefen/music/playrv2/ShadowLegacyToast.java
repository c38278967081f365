package com.belbefen.music.playrv2;

import android.content.Context;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * A text toast as a device gives an app that targets SDK 23: its text view takes a null text as empty, where
 * Robolectric's own throws. MusicService shows an exception's message, which can be null. Used by HostSession, and
 * by every test through robolectric.properties.
 */
@Implements(Toast.class)
public class ShadowLegacyToast extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        // A null text becomes empty before Robolectric's own makeText, which throws on null.
        return ShadowToast.makeText(context, text == null ? "" : text, duration);
    }
}
