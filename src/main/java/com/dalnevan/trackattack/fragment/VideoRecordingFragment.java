/*
 * Base class for the race recording fragments. createNew picks a subclass for each CameraType and
 * writes the type's ordinal and any camera options into the arguments, which getCameraType reads
 * back. On attach to a RaceActivity, the fragment sets the camera label and toggle image.
 * startRecording(RM_Race) stores the race before calling the subclass hook.
 */
package com.dalnevan.trackattack.fragment;

import android.app.Activity;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;
import com.dalnevan.trackattack.BuildConfig;
import com.dalnevan.trackattack.activity.RaceActivity;
import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.views.RaceRecordingViewHolder;

public abstract class VideoRecordingFragment extends SherlockFragment {
    
    protected static String CAMERA_TYPE_PARAM = "cameratype";
    protected RM_Race race;
    /**
     * Production builds get the first limit, other builds the second.
     */
    public static final long MAX_VIDEO_FILE_SIZE_BYTES = BuildConfig.APP_BUILD_TYPE.isProduction() ? 3758096384L
            : 52428800L;

    public enum CameraType {
        GOPRO,
        FRONT,
        BACK,
        NONE
    }

    public CameraType getCameraType(){
        // Works only on arguments written by createNew. The ordinal maps back through the enum's
        // declaration order, so reordering CameraType changes what a stored ordinal means.
        return CameraType.values()[getArguments().getInt(CAMERA_TYPE_PARAM)];
    }

    //This method may be called before activity RaceActivity will initialize it's views
    //and cause different sort of errors. Check all cases
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if(activity != null && activity instanceof RaceActivity) {
			RaceRecordingViewHolder raceRecordingViewHolder = ((RaceActivity)activity).getRaceRecordingViewHolder();
			// The holder can be null while RaceActivity is still setting up, in which case nothing
			// is shown.
			if(raceRecordingViewHolder != null) {
				raceRecordingViewHolder.setCameraLabel(getCameraType().toString());
				// Only NONE sets the toggle image to its off state.
				if(getCameraType() == CameraType.NONE)
					raceRecordingViewHolder.setToggleCamImage(false);
				else
					raceRecordingViewHolder.setToggleCamImage(true);
			}
		}
	}

	public abstract void freeCamera();
    
    protected abstract void startRecording();
    
    public abstract void stopRecording();
    
    public void startRecording(RM_Race race){
    	// The race is stored before the hook runs, so subclasses can read it while starting.
    	this.race = race;
    	startRecording();
    }

    public void saveVideos() {
    }
    
    public static VideoRecordingFragment createNew(CameraType type, boolean forceConnect){
        VideoRecordingFragment fragment = null;
        Bundle args = new Bundle();
        switch(type){
            case BACK:
                fragment = new VideoRecordingFragmentInternal();
                // Back uses camera index 0 and front uses index 1, both in the internal-camera
                // subclass.
                args.putInt("cam_idx", 0);
                break;
    	    case FRONT:
                fragment = new VideoRecordingFragmentInternal();
                args.putInt("cam_idx", 1);
    	        break;
    	    case NONE:
                fragment = new VideoRecordingFragmentNoVideo();
    	        break;
    	    case GOPRO:
    	        fragment = new VideoRecordingFragmentGoPro();
    	        args.putBoolean("force_connect_current", forceConnect);
    	        break;
        }
        // A camera type without a case leaves fragment null and fails here instead of returning
        // null.
        if(fragment==null){
            throw new AssertionError("Unsupported camera type: "+type);
        }
        args.putInt(CAMERA_TYPE_PARAM, type.ordinal());
        fragment.setArguments(args);
        return fragment;
    }
}
