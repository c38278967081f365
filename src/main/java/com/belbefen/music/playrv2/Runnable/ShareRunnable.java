/*
 * Holds a link for a callback; its run does nothing here.
 */
package com.belbefen.music.playrv2.Runnable;

public class ShareRunnable implements Runnable {
	public String link;

	@Override
	public void run() {}
}
