/*
 * The start's session: launches the app inside Robolectric's Android, then carries out one input
 * line at a time and prints what the app did. Run through Start, not as a test.
 */
package com.ixnovik.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.VideoView;

import com.ixnovik.Ixnovik.GiraffeNativeActivity;
import com.ixnovik.Ixnovik.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Reads commands from standard input one per line, echoes each, runs it against a launched
 * GiraffeNativeActivity and prints what the app did in response. execute handles built-in words
 * such as taps, lifecycle moves, shared or picked images, microphone audio and canvas input, and
 * passes any other word to callUnity, which finds and invokes a public method by reflection.
 * report resumes from counters and a seen set, so each dialog, toast, analytics message, gallery
 * path and activity start prints once.
 */
@RunWith(RobolectricTestRunner.class)
public class StartSession {
	private GiraffeNativeActivity activity;
	private SPenCanvas canvas;
	/**
	 * These count the dialogs, toasts and FlurryAgent log items already printed; report starts
	 * each loop at these indexes, so it prints only entries added since its previous call.
	 */
	private int dialogsSeen;
	private int toastsSeen;
	private int analyticsSeen;
	private final Set<String> gallerySeen = new HashSet<>();

	@Test
	public void run() throws Exception {
		// The build and environment come from the start.build and start.environment system
		// properties, defaulting to googleplay and production.
		activity = Host.launch(System.getProperty("start.build", "googleplay"), System.getProperty("start.environment", "production"));
		canvas = new SPenCanvas(activity);
		report();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			// Blank lines and lines starting with # are skipped without echo or report.
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			System.out.println("> " + line);
			// A failing command prints its exception and the session goes on; settle is then
			// skipped, but report still runs.
			try {
				execute(line);
				Host.settle();
			} catch (Exception e) {
				System.out.println("error: " + e);
			}
			report();
		}
		// At end of input the activity is driven through pause, stop and destroy, and a last
		// report prints what that teardown produced.
		Host.controller().pause().stop().destroy();
		report();
	}

	private void execute(String line) throws Exception {
		int space = line.indexOf(' ');
		// The first space splits the word from its argument, which is trimmed: "wait 500" gives
		// command wait and argument 500, and a line without a space has an empty argument.
		String command = space < 0 ? line : line.substring(0, space);
		String argument = space < 0 ? "" : line.substring(space + 1).trim();
		switch (command) {
		case "tap":
			Host.tap(argument);
			break;
		case "back":
			Host.controller().pause().stop().restart().resume();
			break;
		case "share-in":
			Intent send = new Intent(Intent.ACTION_SEND).setType("image/*")
					.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(argument).getAbsoluteFile()));
			// The share intent reaches onNewIntent while the activity is stopped, then it restarts
			// and resumes, as when another app shares an image into a running one.
			Host.controller().pause().stop().newIntent(send).restart().resume();
			break;
		case "pick":
			ShadowActivity.IntentForResult pending;
			// Takes started-for-result intents until one with request code 0; any with other codes
			// that come before it are used up and can no longer be answered.
			while ((pending = shadowOf(activity).getNextStartedActivityForResult()) != null && pending.requestCode != 0)
				;
			if (pending == null)
				throw new IllegalStateException("no pending image pick");
			shadowOf(activity).receiveResult(pending.intent, Activity.RESULT_OK,
					new Intent().setData(Uri.fromFile(new File(argument).getAbsoluteFile())));
			break;
		case "wait":
			Host.waitFor(Long.parseLong(argument));
			break;
		case "mic":
			Microphone.play(new File(argument));
			break;
		case "video":
			canvas.video(argument);
			break;
		case "touch":
			canvas.touch(argument);
			break;
		case "mode":
			canvas.mode = Integer.parseInt(argument);
			break;
		default:
			callUnity(command, argument);
		}
	}

	/** A Unity call on com.ixnovik.CLASS.METHOD with the arguments split on "|". */
	private void callUnity(String target, String argument) throws Exception {
		int dot = target.lastIndexOf('.');
		// The part before the last dot names a class under com.ixnovik and the part after it a
		// method; a word with no dot makes substring throw, which run prints as an error.
		Class<?> cls = Class.forName("com.ixnovik." + target.substring(0, dot));
		// An empty argument means no arguments; the -1 limit keeps trailing empty fields, so "a|"
		// gives "a" and "".
		String[] args = argument.isEmpty() ? new String[0] : argument.split("\\|", -1);
		for (Method method : cls.getMethods()) {
			// getMethods lists public methods, inherited ones included; the first with the right
			// name and count wins, and among overloads of the same count that order is
			// unspecified.
			if (!method.getName().equals(target.substring(dot + 1)) || method.getParameterCount() != args.length)
				continue;
			Object[] values = new Object[args.length];
			for (int i = 0; i < args.length; i++)
				values[i] = convert(method.getParameterTypes()[i], args[i]);
			Object receiver = null;
			if (!Modifier.isStatic(method.getModifiers())) {
				// An instance method gets a fresh receiver from the no-argument constructor, even
				// a private one; a class without one makes the call fail.
				Constructor<?> constructor = cls.getDeclaredConstructor();
				constructor.setAccessible(true);
				receiver = constructor.newInstance();
			}
			Object result = method.invoke(receiver, values);
			Host.settle();
			if (method.getReturnType() != void.class)
				System.out.println("returned: " + result);
			return;
		}
		throw new NoSuchMethodException(target + " with " + args.length + " arguments");
	}

	/**
	 * int, float and boolean arguments are parsed after trimming, boolean being true only for
	 * "true" in any case; float[] splits on commas, so " 1, 2.5" gives {1.0, 2.5}; every other
	 * parameter type gets the raw text, which fits String parameters only.
	 */
	private static Object convert(Class<?> type, String value) {
		if (type == int.class)
			return Integer.parseInt(value.trim());
		if (type == float.class)
			return Float.parseFloat(value.trim());
		if (type == boolean.class)
			return Boolean.parseBoolean(value.trim());
		if (type == float[].class) {
			String[] parts = value.split(",");
			float[] floats = new float[parts.length];
			for (int i = 0; i < parts.length; i++)
				floats[i] = Float.parseFloat(parts[i].trim());
			return floats;
		}
		return value;
	}

	/** Prints what the app did since the last report. */
	private void report() {
		for (String message : Host.unity())
			System.out.println("unity: " + message);
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (; dialogsSeen < dialogs.size(); dialogsSeen++)
			System.out.println("dialog: " + describe(dialogs.get(dialogsSeen)));
		for (; toastsSeen < ShadowToast.shownToastCount(); toastsSeen++)
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		List<ShadowLog.LogItem> analytics = ShadowLog.getLogsForTag("FlurryAgent");
		for (; analyticsSeen < analytics.size(); analyticsSeen++)
			System.out.println("analytics: " + analytics.get(analyticsSeen).msg);
		for (String path : new TreeSet<>(ShadowMediaScannerConnection.getSavedPaths()))
			if (gallerySeen.add(path))
				System.out.println("gallery: " + path);
		Intent intent;
		// Drains every activity start recorded on the application: one naming this app's package
		// is built and described, while any other, including an implicit intent with no component,
		// is printed as started.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (RuntimeEnvironment.getApplication().getPackageName().equals(intent.getComponent() == null ? null : intent.getComponent().getPackageName()))
				show(intent);
			else
				System.out.println("started: " + describe(intent));
		}
	}

	/** Android starts the app's own activities: build them and print what they show. */
	private void show(Intent intent) {
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity screen = Robolectric.buildActivity(cls, intent).setup().get();
			String shows = describe(intent);
			WebView web = screen.findViewById(R.id.web_view);
			if (web != null)
				shows = "web page " + shadowOf(web).getLastLoadedUrl();
			VideoView video = screen.findViewById(R.id.video_surface);
			if (video != null)
				shows = "video " + shadowOf(video).getVideoURIString() + (video.isPlaying() ? " playing" : "");
			System.out.println("screen: " + cls.getSimpleName() + " " + shows);
		} catch (ClassNotFoundException e) {
			System.out.println("error: " + e);
		}
	}

	private static String describe(Dialog dialog) {
		if (dialog instanceof AlertDialog) {
			AlertDialog alert = (AlertDialog) dialog;
			List<String> buttons = new ArrayList<>();
			// Buttons are listed positive, neutral, negative, each only when shown; with none
			// shown, a custom view's labels stand in unless the alert has a list view, giving
			// "title | message | OK, Cancel".
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE })
				if (alert.getButton(which) != null && alert.getButton(which).isShown())
					buttons.add(alert.getButton(which).getText().toString());
			List<String> entries = new ArrayList<>();
			if (alert.getListView() == null && shadowOf(alert).getView() != null)
				entries = Host.labels(shadowOf(alert).getView());
			return shadowOf(alert).getTitle() + " | " + shadowOf(alert).getMessage() + " | "
					+ String.join(", ", buttons.isEmpty() ? entries : buttons);
		}
		return String.join(" | ", Host.labels(dialog.getWindow().getDecorView()));
	}

	private static String describe(Intent intent) {
		// The action comes first, as "null" when absent; extras follow sorted by key, so the same
		// intent always prints the same line.
		StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
		if (intent.getData() != null)
			text.append(" data=").append(intent.getData());
		if (intent.getType() != null)
			text.append(" type=").append(intent.getType());
		if (intent.getComponent() != null)
			text.append(" component=").append(intent.getComponent().flattenToShortString());
		Bundle extras = intent.getExtras();
		if (extras != null)
			for (String key : new TreeSet<>(extras.keySet()))
				text.append(' ').append(key).append('=').append(extras.get(key));
		return text.toString();
	}
}
