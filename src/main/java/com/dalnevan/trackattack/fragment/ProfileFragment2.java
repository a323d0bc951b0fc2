/*
 * Shows the signed-in driver's profile, stats and vehicle from UserDataCache, and opens the driver
 * or vehicle edit screens only once the cache holds fresh data. onCreateView inflates the layout
 * into mView, which every later callback searches for its views, so it must run first. onResume
 * renders whatever is cached and, while the cache is stale, registers a local broadcast receiver
 * that re-renders when the user-data-refreshed action arrives. onStop unregisters that receiver,
 * so each visible period registers it at most once.
 */
package com.dalnevan.trackattack.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.squareup.picasso.Picasso;
import com.dalnevan.trackattack.BuildConfig;
import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.activity.profile.DriverProfileEditActivity;
import com.dalnevan.trackattack.activity.profile.VehicleEditActivity;
import com.dalnevan.trackattack.data.datastore.UserDataCache;
import com.dalnevan.trackattack.data.remote.RM_UserDetails;
import com.dalnevan.trackattack.data.remote.RM_Vehicle;
import com.dalnevan.trackattack.utils.GAUtils;
import com.dalnevan.trackattack.utils.UIUtils;

public class ProfileFragment2 extends SherlockFragment 
{
	private View mView;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		// Both edit buttons check freshness at click time rather than at setup, so a tap made
		// after the refresh broadcast opens the editor even though the listener was attached while
		// data was stale.
		mView.findViewById(R.id.btn_driver_profile_edit).setOnClickListener(new View.OnClickListener()
    	{
    		@Override
    		public void onClick(View v) 
    		{
    			if(UserDataCache.isFresh())
    			{
    				startActivity(new Intent(getActivity(), DriverProfileEditActivity.class));
    			}
    			else
    			{
    				Toast.makeText(getActivity(), R.string.msg_downloading_fresh_data, Toast.LENGTH_SHORT).show();
    			}
    		}
    	});
		
		mView.findViewById(R.id.btn_vehicle_edit).setOnClickListener(new View.OnClickListener()
    	{
    		@Override
    		public void onClick(View v) 
    		{
    			if(UserDataCache.isFresh())
    			{
    				startActivity(new Intent(getActivity(), VehicleEditActivity.class));
    			}
    			else
    			{
    				Toast.makeText(getActivity(), R.string.msg_downloading_fresh_data, Toast.LENGTH_SHORT).show();
    			}
    		}
    	});
		
		// Outside alpha builds the logout button is hidden; its listener is still attached below
		// but cannot be tapped while the view is GONE.
		if(!BuildConfig.APP_BUILD_TYPE.isAlpha()){
			mView.findViewById(R.id.btn_logout).setVisibility(View.GONE);
		}
		
