/*
 * First step of account creation: checks the form, stores its values in the app-wide
 * NewAccountCumulativeData held by TrackAttackApp, then checks on a background thread that the
 * login and email are not already used before opening CarSetupActivity. When cumulative data
 * already exists and isFromFacebook() is true, the password fields are hidden, the email and names
 * are prefilled from it, and that same object is updated. Otherwise a new cumulative object is
 * created holding the login and password. ValidateNewLoginAT reads the email back from the shared
 * object, so it must be filled before the task runs.
 */
package com.dalnevan.trackattack.activity.profile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.activity.flurry.FlurrySherlockActivity;
import com.dalnevan.trackattack.data.azure.AzureGateway2;
import com.dalnevan.trackattack.data.remote.NewAccountCumulativeData;
import com.dalnevan.trackattack.utils.UIUtils;

public class NewAccountActivity extends FlurrySherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_account);
		UIUtils.setCommonFontCascade(findViewById(R.id.view_root));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		final EditText edLogin = (EditText) findViewById(R.id.ed_login);
		final EditText edPass1 = (EditText) findViewById(R.id.ed_password);
		final EditText edPass2 = (EditText) findViewById(R.id.ed_password_repeat);
		final EditText edEmail = (EditText) findViewById(R.id.txt_email);
		final EditText edFName = (EditText) findViewById(R.id.txt_fname);
		final EditText edLName = (EditText) findViewById(R.id.txt_lname);
		final Spinner spDrvLvl = (Spinner) findViewById(R.id.sp_driver_level);
		
		// Prefill and hidden password fields apply only when the shared data exists and carries
		// the isFromFacebook flag.
		if(TrackAttackApp.getInstance().getAccountCumulativeData() != null && TrackAttackApp.getInstance().getAccountCumulativeData().isFromFacebook()){
			edPass1.setVisibility(View.GONE);
			edPass2.setVisibility(View.GONE);
			edEmail.setText(TrackAttackApp.getInstance().getAccountCumulativeData().getEmail());
			edFName.setText(TrackAttackApp.getInstance().getAccountCumulativeData().getFname());
			edLName.setText(TrackAttackApp.getInstance().getAccountCumulativeData().getLname());
		}

		findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				

				String login = edLogin.getText().toString();
				String pass1 = edPass1.getText().toString();
				String pass2 = edPass2.getText().toString();
				String email = edEmail.getText().toString();
				String fname = edFName.getText().toString();
				String lname = edLName.getText().toString();
				
				
				
				// The flag is checked again on every click, so the set of required fields follows
				// whatever object TrackAttackApp holds at that moment.
				if(TrackAttackApp.getInstance().getAccountCumulativeData() != null && TrackAttackApp.getInstance().getAccountCumulativeData().isFromFacebook()){
					if (login.length() == 0 || email.length() == 0 || fname.length() == 0 || lname.length() == 0) {
						Toast.makeText(NewAccountActivity.this, R.string.err_empty_data, Toast.LENGTH_SHORT).show();
						return;
					}
					
					
				}else{
					// Without the flag all six fields must be non-empty, then the two passwords
					// must match exactly.
					if (login.length() == 0 || pass1.length() == 0 || pass2.length() == 0 || email.length() == 0 || fname.length() == 0 || lname.length() == 0) {
						Toast.makeText(NewAccountActivity.this, R.string.err_empty_data, Toast.LENGTH_SHORT).show();
						return;
					}

					if (!pass2.equals(pass1)) {
						Toast.makeText(NewAccountActivity.this, R.string.err_pass_not_equal, Toast.LENGTH_SHORT).show();
						return;
					}
					// A new object replaces any earlier cumulative data, so each attempt on this
					// path starts from a fresh object holding only this form's values.
					TrackAttackApp.getInstance().setAccountCumulativeData(new NewAccountCumulativeData());
					TrackAttackApp.getInstance().getAccountCumulativeData().setLogin(login);
					TrackAttackApp.getInstance().getAccountCumulativeData().setPass(pass1);
				}
				
				// Names, email and level are written on both paths, the level as the spinner
				// item's text.
				TrackAttackApp.getInstance().getAccountCumulativeData().setFname(fname);
				TrackAttackApp.getInstance().getAccountCumulativeData().setLname(lname);
				TrackAttackApp.getInstance().getAccountCumulativeData().setEmail(email);
				TrackAttackApp.getInstance().getAccountCumulativeData().setDrvLvl(spDrvLvl.getSelectedItem().toString());
				(new ValidateNewLoginAT()).execute(login);
			}
		});
	}
	
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	

	
	private class ValidateNewLoginAT extends AsyncTask<String, Object, ValidationResult> {
		private ProgressDialog dialog;
		private String login;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(NewAccountActivity.this);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setTitle(R.string.common_validating);
			dialog.setCancelable(false);
			dialog.show();

			super.onPreExecute();

		}

		@Override
		protected ValidationResult doInBackground(String... params) {
			login = params[0];
			// The login is checked first, and the email lookup runs only when the login is free;
			// the first failure wins, e.g. a used login with a used email gives ERR_LOGIN_USED. A
			// non-null details result for the email counts as taken.
			return AzureGateway2.isLoginExist(login) ? ValidationResult.ERR_LOGIN_USED : AzureGateway2.getUserDetailsByEmail(TrackAttackApp.getInstance().getAccountCumulativeData().getEmail()) != null ? ValidationResult.ERR_EMAIL_USED : ValidationResult.OK;
		}

		@Override
		protected void onPostExecute(ValidationResult result) {
			super.onPostExecute(result);

			// Any exception from dismissing the dialog is swallowed so the result is still
			// handled.
			try {
				dialog.dismiss();
			} catch (Exception e) {
			}

			if (result == ValidationResult.ERR_LOGIN_USED) {
				// The message is formatted with the login saved in doInBackground.
				Toast.makeText(getApplicationContext(), String.format(getString(R.string.err_login_in_use), login), Toast.LENGTH_SHORT).show();
			}
			if (result == ValidationResult.ERR_EMAIL_USED) {
				Toast.makeText(getApplicationContext(), String.format(getString(R.string.err_email_in_use), TrackAttackApp.getInstance().getAccountCumulativeData().getEmail()), Toast.LENGTH_SHORT).show();
			}
			// Only OK moves on to car setup; this activity is not finished, so Back returns to the
			// form.
			if (result == ValidationResult.OK) {
				startActivity(new Intent(NewAccountActivity.this, CarSetupActivity.class));
			}
		}
	}

	/**
	 * Outcome of ValidateNewLoginAT: OK, or which of login or email is already taken.
	 */
	private enum ValidationResult {
		OK,
		ERR_LOGIN_USED,
		ERR_EMAIL_USED
	}
}
