/*
 * Performs app startup once per process and reports progress through local broadcasts. It loads
 * track configurations from the local store, or from the remote gateway when none are cached or
 * the weekly refresh is due. When the refresh is due it also fetches the server version. It seeds
 * the local track database from the bundled tracks.zip when the cache is empty, then schedules
 * upload alarms. The static initCompleted flag makes later intents only re-send completion.
 * Seeding copies the asset zip to a temp folder and extracts tracks.xml. TracksPullParser then
 * streams that file and hands each content element inside an entry to an RMRaceTrackBuilder, which
 * saves valid tracks.
 */
package com.dalnevan.trackattack.services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.data.FileDataAccess;
import com.dalnevan.trackattack.data.azure.AzureGateway2;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.remote.AzureDataAccessHttpRaw;
import com.dalnevan.trackattack.data.remote.RM_RaceTrack;
import com.dalnevan.trackattack.data.remote.RM_ServerVersion;
import com.dalnevan.trackattack.utils.PreferenceStorage;
import com.dalnevan.trackattack.utils.SDCardUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import timber.log.Timber;

public class InitService extends IntentService {

	/**
	 * 7*24*60*60*1000 = 604,800,000 ms, one week; the product fits in an int, so it does not
	 * overflow before widening to long.
	 */
	private static long CRITICAL_DATA_UPDATE_PERIOD = 7 * 24 * 60 * 60 * 1000;
	
	public static String INIT_MESSAGE = "com.dalnevan.trackattack.services.InitService.INIT_MESSAGE";
	public static String EXTRA_MESSAGE= "com.dalnevan.trackattack.services.InitService.MESSAGE";
	public static String EXTRA_COMPLETED= "com.dalnevan.trackattack.services.InitService.INIT_COMPLETED";
	
	/**
	 * Static, so it outlives the service instance and stays true for the rest of the process.
	 */
	private static boolean initCompleted = false;
	
	public InitService() {
		super("InitService");
	}

	private boolean isCriticalDataUpdateRequired() {
		Date currentDate = new Date();
		long lastUpdate = PreferenceStorage.getCriticalDataLastUpdate(InitService.this);
		// True once more than a week has passed; a last update 8 days ago gives 691,200,000 >
		// 604,800,000.
		return currentDate.getTime() - lastUpdate > CRITICAL_DATA_UPDATE_PERIOD;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Repeat starts after a finished run skip all work and just send the completion message.
		if (initCompleted) {
			report(getString(R.string.msg_init_loading_completed), true); 
		} else {
			boolean criticalDataUpdated = false;
			
			report(getString(R.string.msg_init_loading_configs));
			// Falls back to a remote fetch when the local store holds no configurations, even if
			// the weekly refresh is not due.
			if (LocalDataAccess.getTrackConfigs().size() == 0 || isCriticalDataUpdateRequired()) {
				TrackAttackApp.getInstance().setRaceConfigs(AzureGateway2.getRaceTrackConfigurations());
				criticalDataUpdated = true;
			} else {
				TrackAttackApp.getInstance().setRaceConfigs(LocalDataAccess.getTrackConfigs());
			}

			report(getString(R.string.msg_init_loading_check_api));
			// The timestamp is not written until after both checks, so this normally agrees with
			// the check above; when not due, the server version is not set here.
			if (isCriticalDataUpdateRequired()) {
				TrackAttackApp.getInstance().setServerVersion(new RM_ServerVersion(AzureDataAccessHttpRaw.getCurrentServerVersion()));
				criticalDataUpdated = true;
			}
			
			report(getString(R.string.msg_init_loading_tracks));
			initTrackDB();
			
			report(getString(R.string.msg_init_loading_starting));
			
			UploadHelper.setUpMetadataUploadAlarms(InitService.this);
			UploadHelper.setUpVideoUploadAlarms(InitService.this);

			// Set before the final broadcast so receivers that query isInitCompleted on completion
			// see true.
			initCompleted = true;
			
			// The timestamp only advances when a remote fetch actually happened.
			if (criticalDataUpdated)
				PreferenceStorage.onCriticalDataUpdate(this);

			report(getString(R.string.msg_init_loading_completed), true); 
		}
	}
	
