/*
 * Password change screen. The Next button, or the keyboard action on the repeat field, runs
 * onNext. onNext checks that all three fields are filled and that the two new entries match, then
 * starts a background task. That task sends the driver tag from the cached session, with the old
 * and new passwords, to AzureDataAccessHttpRaw.changePass behind a non-cancelable progress dialog.
 * Success shows a toast and closes the screen; failure shows an error and clears all three fields.
 */
package com.dalnevan.trackattack.activity.profile;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.activity.flurry.FlurrySherlockActivity;
import com.dalnevan.trackattack.data.datastore.UserDataCache;
import com.dalnevan.trackattack.data.remote.AzureDataAccessHttpRaw;
import com.dalnevan.trackattack.utils.UIUtils;

public class ChangePasswordActivity extends FlurrySherlockActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);

        UIUtils.setCommonFontCascade(findViewById(R.id.view_root));
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onNext();
			}
		});
		
		EditText edPassRepeat = (EditText) findViewById(R.id.ed_new_password_repeat);
		// Search, Done, or a hardware Enter key-down on the last field submits the form. Returning
		// true marks the action as handled; false lets other actions through.
		edPassRepeat.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId,	KeyEvent event) {
	            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
	            	onNext();
	                return true;
	            }
	            return false;
	        }
	    });
	}
	
	/**
	 * The fields are read fresh on each call, so the checks see the current text. The repeat field
	 * is used only for the comparison.
	 */
	private void onNext() {
		EditText edPass = (EditText) findViewById(R.id.ed_password);
		EditText edPassNew = (EditText) findViewById(R.id.ed_new_password);
		EditText edPassNew2 = (EditText) findViewById(R.id.ed_new_password_repeat);
		
		String password = edPass.getText().toString();
		String passwordNew = edPassNew.getText().toString();
		String passwordNew2 = edPassNew2.getText().toString();
		
		if (password.length() == 0 || passwordNew.length() == 0 || passwordNew2.length() == 0) {
			Toast.makeText(this, R.string.err_empty_data, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The comparison is exact and case-sensitive, so "abc" and "abC" do not match. A mismatch
		// leaves the fields as typed.
		if (!passwordNew.equals(passwordNew2)) {
			Toast.makeText(this, R.string.err_pass_not_equal, Toast.LENGTH_SHORT).show();
		} else {
			new ChangePasswordAT().execute();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	private class ChangePasswordAT extends AsyncTask<Object, Object, Boolean> {
		private ProgressDialog dialog;
		/**
		 * These values are copied from the views in onPreExecute on the UI thread, so
		 * doInBackground works only with strings.
		 */
		private String login, password, passwordNew;
		
		@Override
		protected void onPreExecute() {
			EditText edPass = (EditText) findViewById(R.id.ed_password);
			EditText edPassNew = (EditText) findViewById(R.id.ed_new_password);
			
			password = edPass.getText().toString();
			passwordNew = edPassNew.getText().toString();
			
			// The driver tag from the cached session is what is sent as the login.
			login = UserDataCache.getSession(ChangePasswordActivity.this).getDriverTag();
			
			dialog = new ProgressDialog(ChangePasswordActivity.this);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setTitle(R.string.common_saving);
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(Object... params) {
			// The Boolean from changePass goes straight to onPostExecute as the success flag.
			return AzureDataAccessHttpRaw.changePass(login, password, passwordNew);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			dialog.dismiss();
			
			// On failure every field is cleared, including the current password, so the user must
			// re-enter all three.
			if (result) {
				Toast.makeText(getApplicationContext(), R.string.msg_password_changed, Toast.LENGTH_SHORT).show();
				ChangePasswordActivity.this.finish();
			} else {
				Toast.makeText(getApplicationContext(), R.string.err_not_saved, Toast.LENGTH_SHORT).show();
				
				EditText edPass = (EditText) findViewById(R.id.ed_password);
				EditText edPassNew = (EditText) findViewById(R.id.ed_new_password);
				EditText edPassNew2 = (EditText) findViewById(R.id.ed_new_password_repeat);
				
				edPass.setText("");
				edPassNew.setText("");
				edPassNew2.setText("");
			}
		}
	}
}
