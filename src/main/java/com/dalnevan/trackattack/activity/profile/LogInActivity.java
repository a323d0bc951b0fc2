/*
 * Signs a user in with login and password and hosts the password-recovery dialog. onNext checks
 * the two fields and starts LoginAT, which on the background thread logs in through AzureGateway2,
 * fetches the driver tag, user details, vehicle (creating one if none exists) and driver profile,
 * and only when all three objects arrive stores them in UserDataCache and LocalDataAccess. On
 * success the task starts race sync, opens AuthSuccessfulActivity and finishes this screen.
 * Password recovery runs in a RecoverPasswordFragment tagged "recover", which reports back through
 * onOperationStarted and onCompleted; both callbacks and the click handlers share the
 * passRecoveryDialog field.
 */
package com.dalnevan.trackattack.activity.profile;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.activity.flurry.FlurrySherlockFragmentActivity;
import com.dalnevan.trackattack.data.azure.AzureGateway2;
import com.dalnevan.trackattack.data.datastore.UserDataCache;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.remote.RM_DriverProfile;
import com.dalnevan.trackattack.data.remote.RM_UserDetails;
import com.dalnevan.trackattack.data.remote.RM_UserSession;
import com.dalnevan.trackattack.data.remote.RM_Vehicle;
import com.dalnevan.trackattack.fragment.RecoverPasswordFragment;
import com.dalnevan.trackattack.fragment.RetainedFragment;
import com.dalnevan.trackattack.services.UploadHelper;
import com.dalnevan.trackattack.utils.GAUtils;
import com.dalnevan.trackattack.utils.UIUtils;

import timber.log.Timber;

/**
 * Activity for grabbing username/password from user to own authentication process
 */