	/**
	 * Seeds only when the cached count is zero or less; each failure returns or falls through
	 * without seeding, so the next start tries again.
	 */
	private void initTrackDB() {
		Timber.i("TRACKS CACHE CHECK");
		int cahcenum = LocalDataAccess.getCachedTracksCount();
		Timber.i("TRACKS IN CACHE: " + cahcenum);
		if (cahcenum <= 0) {
			File tempFolder = FileDataAccess.getSDCardTempFolder();
			if (tempFolder != null) {
				// unzip track xml file from assets
				File tempFileZip = new File(tempFolder, "initial_db_.xml.zip");
				// Removes a leftover copy from an earlier run before writing.
				if (tempFileZip.exists()) tempFileZip.delete();

				InputStream in = null;
				OutputStream out = null;
				try {
					in = getAssets().open("tracks.zip");
					out = new FileOutputStream(tempFileZip);
					SDCardUtils.copyFile(in, out);
				} catch (IOException e) {
					// The finally block still closes both streams; no tracks are seeded on this
					// path.
					return;
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (Exception e) { }
					}
					if (out != null) {
						try {
							out.flush();
							out.close();
						} catch (Exception e) { }
					}
				}

				File tempFile = new File(tempFolder, "initial_db_.xml");
				if (tempFile.exists()) tempFile.delete();
				ZipInputStream zin = null;
				try {

					zin = new ZipInputStream(new FileInputStream(tempFileZip));
					ZipEntry ze = null;
					// Only the first non-directory entry named exactly tracks.xml is extracted;
					// other entries are skipped, and if none matches no XML file is written.
					while ((ze = zin.getNextEntry()) != null) {
						if ("tracks.xml".equals(ze.getName()) && !ze.isDirectory()) {
							FileOutputStream fout = new FileOutputStream(tempFile);
							try {
								SDCardUtils.copyFile(zin, fout);
								zin.closeEntry();
							} finally {
								fout.close();
							}
							break;
						}
					}

				} catch (IOException e) {
					Timber.e(e, "track extraction failed");
				} finally {
					if (zin != null) {
						try { zin.close(); } catch (Exception ex) { }
					}
				}

				// The parse runs only if extraction produced the file; the zip copy is deleted
				// only inside this branch.
				if (tempFile.exists()) {
					TracksPullParser pullParser = new TracksPullParser(tempFile);
					try {
						pullParser.doTheJob();
					} catch (Exception e) {
						// Tracks saved before the exception stay in the store, because each is
						// saved when its content element closes; the finally block still removes
						// both temp files.
						return;	
					} finally {
						try {
							tempFile.delete(); // delete trash :)
							tempFileZip.delete();
						} catch (Exception ex) {}
					}
				}
			}
		}
	}
	
	private void report(String msg) {
		report(msg, false);
	}
	
	/**
	 * Every progress message carries the completed flag, which is true only on the final message.
	 */
	private void report(String msg, boolean finishFlag) {
		LocalBroadcastManager.getInstance(InitService.this).sendBroadcast(
				new Intent(INIT_MESSAGE)
				.putExtra(EXTRA_MESSAGE, msg)
				.putExtra(EXTRA_COMPLETED, finishFlag));
	}
	
	public static boolean isInitCompleted() {
		return initCompleted;
	}
	
	/**
	 * A single forward pass over the XML: it tracks whether the parser is inside an entry and
	 * holds the builder for the current content element.
	 */
	private class TracksPullParser {
		
		final File xmlInput;
		private boolean isInTheEntry = false;
		private RMRaceTrackBuilder raceTrackBuilder;

		TracksPullParser(File xmlInput) {
			this.xmlInput = xmlInput;
		}
		
		void doTheJob() throws IOException, XmlPullParserException {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			FileInputStream fin = new FileInputStream(xmlInput);
			try {
			xpp.setInput(fin, "UTF-8");
			
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_DOCUMENT) {

				} else if(eventType == XmlPullParser.START_TAG) {
					
					if ("entry".equals(xpp.getName()))
						isInTheEntry = true;
					
					// A builder is only created for content inside an entry; a new content start
					// drops any unfinished builder.
					if ("content".equals(xpp.getName()) && isInTheEntry)
						raceTrackBuilder = new RMRaceTrackBuilder();
					
					// Each start tag seen while a builder exists becomes the current tag, so text
					// goes to the field of the most recently opened tag.
					if (raceTrackBuilder != null)
						raceTrackBuilder.setCurrentTag(xpp.getName());

					
				} else if (eventType == XmlPullParser.END_TAG) {
					
					// Closing content saves and clears the builder, so text after it is ignored
					// until the next content starts.
					if ("content".equals(xpp.getName()) && raceTrackBuilder != null) {
						raceTrackBuilder.buildAndSave();
						raceTrackBuilder = null;
					}
					
					if ("entry".equals(xpp.getName()))
						isInTheEntry = false;
					
				} else if (eventType == XmlPullParser.TEXT) {
					
					if (raceTrackBuilder != null)
						raceTrackBuilder.processCurrentTag(xpp.getText());
					
				}
				eventType = xpp.next();
			}
			} finally {
				fin.close();
			}
		}
		
	}

	private class RMRaceTrackBuilder {

		@SuppressLint("SimpleDateFormat")
		private DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss");

		String currentTag;

		String address;
		String createdBy;
		Date createdOn;
		String desc;
		String device;
		double distance;
		double maxAltitude;
		double minAltitude;
		String name;
		double startLatitude;
		double startLongitude; 
		String state;
		String country;
		double finishLatitude;
		double finishLongitude;
		double heading;
		Date lastUpdatedOn;
		String ownerOrganizationID;
		String gpsFileUrl;
		String updatedBy;

		String raceTrackId;
		int typeId;
		int status;
		int configurationID;

		void setCurrentTag(String currentTag) {
			this.currentTag = currentTag;
		}

		private Date parseDate(String text) {
			try {
				return df.parse(text);
			} catch (Exception ex) {}

			return null;
		}

		/**
		 * Bad or missing numbers become 0; for example "abc" gives 0, which still passes the
		 * non-negative checks in buildAndSave.
		 */
		private int parseInt(String text) {
			try {
				return Integer.valueOf(text);
			} catch (Exception ex) {}
			return 0;
		}
		
		double parseDouble(String text) {
			try {
				return Double.valueOf(text);
			} catch (Exception ex) {}
			return 0.0;
		}
		
		/**
		 * Tags not listed are ignored, and a later text event for the same tag overwrites the
		 * earlier value.
		 */
		void processCurrentTag(String value) {
			if ("RaceTrackID".equals(currentTag))
				raceTrackId = value;
			else if ("TypeID".equals(currentTag))
				typeId = parseInt(value);
			else if ("Status".equals(currentTag))
				status = parseInt(value);
			else if ("Name".equals(currentTag))
				name = value;
			else if ("Desc".equals(currentTag))
				desc = value;
			else if ("Device".equals(currentTag))
				device = value;
			else if ("StartLatitude".equals(currentTag))
				startLatitude = parseDouble(value);
			else if ("StartLongitude".equals(currentTag))
				startLongitude = parseDouble(value); 
			else if ("Distance".equals(currentTag))
				distance = parseDouble(value);
			else if ("MinAltitude".equals(currentTag))
				minAltitude = parseDouble(value);
			else if ("MaxAltitude".equals(currentTag))
				maxAltitude = parseDouble(value);
			else if ("CreatedBy".equals(currentTag))
				createdBy = value;
			else if ("CreatedOn".equals(currentTag))
				createdOn = parseDate(value);
			else if ("LastUpdatedOn".equals(currentTag))
				lastUpdatedOn = parseDate(value);
			else if ("Address".equals(currentTag))
				address = value;
			else if ("State".equals(currentTag))
				state = value;
			else if ("Country".equals(currentTag))
				country = value;
			else if ("FinishLatitude".equals(currentTag))
				finishLatitude = parseDouble(value);
			else if ("FinishLongitude".equals(currentTag))
				finishLongitude = parseDouble(value);
			else if ("Heading".equals(currentTag))
				heading = parseDouble(value);
			else if ("OwnerOrganizationID".equals(currentTag))
				ownerOrganizationID = value; 
			else if ("GPSFileUrl".equals(currentTag))
				gpsFileUrl = value;
			else if ("UpdatedBy".equals(currentTag))
				updatedBy = value;
			else if ("ConfigurationID".equals(currentTag))
				configurationID = parseInt(value);
		}

		/**
		 * The -1 values let buildAndSave tell missing integer fields from parsed ones; 0.0
		 * coordinates also mean missing.
		 */
		public RMRaceTrackBuilder() {
			typeId = -1;
			status = -1;
			startLatitude = 0.0;
			startLongitude = 0.0; 
			configurationID = -1;
		}

		void buildAndSave() {
			// Incomplete tracks are skipped silently; for example a track whose StartLatitude is 0
			// or missing is never saved.
			if (TextUtils.isEmpty(name) || TextUtils.isEmpty(raceTrackId) ||
					configurationID < 0 || status < 0 || typeId < 0 ||
					startLatitude == 0 || startLongitude == 0)
				return;

			RM_RaceTrack track = RM_RaceTrack.createEmpty();
			track.setAddress(address);
			track.setConfigurationID(configurationID);
			track.setCountry(country);
			track.setCreatedBy(createdBy);
			track.setCreatedOn(createdOn);
			track.setDesc(desc);
			track.setDevice(device);
			track.setDistance(distance);
			track.setFinishLatitude(finishLatitude);
			track.setFinishLongitude(finishLongitude);
			track.setHeading(heading);
			track.setMaxAltitude(maxAltitude);
			track.setMinAltitude(minAltitude);
			track.setName(name);
			track.setRaceTrackID(raceTrackId);
			track.setStartLatitude(startLatitude);
			track.setStartLongitude(startLongitude);
			track.setState(state);
			track.setStatus(status);
			track.setTypeID(typeId);
			track.setUpdatedBy(updatedBy);
			track.setUpdatedOn(lastUpdatedOn);

			// Each track is written on its own, so tracks written before a later failure remain in
			// the store.
			LocalDataAccess.update(track);
		}

	}
	
}
