/*
 * Describes a track configuration: numeric ID, name, description and a lap-based flag kept as an
 * int. Instances come from a server entity through create, from the hard-coded list in stub, or
 * straight from the constructors; stub(int) and offlineConfigs reuse that list. The ID drives
 * isFunRun and the icon from getImageResId, and the name feeds dfltTrackName.
 */
package com.dalnevan.trackattack.data.remote;

import android.content.Context;

import com.dalnevan.trackattack.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.odata4j.core.OEntity;

public class RM_RaceTrackConfiguration {

	public static final String PROP_CONF = "Configuration";
	public static final String PROP_ID = "ConfigurationID";
	public static final String PROP_DESC = "Description";
	public static final String PROP_ISLAPBASED = "IsLapBased";

	public static final String TYPE_NAME = "RM_RaceTrackConfiguration";

	private int configurationID;
	private String configuration;
	private String description;
	/**
	 * Any non-zero value means lap-based; setLapBased(boolean) stores 1 or 0, and setLapBased(int)
	 * stores the value as given.
	 */
	private int isLapBased;

	/**
	 * Matches stub()'s first entry but is one shared mutable instance, so its setters would change
	 * it for every holder.
	 */
	public static final RM_RaceTrackConfiguration ROAD_COURSE_HARDCODED = new RM_RaceTrackConfiguration(1, "Road Course", "", 1);

	public RM_RaceTrackConfiguration(){}

	/**
	 * IsLapBased may come as Int32 or Boolean.
	 */
	public static RM_RaceTrackConfiguration create(OEntity entity) {
		final Object lapBased = RM_GenericEntity.value(entity, PROP_ISLAPBASED);
		// A Boolean true or false becomes 1 or 0; any other value is read again through integer.
		final int isLapBased = lapBased instanceof Boolean ? (((Boolean) lapBased) ? 1 : 0) : RM_GenericEntity.integer(entity, PROP_ISLAPBASED);

		return new RM_RaceTrackConfiguration(RM_GenericEntity.integer(entity, PROP_ID), RM_GenericEntity.string(entity, PROP_CONF),
				RM_GenericEntity.string(entity, PROP_DESC), isLapBased);
	}

	public RM_RaceTrackConfiguration(int configurationID, String configuration,
			String description, int isLapBased) {
		super();
		this.configuration = configuration;
		this.configurationID = configurationID;
		this.description = description;
		this.isLapBased = isLapBased;
	}

	public int getConfigurationID() {
		return configurationID;
	}

	public void setConfigurationID(int configurationID) {
		this.configurationID = configurationID;
	}

	public String getConfiguration() {
		// Null gives an empty string; otherwise the name is upper-cased in the default locale,
		// e.g. "Road Course" becomes "ROAD COURSE".
		return configuration == null ? "" : configuration.toUpperCase(Locale.getDefault());
	}

	public void setConfiguration(String configuration) {
		this.configuration = configuration;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isLapBased() {
		return isLapBased != 0;
	}

	public int isLapBasedInt() {
		return isLapBased;
	}

	public void setLapBased(boolean isLapBased) {
		this.isLapBased = isLapBased ? 1 : 0;
	}

	public void setLapBased(int isLapBased) {
		this.isLapBased = isLapBased;
	}

	public boolean isFunRun() {
		return configurationID == 100;
	}

	/**
	 * Builds a new list on each call, so callers may change entries without affecting later calls.
	 * The lap-based entries are IDs 1, 3, 5 and 100.
	 */
	public static List<RM_RaceTrackConfiguration> stub(){
		List<RM_RaceTrackConfiguration> stub = new ArrayList<RM_RaceTrackConfiguration>();
		stub.add(new RM_RaceTrackConfiguration(1, "Road Course", "", 1));
		stub.add(new RM_RaceTrackConfiguration(2, "Rally Stage", "", 0));
		stub.add(new RM_RaceTrackConfiguration(3, "Rally-Cross", "", 1));
		stub.add(new RM_RaceTrackConfiguration(4, "Auto-X", "", 0));
		stub.add(new RM_RaceTrackConfiguration(5, "Oval", "", 1));
		stub.add(new RM_RaceTrackConfiguration(6, "Drag", "", 0));
		stub.add(new RM_RaceTrackConfiguration(7, "Hill Climb", "", 0));
		stub.add(new RM_RaceTrackConfiguration(8, "Drift", "", 0));
		stub.add(new RM_RaceTrackConfiguration(9, "Go-Kart", "", 0));
		stub.add(new RM_RaceTrackConfiguration(100, "Fun Run", "", 1));
		return stub;
	}

	/**
	 * Linear search of a fresh stub list; an unknown ID such as 42 returns a new Fun Run config
	 * (ID 100) rather than null.
	 */
	public static RM_RaceTrackConfiguration stub(final int configId){
		List<RM_RaceTrackConfiguration> configs = RM_RaceTrackConfiguration.stub();
		for(final RM_RaceTrackConfiguration config : configs){
			if(config.configurationID == configId){
				return config;
			}
		}
		return new RM_RaceTrackConfiguration(100, "Fun Run", "", 1);
	}

	public static List<RM_RaceTrackConfiguration> offlineConfigs(){
		return stub();
	}

	/**
	 * Formats one of two string resources with the raw configuration field, not the upper-cased
	 * getConfiguration value; autocreate selects the resource for automatically created tracks.
	 */
	public String dfltTrackName(final Context ctx, boolean autocreate){
		String trackName = "";
		if(autocreate){
			trackName = String.format(ctx.getString(R.string.dflt_new_track_name_autocreate),
					configuration);
		}else{
			trackName = String.format(ctx.getString(R.string.dflt_new_track_name),
					configuration);
		}

		return trackName;
	}

	public int getImageResId() {

		// Go-Kart (9) has no case, so it and any unknown ID get the road-course icon.
		switch (this.configurationID) {
		case 1:
			return R.drawable.ic_session_roadcourse;
		case 5:
			return R.drawable.ic_session_oval;
		case 100:
			return R.drawable.ic_session_funrun;
		case 4:
			return R.drawable.ic_session_autocross;
		case 6:
			return R.drawable.ic_session_drag;
		case 8:
			return R.drawable.ic_session_drift;
		case 7:
			return R.drawable.ic_session_hillclimb;
		case 3:
			return R.drawable.ic_session_rallycross;
		case 2:
			return R.drawable.ic_session_rallystage;
		default:
			return R.drawable.ic_session_roadcourse;
		}
	}
}
