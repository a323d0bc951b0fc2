/*
 * Shows one race track's profile: name, configuration, start coordinates (plus finish coordinates
 * for point-to-point configurations), a map preview sized to the screen, a reverse-geocoded
 * address and a paged leaderboard. onResume reads the selected track from the app singleton and
 * fills in the details. It then either redraws a leaderboard kept from earlier or starts a
 * LeaderboardLoader; the refresh button and reaching the bottom of the scroll view start further
 * loads. Each loader asks the gateway for records starting at the current list size, appends them
 * to the shared list, redraws and resets the isLeaderboardLoading and canLoad flags that gate the
 * next load.
 */
package com.dalnevan.trackattack.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.squareup.picasso.Picasso;
import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.activity.flurry.FlurrySherlockFragmentActivity;
import com.dalnevan.trackattack.data.TrackMode;
import com.dalnevan.trackattack.data.azure.AzureGateway2;
import com.dalnevan.trackattack.data.datastore.UserDataCache;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.domain.Favorite;
import com.dalnevan.trackattack.data.remote.RM_LeaderboardRecord;
import com.dalnevan.trackattack.data.remote.RM_RaceTrack;
import com.dalnevan.trackattack.data.remote.RM_RaceTrackConfiguration;
import com.dalnevan.trackattack.utils.FlurryUtils;
import com.dalnevan.trackattack.utils.GoogleMapUtils;
import com.dalnevan.trackattack.utils.TimerUtils;
import com.dalnevan.trackattack.utils.UIUtils;
import com.dalnevan.trackattack.views.ScrollWithBottomListener;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class TrackProfileActivity extends FlurrySherlockFragmentActivity {

	/**
	 * Records gathered across all loaded pages. Null means nothing is loaded yet, which makes
	 * onResume start a load and makes the loader request offset 0.
	 */
	private List<RM_LeaderboardRecord> leaderboard;
	private RM_RaceTrack track;

	/**
	 * Set by the LeaderboardLoader constructor and cleared in onPostExecute. The refresh and
	 * bottom-scroll handlers check it so they don't start a second load while one is pending.
	 */
	private boolean isLeaderboardLoading = false;
	/**
	 * Becomes false once a page comes back null or shorter than the gateway page size, which stops
	 * scroll-triggered loads; refresh ignores it.
	 */
	private boolean canLoad = true;
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A window feature has to be requested before setContentView; the indicator is then hidden
		// right after the layout is set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.activity_track_profile);
		UIUtils.setCommonFontCascade(this.findViewById(R.id.view_root));
		setSupportProgressBarIndeterminateVisibility(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-read on every resume; with no selected track there is nothing to show, so the screen
		// closes.
		track = TrackAttackApp.getInstance().getSelectedRm_RaceTrack();
		if (track == null) {
			finish();
		} else {
			displayData(track);
			findViewById(R.id.txt_leaderboard_empty).setVisibility(View.GONE);
			findViewById(R.id.progress_leaderboard).setVisibility(View.GONE);
			// A list kept from an earlier resume, such as after returning from a race detail
			// screen, is redrawn instead of fetched again.
			if (leaderboard != null) {
				renderLeaderboard();
			} else {
				new LeaderboardLoader(false).execute();
			}

			// Each resume sets every listener again; setOnClickListener replaces the previous one,
			// so they don't pile up.
			final ImageView favorite = ((ImageView) findViewById(R.id.btn_fav));
			favorite.setImageResource(LocalDataAccess.isFavorite(track.getRaceTrackID()) ? R.drawable.ic_action_fav_selected: R.drawable.ic_action_fav);

			favorite.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// The state is read from storage on each click, and the icon is set to the
					// opposite of what was stored: a stored favorite is dropped and gets the plain
					// icon.
					final boolean isFavorite = LocalDataAccess.isFavorite(track.getRaceTrackID());
					if (isFavorite) {
						LocalDataAccess.dropFavorite(track.getRaceTrackID());
					} else {
						LocalDataAccess.addFavorite(Favorite.fromTrack(track));
					}
					favorite.setImageResource(isFavorite ? R.drawable.ic_action_fav: R.drawable.ic_action_fav_selected);
				}
			});

			findViewById(R.id.btn_drive).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (track != null) {
						// Copies the track and its configuration into app state and picks lap or
						// point-to-point recording from that configuration, then opens
						// RaceActivity and closes this screen.
						TrackAttackApp.getInstance().setSelectedTrackType(LocalDataAccess.getTrackConfig(track.getConfigurationID()));
						TrackAttackApp.getInstance().setSelectedRm_RaceTrack(track);
						TrackAttackApp.getInstance().setRecordingMode((TrackAttackApp.getInstance().getSelectedTrackType().isLapBased()) ? TrackMode.RUN_LAP : TrackMode.RUN_POINT_TO_POINT);
						FlurryUtils.recordingScreenOpened(FlurryUtils.RaceStartSource.TRACK_PROFILE);
						startActivity(new Intent(TrackProfileActivity.this, RaceActivity.class));
						finish();
					}
				}
			});

			findViewById(R.id.btn_refresh).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Taps during a pending load are ignored. Otherwise the list is cleared so the
					// loader starts again at offset 0 with forceAzureRequest set.
					if (isLeaderboardLoading) {
						return;
					}
					leaderboard = null;
					// Drawing a null list empties the table but shows the empty-state text, so the
					// next line hides it again while the reload runs.
					renderLeaderboard();
					findViewById(R.id.txt_leaderboard_empty).setVisibility(View.GONE);
					new LeaderboardLoader(true).execute();
				}
			});
			
			final ScrollWithBottomListener scroll = (ScrollWithBottomListener) findViewById(R.id.scroll);
			scroll.setScrolledToBottomListener(new ScrollWithBottomListener.ScrolledToBottomListener() {
				@Override
				public void onBottomReached() {
					// The flag is set here at once so that further bottom-reached events before
					// the loader finishes start no second page request.
					if(!isLeaderboardLoading && canLoad) {
						isLeaderboardLoading = true;
						new LeaderboardLoader(false).execute();
					}
				}
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result;
		// The action bar up button just closes this screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private void displayData(final RM_RaceTrack track) {
		final RM_RaceTrackConfiguration config = LocalDataAccess.getTrackConfig(track.getConfigurationID());

		// The finish-coordinate table is hidden only for a known lap-based configuration.
		findViewById(R.id.tbl_finish_coords).setVisibility((config != null && config.isLapBased()) ? View.GONE : View.VISIBLE);

		final TextView txtConfig = (TextView) findViewById(R.id.txt_track_config);
		final TextView txtTitle = (TextView) findViewById(R.id.txt_track);
		final TextView txtStartLat = (TextView) findViewById(R.id.txt_track_start_lat);
		final TextView txtStartLon = (TextView) findViewById(R.id.txt_track_start_lon);

		txtConfig.setText(config == null ? "" : config.getConfiguration());
		txtTitle.setText(track.getName());
		// FORMAT_DEGREES gives plain decimal degrees, such as "45.12345".
		txtStartLat.setText(Location.convert(track.getStartLatitude(), Location.FORMAT_DEGREES));
		txtStartLon.setText(Location.convert(track.getStartLongitude(), Location.FORMAT_DEGREES));

		if (config != null && !config.isLapBased()) {
			final TextView txtFinishLat = (TextView) findViewById(R.id.txt_track_finish_lat);
			final TextView txtFinishLon = (TextView) findViewById(R.id.txt_track_finish_lon);
			txtFinishLat.setText(Location.convert(track.getFinishLatitude(), Location.FORMAT_DEGREES));
			txtFinishLon.setText(Location.convert(track.getFinishLongitude(), Location.FORMAT_DEGREES));
		}

		final ImageView imgmap = (ImageView) findViewById(R.id.img_map);
		// A placeholder drawable stays in the view until Picasso delivers the map image.
		imgmap.setImageResource(R.drawable.ab_semitransparent);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int width = displayMetrics.widthPixels;
		// Height is width divided by about the square root of two, capped at screen height / 2.2.
		// A 1080x1920 screen gives 763, under the 872 cap. A 1920x1080 screen gives 1357, which is
		// capped to 490.
		int height = (int) (width / 1.4142);
		if(height > displayMetrics.heightPixels / 2.2) {
			height = (int) (displayMetrics.heightPixels / 2.2);
		}
		ViewGroup.LayoutParams params = imgmap.getLayoutParams();
		params.height = height;
		imgmap.setLayoutParams(params);
		// The preview URL uses the same pixel size as the view, so the image fills it.
		String url = GoogleMapUtils.generateTrackPreviewUrl(track, width, height);

		Picasso.with(this).load(url).into(imgmap);

		// Reverse geocoding runs off the main thread. A null address hides the address view, and
		// any other result is shown in it.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(final Void... params) {
				return GoogleMapUtils.reverseGeocodeViaGoogle(track.getStartLatitude(), track.getStartLongitude());
			}

			@Override
			protected void onPostExecute(final String result) {
				final TextView txtAddr = (TextView) findViewById(R.id.txt_track_addr);
				txtAddr.setVisibility(result == null ? View.GONE : View.VISIBLE);
				if (result != null) {
					txtAddr.setText(result);
				}
			}
		}.execute();
	}

	/**
	 * Rebuilds the whole table from leaderboard on every call. A null or empty list shows only the
	 * empty-state text.
	 */
	private void renderLeaderboard() {
		findViewById(R.id.progress_leaderboard).setVisibility(View.GONE);
		final LinearLayout tblLeaderboard = (LinearLayout) findViewById(R.id.tbl_leaderboard);
		tblLeaderboard.removeAllViews();
		
		if (leaderboard != null && !leaderboard.isEmpty()) {
			findViewById(R.id.txt_leaderboard_empty).setVisibility(View.GONE);
			final LayoutInflater inflater = LayoutInflater.from(this);
			// With attachToRoot true, inflate returns the table itself, so the font cascade on the
			// next line covers the whole table.
			final View header = inflater.inflate(R.layout.item_leaderboard_row, tblLeaderboard, true);
			UIUtils.setCommonFontCascade(header);
			int position = 1;
			// Stays -1 until the first record, whose time becomes the leader time. Later rows show
			// the gap to it, so 63500 ms against a leader at 62000 ms appends a formatted 1500 ms.
			long leaderTime = -1;
			for (final RM_LeaderboardRecord rm_LeaderboardRecord : leaderboard) {
				final View row = inflater.inflate(R.layout.item_leaderboard_row, tblLeaderboard, false);
				UIUtils.setCommonFontCascade(row);
				((TextView) row.findViewById(R.id.txt_position)).setText(String.valueOf(position++)); // rank is computed on the fly
				final TextView driver = (TextView) row.findViewById(R.id.txt_driver_tag);
				driver.setText(rm_LeaderboardRecord.getDriverTag());
				driver.setTypeface(driver.getTypeface(), Typeface.BOLD);
				// Rows whose driver tag equals the current session's tag get the highlighter,
				// marking the user's own laps.
				final String current = UserDataCache.getSession(this).getDriverTag();
				if (current != null && current.equals(rm_LeaderboardRecord.getDriverTag())) {
					row.findViewById(R.id.lap_highlighter).setVisibility(View.VISIBLE);
				}
				final TextView car = ((TextView) row.findViewById(R.id.txt_car));
				final TextView carYear = ((TextView) row.findViewById(R.id.txt_car_year));
				final TextView carClass = ((TextView) row.findViewById(R.id.txt_class));
				StringBuilder carText = new StringBuilder();
				// Make and model are joined with a space, and empty parts are skipped. Make alone
				// gives "Make " and model alone gives "Model".
				if (!TextUtils.isEmpty(rm_LeaderboardRecord.getCarMake())) {
					carText.append(rm_LeaderboardRecord.getCarMake()).append(" ");
				}
				if (!TextUtils.isEmpty(rm_LeaderboardRecord.getCarModel())) {
					carText.append(rm_LeaderboardRecord.getCarModel());
				}
				car.setText(carText.toString());
				// The year and class views can be absent from the inflated row layout, hence the
				// null checks. A missing year view also turns off the gap suffix below.
				if (carYear != null) {
					carYear.setText(rm_LeaderboardRecord.getCarYear()); 
				}
				if (carClass != null) {
					carClass.setText(rm_LeaderboardRecord.getDriverClass());
				}
				final TextView date = ((TextView) row.findViewById(R.id.txt_date));
				if (rm_LeaderboardRecord.getSessionDate() == null) {
					date.setText(R.string.common_dash);
				} else {
					// Each %t conversion takes its own argument, so the date is passed three times
					// to get two-digit month/day/year.
					date.setText(String.format("%tm/%td/%ty", rm_LeaderboardRecord.getSessionDate(), rm_LeaderboardRecord.getSessionDate(), rm_LeaderboardRecord.getSessionDate()));
				}
				final TextView lapTime = ((TextView) row.findViewById(R.id.txt_lap_time));
				lapTime.setTextColor(getResources().getColor(R.color.selected_light_blue));
				StringBuilder laptime = new StringBuilder();
				laptime.append(TimerUtils.formatTimerTime(rm_LeaderboardRecord.getLapTime()));
				if(carYear != null && leaderTime > 0) {
					laptime.append(" (+");
					laptime.append(TimerUtils.milisecondsToTextTime(rm_LeaderboardRecord.getLapTime() - leaderTime, true));
					laptime.append(")");
				}
				if(leaderTime < 0) leaderTime = rm_LeaderboardRecord.getLapTime();
				
				lapTime.setText(laptime.toString());

				// The ids are copied into finals for the row's click listener, which opens
				// RaceInfoActivity for that lap and race.
				final String lapId = rm_LeaderboardRecord.getLapId();
				final String raceId = rm_LeaderboardRecord.getRaceId();
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						startActivity(new Intent(TrackProfileActivity.this, RaceInfoActivity.class).putExtra("extra_lap_id", lapId).putExtra("extra_show_restricted", true)
								.putExtra("extra_race_id", raceId));
					}
				});
				tblLeaderboard.addView(row);
			}
		} else {
			findViewById(R.id.txt_leaderboard_empty).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fetches one leaderboard page in the background and appends it to the activity's list on the
	 * main thread.
	 */
	private class LeaderboardLoader extends AsyncTask<Void, Void, List<RM_LeaderboardRecord>> {

		boolean forceAzureRequest = false;
		public LeaderboardLoader(boolean forceAzureRequest) {
			// The flag is set at construction, on the main thread and before execute, so the
			// guards see it at once.
			TrackProfileActivity.this.isLeaderboardLoading = true;
			this.forceAzureRequest = forceAzureRequest;
		}
		
		@Override
		protected void onPreExecute() {
			findViewById(R.id.progress_leaderboard).setVisibility(View.VISIBLE);
		}
		@Override
		protected List<RM_LeaderboardRecord> doInBackground(final Void... params) {
			// The offset is the number of records already held, so each load asks for the page
			// after them.
			return AzureGateway2.getLeaderboard(track.getRaceTrackID(), leaderboard == null ? 0 : leaderboard.size(), forceAzureRequest);
		}

		@Override
		protected void onPostExecute(final List<RM_LeaderboardRecord> result) {
			try {
				findViewById(R.id.progress_leaderboard).setVisibility(View.GONE);
				// A null result adds nothing, so a failed first load leaves the list null and
				// resume requests it again. canLoad then becomes false, so scrolling stops asking
				// for more.
				if (result != null) {
					if(leaderboard == null) leaderboard = new ArrayList<RM_LeaderboardRecord>();
					leaderboard.addAll(result);
				}
				// Redrawing even on a null result shows the empty-state text when nothing has
				// loaded.
				renderLeaderboard();
			} catch (Exception exc) {
				Timber.e(exc, "Leaderboard render failed");
			}
			// These run outside the try, so a render failure still re-enables loading. A full page
			// (size equal to LEADERBOARD_PAGE_SIZE) means more may follow; a shorter page or null
			// stops scroll loads.
			canLoad = result != null && result.size() >= AzureGateway2.LEADERBOARD_PAGE_SIZE;
			isLeaderboardLoading = false;
		}
	}
}
