/*
 * Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer), which cannot run here.
 * It gives the activity a plain view to show and reports every message that the Java side sends
 * to the game in the log under the tag "UnityPlayer", as "OBJECT METHOD TEXT".
 */
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

public class UnityPlayer {
	private static final String TAG = "UnityPlayer";

	private final Bundle settings = new Bundle();
	private final View view;
	private boolean running;

	public UnityPlayer(Context context) {
		view = new View(context);
		view.setFocusable(true);
	}

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i(TAG, gameObject + " " + method + " " + message);
	}

	public Bundle getSettings() {
		return settings;
	}

	public void init(int glesMode, boolean translucent) {
		Log.d(TAG, "init gles_mode=" + glesMode);
	}

	public View getView() {
		return view;
	}

	public void pause() {
		running = false;
	}

	public void resume() {
		running = true;
	}

	public void quit() {
		running = false;
	}

	/**
	 * This does nothing here, and neither does windowFocusChanged, unlike in Unity's player, which
	 * passes both on to the engine.
	 */
	public void configurationChanged(Configuration config) {
	}

	public void windowFocusChanged(boolean hasFocus) {
	}

	/**
	 * This reports only the running flag, and the key never reaches an engine.
	 */
	public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
		return running;
	}
}