		mView.findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener()
    	{
    		@Override
    		public void onClick(View v) 
    		{
    			// Logging out clears the cached user details and resets the driver label in the
    			// action bar's custom view to the login prompt; without a custom view only the
    			// cache is cleared.
    			UserDataCache.clearUserDetails(getActivity());
    			View customAB = getSherlockActivity().getSupportActionBar().getCustomView();
    			
    			if(customAB != null)
    			{
    				TextView driver = (TextView)customAB.findViewById(R.id.txt_driver);
    				driver.setText(getString(R.string.lbl_driver_login_prompt));
    			}
    		}
    	});
		
	}
	
	/**
	 * Refreshes the displayed profile once fresh user data has been loaded
	 */
	private final BroadcastReceiver profileDataLoadedReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) 
        {
        	displayProfileData();
        }
    };
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		// getActivity() is null while the fragment is detached, and displayProfileData needs it
		// for every cache lookup.
		if(getActivity() != null)
		{
			displayProfileData();
		}
		
		// When the cache is already fresh the values just shown are current, so no receiver is
		// needed.
		if(!UserDataCache.isFresh())
		{
			IntentFilter filter = new IntentFilter("com.dalnevan.trackattack.services.action.user_data_refreshed");
		    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(profileDataLoadedReceiver, filter);
		}
	}
	
	private void displayProfileData()
	{
		// Nothing is rendered for a logged-out user, so the views keep their layout defaults.
		if(getActivity() != null && UserDataCache.isLoggedIn(getActivity()))
		{
			TextView txtTag = (TextView)mView.findViewById(R.id.txt_driver_tag);
    		TextView txtDriver = (TextView)mView.findViewById(R.id.txt_driver);
    		TextView txtEmail = (TextView)mView.findViewById(R.id.txt_email);
			
    		txtTag.setText(UserDataCache.getSession(getActivity()).getDriverTag());
    		
    		RM_UserDetails details = UserDataCache.getUserDetails(getActivity());
    		
			// Name and email are filled only when user details are cached; the driver tag above
			// comes from the session instead.
			if(details != null)
    		{
    			txtDriver.setText(details.getFirstName() + " " + details.getLastName());
            	txtEmail.setText(details.getEmail());
    		}
			
    		TextView txtTrackDays = (TextView)mView.findViewById(R.id.txt_track_days);
    		TextView txtTrackMiles = (TextView)mView.findViewById(R.id.txt_track_miles);
    		TextView txtTopSpeed = (TextView)mView.findViewById(R.id.txt_top_speed);
    		TextView txtDriverLevel = (TextView)mView.findViewById(R.id.txt_driver_level);
    		TextView txtPassword = (TextView)mView.findViewById(R.id.txt_password);
    		
    		// Each stat line is the label string, a space and the number, so a value of 12 appears
    		// as the label followed by " 12".
    		txtTrackDays.setText(getString(R.string.lbl_track_days) + " " + String.valueOf(UserDataCache.getProfile(getActivity()).getDaysAbove100MPH()));
    		txtTrackMiles.setText(getString(R.string.lbl_track_miles) + " " + String.valueOf(UserDataCache.getProfile(getActivity()).getTrackMiles()));
    		txtTopSpeed.setText(getString(R.string.lbl_top_speed) + " "+ String.valueOf(UserDataCache.getProfile(getActivity()).getMaxSpeed()));
    		txtDriverLevel.setText(UserDataCache.getProfile(getActivity()).getExperienceLevel());
    		// The password is never read from the cache; a fixed mask is shown.
    		txtPassword.setText("*****");
    		
    		ImageView imgProfile = (ImageView)mView.findViewById(R.id.img_user);

    		// The picture is requested only when a relative URL is stored; it is appended to the
    		// shared image prefix, and a failed load shows the default user icon.
    		if(!TextUtils.isEmpty(UserDataCache.getProfile(getActivity()).getPicUrl()))
    		{
    			Picasso.with(getActivity()).load(RM_Vehicle.IMAGE_URL_PREFIX + UserDataCache.getProfile(getActivity()).getPicUrl())
    				.error(R.drawable.ic_profile_user).into(imgProfile);
    		}
    		
    		RM_Vehicle vehicle = UserDataCache.getVehicle(getActivity());
    		
    		// Without a cached vehicle the vehicle fields are left untouched.
    		if(vehicle != null)
    		{
    			TextView txtName = (TextView)mView.findViewById(R.id.txt_name);
        		TextView txtYear = (TextView)mView.findViewById(R.id.txt_year);
        		TextView txtMake = (TextView)mView.findViewById(R.id.txt_make);
        		TextView txtModel = (TextView)mView.findViewById(R.id.txt_model);
        		TextView txtDrivetrain = (TextView)mView.findViewById(R.id.txt_drivetrain);
        		TextView txtClass = (TextView)mView.findViewById(R.id.txt_class);
        		
        		txtName.setText(vehicle.getName());
        		txtYear.setText(vehicle.getYear());
        		txtMake.setText(vehicle.getMake());
        		txtModel.setText(vehicle.getModel());
        		txtDrivetrain.setText(vehicle.getDrivetrain());
        		txtClass.setText(vehicle.getClas());
        		
        		ImageView imgCar = (ImageView)mView.findViewById(R.id.img_car);
        		// Same loading rule as the profile picture, with the car icon as the fallback.
        		if(!TextUtils.isEmpty(vehicle.getPicUrl()))
        		{
        			Picasso.with(getActivity()).load(RM_Vehicle.IMAGE_URL_PREFIX + vehicle.getPicUrl())
        				.error(R.drawable.ic_profile_car).into(imgCar);
        		}
    		}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// The view is kept in mView because onActivityCreated, displayProfileData and the receiver
		// all look up child views through it.
		mView = inflater.inflate(R.layout.fragment_profile_2, container, false); 
		UIUtils.setCommonFontCascade(mView);
		return mView;
	}
	
	@Override
    public void onStart() 
	{
	    super.onStart();
	    GAUtils.sendView("SignInScreen");
	}
	
	@Override
	public void onStop() 
	{
		super.onStop();
		
		try{
			// Any exception thrown while unregistering is ignored, so stopping goes on the same
			// way whether or not onResume registered the receiver.
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(profileDataLoadedReceiver);
		}catch(Exception e){}
	}
}
