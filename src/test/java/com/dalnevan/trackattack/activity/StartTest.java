package com.dalnevan.trackattack.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstStartShowsTermsThenTheMainScreenWithItsTabs() throws Exception {
		Screens.runStartedServices();
		Screens.open(SplashScreenActivity.class, null);
		Screens.runStartedServices(); // InitService: configurations, server version, track seed
		TosActivity tos = (TosActivity) Screens.openNext();
		Screens.click(tos, R.id.btn_accept);
		MainActivity main = (MainActivity) Screens.openNext();

		assertEquals(7, main.getSupportActionBar().getTabCount());
		assertTrue(Screens.text(main).contains(main.getString(R.string.title_fragment_upgrade)));
		assertFalse(Screens.app().getRaceConfigs().isEmpty());

		// the next start goes straight to the main screen
		Screens.open(SplashScreenActivity.class, null);
		assertEquals(MainActivity.class.getName(), Screens.nextActivity().getComponent().getClassName());
	}
}
