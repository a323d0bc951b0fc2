/*
 * Lists GoPro video downloads held in local storage and keeps the rows current while the screen is
 * visible. onCreate builds and loads the adapter. A local broadcast receiver, registered in
 * onStart and unregistered in onStop, refreshes the matching row whenever a download change is
 * announced. A home button returns to MainActivity.
 */
package com.dalnevan.trackattack.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.activity.flurry.FlurrySherlockActivity;
import com.dalnevan.trackattack.adapters.GoProDownloadsAdapter;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.domain.GoProVideoDownload;

public class GoProDownloadsActivity extends FlurrySherlockActivity {

	private ListView list;
	private TextView empty;
	private GoProDownloadsAdapter adapter;
	
	private BroadcastReceiver downloadStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The extra holds the changed download's id and defaults to -1 when missing; if
			// LocalDataAccess finds no download for that id, the adapter is left untouched.
			if ("com.trackattack.action.downloadchanged".equals(intent.getAction())) {
				long downloadId = intent.getLongExtra("com.trackattack.action.downloadfinished.extra.id", -1);
				GoProVideoDownload download = LocalDataAccess.getDownload(downloadId);
				if (download != null) {					
					adapter.update(download);
				}
			}
		}
	};
	
	@Override
	protected void onStart() {
		super.onStart();
		// Registering in onStart and unregistering in onStop means updates only arrive while the
		// screen is visible.
		LocalBroadcastManager.getInstance(this).registerReceiver(downloadStateReceiver, new IntentFilter("com.trackattack.action.downloadchanged"));
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadStateReceiver);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gopro_downloads);
		
		list = (ListView)findViewById(R.id.list_downloads);
		empty = (TextView)findViewById(R.id.txt_empty);
		
		adapter = new GoProDownloadsAdapter(this);
		adapter.load();
		list.setAdapter(adapter);
		
		// The empty label is set once from the initial load and is not re-checked when a broadcast
		// updates the adapter.
		empty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
		
		findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Starts MainActivity with clear-top and clear-task flags, then finishes this
				// screen so it does not stay behind it.
				GoProDownloadsActivity.this.startActivity(new Intent(GoProDownloadsActivity.this, MainActivity.class)
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
				GoProDownloadsActivity.this.finish();
			}
		});				
	}
}
