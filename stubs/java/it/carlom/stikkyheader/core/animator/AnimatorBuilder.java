// Stand-in for the StikkyHeader library (not served): the animations a header animator runs as the header scrolls.
package it.carlom.stikkyheader.core.animator;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class AnimatorBuilder {
    private final List<AnimatorBundle> bundles = new ArrayList<AnimatorBundle>();

    public AnimatorBuilder add(AnimatorBundle bundle) {
        bundles.add(bundle);
        return this;
    }

    void animateOnScroll(float progress, float translation) {
        for (AnimatorBundle bundle : bundles) {
            bundle.apply(progress, translation);
        }
    }

    /**
     * One animation of one view. FADE values are (alpha with the header fully shown, alpha at the
     * minimum height); PARALLAX values are (x, y) factors of the header's movement.
     */
    public static class AnimatorBundle {
        public enum TypeAnimation {
            FADE,
            PARALLAX
        }

        private final TypeAnimation type;
        private final View view;
        private final float[] values;

        private AnimatorBundle(TypeAnimation type, View view, float[] values) {
            this.type = type;
            this.view = view;
            this.values = values;
        }

        public static AnimatorBundle create(TypeAnimation type, View view, float... values) {
            return new AnimatorBundle(type, view, values);
        }

        void apply(float progress, float translation) {
            switch (type) {
                case FADE:
                    view.setAlpha(values[0] + (values[1] - values[0]) * progress);
                    break;
                case PARALLAX:
                    view.setTranslationX(values[0] * translation);
                    view.setTranslationY(values[1] * translation);
                    break;
            }
        }
    }
}
