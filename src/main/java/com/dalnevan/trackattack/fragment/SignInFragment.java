/*
 * Shows the sign-in screen: one button opens e-mail log-in, another opens account creation, and a
 * Facebook login button runs a server login from the Facebook account. After Facebook login
 * succeeds, meCallback asynchronously reads the "/me" graph object and builds credentials from its
 * e-mail. ProcceedFacebookCredsAT then logs in to the server in the background. If login works, it
 * fills the local user cache and opens the success screen. If the server rejects the credentials,
 * it pre-fills new-account data and opens account creation. mView and callbackManager are both set
 * in onCreateView, and the later callbacks depend on them.
 */
package com.dalnevan.trackattack.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.activity.profile.AuthSuccessfulActivity;
import com.dalnevan.trackattack.activity.profile.LogInActivity;
import com.dalnevan.trackattack.activity.profile.NewAccountActivity;
import com.dalnevan.trackattack.data.azure.AzureGateway2;
import com.dalnevan.trackattack.data.datastore.UserDataCache;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.remote.NewAccountCumulativeData;
import com.dalnevan.trackattack.data.remote.RM_DriverProfile;
import com.dalnevan.trackattack.data.remote.RM_UserDetails;
import com.dalnevan.trackattack.data.remote.RM_UserSession;
import com.dalnevan.trackattack.data.remote.RM_Vehicle;
import com.dalnevan.trackattack.services.UploadHelper;
import com.dalnevan.trackattack.utils.GAUtils;
import com.dalnevan.trackattack.utils.UIUtils;

