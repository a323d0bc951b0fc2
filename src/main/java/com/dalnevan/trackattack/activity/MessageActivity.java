/*
 * Shows a title and a message passed as intent extras; the Back button and the up arrow both close
 * the screen. If either extra is absent or null, the activity finishes at once.
 */
package com.dalnevan.trackattack.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.activity.flurry.FlurrySherlockActivity;
import com.dalnevan.trackattack.utils.UIUtils;

public class MessageActivity extends FlurrySherlockActivity{

	public static final String KEY_MESSAGE = "KEY_MESSAGE";
	public static final String KEY_TITLE = "KEY_TITLE";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		UIUtils.setCommonFontCascade(findViewById(R.id.view_root));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Get data from the intent
		Intent intent = getIntent();
		// hasExtra alone is not enough because an extra can be stored as null, hence the second
		// non-null check before anything is shown.
		if(intent.hasExtra(KEY_MESSAGE) && intent.hasExtra(KEY_TITLE)){
			String title = intent.getStringExtra(KEY_TITLE);
			String message = intent.getStringExtra(KEY_MESSAGE);
			if(title != null && message != null){ // It's OK to start
				getSupportActionBar().setTitle(title);
				TextView messTxt = (TextView) findViewById(R.id.txt_message);
				messTxt.setText(message);
				findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						finish();
					}
				});
			}else{
				finish();
			}
		}else{
			finish();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch(item.getItemId()){
		// The action bar up arrow acts as a plain back by finishing; every other item goes to the
		// superclass.
		case android.R.id.home:
			finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
}
