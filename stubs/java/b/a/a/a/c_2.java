// Stand-in for the StikkyHeader library (not served): a sticky header over a ListView that scrolls up with the list down to a minimum height.
package b.a.a.a;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Builder: c_2.a(listView).a(header).a(minHeightPx).a(animator).a(). The header is a view laid out
 * over the top of the list; the list gets an empty header row of the same height, and as the list
 * scrolls the header moves up with it until only minHeightPx of it shows.
 */
public class c_2 {
    private final ListView listView;
    private View header;
    private int minHeight;
    private b.a.a.a.a.c_2 animator;

    private c_2(ListView listView) {
        this.listView = listView;
    }

    public static c_2 a(ListView listView) {
        return new c_2(listView);
    }

    public c_2 a(View header) {
        this.header = header;
        return this;
    }

    public c_2 a(int minHeightPx) {
        this.minHeight = minHeightPx;
        return this;
    }

    public c_2 a(b.a.a.a.a.c_2 animator) {
        this.animator = animator;
        return this;
    }

    public void a() {
        if (listView == null || header == null) {
            throw new IllegalArgumentException("The list view and the header view must be set");
        }
        final View placeholder = new View(listView.getContext());
        placeholder.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, header.getHeight()));
        listView.addHeaderView(placeholder, null, false);

        // The placeholder keeps the header's height, also when the header is laid out later.
        header.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ViewGroup.LayoutParams params = placeholder.getLayoutParams();
                if (params.height != bottom - top) {
                    params.height = bottom - top;
                    placeholder.setLayoutParams(params);
                }
            }
        });

        if (animator != null) {
            animator.setupAnimator(header);
        }

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int range = Math.max(header.getHeight() - minHeight, 0);
                int scrolled = range;
                if (firstVisibleItem == 0 && view.getChildAt(0) == placeholder) {
                    scrolled = Math.min(-placeholder.getTop(), range);
                }
                float translation = -scrolled;
                header.setTranslationY(translation);
                if (animator != null) {
                    animator.onScroll(range > 0 ? (float) scrolled / range : 0f, translation);
                }
            }
        });
    }
}
