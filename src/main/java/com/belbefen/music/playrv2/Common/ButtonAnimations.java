/*
 * Builds one pair of 300 ms fade animations between full opacity and 0.3. Because of setFillAfter,
 * a view keeps the end alpha after each animation.
 */
package com.belbefen.music.playrv2.Common;

import android.view.animation.AlphaAnimation;

public class ButtonAnimations{
    private AlphaAnimation alphaUp;
    private AlphaAnimation alphaDown;

    public ButtonAnimations() {
        alphaDown = new AlphaAnimation(1, 0.3f);
        alphaUp = new AlphaAnimation(0.3f, 1);

        alphaDown.setDuration(300);
        alphaUp.setDuration(300);
        alphaDown.setFillAfter(true);
        alphaUp.setFillAfter(true);
    }
    public AlphaAnimation GetAlphaDown(){
        // Each call returns the same instance created in the constructor, so views that use it
        // share it.
        return this.alphaDown;
    }
    public AlphaAnimation GetAlphaUp(){
        return this.alphaUp;
    }
}
