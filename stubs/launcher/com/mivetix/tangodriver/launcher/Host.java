/*
 * Stand-in for the Android host's part, under Robolectric: it does what the device does and no more.
 * It creates the activities and services that the app starts, keeps the back stack, hands results
 * back, and runs the main looper while the app's network threads work. The README's launcher and
 * the tests drive the app through it.
 */
package com.mivetix.tangodriver.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Host {
	private static final long STEP_MS = 50;

	private final Application application = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final List<Intent> otherApps = new ArrayList<>();

	public Host() {
		// the device plays every sound the app gives it: 200 ms, ready at once
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		// location services on, the device standing in Brooklyn
		setLocationOn(true);
		moveTo(40.678856, -73.990240);
	}

	public void setLocationOn(boolean on) {
		ShadowLocationManager location = shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE));
		location.setLocationEnabled(on);
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
	}

	/** The device reports a new fix from both providers. */
	public void moveTo(double latitude, double longitude) {
		LocationManager manager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			Location fix = new Location(provider);
			fix.setLatitude(latitude);
			fix.setLongitude(longitude);
			fix.setAccuracy(5);
			fix.setTime(System.currentTimeMillis());
			fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
			shadowOf(manager).simulateLocation(fix);
		}
	}

	/** Starts an activity as the launcher or another app would, then runs until the app settles. */
	public Activity start(Intent intent) {
		application.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		run(STEP_MS);
		return current();
	}

	/** The intents for other apps' screens (dialer, maps, settings) the app has started, oldest first. */
	public List<Intent> otherApps() {
		return otherApps;
	}

	public Activity current() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type.getName());
		return controller == null ? null : (T) controller.get();
	}

	/** Runs the main looper for the given time (device time and real time alike). */
	public void run(long millis) {
		for (long waited = 0; waited < millis; waited += STEP_MS) {
			runLooper(STEP_MS);
			while (followStarts() | closeFinished()) {
				runLooper(0);
			}
			try {
				Thread.sleep(STEP_MS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		runLooper(0);
	}

	/**
	 * Runs the main looper's tasks due within the given time, one at a time. As on a device, time
	 * passes while the main thread works (a millisecond every 20 tasks), so a task that posts itself
	 * again at once (a scroll animation) ends instead of holding the looper at one instant.
	 */
	private static void runLooper(long millis) {
		ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
		long end = SystemClock.uptimeMillis() + millis;
		for (int ran = 1; ; ran++) {
			if (!looper.isIdle()) {
				looper.runOneTask();
				if (ran % 20 == 0) {
					ShadowSystemClock.advanceBy(Duration.ofMillis(1));
				}
			} else {
				long next = looper.getNextScheduledTaskTime().toMillis();
				if (next == 0 || next > end) {
					break;
				}
				SystemClock.setCurrentTimeMillis(next);
			}
		}
		if (SystemClock.uptimeMillis() < end) {
			SystemClock.setCurrentTimeMillis(end);
		}
	}

	/** Runs until the condition holds, at most the given time; tells whether it held. */
	public boolean runUntil(java.util.function.BooleanSupplier condition, long millis) {
		for (long waited = 0; waited < millis; waited += STEP_MS) {
			if (condition.getAsBoolean()) {
				return true;
			}
			run(STEP_MS);
		}
		return condition.getAsBoolean();
	}

	private boolean followStarts() {
		boolean changed = false;
		Intent intent;
		while ((intent = shadowOf(application).getNextStartedService()) != null) {
			startService(intent);
			changed = true;
		}
		while ((intent = shadowOf(application).getNextStartedActivity()) != null) {
			launch(intent);
			changed = true;
		}
		return changed;
	}

	/** Stops a running service, as the system does when it needs the memory: its onDestroy runs. */
	public void stopService(Class<? extends Service> type) {
		ServiceController<? extends Service> controller = services.remove(type.getName());
		if (controller != null) {
			controller.destroy();
		}
	}

	/** A configuration change: the system recreates the screen, a new instance in its place. */
	public void recreate(Activity screen) {
		for (ActivityController<? extends Activity> controller : stack) {
			if (controller.get() == screen) {
				controller.recreate();
				return;
			}
		}
		throw new IllegalStateException("not on the host: " + screen);
	}

	/** The driver swipes the app's task away: every screen is finished and destroyed, none comes to the front. */
	public void removeTask() {
		while (!stack.isEmpty()) {
			ActivityController<? extends Activity> controller = stack.remove(stack.size() - 1);
			controller.get().finish();
			destroy(controller);
		}
	}

	private void startService(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = services.get(name);
		if (controller == null) {
			controller = Robolectric.buildService(serviceClass(name), intent).create();
			services.put(name, controller);
		}
		controller.withIntent(intent).startCommand(0, services.size());
	}

	private void launch(Intent intent) {
		if (intent.getComponent() == null) {
			otherApps.add(intent);
			return; // another app's screen (dialer, maps, settings): nothing of this app's to run
		}
		String name = intent.getComponent().getClassName();
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || singleTask(name)) {
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).get().getClass().getName().equals(name)) {
					while (stack.size() > i + 1) {
						destroy(stack.remove(stack.size() - 1));
					}
					stack.get(i).newIntent(intent).resume();
					return;
				}
			}
		}
		if (!stack.isEmpty()) {
			ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
			if (!top.get().isFinishing()) {
				top.pause().stop();
			}
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(name), intent);
		stack.add(controller);
		controller.setup();
	}

	private boolean singleTask(String name) {
		try {
			return application.getPackageManager().getActivityInfo(
					new android.content.ComponentName(application, name), 0).launchMode
					== android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK;
		} catch (Exception e) {
			return false;
		}
	}

	private boolean closeFinished() {
		boolean changed = false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = stack.get(i);
			if (!controller.get().isFinishing()) {
				continue;
			}
			stack.remove(i);
			boolean wasTop = i == stack.size();
			destroy(controller);
			if (wasTop && !stack.isEmpty()) {
				ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
				ShadowActivity finished = shadowOf(controller.get());
				ShadowActivity.IntentForResult request = shadowOf(below.get()).getNextStartedActivityForResult();
				if (request != null) {
					shadowOf(below.get()).receiveResult(request.intent, finished.getResultCode(), finished.getResultIntent());
				}
				below.restart().resume();
			}
			changed = true;
		}
		return changed;
	}

	private void destroy(ActivityController<? extends Activity> controller) {
		Activity activity = controller.get();
		try {
			if (!activity.isDestroyed()) {
				controller.pause().stop().destroy();
			}
		} catch (IllegalStateException e) {
			controller.destroy();
		}
	}

	/** The texts of the views now shown: the screens, their dialogs and the overlays, top last. */
	public String screen() {
		StringBuilder out = new StringBuilder();
		Activity activity = current();
		out.append(activity == null ? "(no activity)" : activity.getClass().getSimpleName()).append('\n');
		Object global = ReflectionHelpers.callStaticMethod(
				ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance");
		List<View> roots = ReflectionHelpers.getField(global, "mViews");
		List<View> hidden = new ArrayList<>();
		for (ActivityController<? extends Activity> controller : stack) {
			if (controller.get() != activity) {
				hidden.add(controller.get().getWindow().getDecorView()); // screens below the top one
			}
		}
		for (View root : new ArrayList<>(roots)) {
			if (root.getVisibility() == View.VISIBLE && root.isAttachedToWindow() && !hidden.contains(root)) {
				collect(root, out);
			}
		}
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				out.append("  ").append(text.toString().trim().replace('\n', ' ')).append('\n');
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(String name) {
		try {
			return (Class<? extends Activity>) Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(String name) {
		try {
			return (Class<? extends Service>) Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
