/*
 * Carries a stream title and list position; its run does nothing here.
 */
package com.belbefen.music.playrv2.Runnable;

public class MetaDataCallbackRunnable implements Runnable{
	public String title;
	public int position;
	@Override
	public void run() {}
}
