package com.dalnevan.trackattack.data.remote;

/**
 * id is the stored code that fromCode reads back, so existing values must stay unchanged.
 */
public enum RM_RaceVideoType	{
	IN_APP(1, "App recorded video"),
	GO_PRO(10, "GoPro cam recorded video"),
	CUSTOM(20, "User manualy imported video"),
	NONE(250, "No video");

	public final int id;
	private final String readableName;

	RM_RaceVideoType(final int id, final String readableName){
		this.id = id;
		this.readableName = readableName;
	}

	/**
	 * Ignores the race and always returns IN_APP.
	 */
	public static RM_RaceVideoType getDefault(final RM_Race rr){
		return IN_APP;
	}

	/**
	 * Maps a stored code to its video type, NONE if the code is unknown.
	 * */
	public static RM_RaceVideoType fromCode(final int id){
		for(RM_RaceVideoType r : RM_RaceVideoType.values()){
			if(id == r.id){
				return r;
			}
		}
		return NONE;
	}
}
