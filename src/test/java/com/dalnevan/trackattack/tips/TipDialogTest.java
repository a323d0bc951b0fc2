/*
 * Checks the start tips dialog. On first start it shows the sign-in tip and then the auto-start
 * tip, with the next button gone on the last tip. A tip marked as hidden is left out on a later
 * start. The dialog is driven by view ids, and message() reads the text it currently shows.
 */
package com.dalnevan.trackattack.tips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.Screens;
import com.dalnevan.trackattack.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TipDialogTest {

	private static String message(TipDialog tips) {
		return ((TextView) tips.findViewById(R.id.txt_message)).getText().toString();
	}

	@Test
	public void firstStartShowsTheStartTipsAndAHiddenTipStaysHidden() throws Exception {
		MainActivity main = Screens.main();
		TipDialog tips = (TipDialog) ShadowDialog.getLatestDialog();
		assertTrue(tips.isShowing());
		assertEquals(main.getString(R.string.tip_sign_in), message(tips));
		((CheckBox) tips.findViewById(R.id.cb_hide_message)).setChecked(true);
		tips.findViewById(R.id.btn_next).performClick();
		assertEquals(main.getString(R.string.tip_auto_start), message(tips));
		assertEquals(View.GONE, tips.findViewById(R.id.btn_next).getVisibility()); // the last tip
		// Closing the dialog from the last tip is expected to dismiss it.
		tips.findViewById(R.id.btn_close).performClick();
		assertFalse(tips.isShowing());

		// the next start shows only the tip that was not hidden
		Screens.app().setStartTipShown(false);
		// The start-tip flag was reset just above, so opening MainActivity again shows the dialog
		// anew.
		Screens.open(MainActivity.class, null);
		tips = (TipDialog) ShadowDialog.getLatestDialog();
		assertTrue(tips.isShowing());
		// Only the auto-start tip is left, so it is both the first and the last tip, and the next
		// button is gone at once.
		assertEquals(main.getString(R.string.tip_auto_start), message(tips));
		assertEquals(View.GONE, tips.findViewById(R.id.btn_next).getVisibility());
	}
}
