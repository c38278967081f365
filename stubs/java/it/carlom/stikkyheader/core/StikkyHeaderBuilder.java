// Stand-in for the StikkyHeader library (not served): a sticky header over a ListView that scrolls up with the list down to a minimum height.
package it.carlom.stikkyheader.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import it.carlom.stikkyheader.core.animator.HeaderStikkyAnimator;

/**
 * Builder: stickTo(listView).setHeader(header).minHeightHeader(minHeightPx).animator(animator).build().
 * The header is a view laid out over the top of the list; the list gets an empty header row of the
 * same height, and as the list scrolls the header moves up with it until only minHeightPx of it shows.
 */
public class StikkyHeaderBuilder {
    private final ListView listView;
    private View header;
    private int minHeight;
    private HeaderStikkyAnimator animator;

    private StikkyHeaderBuilder(ListView listView) {
        this.listView = listView;
    }

    public static StikkyHeaderBuilder stickTo(ListView listView) {
        return new StikkyHeaderBuilder(listView);
    }

    public StikkyHeaderBuilder setHeader(View header) {
        this.header = header;
        return this;
    }

    public StikkyHeaderBuilder minHeightHeader(int minHeightPx) {
        this.minHeight = minHeightPx;
        return this;
    }

    public StikkyHeaderBuilder animator(HeaderStikkyAnimator animator) {
        this.animator = animator;
        return this;
    }

    /**
     * Returns nothing here; the library's build() returns the StikkyHeader it made.
     */
    public void build() {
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
