package com.dalnevan.trackattack.utils;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnevan.trackattack.TrackAttackApp;

public final class UIUtils {
	
	private UIUtils() {
	}

    public static final String FONT_TITLE = "fonts/AMCAP_Eternal.ttf";
    public static final String FONT_TIMINGS = "fonts/LiquidCrystal-Normal.otf";
    public static final String FONT_COMMON = "fonts/PFDinDisplayPro-Light.ttf";
    public static final String FONT_COMMON_BOLD = "fonts/PFDinDisplayPro-Bold.ttf";
    
    /**
     * Typefaces are loaded once when the class initialises. TrackAttackApp.getInstance() must
     * already return the running application before UIUtils is first used, and every view then
     * shares these instances.
     */
    private static final Typeface TF_TITLE = Typeface.createFromAsset(TrackAttackApp.getInstance().getAssets(), FONT_TITLE);
    private static final Typeface TF_TIMINGS = Typeface.createFromAsset(TrackAttackApp.getInstance().getAssets(), FONT_TIMINGS);
    private static final Typeface TF_COMMON = Typeface.createFromAsset(TrackAttackApp.getInstance().getAssets(), FONT_COMMON);
    private static final Typeface TF_COMMON_BOLD = Typeface.createFromAsset(TrackAttackApp.getInstance().getAssets(), FONT_COMMON_BOLD);

	public static void setCommonFont(final TextView common) {
		if (common != null) {
			// A view whose current typeface is bold gets the bold variant, so emphasis survives
			// the font swap; a view with no typeface gets the regular one.
			Typeface myTypeface = TF_COMMON;
			final Typeface old = common.getTypeface();
			if (old != null && old.isBold()) {
				myTypeface = TF_COMMON_BOLD;
			}
			common.setTypeface(myTypeface);
		}
	}

	public static void setTimingFont(final TextView timer) {
		if ( timer != null ) {
			timer.setTypeface(TF_TIMINGS);
		}
	}

	public static void setTitleFont(final TextView title) {
		if ( title != null ) {
			title.setTypeface(TF_TITLE);
		}
	}

	/**
	 * This method allows to change font typeface of all available textviews in the viewRoot.
	 * @param viewRoot Root view( LinerLayout, RelativeLayout or any other view group)
	 */
	public static void setCommonFontCascade(final View viewRoot) {
		// Only a ViewGroup root is walked; a single TextView passed here is left unchanged.
		if (viewRoot != null && viewRoot instanceof ViewGroup) {
			// Get root view and all children
			setCommonFontCascade((ViewGroup)viewRoot);
		}
	}


	/**
	 * Cascading method to replace all fonts on the interface
	 * @param viewRoot Root starting point for cascade traversing
	 */
	private static void setCommonFontCascade(final ViewGroup viewRoot) {
		// Only the children are restyled, not viewRoot itself, and the recursion goes as deep as
		// the view hierarchy.
		if (viewRoot != null) {
			View target;
			for (int i = 0; i < viewRoot.getChildCount() ; i++) {
				target = viewRoot.getChildAt(i);

				// Do actual substiturion of the TextView
				if (target instanceof TextView) {
					UIUtils.setCommonFont((TextView) target);
				}

				// Continue examination
				if (target instanceof ViewGroup) {
					setCommonFontCascade((ViewGroup) target);
				}
			}
		}
	}
}