public class LogInActivity extends FlurrySherlockFragmentActivity implements
		RetainedFragment.OnRunningOperationListener<String, Boolean> {
	/**
	 * Non-null while the recovery dialog exists; set back to null when the dialog is closed so the
	 * next tap builds a new one.
	 */
	private Dialog passRecoveryDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		UIUtils.setCommonFontCascade(findViewById(R.id.view_root));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNext();
			}
		});

		EditText edPass = (EditText) findViewById(R.id.ed_password);

		edPass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Fires on the search or done IME action, or on an Enter key-down; event can be
				// null for IME actions, hence the null check. Returning true consumes the action.
				if ((actionId == EditorInfo.IME_ACTION_SEARCH) || (actionId == EditorInfo.IME_ACTION_DONE) || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

					onNext();
					return true;
				}
				return false;
			}
		});


		findViewById(R.id.btn_password_recovery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap builds and shows the dialog only when none exists. It starts with
				// progress, message and close hidden, leaving just the email field and next
				// button.
				if (passRecoveryDialog == null) {
					passRecoveryDialog = new Dialog(LogInActivity.this);
					passRecoveryDialog.setCancelable(false);
					passRecoveryDialog.setTitle(R.string.btn_pass_recovery);
					passRecoveryDialog.setContentView(R.layout.dialog_recover_password);
					passRecoveryDialog.findViewById(R.id.cont_progress).setVisibility(View.GONE);
					passRecoveryDialog.findViewById(R.id.txt_message).setVisibility(View.GONE);
					passRecoveryDialog.findViewById(R.id.btn_close).setVisibility(View.GONE);

					passRecoveryDialog.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Finding an existing "recover" fragment means a recovery is already
							// running, so another tap on next does nothing.
							if (getSupportFragmentManager().findFragmentByTag("recover") == null) {
								String name = ((EditText) passRecoveryDialog.findViewById(R.id.txt_email)).getText().toString();
								// Only an empty field is rejected; any other text, including
								// spaces, is sent as entered.
								if (!TextUtils.isEmpty(name)) {
									RecoverPasswordFragment.startOperation(LogInActivity.this, "recover", name);
								} else {
									Toast.makeText(getApplicationContext(), R.string.err_empty_data, Toast.LENGTH_SHORT).show();
								}
							}
						}
					});


					UIUtils.setCommonFontCascade(passRecoveryDialog.getWindow().findViewById(android.R.id.content));
					passRecoveryDialog.show();
				}
			}
		});


	}

	@Override
	public void onStart() {
		super.onStart();
		GAUtils.sendView("SignInScreen");
	}

	private void onNext() {
		EditText edLogin = (EditText) findViewById(R.id.ed_login);
		EditText edPass = (EditText) findViewById(R.id.ed_password);

		String login = edLogin.getText().toString();
		String password = edPass.getText().toString();

		// Either field empty shows a toast and no task is started; there is no other validation
		// before the network call.
		if (login.length() == 0 || password.length() == 0) {
			Toast.makeText(this, R.string.err_login_pass_empty, Toast.LENGTH_SHORT).show();
		} else {
			(new LoginAT(login, password, this)).execute();
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up finishes the activity, yet the call still falls through to super and returns its
		// result.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onOperationStarted(String args, RetainedFragment<?, ?> fragment) {
		// The dialog is rebuilt here when the operation reports a start while no dialog is held;
		// this path does not hide the message or close views set up by the click handler.
		if (passRecoveryDialog == null) {
			passRecoveryDialog = new Dialog(this);
			passRecoveryDialog.setCancelable(false);
			passRecoveryDialog.setTitle(R.string.btn_pass_recovery);
			passRecoveryDialog.setContentView(R.layout.dialog_recover_password);
			UIUtils.setCommonFontCascade(passRecoveryDialog.getWindow().findViewById(android.R.id.content));
			passRecoveryDialog.show();
		}

		// While recovery runs, progress is shown, the message area hidden and the email field
		// disabled so the address cannot change mid-request.
		passRecoveryDialog.findViewById(R.id.cont_progress).setVisibility(View.VISIBLE);
		passRecoveryDialog.findViewById(R.id.cont_message).setVisibility(View.GONE);
		passRecoveryDialog.findViewById(R.id.txt_email).setEnabled(false);
	}

	/**
	 * Progress updates from the recovery operation are ignored.
	 */
	@Override
	public void onProgressChanged(StringBuilder progress, int percent, RetainedFragment<?, ?> fragment) {
	}

	@Override
	public void onCompleted(Boolean result, RetainedFragment<?, ?> fragment) {
		// With no dialog held, the result is not shown at all.
		if (passRecoveryDialog != null) {
			passRecoveryDialog.findViewById(R.id.txt_email).setVisibility(View.GONE);
			passRecoveryDialog.findViewById(R.id.cont_progress).setVisibility(View.GONE);
			passRecoveryDialog.findViewById(R.id.btn_next).setVisibility(View.GONE);


			TextView txtResult = ((TextView) passRecoveryDialog.findViewById(R.id.txt_message));
			// true selects the success text, false the recovery error text; the form parts are
			// hidden first so only the message and close button remain.
			txtResult.setText(result ? R.string.msg_recover_password_success : R.string.err_password_recovery);
			txtResult.setVisibility(View.VISIBLE);

			passRecoveryDialog.findViewById(R.id.btn_close).setVisibility(View.VISIBLE);
			passRecoveryDialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dismissing and nulling together let the next recovery tap create a fresh
					// dialog instead of reusing this finished one.
					if (passRecoveryDialog != null) {
						passRecoveryDialog.dismiss();
						passRecoveryDialog = null;
					}
				}
			});


			passRecoveryDialog.findViewById(R.id.cont_message).setVisibility(View.VISIBLE);
		}
	}


	/**
	 * host is the activity finished after a successful login; the task also uses the outer
	 * LogInActivity for strings, the cache and starting the next screen.
	 */
	private class LoginAT extends AsyncTask<Object, Object, Boolean> {
		private final String login;
		private final String password;
		private final Activity host;
		private ProgressDialog dialog;

		/**
		 * Constructor with all necessary params
		 *
		 * @param login login to authenticate by
		 * @param passw password to authenticate by
		 */
		public LoginAT(String login, String passw, Activity host) {
			this.login = login;
			this.password = passw;
			this.host = host;
		}

		@Override
		protected void onPreExecute() {
			// Non-cancelable spinner whose message is the logging-in text, a space and the login,
			// keeping the user on this screen until onPostExecute dismisses it.
			dialog = new ProgressDialog(host);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setTitle(R.string.msg_logging_in);
			dialog.setMessage(LogInActivity.this.getString(R.string.msg_logging_in_as) + " " + login);
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			// Each network step is timed and appended to progress, e.g. "Login:120ms Grab tag:40ms
			// Details:80ms ", which is logged only after a full successful save.
			long start = System.currentTimeMillis();
			String progress = "";
			RM_UserSession session = AzureGateway2.login(login, password);
			progress += "Login:" + (System.currentTimeMillis() - start) + "ms ";
			start = System.currentTimeMillis();
			RM_UserDetails details = null;
			RM_Vehicle veh = null;
			RM_DriverProfile profile = null;
			// When the login itself fails, every later step is skipped and the method returns
			// isSuccellful(), i.e. false.
			if (session.isSuccellful()) {
				session.setDriverTag(AzureGateway2.grabDriverTagByUserID(session.getUserId(), login));
				progress += "Grab tag:" + (System.currentTimeMillis() - start) + "ms ";
				start = System.currentTimeMillis();
				details = AzureGateway2.getUserDetailsBySession(session);
				progress += "Details:" + (System.currentTimeMillis() - start) + "ms ";
				start = System.currentTimeMillis();
				veh = AzureGateway2.getVehicle(session);
				progress += "Vehicle:" + (System.currentTimeMillis() - start) + "ms ";
				start = System.currentTimeMillis();

				// A user without a vehicle gets a default one built from the session and upserted,
				// so veh is non-null from here on.
				if (veh == null) {
					veh = RM_Vehicle.create(session);
					AzureGateway2.upsert(veh);
					progress += "Vehicle save:" + (System.currentTimeMillis() - start) + "ms ";
					start = System.currentTimeMillis();
				}

				profile = AzureGateway2.getDriverProfile(session);
				progress += "get profile:" + (System.currentTimeMillis() - start) + "ms ";
				start = System.currentTimeMillis();
				// Details, profile and vehicle must all be present; otherwise false is returned
				// before the cache is touched, leaving earlier cached data in place. On success
				// the old details are cleared before the new session and server data are written.
				if (details != null && profile != null && veh != null) {
					UserDataCache.clearUserDetails(LogInActivity.this);
					UserDataCache.saveSession(session, LogInActivity.this);
					UserDataCache.fillFromServer(details, veh, profile, LogInActivity.this);
					LocalDataAccess.onLogIn(details, session, veh);
					progress += "Saving...:" + (System.currentTimeMillis() - start) + "ms ";
				} else {
					Timber.i("LOGIN FAILED! details=" + details + " profile=" + profile + " vhicle=" + veh);
					return false;
				}
				Timber.i("Login completed. Timings: " + progress);
			}
			// Reached only after a failed login or a full save, so true here means the cache and
			// local store are filled.
			return session.isSuccellful();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The progress dialog is dismissed before either outcome is handled.
			if (dialog != null) dialog.dismiss();

			if (result) {
				// Race sync is started before the success screen opens; finishing host removes the
				// login screen from the back stack.
				UploadHelper.runRaceSync(LogInActivity.this);
				startActivity(new Intent(LogInActivity.this, AuthSuccessfulActivity.class));
				host.finish();
			} else {
				Toast.makeText(getApplicationContext(), R.string.err_login_failed, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
