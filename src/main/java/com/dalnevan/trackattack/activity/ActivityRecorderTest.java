/*
 * Shows the full race screen layout filled with fixed sample text so its look can be checked by
 * hand. Debug text is hidden outside alpha builds, and the auto-start label appears only when an
 * auto-start trigger is stored in preferences. Tapping the timer steps through a fixed list of
 * sample messages.
 */
package com.dalnevan.trackattack.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalnevan.trackattack.BuildConfig;
import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.utils.PreferenceStorage;
import com.dalnevan.trackattack.utils.UIUtils;
import com.dalnevan.trackattack.views.AutoResizeTextView;

public class ActivityRecorderTest extends Activity {

	/**
	 * Index into msg of the text last shown; it starts at 0, so the first tap shows msg[1] ("FIRST
	 * LAP").
	 */
	private int currentIdx = 0;
	private AutoResizeTextView tvTimer;
	private String[] msg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_race_content_full);
		UIUtils.setCommonFontCascade(findViewById(R.id.view_root));
		
		if (!BuildConfig.APP_BUILD_TYPE.isAlpha()) {
			findViewById(R.id.txt_dbg).setVisibility(View.GONE);
		}	
		
		TextView autostart = (TextView)findViewById(R.id.txt_autostart);
		if (PreferenceStorage.isAutoStartSet(this)) {			
			autostart.setVisibility(View.VISIBLE);
			autostart.setText(getString(R.string.lbl_autostart) + " " + PreferenceStorage.getAutoStartTriggerValueText(this));
		} else {			
			autostart.setVisibility(View.GONE);			
		}
		
		tvTimer = (AutoResizeTextView)findViewById(R.id.txt_timer);
		UIUtils.setTimingFont(tvTimer);
		
		// Sample timer texts, including a two-line one; the last entry is the marker size resource
		// turned into text.
		msg = new String[]{
			"00.00:00", 
			"FIRST LAP", 
			"Race Started", 
			"Race Finished",
			"Race Finished\n[123.32:43]",
			getResources().getInteger(R.integer.sz_marker) + ""
		};
		
		tvTimer.setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View v) {
				currentIdx++;
				// With six entries, index 6 wraps back to 0, so repeated taps cycle 1, 2, 3, 4, 5,
				// 0, 1 and so on.
				if (currentIdx >= msg.length) {
					currentIdx = 0;
				}
				tvTimer.setText(msg[currentIdx]);
			}
		});
		
	}
	
	
	
}
