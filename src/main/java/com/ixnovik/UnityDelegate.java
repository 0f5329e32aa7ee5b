package com.ixnovik;

import android.content.Context;

/*
 * Serves as base class for delegates that will forward
 * functionality to the Unity engine from here.
 */
public class UnityDelegate
{
	/* 
	 * Reference to activity is necessary for
	 * reaching to Android OS. Each delegate
	 * that inherits from this class will have
	 * the same context.
	 */
	protected static Context context;

	/**
	 * Must run before any delegate method; all subclasses share this one field, so the last call
	 * wins.
	 */
	public static void setContext(Context c)
	{
		UnityDelegate.context = c;
	}
}
