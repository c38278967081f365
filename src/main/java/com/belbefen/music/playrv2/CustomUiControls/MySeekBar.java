/*
 * SeekBar that keeps the last drawable given to setThumb, so callers can read the thumb back
 * through getSeekBarThumb.
 */
package com.belbefen.music.playrv2.CustomUiControls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class MySeekBar extends SeekBar {

    private Drawable mThumb;

    public MySeekBar(Context context) {
        super(context);
    }

    public MySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MySeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns whatever the most recent setThumb call passed.
     */
    public Drawable getSeekBarThumb() {
        return mThumb;
    }

    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        mThumb = thumb;
    }

}
