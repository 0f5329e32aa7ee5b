/*
 * The start: runs the app under Robolectric, the way Android and Unity drive it, and reads the
 * user's and the game's lines from standard input (see README).
 *   Start [googleplay|samsungapps|amazonapps|amplify] [production|development]
 */
package com.ixnovik.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Passes build and environment to StartSession as system properties, since JUnitCore takes only a
 * class; missing arguments fall back to defaults.
 */
public final class Start {
	private Start() {
	}

	public static void main(String[] args) {
		System.setProperty("start.build", args.length > 0 ? args[0] : "googleplay");
		System.setProperty("start.environment", args.length > 1 ? args[1] : "production");
		// Runs the session as a JUnit test so Robolectric's runner sets up the Android
		// environment.
		Result result = new JUnitCore().run(StartSession.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		// Exit status is 0 only when every test passed; failure traces go to standard error first.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
