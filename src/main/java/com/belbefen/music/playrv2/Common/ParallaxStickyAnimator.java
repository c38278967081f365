package com.belbefen.music.playrv2.Common;

import android.view.View;

import b.a.a.a.a.a_2;
import b.a.a.a.a.c_2;

import com.belbefen.music.playrv2.R;

/**
 * Supplies the header animation: the main image layout fades out and moves with a parallax effect
 * as the header scrolls.
 */
public class ParallaxStickyAnimator extends c_2 {
    @Override
    public a_2 getAnimatorBuilder() {
        View albumArt = getHeader().findViewById(R.id.playlist_header_main_image_layout);
        a_2 animatorBuilder =  new a_2();

        if (albumArt == null) {
            throw new IllegalArgumentException("You passed a null view");
        }
        // Fades from the view's current alpha down to 0.1, so the image never fully disappears.
        animatorBuilder.a( a_2.a_3.a(a_2.a_3.a_4.FADE, albumArt, albumArt.getAlpha(), 0.1f));
        if (albumArt == null) {
            throw new IllegalArgumentException("You passed a null view");
        }
        animatorBuilder.a(a_2.a_3.a(a_2.a_3.a_4.PARALLAX, albumArt, 0 , -0.5f));

        return animatorBuilder;
    }
}
