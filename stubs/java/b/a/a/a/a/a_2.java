// Stand-in for the StikkyHeader library (not served): the animations a header animator runs as the header scrolls.
package b.a.a.a.a;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class a_2 {
    private final List<a_3> bundles = new ArrayList<a_3>();

    public a_2 a(a_3 bundle) {
        bundles.add(bundle);
        return this;
    }

    void animate(float progress, float translation) {
        for (a_3 bundle : bundles) {
            bundle.apply(progress, translation);
        }
    }

    /**
     * One animation of one view. FADE values are (alpha with the header fully shown, alpha at the
     * minimum height); PARALLAX values are (x, y) factors of the header's movement.
     */
    public static class a_3 {
        public enum a_4 {
            FADE,
            PARALLAX
        }

        private final a_4 type;
        private final View view;
        private final float[] values;

        private a_3(a_4 type, View view, float[] values) {
            this.type = type;
            this.view = view;
            this.values = values;
        }

        public static a_3 a(a_4 type, View view, float... values) {
            return new a_3(type, view, values);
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
