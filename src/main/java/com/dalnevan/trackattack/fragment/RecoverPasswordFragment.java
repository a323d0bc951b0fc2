/*
 * Starts a password reset for a user name or email through RetainedFragment, whose job returns the
 * Boolean result of the remote reset call.
 */
package com.dalnevan.trackattack.fragment;

import android.support.v4.app.FragmentActivity;

import com.dalnevan.trackattack.data.remote.AzureDataAccessHttpRaw;

public class RecoverPasswordFragment extends RetainedFragment<String, Boolean>  
{
	
	@Override
	protected Boolean doTheJob(String args) 
	{
		return AzureDataAccessHttpRaw.resetPass(args);
	}
	public static void startOperation(FragmentActivity activity, String tag, String userNameOrEmail)
	{
		RecoverPasswordFragment fragment = new RecoverPasswordFragment();
		// The argument must be set before setupFragment hands the fragment to the activity.
		fragment.args = userNameOrEmail;
		fragment.setupFragment(activity, tag);
	}
}
