/*
 * Stores key strings as Sugar rows numbered by keyIndex, and looks one up by its index or counts
 * or lists them all.
 */
package com.belbefen.music.playrv2.Entities;

import com.orm.SugarRecord;

import java.util.List;

public class SoundCloudKey extends SugarRecord {
	private int keyIndex;
	private String soundCloudKey;
	
	public SoundCloudKey() {
		
	}
	
	public SoundCloudKey(String soundCloudKey, int index) {
		this.soundCloudKey = soundCloudKey;
		this.keyIndex = index;
	}

	/**
	 * The int index is formatted straight into the where-clause; the first matching row is
	 * returned, or null when none exists.
	 */
	public static SoundCloudKey FindByIndex(int index) {
		 List<SoundCloudKey> soundCloudKeys = SoundCloudKey.find(SoundCloudKey.class, String.format("KEY_INDEX = %s", String.valueOf(index)));
		 if (soundCloudKeys.size() > 0) {
			 return soundCloudKeys.get(0);
		 }
		 return null;
	  }
	
	public static List<SoundCloudKey> GetAllKeys() {
		return listAll(SoundCloudKey.class);
	}

	public static Long GetTotal() {
		return count(SoundCloudKey.class, null, null);
	}

	public int getKeyIndex() {
		return keyIndex;
	}

	public String getSoundCloudKey() {
		return soundCloudKey;
	}

	public void setKeyIndex(int keyIndex) {
		this.keyIndex = keyIndex;
	}

	public void setSoundCloudKey(String soundCloudKey) {
		this.soundCloudKey = soundCloudKey;
	}
	
}
