/*
 * Supplies the sticky-header library with an animation for the header's image layout, which fades
 * and shifts at a parallax rate as the header scrolls.
 */
package com.belbefen.music.playrv2.Common;

import android.view.View;

import it.carlom.stikkyheader.core.animator.AnimatorBuilder;
import it.carlom.stikkyheader.core.animator.AnimatorBuilder.AnimatorBundle;
import it.carlom.stikkyheader.core.animator.HeaderStikkyAnimator;

import com.belbefen.music.playrv2.R;

public class ParallaxStickyAnimator extends HeaderStikkyAnimator {
    @Override
    public AnimatorBuilder getAnimatorBuilder() {
        // Requires the header to contain this layout id; otherwise an exception is thrown before
        // any effect is added.
        View albumArt = getHeader().findViewById(R.id.playlist_header_main_image_layout);
        AnimatorBuilder animatorBuilder =  new AnimatorBuilder();

        if (albumArt == null) {
            throw new IllegalArgumentException("You passed a null view");
        }
        // Fades from the view's alpha at build time down to 0.1.
        animatorBuilder.add( AnimatorBundle.create(AnimatorBundle.TypeAnimation.FADE, albumArt, albumArt.getAlpha(), 0.1f));
        if (albumArt == null) {
            throw new IllegalArgumentException("You passed a null view");
        }
        animatorBuilder.add(AnimatorBundle.create(AnimatorBundle.TypeAnimation.PARALLAX, albumArt, 0 , -0.5f));

        return animatorBuilder;
    }
}
