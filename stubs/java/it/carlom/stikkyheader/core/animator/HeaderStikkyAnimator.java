// Stand-in for the StikkyHeader library (not served): base of a header animator, fed the header's scroll.
package it.carlom.stikkyheader.core.animator;

import android.view.View;

/**
 * A subclass gives the animations in getAnimatorBuilder(); getHeader() is the sticky header they
 * run on.
 */
public abstract class HeaderStikkyAnimator {
    private View header;
    private AnimatorBuilder animatorBuilder;

    public View getHeader() {
        return header;
    }

    public abstract AnimatorBuilder getAnimatorBuilder();

    public void setupAnimator(View header) {
        this.header = header;
        this.animatorBuilder = getAnimatorBuilder();
    }

    /**
     * progress runs from 0 (header fully shown) to 1 (header at its minimum height); translation is
     * how far the header has moved, in pixels (0 or less).
     */
    public void onScroll(float progress, float translation) {
        if (animatorBuilder != null) {
            animatorBuilder.animateOnScroll(progress, translation);
        }
    }
}
