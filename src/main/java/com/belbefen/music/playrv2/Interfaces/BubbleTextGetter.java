/*
 * Lets a caller get the String to show for a given int position.
 */
package com.belbefen.music.playrv2.Interfaces;

public interface BubbleTextGetter {
    String getTextToShowInBubble(int pos);
}
