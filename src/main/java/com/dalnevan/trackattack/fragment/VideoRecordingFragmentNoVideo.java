/*
 * Stands in for the camera fragment with an empty FrameLayout and turns the camera release and
 * recording start and stop hooks into no-ops. The recording screen can drive it exactly like the
 * filming fragment.
 */
package com.dalnevan.trackattack.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The recording fragment for sessions without a camera: it films nothing.
 */
public class VideoRecordingFragmentNoVideo extends VideoRecordingFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	@Override
	public void freeCamera() {
	}

	@Override
	protected void startRecording() {
	}

	@Override
	public void stopRecording() {
	}
}
