/*
 * Polls the camera's gpControl HTTP status endpoint on a single background thread and copies the
 * JSON reply's state, status and settings into a GoProCamera, collecting which CameraFields
 * changed so observers are notified once per poll. onStartStatus creates the executor and
 * schedules a StatusPoller at once; each poll reschedules itself after pollIntervalMs, which the
 * camera's own reply can change, until onStopStatus or finish shuts the executor down. Counters
 * kept across polls turn three consecutive timeouts into a camera-off event and limit how long an
 * initializing camera blocks preview. When the network monitor asks for it, a broadcast receiver
 * also pushes Wi-Fi signal level changes to the same camera.
 */
package com.torterex.wsdk.domain.camera.network.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Pair;

import com.torterex.common.GPCommon;
import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.CameraStatusIds;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.IDisconnectionMonitor;
import com.torterex.wsdk.domain.camera.IHttpClient;
import com.torterex.wsdk.domain.camera.constants.CameraFields;
import com.torterex.wsdk.domain.camera.constants.CameraFwupdateOtaStatus;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.constants.SdCardStatus;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.operation.internal.BlePairStatus;
import com.torterex.wsdk.domain.camera.operation.internal.BlePairStatusCommand;
import com.torterex.wsdk.domain.camera.status.StatusUpdaterManager;
import com.torterex.wsdk.domain.contract.IAction;
import com.torterex.wsdk.domain.contract.ICameraNetworkMonitor;

import java.net.SocketTimeoutException;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Polls the camera's gpControl status over HTTP and notifies observers of changes.
 */
public class GpControlHttpStatusUpdater extends StatusUpdaterBase {

	public static final String TAG = GpControlHttpStatusUpdater.class.getSimpleName();
	
	private static final String SHUTDOWN_PENDING_KEY = "shutdown_pending";
	private static final String STATUS_KEY = "status";
	private static final String SETTINGS_KEY = "settings";
	private static final String STATE_KEY = "state";
	/**
	 * Number of consecutive connection or socket timeouts after which the camera is marked off,
	 * provided the current network is a camera.
	 */
	private static final int MAX_FAILED_POLLS = 3;
	/**
	 * Number of consecutive polls reporting the initializing flag after which preview is marked
	 * supported even while the camera is busy.
	 */
	private static final int MAX_BUSY_POLLS = 3;
	
	private final String statusUrl;
	/**
	 * Last date string seen in the status reply; camera time is parsed and BatteryLevelsAndTime is
	 * notified only when a new reply carries a different string.
	 */
	private String lastDateString = "%00%00%00%00%00%00";
	/**
	 * Counts consecutive poll timeouts; atomic because it is updated from the poll thread.
	 */
	private final AtomicInteger failureCount = new AtomicInteger(0);
	/**
	 * Counts consecutive polls in which the initializing flag is set; reset to 0 as soon as it
	 * clears.
	 */
	private final AtomicInteger busyCount = new AtomicInteger(0);
	/**
	 * Null while stopped; onStartStatus must create it before scheduling and onStopStatus clears
	 * it.
	 */
	private ScheduledExecutorService executor;
	private final IHttpClient httpClient;
	private final ICameraNetworkMonitor networkMonitor;
	private final String baseUrl;
	/**
	 * Delay before the next poll, overwritten by the camera's next-poll status. Until a reply sets
	 * it, it stays 0, so the next poll is scheduled with no delay.
	 */
	private volatile int pollIntervalMs;
	/**
	 * Last main mode value from the status reply, kept across polls so a sub-mode key can be
	 * resolved against it.
	 */
	private int modeValue;
	/**
	 * Replaced on every start; onStopStatus unregisters the current instance.
	 */
	private WifiSignalReceiver wifiReceiver;
	
	GpControlHttpStatusUpdater(Context context, IDisconnectionMonitor monitor, ICameraNetworkMonitor cameraNetworkDetector, 
            String gpcontrolUrl, IHttpClient httpClient) {
	    
	    super(context, monitor, GpNetworkType.WIFI);
        // Builds the gpControl base on port 8080 of the given host; the status URL below appends
        // "/status" to it.
        this.baseUrl = "http://" + gpcontrolUrl + ":8080/gp/gpControl";
    	this.statusUrl = baseUrl + "/status";
    	this.httpClient = httpClient;
    	this.networkMonitor = cameraNetworkDetector;
    }	

