/*
 * Checks what the launcher screen does on a first run and on later runs, under Robolectric, with
 * the backend started before each test. Whether the guide shows is driven by the isNew flag in the
 * isNewComer preferences. Later runs set it false, then meet the update prompt whose offer
 * backend.Backend.offerVersion sets. The opening field is filled by updatePrompt or the banner
 * test and read by the tests afterwards.
 */
package com.quadevik.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.os.Looper;
import android.view.View;

import com.quadevik.R;
import com.quadevik.Ui;
import com.quadevik.scene.lunch.Scene_Main;
import com.quadevik.scene.lunch.Scene_Opening;
import com.quadevik.scene.lunch.Scene_ShowHow;
import com.quadevik.utils.GlobalInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

	@Before
	public void setUp() throws Exception {
		Ui.startBackend();
	}

	@After
	public void tearDown() {
		// Runs after each test, even a failing one, putting back version 1.0.0 with flag 0 so that
		// a changed offer is not left for the next test.
		backend.Backend.offerVersion("1.0.0", "0", "当前已是最新版本");
	}

	@Test
	public void firstRunShowsTheGuideThenTheMainScreen() {
		Scene_Opening opening = Robolectric.buildActivity(Scene_Opening.class).setup().get();
		Scene_ShowHow guide = Ui.next(opening, Scene_ShowHow.class);
		((ViewPager) guide.findViewById(R.id.viewpager)).setCurrentItem(2, false);
		// The pager was moved to the third page without animation; next_bt there leads on.
		Ui.click(guide, R.id.next_bt);
		Scene_Main main = Ui.next(guide, Scene_Main.class);
		assertTrue(Ui.texts(main), Ui.texts(main).contains("首页"));
	}

	@Test
	public void laterRunOffersAnUpdateThatMayBeDeclinedThenLogsInWithTheSavedPassword() throws Exception {
		Ui.register("start$up01", "abc123", "13800080101");
		Ui.login("start$up01", "abc123");
		// Flag 1 gives a prompt that can be declined. laterRunForcedUpdateCannotBeDeclined uses
		// flag 2, where the negative button is hidden.
		backend.Backend.offerVersion("1.1.0", "1", "新版本1.1.0");
		AlertDialog update = updatePrompt();
		assertTrue(Ui.texts(update), Ui.texts(update).contains("新版本1.1.0"));
		update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Declining leads to the main screen, already logged in as the user registered above.
		Scene_Main main = Ui.next(opening, Scene_Main.class);
		assertTrue(GlobalInfo.isLogined);
		assertEquals("start$up01", ((android.widget.TextView) main.findViewById(R.id.username_text)).getText().toString());
	}

	@Test
	public void laterRunForcedUpdateCannotBeDeclined() throws Exception {
		backend.Backend.offerVersion("2.0.0", "2", "必须更新");
		AlertDialog update = updatePrompt();
		assertEquals(View.GONE, update.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The main looper is idled so the click's queued work runs before the started intent is
		// read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent browser = shadowOf(opening).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(GlobalInfo.updateUrl, browser.getDataString());
		assertTrue(opening.isFinishing());
	}

	@Test
	public void theHomeBannerTurnsEveryThreeSecondsUntilTheMainScreenCloses() {
		// isNew false skips the guide, so the launcher's next started activity is the main screen,
		// whose intent is replayed to build it.
		RuntimeEnvironment.getApplication().getSharedPreferences("isNewComer", 0).edit().putBoolean("isNew", false).commit();
		opening = Robolectric.buildActivity(Scene_Opening.class).setup().get();
		Intent[] started = new Intent[1];
		// started is a one-element holder so the lambda can store the intent it finds.
		assertTrue(Ui.waitFor(() -> (started[0] = shadowOf(opening).getNextStartedActivity()) != null));
		ActivityController<Scene_Main> main = Robolectric.buildActivity(Scene_Main.class, started[0]).setup();
		ViewPager banner = (ViewPager) main.get().findViewById(R.id.viewpager);
		// After three seconds of looper time the banner has moved one page. Three more seconds
		// after the screen is destroyed leave it on page 1, so the turning stops with the screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(1, banner.getCurrentItem());
		main.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(1, banner.getCurrentItem());
	}

	/**
	 * JUnit makes a new instance for each test, so this field never carries over between tests.
	 */
	private Scene_Opening opening;

	/** A later run (the guide was seen): the launcher sends MarketingActivities and AtmInit, and the stand-in offers a new version. */
	private AlertDialog updatePrompt() {
		RuntimeEnvironment.getApplication().getSharedPreferences("isNewComer", 0).edit().putBoolean("isNew", false).commit();
		opening = Robolectric.buildActivity(Scene_Opening.class).setup().get();
		// The latest dialog is awaited, and its title must be the update prompt's.
		assertTrue(Ui.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("版本更新", shadowOf(dialog).getTitle().toString());
		return dialog;
	}
}
