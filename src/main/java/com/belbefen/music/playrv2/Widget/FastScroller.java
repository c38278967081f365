/*
 * Places a handle and a text bubble beside a ListView and keeps them in step both ways. Scrolling
 * the list moves the handle by the share of the scrollable range passed. A drag on the handle's
 * strip sets the list's selection by its share of this view's height and fills the bubble from the
 * adapter. The handle's selected state marks a drag in progress and stops scroll callbacks from
 * moving the handle meanwhile. The height comes from onSizeChanged and stays 0 until layout.
 */
package com.belbefen.music.playrv2.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.belbefen.music.playrv2.Interfaces.BubbleTextGetter;
import com.belbefen.music.playrv2.R;

/**
 * A drag handle beside a ListView: dragging it scrolls the list, and a bubble shows the text that
 * the list's BubbleTextGetter adapter (found behind any wrapping adapters) gives for that row.
 */
public class FastScroller extends LinearLayout {
    private TextView bubble;
    private View handle;
    private ListView listView;
    private int height;

    public FastScroller(Context context) {
        super(context);
        init(context);
    }

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setClipChildren(false);
        LayoutInflater.from(context).inflate(R.layout.fast_scroller, this, true);
        bubble = (TextView) findViewById(R.id.fastscroller_bubble);
        handle = findViewById(R.id.fastscroller_handle);
        bubble.setVisibility(INVISIBLE);
    }

    public void setListView(ListView listView) {
        this.listView = listView;
        // This replaces any scroll listener the list already had.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // While the handle is dragged it leads, so the list does not move it back.
                if (handle.isSelected() || totalItemCount <= visibleItemCount) {
                    return;
                }
                // The guard keeps the divisor positive. Example: with height 1000, first row 20,
                // 110 rows and 10 visible, the result is 1000 * 20 / 100 = 200.
                setPosition(height * (float) firstVisibleItem / (totalItemCount - visibleItemCount));
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        height = h;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listView == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch at the handle's strip starts a drag.
                if (event.getX() < handle.getX()) {
                    // Returning false on DOWN means no MOVE or UP event of this gesture reaches
                    // this view.
                    return false;
                }
                handle.setSelected(true);
                bubble.setVisibility(VISIBLE);
                // falls through: the touch point also moves the handle
            case MotionEvent.ACTION_MOVE:
                setPosition(event.getY());
                scrollListTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handle.setSelected(false);
                bubble.setVisibility(INVISIBLE);
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void scrollListTo(float y) {
        int count = listView.getCount();
        if (count == 0 || height == 0) {
            return;
        }
        // y is clamped into the view. Example: with height 1000 and 41 rows, y 500 gives row 20; y
        // 1000 gives 41, which is clamped to the last row, 40.
        float proportion = Math.max(0f, Math.min(1f, y / height));
        int position = Math.max(0, Math.min(count - 1, (int) (proportion * count)));
        listView.setSelection(position);
        // Adapter positions exclude list headers, so a header row gives a negative index and an
        // empty bubble.
        bubble.setText(getBubbleText(position - listView.getHeaderViewsCount()));
    }

    private String getBubbleText(int position) {
        ListAdapter adapter = listView.getAdapter();
        // Header or footer views wrap the adapter. Unwrapping continues until an adapter supplies
        // bubble text or no wrapper is left.
        while (!(adapter instanceof BubbleTextGetter) && adapter instanceof WrapperListAdapter) {
            adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
        }
        // With no getter, or for a row outside the getter's items such as a footer, the bubble
        // shows nothing.
        if (!(adapter instanceof BubbleTextGetter) || position < 0 || position >= adapter.getCount()) {
            return "";
        }
        return ((BubbleTextGetter) adapter).getTextToShowInBubble(position);
    }

    private void setPosition(float y) {
        int handleHeight = handle.getHeight();
        // The handle is centred on y and the bubble's bottom sits at y. Both are kept within 0 and
        // the view's height (handleHeight / 2 is integer division).
        handle.setY(Math.max(0, Math.min(height - handleHeight, y - handleHeight / 2)));
        int bubbleHeight = bubble.getHeight();
        bubble.setY(Math.max(0, Math.min(height - bubbleHeight, y - bubbleHeight)));
    }
}
