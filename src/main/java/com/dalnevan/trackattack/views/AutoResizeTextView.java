/*
 * Treats the size set in XML or through setTextSize as an upper bound. On each layout it steps
 * down 1 px at a time from that bound until a trial StaticLayout of the text fits the content box,
 * or the size reaches 8 px. Text changes request a new layout so the search runs again. The chosen
 * size goes through super.setTextSize, so it does not replace the bound.
 */
package com.dalnevan.trackattack.views;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text size until the text fits its bounds, each line breaking only at
 * a space or a newline.
 */
public class AutoResizeTextView extends TextView {

	private static final float MIN_TEXT_SIZE_PX = 8;
	/**
	 * In pixels, as returned by getTextSize.
	 */
	private float maxTextSize;

	public AutoResizeTextView(Context context) {
		this(context, null);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		maxTextSize = getTextSize();
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		// getTextSize returns the size after unit conversion, so the bound is always kept in
		// pixels.
		maxTextSize = getTextSize();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
		// Skips the search until the view has a positive content box.
		if (width <= 0 || height <= 0 || maxTextSize <= 0) {
			return;
		}
		float size = maxTextSize;
		// For example, with a 40 px bound and text that first fits at 31 px, nine sizes fail
		// before the loop stops. At 8 px the loop stops even if the text still overflows.
		while (size > MIN_TEXT_SIZE_PX && !fits(getText(), size, width, height)) {
			size -= 1;
		}
		// An unchanged size is not applied again, because setTextSize would request another layout
		// pass.
		if (size != getTextSize()) {
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}

	private boolean fits(CharSequence text, float size, int width, int height) {
		TextPaint paint = new TextPaint(getPaint());
		paint.setTextSize(size);
		StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
				getLineSpacingMultiplier(), getLineSpacingExtra(), true);
		// Too tall fails at once, without checking individual lines.
		if (layout.getHeight() > height) {
			return false;
		}
		for (int i = 0; i < layout.getLineCount(); i++) {
			int end = layout.getLineEnd(i);
			if (layout.getLineWidth(i) > width
					|| (end < text.length() && !Character.isWhitespace(text.charAt(end - 1)))) {
				return false;
			}
		}
		return true;
	}
}
