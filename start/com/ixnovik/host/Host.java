/*
 * The host's part of the start: what Android and Unity do around the app under Robolectric. It
 * installs the device's apps and stand-ins, launches GiraffeNativeActivity, runs what the app
 * starts (background tasks, services, the store's purchase screen) until things come to rest, and
 * lets a user tap dialogs. Tests use it too.
 */
package com.ixnovik.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.ixnovik.Ixnovik.GiraffeNativeActivity;
import com.ixnovik.JavaUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * All state is static and reset by launch, so one app runs at a time. settle, tap and unity need
 * launch first, since settle reads the task pool.
 */
public final class Host {
	/** Share targets installed on the device: package, label. */
	static final String[][] SHARE_APPS = { { "org.example.email", "Mail" }, { "org.example.chat", "Chat" } };

	/**
	 * How long every source must stay idle before settle returns.
	 */
	private static final long QUIET_MS = 50;
	/**
	 * Upper bound on one settle; past it settle throws instead of waiting forever.
	 */
	private static final long SETTLE_LIMIT_MS = 120000;

	private static ActivityController<GiraffeNativeActivity> controller;
	private static ThreadPoolExecutor tasks;
	private static final List<ServiceController<? extends Service>> services = new ArrayList<>();
	/**
	 * Number of UnityPlayer-tag info lines unity() has already returned; launch resets it.
	 */
	private static int unityRead;

	private Host() {
	}