	@Override
    public boolean supportsStatus(int statusId) {
	    // Only the standard poll and the sensor pair state are served by this updater; every other
	    // id returns false.
	    switch (statusId) {
        case StatusUpdaterManager.STANDARD:
        case StatusUpdaterManager.SENSOR_PAIR_STATE:
            return true;
        }
        return false;
    }

	@Override
    protected void onStartStatus(GoProCamera camera) {
	    // ensureExecutor creates the executor only when none exists. It must run
	    // before schedule, because onStopStatus leaves executor null.
	    ensureExecutor();
	    // A zero delay runs the first poll at once; StatusPoller.run chains every later poll.
	    executor.schedule(new StatusPoller(camera), 0, TimeUnit.MILLISECONDS);   // Fire immediately
        wifiReceiver = new WifiSignalReceiver(camera);
        if (networkMonitor.shouldMonitorWifiStrength()) {
            // For this sticky broadcast registerReceiver returns the last RSSI intent, or null if
            // none was sent, which seeds the level before any new broadcast arrives.
            Intent intent = getContext().registerReceiver(wifiReceiver, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
            
            // Notify observers
            wifiReceiver.updateWifiLevel(intent);         
        }
    }

	@Override
    protected void onStopStatus() {	    
	    // Uses the same condition as registration so only a registered receiver is removed.
	    if (networkMonitor.shouldMonitorWifiStrength()) {
            GPCommon.safeUnregisterReceiver(getContext(), wifiReceiver);
        }
	    
		if (executor != null) {
			Log.i(TAG , "shutdown polling");
			// shutdownNow interrupts a running poll and stops run() from rescheduling. Setting the
			// field to null makes the next start build a fresh executor.
			executor.shutdownNow();
			executor = null;
		} 
    }
	
	@Override
	public void finish() {
		// Finishing stops both polling and Wi-Fi monitoring through the same path as a normal
		// stop.
		onStopStatus();
	}

	/**
	 * Delegates to GpControlHttpCommandSender so the mode and sub-mode values map to CameraModes
	 * the same way commands use.
	 */
	private CameraModes resolveMode(int modeValue, int subValue) {
		return GpControlHttpCommandSender.getMode(modeValue, subValue);
	}

	/**
	 * Runs one poll on the poll thread: a GET of the status URL, then field-by-field comparison
	 * against the camera. Each setter is called only when the value differs, and the matching
	 * CameraFields entry is added, so observers hear only about changes.
	 */
	private void startMonitoring(GoProCamera camera) {
		EnumSet<CameraFields> notifications = EnumSet.noneOf(CameraFields.class);
		Pair response = null;
		try {
			// Fetch the camera status
			response = httpClient.sendGETHttpResponse(statusUrl, IHttpClient.DEFAULT_TIMEOUT);

			// Reaching this point means the GET returned, so the readiness and power flags are
			// forced on; a timeout skips all of this and jumps to handleConnectionTimeout.
			if (!camera.isCameraReady()) {
				camera.setCameraReady(true);
				notifications.add(CameraFields.CameraReady);
			}  
			
			if (!camera.isBOSSReady()) {
				camera.setBOSSReady(true);
				notifications.add(CameraFields.CameraReady);
			}  

			if (!camera.isCameraAttached()) {
                camera.setCameraAttached(true);
                notifications.add(CameraFields.CameraPower);
            }
            
            // Every successful GET resets failureCount, so only consecutive timeouts add up.
            failureCount.set(0);
            if (!camera.isCameraOn()) {
                camera.setCameraOn(true);
                notifications.add(CameraFields.CameraPower);
            }  
			
			// Preview flags are set without adding any notification.
			if (!camera.isPreviewAvailable()) {
			    camera.setBooleanSetting("is_preview_available", true);
			}
			
			if (!camera.isPreviewOn()) {
                camera.setBooleanSetting("is_preview_active", true);
            }
			
			if (camera.isLoopingOn()) {
			    camera.setIsLoopingOn(false);
			    notifications.add(CameraFields.GeneralExtended);
			}
			
			ArrayMap<String, Number> pairs = new ArrayMap<String, Number>();
			// The response body bytes are decoded into a JSONObject; a malformed body throws and
			// is logged by the generic catch below, after failureCount has already been reset.
			final JSONObject root = new JSONObject(new String((byte[]) response.first));
			
			// A pending shutdown means the camera is going off
            JSONObject state = root.optJSONObject(STATE_KEY);
            // Checked after the flags above, so a pending shutdown overrides the setCameraOn(true)
            // made earlier in this same poll.
            if (state != null) {
                if (state.optBoolean(SHUTDOWN_PENDING_KEY)) {
                    camera.setCameraOn(false);
                    notifications.add(CameraFields.CameraPower);
                }
            }

			// Handle root 'status'
			JSONObject status = root.optJSONObject(STATUS_KEY);
            if (status == null) {
            	android.util.Log.v(TAG, "gpControl couldn't find status");
            } else {
    			JSONArray names = status.names();
    			int count = names.length();
    			// Set by any change that should refresh the General views; turned into
    			// notifications once after the loop.
    			boolean generalInvalidated = false;
    			for (int i = 0; i < count; i++) {
    				String key = names.getString(i);
    				// The date key holds a string, not a number, so it is read with optString
    				// before the integer path below.
    				if (CameraStatusIds.SETUP_DATE_TIME.equals(key)) {
    					String dateString = status.optString(key);
    					if (!TextUtils.equals(lastDateString, dateString)) {
							lastDateString = dateString;
                            camera.setCameraTime(parseCameraTime(dateString));
    						notifications.add(CameraFields.BatteryLevelsAndTime);
    					}
    				} else {
    					// Missing or non-numeric values read as 0, so a flag key with a bad value
    					// counts as off.
    					int value = status.optInt(key, 0);
    					if (CameraStatusIds.SYSTEM_SYSTEM_BUSY.equals(key)) {
    						// Flags arrive as integers; any value above 0 is treated as true.
    						boolean newValue = (value > 0);
                            if (camera.isCameraBusy() != newValue) {
                                camera.setCameraBusy(newValue);
                                generalInvalidated = true;
                            }
    					} else if (CameraStatusIds.SYSTEM_ENCODING_ACTIVE.equals(key)) {
    						boolean newValue = (value > 0);
                            if (camera.isShutterOn() != newValue) {
                                camera.setShutterOn(newValue);
                                generalInvalidated = true;
                            }
    					} else if (CameraStatusIds.APP_MODE.equals(key)) {
							// Keys are handled in the order names() lists them. When the main mode
							// changes, the camera's current mode supplies the sub-mode, and a
							// sub-mode key later in the same reply refines it against the new
							// modeValue.
							if (modeValue != value) {
								modeValue = value;
								CameraModes newMode = resolveMode(modeValue, GpControlHttpCommandSender.getModeValue(camera.getMode()));
								camera.setMode(newMode);
								notifications.add(CameraFields.Mode);
								generalInvalidated = true;
							}
    					} else if (CameraStatusIds.APP_SUB_MODE.equals(key)) {
    						// Resolved against the modeValue stored from this or an earlier reply,
    						// so the sub-mode alone can change the camera mode.
    						CameraModes newMode = resolveMode(modeValue, value);
    						if (camera.getMode() != newMode) {
    							camera.setMode(newMode);
    							notifications.add(CameraFields.Mode);
    						}
    					} else if (CameraStatusIds.SYSTEM_INTERNAL_BATTERY_LEVEL.equals(key)) {
							// Besides the camera field, the battery level is also written into the
							// settings store under its own id.
							if (camera.getCameraBatteryLevelRaw() != value) {
								camera.setCameraBatteryLevel(value);
                                camera.updateSettingValue("GPCAMERA_BATTERY_LEVEL_ID", value);
								notifications.add(CameraFields.BatteryLevelsAndTime);
							}
    					} else if (CameraStatusIds.STORAGE_NUM_TOTAL_PHOTOS.equals(key)) {
    					    // Counts are read as long so large card totals are not cut to int.
    					    long longValue = status.optLong(key, 0L);
    					    if (camera.getPhotosOnCard() != longValue) {
    					        camera.setPhotosOnCard(longValue);
    					        generalInvalidated = true;
    					    }
    					} else if (CameraStatusIds.STORAGE_NUM_TOTAL_VIDEOS.equals(key)) {
                            long longValue = status.optLong(key, 0L);
                            if (camera.getVideoOnCard() != longValue) {
                                camera.setVideoOnCard(longValue);
                                generalInvalidated = true;
                            }
                        } else if (CameraStatusIds.STORAGE_REMAINING_PHOTOS.equals(key)) {
                            long longValue = status.optLong(key, 0L);
                            if (camera.getPhotosAvailable() != longValue) {
                                camera.setPhotosAvailable(longValue);
                                generalInvalidated = true;
                            }
                        } else if (CameraStatusIds.STORAGE_REMAINING_VIDEO_TIME.equals(key)) {
                            // Convert to minutes
                            long longValue = status.optLong(key, 0L) / 60L;
                            // Integer division drops the remainder, so 185 seconds gives 3
                            // minutes.
                            if (camera.getVideoAvailable() != longValue) {
                                camera.setVideoAvailable(longValue);
                                generalInvalidated = true;
                            }
                        } else if (CameraStatusIds.VIDEO_VIDEO_PROTUNE_DEFAULT.equals(key)) {
                            boolean newValue = (value > 0);
                            if (camera.isProtuneDefaultVideo() != newValue) {
                                camera.setIsProtuneDefaultVideo(newValue);
                                generalInvalidated = true;
                            }
                        } else if (CameraStatusIds.VIDEO_VIDEO_PROGRESS_COUNTER.equals(key)) {
                            long longValue = status.optLong(key, 0L);
                            if (camera.getPlayBackPosition() != (int) longValue) {
                                camera.setPlayBackPosition(longValue);
                                generalInvalidated = true;
                            }
                        } else if (CameraStatusIds.PHOTO_PHOTO_PROTUNE_DEFAULT.equals(key)) {
                            boolean newValue = (value > 0);
                            if (camera.isProtuneDefaultPhoto() != newValue) {
                                camera.setIsProtuneDefaultPhoto(newValue);
                                generalInvalidated = true;
                            }
                        } else if (CameraStatusIds.MULTI_SHOT_MULTI_SHOT_PROTUNE_DEFAULT.equals(key)) {
                            boolean newValue = (value > 0);
                            if (camera.isProtuneDefaultMultishot() != newValue) {
                                camera.setIsProtuneDefaultMultishot(newValue);
                                generalInvalidated = true;
                            }
                        } else if (CameraStatusIds.MULTI_SHOT_MULTI_SHOT_COUNT_DOWN.equals(key)) {
                            long longValue = status.optLong(key, 0L);
                            if (camera.getMultiShotCountdown() != (int) longValue) {
                                camera.setMultiShotCountdown(longValue);
                                generalInvalidated = true;
                            }
                        } else if (CameraStatusIds.SYSTEM_CAMERA_LOCATE_ACTIVE.equals(key)) {
                            boolean newValue = (value > 0);
                            if (camera.isLocateOn() != newValue) {
                                camera.setLocateOn(newValue);
                                generalInvalidated = true;
                            }
                        } else if ("55".equals(key)) {
                            boolean newValue = (value > 0);
                        	// updateBusyState also reads camera.isCameraBusy(), which holds the
                        	// busy flag from an earlier key of this reply or from a previous poll.
                        	if (updateBusyState(camera, notifications, newValue)) {
                        		generalInvalidated = true;
                        	}
						} else if (CameraStatusIds.STORAGE_SD_STATUS.equals(key)) {
							// SD flags are exclusive: each non-OK case clears all four before
							// setting its own, and only a change from the previous state
							// invalidates General.
							SdCardStatus sdStatus = SdCardStatus.fromValue(value);
							switch (sdStatus) {
							case Busy:
								if (!camera.isSdBusy()) {
									clearSdStatus(camera);
									camera.setSdBusy(true);
									generalInvalidated = true;
								}
								break;
							case Error:
								if (!camera.isSdError()) {
									clearSdStatus(camera);
									camera.setSdError(true);
									generalInvalidated = true;
								}
								break;
							case Full:
								if (!camera.isSdFull()) {
									clearSdStatus(camera);
									camera.setSdFull(true);
									generalInvalidated = true;
								}
								break;
							case Missing:
								if (!camera.isSdMissing()) {
									clearSdStatus(camera);
									camera.setSdMissing(true);
									generalInvalidated = true;
								}
								break;
							case OK:
								// OK clears every SD flag without raising a notification, even if
								// one was set.
								clearSdStatus(camera);
								break;
							}
						} else if (CameraStatusIds.FWUPDATE_OTA_STATUS.equals(key)) {
							// Only the downloading status turns OTA mode on; any other value turns
							// it off.
							boolean isDownloading = (value == CameraFwupdateOtaStatus.SMARTY_DOWNLOADING.value());
							if (camera.isInOtaMode() != isDownloading) {
								camera.setIsInOtaMode(isDownloading);
								generalInvalidated = true;
							}
						} else if (CameraStatusIds.FWUPDATE_DOWNLOAD_CANCEL_REQUEST_PENDING.equals(key)) {
                            // Sent on every poll while the camera keeps the request pending, not
                            // only when it first appears.
                            if (value > 0) {
								notifications.add(CameraFields.OtaCancelled);
							}
						} else if (CameraStatusIds.SYSTEM_NEXT_POLL_MS.equals(key)) {
							// Takes effect when StatusPoller.run reschedules after this poll; a
							// non-positive value makes the next poll run at once.
							pollIntervalMs = value;
						} else if (CameraStatusIds.STORAGE_NUM_HILIGHTS.equals(key)) {
                            if (camera.getHiLightCount()!=value) {
                                camera.setHiLightCount(value);
                                generalInvalidated = true;
                            }

                        } else if (CameraStatusIds.SYSTEM_ANALYTICS_READY.equals(key)) {
                            // The setter's return value is used as the changed flag, so
                            // ServiceStatusUpdated is sent only on a change.
                            if(camera.setAnalyticsReady(value)) {
                                notifications.add(CameraFields.ServiceStatusUpdated);
                            }
                        } else if (CameraStatusIds.SYSTEM_ANALYTICS_SIZE.equals(key)) {
                            // status 62 is ignored
                        } else if (CameraStatusIds.WIRELESS_PAIR_STATUS_STATE.equals(key)) {
                            if (camera.setWirelessPairStatusState(value)) {
                                generalInvalidated = true;
                            }
                        } else if (CameraStatusIds.WIRELESS_PAIR_STATUS_TYPE.equals(key)) {
                            if (camera.setWirelessPairStatusType(value)) {
                                generalInvalidated = true;
                            }
                        } else {
	    				    // Status keys without a branch above are handed to updateSettings
	    				    // together with the settings block.
	    				    pairs.put(key, value);
	    				}
    				}
				}
    			// Both General entries are added together so either view refreshes on any tracked
    			// status change.
    			if (generalInvalidated) {
    				notifications.add(CameraFields.General);
    				notifications.add(CameraFields.GeneralExtended);
    			}
            }

   			// Handle root 'settings'
   			JSONObject settings = root.optJSONObject(SETTINGS_KEY);
   			if (settings == null) {
   				android.util.Log.v(TAG, "gpControl couldn't find settings");
   			} else {
   				JSONArray names = settings.names();
   				int count = names.length();
   				for (int i = 0; i < count; i++) {
   					String key = names.getString(i);
   					// Settings are put after status keys, so a settings key with the same name
   					// replaces the status value in pairs.
   					pairs.put(key, settings.optInt(key, 0));
   				}
   			}
   			
  			// Apply the collected values to the camera settings
			if (camera.updateSettings(pairs, notifications)) {
				notifications.add(CameraFields.General);
				notifications.add(CameraFields.GeneralExtended);
			}
		} catch (SocketTimeoutException ex) {
			handleConnectionTimeout(camera);
		} catch (ConnectTimeoutException ex) {
			handleConnectionTimeout(camera);
		} catch (Exception ex) {
			// Any other failure, including JSON errors, is logged and neither resets nor
			// increments failureCount.
			android.util.Log.v(TAG, "gpControl status failed, " + ex.getMessage());
		} finally {
			// Runs even after an exception, so changes recorded before the failure still reach
			// observers.
			if (notifications.size() > 0) {
    			camera.notifyObservers(notifications);
    		}
		}
	}
	
	// Returns null unless the string has seven fields; malformed hex fields throw
	static Date parseCameraTime(String dateString) {
		Date ans = null;
		String[] dateFields = TextUtils.split(dateString, "%");
        // Expect date string with seven fields
        // note on split behavior %12, returns an array with 3 elements (example), 1st element being an empty string
        if (dateFields != null && dateFields.length == 7) {
        	Calendar calendar = Calendar.getInstance();
    		// Each field is hexadecimal, so the field 1e becomes 30; the year field is an offset
    		// added to 2000.
    		calendar.set(Calendar.YEAR, Integer.parseInt(dateFields[1], 16) + 2000);
    		// Calendar months count from 0, so the camera's month value is reduced by one.
    		calendar.set(Calendar.MONTH, Integer.parseInt(dateFields[2], 16) - 1);
    		calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateFields[3], 16));
    		calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dateFields[4], 16));
    		calendar.set(Calendar.MINUTE, Integer.parseInt(dateFields[5], 16));
    		calendar.set(Calendar.SECOND, Integer.parseInt(dateFields[6], 16));
    		// Milliseconds are never set, so they keep the value Calendar.getInstance() read from
    		// the current time.
    		ans = calendar.getTime();
        }
        return ans;
	}

	/**
	 * Sends a BLE pair status command through the camera and, only on success, stores the reported
	 * state and notifies ServiceStatusUpdated.
	 */
	private void refreshPairStatus(GoProCamera camera) {
		CameraCommandResult commandResult = null;

		commandResult = camera.process(new BlePairStatusCommand());
				
		if (commandResult.isSuccess()) {
			camera.setSensorPairingState(((BlePairStatus)commandResult.getData()).getState());
			camera.notifyObservers(EnumSet.of(CameraFields.ServiceStatusUpdated));
		}
	}

	/**
	 * Called for each poll timeout; the camera is marked off only after MAX_FAILED_POLLS
	 * consecutive timeouts while the current network is a camera, and only if it was on.
	 */
	private void handleConnectionTimeout(GoProCamera camera) {
		// Increment the failure count and mark the camera off once it hits the max
		if (failureCount.incrementAndGet() >= MAX_FAILED_POLLS && networkMonitor.isCurrentNetworkACamera()) {
			EnumSet<CameraFields> notifications = EnumSet.noneOf(CameraFields.class);
			if (camera.isCameraOn()) {
				camera.setCameraOn(false);
				notifications.add(CameraFields.CameraPower);
			}
			if (notifications.size() > 0) {
				camera.notifyObservers(EnumSet.of(CameraFields.CameraPower));
			}
		}
	}
	
	/**
	 * Handles the initializing flag. When it clears, busyCount resets and preview is marked
	 * unsupported. While it is set, preview becomes supported once the camera is not busy or the
	 * flag has held for MAX_BUSY_POLLS polls.
	 */
	private boolean updateBusyState(GoProCamera camera, EnumSet<CameraFields> notifications, boolean isInitializing) {
		boolean invalidateGeneral = false;
		if (!isInitializing) {
			busyCount.set(0);	// clear count
			invalidateGeneral = updatePreviewSupported(camera, notifications, false);
		} else  {
			// Example: with the camera busy, the first two flagged polls give counts 1 and 2 and
			// preview stays unsupported; the third gives 3, so preview becomes supported.
			boolean isTimeout = (busyCount.incrementAndGet() >= MAX_BUSY_POLLS);
			// Preview is supported when the camera is not busy or initializing has lasted too many polls
			boolean isSupported = !camera.isCameraBusy() || isTimeout;
			invalidateGeneral = updatePreviewSupported(camera, notifications, isSupported);
		} 
		return invalidateGeneral;
	}
	
	/**
	 * Changes the preview flag only when it differs, adding CameraPower and returning true so the
	 * caller invalidates General.
	 */
	private boolean updatePreviewSupported(GoProCamera camera, EnumSet<CameraFields> notifications, boolean isSupported) {
		boolean invalidateGeneral = false;
		if (camera.isPreviewSupported() != isSupported) {
			camera.setPreviewSupported(isSupported);
			notifications.add(CameraFields.CameraPower);
			invalidateGeneral = true;
		}
		return invalidateGeneral;
	}

	private void ensureExecutor() {		
		// Create a new executor
		if (executor == null) {
			ThreadFactory factory = new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					// Names the polling thread so it can be identified in thread dumps and logs.
					return new Thread(r, "gp_status_poll");
				}
			};
			// A single thread means polls never overlap, so the counters and fields written during
			// a poll are touched by one poll at a time.
			executor = Executors.newSingleThreadScheduledExecutor(factory);
		}
	}

	/**
	 * Resets all four SD flags so the caller can set exactly one.
	 */
	private void clearSdStatus(GoProCamera camera) {
		camera.setSdFull(false);
		camera.setSdMissing(false);
		camera.setSdError(false);
		camera.setSdBusy(false);
	}

	/**
	 * One poll cycle, run on the executor and rescheduled by itself, dispatching work by the
	 * status ids observers asked for.
	 */
	private class StatusPoller implements Runnable {

		private final GoProCamera camera;
		private final Map<Integer, IAction<GoProCamera>> actions;
		/**
		 * Captures the executor current at construction. After onStopStatus shuts it down, this
		 * poller sees isShutdown and stops chaining, even after a later start creates a new
		 * executor.
		 */
		private final ScheduledExecutorService pollExecutor = executor;
		
		public StatusPoller(GoProCamera camera) {
			this.camera = camera;
			actions = new ArrayMap<Integer, IAction<GoProCamera>>();
	        // The STANDARD action runs the HTTP status poll for the poller's camera.
	        actions.put(StatusUpdaterManager.STANDARD, new IAction<GoProCamera>() {
	            @Override
	            public void execute(GoProCamera cam) {
	                poll(cam);
	            }
	            
	            public void poll(GoProCamera camera) {
	                startMonitoring(camera);
	            }
	        });
	        
	        actions.put(StatusUpdaterManager.SENSOR_PAIR_STATE, new IAction<GoProCamera>() {
                @Override
                public void execute(GoProCamera cam) {
                    skip(cam);
                }
                
                public void skip(GoProCamera camera) {
                }
            });
	    }
		
		@Override
		public void run() {
			try {
				// The observer list holds status ids; each id present selects the work done in
				// this cycle.
				List<Integer> states = observable.getObservers();
				
				if (states.contains(StatusUpdaterManager.STANDARD)) {
				    actions.get(StatusUpdaterManager.STANDARD).execute(camera);
				}
				
				if (states.contains(StatusUpdaterManager.SENSOR_PAIR_STATE)) {
				    refreshPairStatus(camera);
				}
				
				// Reschedule if not interrupted and the executor hasn't been shutdown
				if (!Thread.currentThread().isInterrupted() && 
					pollExecutor != null && 
					!pollExecutor.isShutdown()) {
					// Rescheduling with schedule instead of a fixed rate reads pollIntervalMs
					// afresh, so the camera's reported interval applies to the next poll.
					pollExecutor.schedule(this, pollIntervalMs, TimeUnit.MILLISECONDS);
				}
			} catch (Throwable ex) {
				// CatchThrowable because thread will die if not caught
				Log.e(TAG, "poll fail", ex);
			}
		}
	}
	
	/**
	 * Static, so it holds only the camera and no reference to the updater.
	 */
	private static class WifiSignalReceiver extends BroadcastReceiver {

		private final GoProCamera camera;
		
		public WifiSignalReceiver(GoProCamera camera) {
			this.camera = camera;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get the updated wifiLevel and notify observers
			updateWifiLevel(intent);
		}
		
		/**
		 * A null intent, as when no RSSI broadcast has been sent yet, leaves the level unchanged.
		 */
		private void updateWifiLevel(Intent intent) {
			if (intent != null) {
				int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
				// Maps the RSSI to one of five levels, 0 to 4; a missing extra reads as RSSI 0.
				int wifiLevel = WifiManager.calculateSignalLevel(rssi, 5);
				camera.setWifiLevel(wifiLevel);
				// Wifi level changes are reported under CameraPower.
				camera.notifyObservers(EnumSet.of(CameraFields.CameraPower));
			}			
		}	
	}
}