public class SignInFragment extends SherlockFragment {
	
	
	/**
	 * The inflated layout, assigned in onCreateView and read by onActivityCreated,
	 * showLoadingFrame and onFail.
	 */
	private View mView;
	/**
	 * Facebook results reach the LoginButton callback only when onActivityResult passes them
	 * through this manager.
	 */
	private CallbackManager callbackManager;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// mView is already set here because onCreateView runs before onActivityCreated in the
		// fragment lifecycle.
		mView.findViewById(R.id.btn_signin).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity() , LogInActivity.class));
			}
		});
		mView.findViewById(R.id.btn_create_account).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity() , NewAccountActivity.class));
			}
		});
		
	}
	
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_profile_sign_in, container, false);
		UIUtils.setCommonFontCascade(mView);
		LoginButton loginButton = (LoginButton) mView.findViewById(R.id.btn_fb);
		// The e-mail permission is requested because meCallback needs the "email" field to build
		// the login.
		loginButton.setReadPermissions("email");
		// Binding the button to this fragment sends the login result to this fragment's
		// onActivityResult.
		loginButton.setFragment(this);
		callbackManager = CallbackManager.Factory.create();
		loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
            	// The loading frame stays visible on the success path, and only onFail hides it
            	// again.
            	showLoadingFrame();
            	// The access token from the login result authorises an asynchronous GET of "/me",
            	// whose response goes to meCallback.
            	new GraphRequest(
            			loginResult.getAccessToken(),
            			"/me",
            			null,
            			HttpMethod.GET,
            			meCallback).executeAsync();
            }

			// Cancelling does nothing, and the loading frame was never shown because only
			// onSuccess shows it.
			@Override
			public void onCancel() {
				
			}

			@Override
			public void onError(FacebookException exception) {
				onFail(R.string.err_connecting_fb);
			}
			
			
        });
		return mView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		GAUtils.sendView("SignInScreen");
	}
	
	
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding, none of the FacebookCallback methods registered in onCreateView
		// would fire.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	
	private void showLoadingFrame() {
		mView.findViewById(R.id.loading_frame).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hides the loading frame and shows the given string resource as a short toast; both the
	 * Facebook path and the server path use it.
	 */
	private void onFail(int msg) {
		mView.findViewById(R.id.loading_frame).setVisibility(View.GONE);
    	Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Every failure in the callback ends in onFail: a null response, a graph error, a missing
	 * "email" field (getString throws), or an e-mail with nothing before "@".
	 */
	private GraphRequest.Callback meCallback = new GraphRequest.Callback() {

			@Override
			public void onCompleted(GraphResponse graphResponse) {
				try {
					if (graphResponse == null || graphResponse.getError() != null) {
						onFail(R.string.err_connecting_fb);
					} else {
						String user = "";
						String email = graphResponse.getJSONObject().getString("email");
						if (!TextUtils.isEmpty(email)) {
							user = email.split("@")[0];
						}
						if (TextUtils.isEmpty(user)) {
							onFail(R.string.err_connecting_fb);
						} else {
							// Facebook accounts use the e-mail as login and a password derived from its local part
		            		new ProcceedFacebookCredsAT(email , "fb-" + user, graphResponse).execute();
		            	}
					}
				} catch (Exception e) {
					onFail(R.string.err_connecting_fb);
				}
			}
	};
	
		/**
		 * The background result has three states. TRUE means logged in and cached. FALSE means the
		 * server session was not successful. null means the session worked but details, vehicle or
		 * profile could not be obtained.
		 */
		private class ProcceedFacebookCredsAT extends AsyncTask<Object, Object, Boolean> {

			private final String login;
			private final String password;
			/**
			 * The graph response is kept so onPostExecute can read the first and last name when a
			 * new account must be created.
			 */
			private final GraphResponse resp;
			
			public ProcceedFacebookCredsAT(String login, String password, GraphResponse resp) {
				super();
				this.login = login;
				this.password = password;
				this.resp = resp;
			}

			@Override
			protected Boolean doInBackground(Object... params) {

				// Get session
				RM_UserSession session = AzureGateway2.login(login, password);
				if (session.isSuccellful()) {
					
					// Grab driver tag
					session.setDriverTag(AzureGateway2.grabDriverTagByUserID(session.getUserId() , login));
					
					// Get other details
					RM_UserDetails details = AzureGateway2.getUserDetailsBySession(session);
					RM_Vehicle veh = AzureGateway2.getVehicle(session);
					RM_DriverProfile profile = AzureGateway2.getDriverProfile(session);
					// saveVehi is true when the server already has a vehicle. Otherwise a vehicle
					// is created from the session and saveVehi becomes the upsert's result.
					boolean saveVehi = (veh != null);
					if (!saveVehi) {
						veh = RM_Vehicle.create(session);
						saveVehi = AzureGateway2.upsert(veh);
					}
					// If any of the three pieces is missing, the method returns null before
					// anything is written. Otherwise the cache is cleared, filled from server
					// data, and the session saved, in that order.
					if (details != null && saveVehi && profile != null) {
						UserDataCache.clearUserDetails(getActivity());
						UserDataCache.fillFromServer(details, veh, profile, getActivity());
						UserDataCache.saveSession(session, getActivity());
					} else {
						return null;
					}
					// Reached only after the cache branch has run, so local data is updated only
					// for a complete login.
					LocalDataAccess.onLogIn(details, session, veh);
				}
				return session.isSuccellful();
			}
			
			
			@Override
			protected void onPostExecute(Boolean result) {
				// A null result means the server answered the login but later calls failed, so a
				// server error is shown instead of account creation.
				if (result == null) {
					onFail(R.string.err_connecting_server);
				} else if (result) {
					UploadHelper.runRaceSync(getActivity());
					startActivity(new Intent(getActivity() , AuthSuccessfulActivity.class));
				} else {
					// The login is stored both as login and as e-mail. If reading a name throws,
					// the fields after it (last name, e-mail, Facebook flag) stay unset, but the
					// account screen still opens.
					TrackAttackApp.getInstance().setAccountCumulativeData(new NewAccountCumulativeData());
					try {
						TrackAttackApp.getInstance().getAccountCumulativeData().setLogin(login);
						TrackAttackApp.getInstance().getAccountCumulativeData().setPass(password);
						TrackAttackApp.getInstance().getAccountCumulativeData().setFname(resp.getJSONObject().getString("first_name"));
						TrackAttackApp.getInstance().getAccountCumulativeData().setLname(resp.getJSONObject().getString("last_name"));
						TrackAttackApp.getInstance().getAccountCumulativeData().setEmail(login);
						TrackAttackApp.getInstance().getAccountCumulativeData().setFromFacebook(true);
					} catch (Exception e) {
					}
	            	startActivity(new Intent(getActivity() , NewAccountActivity.class));
				}
			}

			
		} 
	
	
	
	
	
}
