// Stand-in for the StikkyHeader library (not served): base of a header animator, fed the header's scroll.
package b.a.a.a.a;

import android.view.View;

/**
 * A subclass gives the animations in getAnimatorBuilder(); getHeader() is the sticky header they
 * run on.
 */
public abstract class c_2 {
    private View header;
    private a_2 animatorBuilder;

    public View getHeader() {
        return header;
    }

    public abstract a_2 getAnimatorBuilder();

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
            animatorBuilder.animate(progress, translation);
        }
    }
}
