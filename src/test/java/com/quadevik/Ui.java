package com.quadevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/**
 * Drives the real screens as a user does: starts the backend stand-in once, opens the screens that the app starts,
 * types, clicks, and waits for the requests that MyTask sends to the stand-in.
 */
public final class Ui {

	private static int port;

	private Ui() {
	}

	/** Starts the backend stand-in on a free loopback port and points GlobalInfo.baseUrl at it. */
	public static void startBackend() throws java.io.IOException {
		if (port == 0) {
			port = backend.Backend.start(0);
			System.setProperty("quadevik.baseUrl", "http://127.0.0.1:" + port + "/atm");
		}
	}

	/** Runs the main looper until the condition holds: requests run on real threads and answer through it. */
	public static boolean waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** Waits until the screen starts another one and opens it, as the system would. */
	public static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		if (started[0] == null)
			throw new AssertionError(from.getClass().getSimpleName() + " started no screen; it shows: " + texts(from));
		if (!started[0].getComponent().getClassName().equals(screen.getName()))
			throw new AssertionError(from.getClass().getSimpleName() + " started " + started[0].getComponent().getClassName());
		return Robolectric.buildActivity(screen, started[0]).setup().get();
	}

	public static void click(Activity screen, int id) {
		View v = screen.findViewById(id);
		if (v == null)
			throw new AssertionError("no view " + id + " on " + screen.getClass().getSimpleName());
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	/** Every text the view tree shows, in order. */
	public static String texts(Object root) {
		View v = root instanceof Activity ? ((Activity) root).getWindow().getDecorView()
				: root instanceof Dialog ? ((Dialog) root).getWindow().getDecorView() : (View) root;
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append(" | ");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}

	public static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}
}
