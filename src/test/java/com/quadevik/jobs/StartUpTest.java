package com.quadevik.jobs;

import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import com.quadevik.R;
import com.quadevik.Ui;
import com.quadevik.scene.lunch.Scene_Main;
import com.quadevik.scene.lunch.Scene_Opening;
import com.quadevik.scene.lunch.Scene_ShowHow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

	@Before
	public void setUp() throws Exception {
		Ui.startBackend();
	}

	@Test
	public void firstRunShowsTheGuideThenTheMainScreen() {
		Scene_Opening opening = Robolectric.buildActivity(Scene_Opening.class).setup().get();
		Scene_ShowHow guide = Ui.next(opening, Scene_ShowHow.class);
		((ViewPager) guide.findViewById(R.id.viewpager)).setCurrentItem(2, false);
		Ui.click(guide, R.id.next_bt);
		Scene_Main main = Ui.next(guide, Scene_Main.class);
		assertTrue(Ui.texts(main), Ui.texts(main).contains("首页"));
	}
}
