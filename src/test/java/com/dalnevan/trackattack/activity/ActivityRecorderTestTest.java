/*
 * Taps the recorder screen's timer four times and checks that its text ends as the two-line
 * finished text, shrunk so it fits the view and broken only between words. Native graphics mode
 * makes text widths come from real font measures.
 */
package com.dalnevan.trackattack.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.TextView;

import com.dalnevan.trackattack.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text measures
public class ActivityRecorderTestTest {

    @Test
    public void tapsCycleTheTimerTextWhichShrinksToFit() {
        ActivityRecorderTest screen = Robolectric.buildActivity(ActivityRecorderTest.class).setup().get();
        TextView timer = (TextView) screen.findViewById(R.id.txt_timer);
        // Read before any tap so the shrink is measured against the starting size.
        float fullSize = timer.getTextSize();

        for (int i = 0; i < 4; i++) {
            timer.performClick();
        }
        // Runs the work the clicks posted to the main thread before the view is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        // Drawing into a bitmap the view's size settles the layout and text size that the asserts
        // below read.
        timer.draw(new Canvas(Bitmap.createBitmap(timer.getWidth(), timer.getHeight(), Bitmap.Config.ARGB_8888))); // as the screen draws it
        assertEquals("Race Finished\n[123.32:43]", timer.getText().toString());
        assertTrue(timer.getTextSize() < fullSize);
        // The laid-out text must fit in the view's height minus its top and bottom compound
        // paddings.
        assertTrue(timer.getLayout().getHeight() <= timer.getHeight() - timer.getCompoundPaddingTop() - timer.getCompoundPaddingBottom());
        // Every line but the last must end on whitespace: a first line of "Race " passes, "Race
        // Fin" fails.
        for (int i = 0; i < timer.getLayout().getLineCount() - 1; i++) { // lines break between words only
            assertTrue(Character.isWhitespace(timer.getText().charAt(timer.getLayout().getLineEnd(i) - 1)));
        }
    }
}
