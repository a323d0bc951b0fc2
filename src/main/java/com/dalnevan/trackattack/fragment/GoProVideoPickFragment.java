/*
 * Shows a dialog that lists the videos on the active camera and hands the one the user picks to
 * the host activity through VideoPickedListener. onAttach requires the activity to implement that
 * listener. onCreateView starts a background task that looks up the camera by the app's active
 * guid, starts status updates, waits five seconds and fetches the media list. Back on the UI
 * thread, the videos are kept, reversed and shown with Picasso thumbnails. A tap reports the item
 * and dismisses. onDetach stops the status updates with the token the task saved.
 */
package com.dalnevan.trackattack.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.torterex.wsdk.domain.camera.CameraCollection;
import com.torterex.wsdk.domain.camera.CameraFacade;
import com.torterex.wsdk.domain.camera.CameraObserver;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.constants.CameraFields;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.operation.media.GpMediaGateway;
import com.torterex.wsdk.domain.camera.operation.media.MediaResponse;
import com.torterex.wsdk.domain.camera.operation.media.model.CameraMedia;
import com.squareup.picasso.Picasso;
import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.TrackAttackApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import timber.log.Timber;

/**
 * fragment for picking video from GoPro camera.
 */
public class GoProVideoPickFragment extends SherlockDialogFragment {
	

	/**
	 * Argument key written by newInstance and read in onCreate.
	 */
	private static final String ARG_PARAM_GUID = "camGuid";

	private String cameraGuid;
	/**
	 * Set on the background thread in loadThumbs and read in onDetach to stop status updates.
	 */
	private GoProCamera cam;
	
	private VideoPickedListener mListener;
	/**
	 * Token returned by startStatusUpdating; it is needed to stop those updates again.
	 */
	private String mRequestGuid;
	/**
	 * Kept as a field because the adapter builds each thumbnail URI from it.
	 */
	private GpMediaGateway gpMediaGateway;
	private ListView thumbs;
	private View loadingFrame;
	
	public interface VideoPickedListener {
		void videoPicked(CameraMedia camMedia);
	}

	public GoProVideoPickFragment() {
		
	}


	public static GoProVideoPickFragment newInstance(String camGuid) {
		GoProVideoPickFragment fragment = new GoProVideoPickFragment();
		Bundle args = new Bundle();
		
		args.putString(ARG_PARAM_GUID, camGuid);

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			cameraGuid = getArguments().getString(ARG_PARAM_GUID);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		getDialog().setTitle("Pick video from GoPro");
		View root = inflater.inflate(R.layout.fragment_go_pro_video_pick, container, false);
		
		loadingFrame = root.findViewById(R.id.loading_frame);
		thumbs = (ListView) root.findViewById(R.id.list_videos);
		
		loadThumbs();
		return root;
	}


	/**
	 * A host that does not implement VideoPickedListener fails here with a RuntimeException, not
	 * later when a video is picked.
	 */
	@Override
	public void onAttach(android.app.Activity context) { // support-v4 19 has onAttach(Activity) only
		super.onAttach(context);
		if (context instanceof VideoPickedListener) {
			mListener = (VideoPickedListener) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement VideoPickedListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
		
		// Updates are stopped only if the task found a camera and started them, and cam is then
		// cleared so they are not stopped twice.
		if (cam != null && mRequestGuid != null) {
			cam.stopStatusUpdating(mRequestGuid);
			cam = null;
		}
	}

	private void loadThumbs() {
		
		new AsyncTask<Object, Object, CameraCommandResult<MediaResponse<CameraMedia>>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				Timber.i("VIDEO pick: starting...");
			}

			@Override
			protected CameraCommandResult<MediaResponse<CameraMedia>> doInBackground(Object... params) {
				CameraCollection cameraCollection = CameraCollection.getInstance();

				// The camera comes from the guid the app holds as active, which the discovery
				// dialog sets after a successful connection.
				cam = cameraCollection.get(TrackAttackApp.getInstance().getActiveGoProGuid());
				
				if (cam == null) {
					Timber.i("VIDEO pick: no camera. failed");
					// A null result is logged in onPostExecute as a connection problem.
					return null;
				}
				mRequestGuid = cam.startStatusUpdating();
				cam.registerObserver(new CameraObserver() {
					@Override
					public void onDataChanged(EnumSet<CameraFields> enumSet) {
						//do not care
					}
				});
				Timber.i("VIDEO pick: camera updates requested " + mRequestGuid);

				gpMediaGateway = cam.getMediaGateway();

				CameraFacade cameraFacade = new CameraFacade(getActivity(), cam);
				Timber.i("VIDEO pick: camera media available: " + cameraFacade.isMediaAvailable());
				
				try {
					// Waits five seconds after starting status updates before asking for the media
					// list; an interruption only cuts the wait short.
					Thread.sleep(5000);
				} catch (Exception e) {
					//ignore
				}

				return gpMediaGateway.getMediaList();
			}

			@Override
			protected void onPostExecute(CameraCommandResult<MediaResponse<CameraMedia>> result) {
				// Failures are only logged, so the loading frame stays visible.
				if (result == null || !result.isSuccess()) {
					Timber.e("VIDEO pick: mediarequest failed: " + (result == null ? "connection problem" : result.getErrorMessage()));
					return;
				}
				// The picker may have been closed during the wait; there is no list left to fill.
				if (getActivity() == null) {
					return;
				}

				loadingFrame.setVisibility(View.GONE);
				
				MediaResponse<CameraMedia> mediaResponse = result.getData();

				//filter for videos and reverse them
				List<CameraMedia> vids = new ArrayList<>();
				for (CameraMedia cameraMedia : mediaResponse.getData()) {
					if (cameraMedia.isVideo()) {
						vids.add(cameraMedia);
					}
				}
				// Reversing after the filter turns, for example, [v1, photo, v2] into [v2, v1].
				Collections.reverse(vids);

				Timber.i("VIDEO pick: found: " + mediaResponse.getData().size() + " media | " + vids.size() + " vids");

				final CameraMediaAdapter cameraMediaAdapter = new CameraMediaAdapter(getActivity());
				cameraMediaAdapter.addAll(vids);
				thumbs.setAdapter(cameraMediaAdapter);
				
				thumbs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						
						// The adapter position picks the item from the filtered, reversed list.
						mListener.videoPicked(cameraMediaAdapter.getItem(position));
						
						dismiss();
					}
				});

				
			}
		}.execute();
		
	}

	/**
	 * Created with layout resource 0 because getView inflates its own row layout.
	 */
	private class CameraMediaAdapter extends ArrayAdapter<CameraMedia> {

		public CameraMediaAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Recycled rows are reused, and only new rows are inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_gopro_thumb, parent, false);
			}

			TextView txt = (TextView) convertView.findViewById(R.id.txt_thumb);
			ImageView img = (ImageView) convertView.findViewById(R.id.img_thumb);

			CameraMedia med = getItem(position);

			// Clearing the image first keeps a recycled row from showing its old thumbnail while
			// Picasso loads the new one.
			img.setImageBitmap(null);

			String uri = gpMediaGateway.getThumbnailUri(med.getFilePathOnCamera()).toString();
			Picasso.with(getActivity()).load(uri).into(img);

			// The label uses the last path segment, so "DIR/FILE.MP4" shows as "FILE.MP4".
			// getCreated is taken as seconds and multiplied by 1000 to get Date milliseconds.
			String[] names = med.getFilePathOnCamera().split("/");
			txt.setText(names[names.length - 1] + " [" + new Date(med.getCreated() * 1000L) + "]");

			return convertView;
		}
	}


}
