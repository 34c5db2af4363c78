package com.quadevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.quadevik.scene.lunch.Scene_ShowHow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): runs the manifest's launcher under Robolectric with the backend stand-in, follows each
 * screen the app starts and prints what it shows. On the first run it goes through the guide to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Ui.startBackend();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.quadevik");
		String launcher = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(launch, 0).activityInfo.name;
		Activity screen = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), launch).setup().get();
		for (int i = 0; i < 5 && screen != null; i++) {
			System.out.println("== " + screen.getClass().getSimpleName() + " ==");
			System.out.println(Ui.texts(screen));
			if (screen instanceof Scene_ShowHow) {
				((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(2, false);
				Ui.click(screen, R.id.next_bt);
			}
			Intent[] next = new Intent[1];
			Activity from = screen;
			Ui.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
			screen = next[0] == null ? null : Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup().get();
		}
	}
}
