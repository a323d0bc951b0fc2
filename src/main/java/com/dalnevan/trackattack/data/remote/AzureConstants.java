package com.dalnevan.trackattack.data.remote;

/**
 * Server addresses, all derived from the one setting "trackattack.server" (a system property,
 * default the server replacement on this machine).
 */
public final class AzureConstants {

	public static final String SERVER = System.getProperty("trackattack.server", "http://127.0.0.1:8090");

	// The entity set names are unique across the three services, so they share one root.
	public static final String SERVICE_RaceDataService_V2 = SERVER + "/odata/";
	public static final String SERVICE_RaceDataService_V5_2 = SERVER + "/odata/";
	public static final String SERVICE_RaceAuthenticationService = SERVER + "/odata/";

	// Login, passwords, counts and the server version
	public static final String API_URL = SERVER + "/api/";

	// File store: {BLOB_URL}{container}/{name}
	public static final String BLOB_URL = API_URL + "blob/";
	public static final String VIDEOS_URL = BLOB_URL + "videos/";
	public static final String IMAGES_URL = BLOB_URL + "images/";
	public static final String DATA_URL = BLOB_URL + "data/";

	private AzureConstants() {
	}
}