	public static GiraffeNativeActivity launch(String build, String environment) {
		Application app = RuntimeEnvironment.getApplication();
		// This Bundle is the live one in the shadow package manager, so what is put here is what
		// the app reads at startup; it has to happen before the activity is built.
		Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
		metaData.putString("build_name", build);
		metaData.putString("environment", environment);
		// Only development starts local speech and backend servers; valueOf throws for a name
		// outside the enum.
		if (JavaUtils.BuildEnvironment.valueOf(environment) == JavaUtils.BuildEnvironment.development) {
			metaData.putString("ispeech_base_url", SpeechServer.start());
			JavaUtils.URLS.put(JavaUtils.BuildEnvironment.development, Backend.start());
		}
		for (String[] share : SHARE_APPS)
			installShareApp(share[0], share[1]);
		PlayStoreHost.install(app);
		DeviceMedia.install();
		// One worker with an unbounded queue runs background tasks one at a time in submit order,
		// and gives settle a queue and active count to poll.
		tasks = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		// Cleared so a relaunch keeps no services or log position from an earlier run.
		services.clear();
		unityRead = 0;

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, GiraffeNativeActivity.class.getName());
		// setup() takes the activity through create, start and resume; settle then drains what
		// those started.
		controller = Robolectric.buildActivity(GiraffeNativeActivity.class, launch).setup();
		settle();
		return controller.get();
	}

	public static ActivityController<GiraffeNativeActivity> controller() {
		return controller;
	}

	/** Runs the main looper, background tasks, started services and purchase screens until nothing moves. */
	public static void settle() {
		long start = System.currentTimeMillis();
		long quietSince = start;
		// Each pass checks the main looper, started services, the purchase screen and the task
		// pool. Any sign of work resets quietSince, and the method returns once more than 50 ms
		// pass with none.
		while (System.currentTimeMillis() - start < SETTLE_LIMIT_MS) {
			boolean busy = false;
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).idle();
				busy = true;
			}
			busy |= runServices();
			busy |= controller != null && PlayStoreHost.answerPurchaseScreen(controller.get());
			// Busy while a task runs or waits, so results it posts to the main looper are idled on
			// a later pass.
			busy |= tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty();
			long now = System.currentTimeMillis();
			if (busy)
				quietSince = now;
			else if (now - quietSince > QUIET_MS)
				return;
			// A short pause lets the pool's thread make progress between polls.
			sleep(2);
		}
		// Reached only when work kept arriving for the whole 120 s.
		throw new IllegalStateException("the app did not come to rest");
	}

	/** Lets time pass on the device, then settles. */
	public static void waitFor(long ms) {
		// Real time passes for work timed by the wall clock, and idleFor runs main-looper messages
		// due within the same span.
		sleep(ms);
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
		settle();
	}

	/** The Unity messages sent since the last call, each "OBJECT METHOD TEXT". */
	public static List<String> unity() {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer"))
			if (item.type == android.util.Log.INFO)
				messages.add(item.msg);
		// The whole log is read each time, and only entries past unityRead are returned, so no
		// message comes back twice; only INFO entries count.
		List<String> fresh = new ArrayList<>(messages.subList(unityRead, messages.size()));
		unityRead = messages.size();
		return fresh;
	}

	/** Taps the button or list entry with this text in the dialog on the screen. */
	public static void tap(String text) {
		// Settles first, so a dialog opened by pending work is already showing.
		settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing())
			throw new IllegalStateException("no dialog on the screen");
		// Searches the dialog's whole view tree, not only its buttons.
		if (!tapIn(dialog.getWindow().getDecorView(), text))
			throw new IllegalArgumentException("no \"" + text + "\" in the dialog");
		settle();
	}

	private static boolean tapIn(View view, String text) {
		// Entries are built from the adapter rather than read as children; the first entry whose
		// labels include the text is clicked as a list item.
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View entry = list.getAdapter().getView(i, null, list);
				if (!labels(entry).contains(text))
					continue;
				list.performItemClick(entry, i, list.getAdapter().getItemId(i));
				return true;
			}
		} else if (view instanceof Button && view.isShown() && text.equals(((Button) view).getText().toString())) {
			return view.performClick();
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (tapIn(((ViewGroup) view).getChildAt(i), text))
					return true;
		}
		// An AdapterView with no matching entry also ends here; its children are not searched.
		return false;
	}

	/** The texts shown in a view and its children. */
	static List<String> labels(View view) {
		List<String> labels = new ArrayList<>();
		// Only non-empty text is collected, and the visibility check looks at this view alone, not
		// its parents.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0)
			labels.add(((TextView) view).getText().toString());
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				labels.addAll(labels(list.getAdapter().getView(i, null, list)));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				labels.addAll(labels(((ViewGroup) view).getChildAt(i)));
		}
		return labels;
	}

	/** Creates and starts the services the app started, and ends those that stopped themselves. */
	private static boolean runServices() {
		boolean busy = false;
		Intent intent;
		// Drains every start request queued since the last pass. Each one gets a fresh controller,
		// and onStartCommand receives a start id one above the count of live services.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// bound services (the store's) are connected by their own installer
			if (intent.getComponent() == null)
				continue;
			try {
				Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				services.add(Robolectric.buildService(service, intent).create().startCommand(0, services.size() + 1));
				busy = true;
			} catch (ClassNotFoundException e) {
				// A started class missing from the classpath stops the run at once.
				throw new IllegalStateException(e);
			}
		}
		// Iterates a copy so services can be removed inside the loop. Any listed service marks the
		// pass busy, even one destroyed in it, so settle cannot return while a started service has
		// not stopped itself.
		for (ServiceController<? extends Service> service : new ArrayList<>(services)) {
			if (shadowOf(service.get()).isStoppedBySelf()) {
				service.destroy();
				services.remove(service);
			}
			busy = true;
		}
		return busy;
	}

	private static void installShareApp(String packageName, String label) {
		// Registers a package with one exported activity whose filter takes ACTION_SEND of any
		// MIME type in the default category, so a share chooser lists it under the given label.
		PackageInfo packageInfo = new PackageInfo();
		packageInfo.packageName = packageName;
		packageInfo.applicationInfo = new ApplicationInfo();
		packageInfo.applicationInfo.packageName = packageName;
		packageInfo.applicationInfo.nonLocalizedLabel = label;
		ActivityInfo activity = new ActivityInfo();
		activity.packageName = packageName;
		activity.name = packageName + ".ShareActivity";
		activity.applicationInfo = packageInfo.applicationInfo;
		activity.exported = true;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(packageInfo);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(activity);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			filter.addDataType("*/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new IllegalStateException(e);
		}
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addIntentFilterForActivity(new ComponentName(packageName, activity.name), filter);
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// The sleep ends early and the interrupt flag is restored for callers.
			Thread.currentThread().interrupt();
		}
	}
}
