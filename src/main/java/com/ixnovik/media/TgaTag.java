/*
 * Holds one timed tag of lip-sync output: a type (TAG_VISEME or TAG_ENERGY), a description, and a
 * start and duration in milliseconds, read through accessors.
 */
package com.ixnovik.media;

public class TgaTag {
	public static final int TAG_VISEME = 0;
	public static final int TAG_ENERGY = 1;
	
	protected int mTagType;
	protected String mDescription;
	protected int mStartTimeMs;
	protected int mDurationMs;
	
	public TgaTag(int type, String desc, int start, int dur) {
		mTagType = type;
		mDescription = desc;
		mStartTimeMs = start;
		mDurationMs = dur;
	}
	
	public int type() {
		return mTagType;
	}
	
	public String desc() {
		return mDescription;
	}
	
	public int start() {
		return mStartTimeMs;
	}
	
	public int duration() {
		return mDurationMs;
	}
}
