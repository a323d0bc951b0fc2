package com.dalnevan.trackattack.tips;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.dalnevan.trackattack.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TipDialogTest {

	@Test
	public void mainScreenShowsTheStartTipsOnceAndTheBuildHasNone() throws Exception {
		assertFalse(Screens.app().isStartTipShown());
		Screens.main();
		assertTrue(Screens.app().isStartTipShown());
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d instanceof TipDialog);
	}
}
