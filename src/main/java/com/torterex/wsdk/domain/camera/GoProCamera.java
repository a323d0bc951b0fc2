/*
 * Represents one connected camera. It holds the settings, commands, modes and capabilities taken
 * from its definition, and the live status values that polling feeds in. Commands sent through
 * process are refused once finish has run, are then screened by a bouncer against the facade, and
 * only then go to the injected sender. updateSettings stores raw status values in
 * extendedSettings, copies changes into the matching setting objects, and re-applies the blacklist
 * filters and the visibility of the protune reset commands. Battery and Wi-Fi level state objects
 * send local broadcasts when a level crosses its threshold. Setting observers get their callbacks
 * posted to the main looper.
 */
package com.torterex.wsdk.domain.camera;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.CheckResult;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torterex.common.Log;
import com.torterex.common.SafeStateObservable;
import com.torterex.wsdk.domain.camera.connect.model.CameraDefinition;
import com.torterex.wsdk.domain.camera.constants.CameraFields;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.constants.CameraSettingEnum;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.operation.ICameraCommand;
import com.torterex.wsdk.domain.camera.operation.IpAddressLookupCommand;
import com.torterex.wsdk.domain.camera.operation.control.GpControlGateway;
import com.torterex.wsdk.domain.camera.operation.internal.BlePairStatus;
import com.torterex.wsdk.domain.camera.operation.media.GpMediaGateway;
import com.torterex.wsdk.domain.camera.operation.setting.GpSettingGateway;
import com.torterex.wsdk.domain.camera.operation.setup.GpSetupGateway;
import com.torterex.wsdk.domain.camera.operation.setup.model.CameraHardwareInfo;
import com.torterex.wsdk.domain.camera.sender.ICameraCommandSender;
import com.torterex.wsdk.domain.camera.setting.ISettingObserver;
import com.torterex.wsdk.domain.camera.setting.model.GoProSetting;
import com.torterex.wsdk.domain.camera.setting.model.GpCommand;
import com.torterex.wsdk.domain.camera.setting.model.SettingBlackList;
import com.torterex.wsdk.domain.camera.setting.model.SettingOption;
import com.torterex.wsdk.domain.camera.setting.model.SettingSection;
import com.torterex.wsdk.domain.camera.status.IStatusUpdater;
import com.torterex.wsdk.domain.camera.status.StatusUpdaterManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Equality and hashing rest only on the per-instance random guid, so two cameras built from the
 * same definition are never equal.
 */
public class GoProCamera extends SafeStateObservable<CameraObserver> implements ICameraCommandSender {
	public static final String TAG = GoProCamera.class.getSimpleName();

	/**
	 * Value nextPollMs holds until setNextPollMs replaces it.
	 */
	private static final int DEFAULT_NEXT_POLL_MS = 500;

	/**
	 * Built with this camera. getCameraBatteryLevel and the battery level states read levels
	 * through it rather than from cameraBatteryLevelRaw directly.
	 */
	private final CameraBatteryHelper			batteryMonitor;
	private final IStatusUpdater				statusUpdater;
    private final ICameraCommandSender 			commandSender;
    
    /**
     * Unmodifiable views of the definition's collections, so callers of the getters cannot add or
     * remove settings.
     */
    private final Collection<SettingSection>	settingSections;
    private final Collection<GoProSetting>		settingsFlatList;
    private final List<SettingBlackList>		settingBlackLists;
    private final Map<String, String>			commandUrls;
    /**
     * Copied from the definition in the constructor, so later changes to the definition's own set
     * do not affect this camera.
     */
    private final EnumSet<CameraModes>			cameraModes;
    /**
     * Package-private and not final, unlike the other definition-derived fields. The constructor
     * replaces this empty default with a copy of the definition's capabilities, and the
     * is...Supported queries test membership in it.
     */
    EnumSet<CameraCapability>					capabilities 	= EnumSet.noneOf(CameraCapability.class);
    /**
     * The definition's command map, used as is without a wrapper or copy. Keys are command ids as
     * looked up by findCommand.
     */
    private final Map<String,GpCommand>			commands;

	/**
	 * The volatile status fields make each single write visible to readers on other threads.
	 * Read-then-write sequences on them are not atomic.
	 */
	private volatile boolean 	finished 					= false, cameraBusy, shutterOn;
	private int 				httpPort 					= 80, rtspPort = 8554;
	private volatile CameraModes 			mode 			= CameraModes.Unknown;
	private volatile long		photosOnCard, photosAvailable, videoOnCard, videoAvailable, playbackPosition = 0, multiShotCountdown = 0;
	private volatile boolean 	sdError 					= false, sdMissing = false, sdFull = false, 
								sdBusy 						= false;
	private volatile boolean 	protuneDefaultVideo 		= false, protuneDefaultPhoto = false, protuneDefaultMultishot = false;
	private volatile int 		model;
	private volatile boolean 	locateOn 					= false, inOtaMode = false, loopingOn = false;
	private volatile boolean 	cameraOn 					= false, cameraAttached = false, cameraReady = false, bossReady = false,
								previewSupported			= true;
	private volatile int 		bacPacBatteryLevel 			= 0, wifiLevel = 0;
	/**
	 * Stays -1 until the first battery report reaches setCameraBatteryLevel.
	 */
	private volatile int		cameraBatteryLevelRaw		= -1, hiLightCount;
	private volatile int 		nextPollMs 					= DEFAULT_NEXT_POLL_MS;
	private volatile String 	cameraName;
	private volatile String 	cameraVersion 				= "", modelString = "";
	private volatile String 	cameraSerialNumber 			= "";
	/**
	 * Not volatile, unlike the neighbouring status fields. setAnalyticsReady compares against it
	 * and then writes it.
	 */
	private int 				analyticsReady				= 0;
	/**
	 * Both pairing fields start at -1 until a report arrives. Their setters return true only when
	 * the stored value actually changes.
	 */
	private volatile int 		wirelessPairStatusType 		= -1;
	private volatile int 		wirelessPairStatusState 	= -1;
	private volatile BlePairStatus.State 		sensorPairingState;
	private volatile Date 		cameraTime 					= new Date();
	private final Context 		appContext;
	private GpVersion 			cameraVersionObj;
	/**
	 * Default in microseconds. The getter and setter pair below exposes it, and nothing else in
	 * this class reads it.
	 */
	private long				previewStreamBufferingThresholdUs 	= 266664L;

	/**
	 * Each monitored level has a low and an okay state object, and the current-state field points
	 * at one of them. All three start in the okay state, so the first broadcast is sent only when
	 * a level first reads as low.
	 */
	private final LevelState	batteryLowState 			= new BatteryLowState();
	private final LevelState	batteryOkayState			= new BatteryOkayState();
	private LevelState 			batteryState				= batteryOkayState;
	private final LevelState	secondaryBatteryLowState 	= new SecondaryBatteryLowState();
	private final LevelState	secondaryBatteryOkayState	= new SecondaryBatteryOkayState();
	private LevelState 			secondaryBatteryState		= secondaryBatteryOkayState;
	private final LevelState	wifiLowState				= new WifiLowState();
	private final LevelState	wifiOkayState				= new WifiOkayState();
	private LevelState 			wifiState					= wifiOkayState;
	
	/**
	 * One guid per active startStatusUpdating caller. The standard status poll is unregistered
	 * only when this set becomes empty. The set is backed by a concurrent map, so starts and stops
	 * may come from different threads.
	 */
	private Set<String>		 	statusGuids				 	= Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	/**
	 * Raw status values keyed by status key. A missing key reads as -1 in the int and long getters
	 * and as off in isSettingOn.
	 */
	private Map<String, Number>	extendedSettings			= new ConcurrentHashMap<String, Number>();
	private final CameraFacade	facade;

	private final CommandBouncerDefault commandBouncer = new CommandBouncerDefault();

	/**
	 * One lookup command object is reused for every getIpAddress call.
	 */
	private final IpAddressLookupCommand ipAddressLookup = new IpAddressLookupCommand();
	/**
	 * Maps older setting keys to current ones. findSetting and several getters pass their keys
	 * through it, and a key with no entry maps to itself.
	 */
	private final Map<String, String> legacySettingMap;
	private final boolean defaultCredentials;
	private String wifiMacAddress;
	private String bacPacSsid;
	private String wiFiFwVersion;
	/**
	 * Random for each instance and never reassigned, so hashCode stays stable for the camera's
	 * lifetime.
	 */
	private final String guid = UUID.randomUUID().toString();

	private final GpControlGateway controlGateway;
	private final GpMediaGateway mediaGateway;
	private final GpSettingGateway settingGateway;
	private final GpSetupGateway setupGateway;
	
    /**
     * Fields are set in dependency order. setBacPacSSID must run before setName because the name
     * starts as the SSID. setCameraVersion also fills cameraVersionObj and modelString when the
     * version parses. The facade and the four gateways are built last and receive this, after
     * every definition-derived field is set.
     */
    public GoProCamera(Context appContext, ICameraCommandSender commandSender, IStatusUpdater statusUpdater, CameraDefinition cameraDef) {
    	// Keeping only the application context avoids holding a shorter-lived context, such as an
    	// Activity, for as long as the camera lives.
    	this.appContext = appContext.getApplicationContext(); 
        batteryMonitor = new CameraBatteryHelper(this);
    	this.statusUpdater = statusUpdater;
    	this.commandSender = commandSender;
    	settingSections = Collections.unmodifiableCollection(cameraDef.Settings.SettingSections);
    	settingsFlatList = Collections.unmodifiableCollection(cameraDef.Settings.SettingsFlatList);
    	settingBlackLists = Collections.unmodifiableList(cameraDef.Settings.Filters);
    	commandUrls = Collections.unmodifiableMap(cameraDef.getCommandMap());
    	cameraModes = EnumSet.copyOf(cameraDef.getModes());
    	capabilities = EnumSet.copyOf(cameraDef.getCapabilities());
    	commands = cameraDef.Settings.Commands;
    	CameraHardwareInfo hwInfo = cameraDef.getCameraInfo();
		defaultCredentials = hwInfo.isDefaultCredentials();
		setWifiMacAddress(hwInfo.getWifiMacAddress());
		setCameraVersion(hwInfo.getFirmwareVersion());
		setCameraSerialNumber(hwInfo.getSerial());
		setBacPacSSID(hwInfo.getSsid());
		setName(getBacPacSSID());
		setModel(hwInfo.getModelNumber());
		setWiFiFwVersion(hwInfo.getWifiFirmwareVersion());
		// When the definition has no legacy map, an empty map is used, so mapLegacyKey can look up
		// keys without a null check.
		if (cameraDef.getLegacySettingMap() != null) {
			legacySettingMap = cameraDef.getLegacySettingMap();
		} else {
			legacySettingMap = new ArrayMap<String, String>();
		}
    	facade = new CameraFacade(this.appContext, this);
    	controlGateway = new GpControlGateway(this);
    	mediaGateway = new GpMediaGateway(this);
    	settingGateway = new GpSettingGateway(this);
    	setupGateway = new GpSetupGateway(this);
    }

    /**
     * Registers the observer and then sends it a one-off snapshot on a background thread, not on
     * the caller's thread. The snapshot covers battery and time, mode, general, extended and power
     * fields, plus CameraReady only if the camera is ready when the task runs.
     */
    @Override
	public void registerObserver(final CameraObserver observer) {
		super.registerObserver(observer);
		
		ExecutorService pool = Executors.newCachedThreadPool();
		pool.submit(new Runnable() {
			@Override
			public void run() {
				EnumSet<CameraFields> sets = EnumSet.of(CameraFields.BatteryLevelsAndTime, CameraFields.Mode, CameraFields.General, CameraFields.GeneralExtended, CameraFields.CameraPower);
				if(isCameraReady()) {
					sets.add(CameraFields.CameraReady);
				}
				observer.onDataChanged(sets);
			}				
		});
		// shutdown stops the pool from taking new tasks but lets the submitted snapshot task run
		// to completion.
		pool.shutdown();
	}

	@Override
	public void unregisterObserver(CameraObserver observer) {
		super.unregisterObserver(observer);
	}

	@Override
	public <T> CameraCommandResult<T> process(ICameraCommand<T> command) {
		CameraCommandResult<T> result;
		if (finished) {
			result = new CameraCommandResult<>("Already called #finish on this GoProCamera. Can't send commands from a finished GoProCamera.");
		} else {

			// The bouncer judges the command key against the facade's view of the camera state. A
			// bounced command is only logged and never reaches the sender.
			CommandBouncerDefault.BouncerResult bouncerResult = commandBouncer.analyze(command.getCommandKey(), facade);
			if (bouncerResult.IsBounced) {
				Log.i(TAG, "Command not sent, reason: " + bouncerResult.Message);
				result = new CameraCommandResult<T>(bouncerResult.Message);

			} else {
				result = commandSender.process(command);
			}
		}
    	return result;
    }

	/**
	 * Each call adds a fresh guid and asks the updater to register the standard status. For
	 * example, if two callers start, they hold two guids. Stopping the first leaves one guid, so
	 * polling continues. Stopping the second empties the set and unregisters the poll.
	 */
	@CheckResult(suggest="save result to pass to #stopStatusUpdating")
    public String startStatusUpdating() {
    	String statusGuid = UUID.randomUUID().toString();
    	Log.d(TAG, "start polling guid, " + statusGuid);
    	statusGuids.add(statusGuid);
    	statusUpdater.registerStatus(StatusUpdaterManager.STANDARD, this);
    	return statusGuid;
    }

    public void stopStatusUpdating(String statusGuid) {
    	Log.i(TAG, "stop polling guid, " + statusGuid);
		// A null or empty guid is ignored. An unknown guid removes nothing, but it still
		// unregisters the poll if the set is already empty.
		if(!TextUtils.isEmpty(statusGuid)) {
			statusGuids.remove(statusGuid);
			if(statusGuids.isEmpty()) {
				statusUpdater.unregisterStatus(StatusUpdaterManager.STANDARD);
			}
		}
	}

	/**
	 * Wraps the observer so that every callback is posted to the main looper. The same wrapper is
	 * then registered on every flat setting and every command. A null observer is ignored.
	 */
	public void registerSettingObserver(ISettingObserver ob) {
		if (ob != null) {
			ISettingObserver observer = new HandlerSettingObserver(ob, new Handler(Looper
					.getMainLooper()));
			for (GoProSetting setting : settingsFlatList) {
				setting.registerObserver(observer);
			}
			for (GpCommand command : commands.values()) {
				command.registerObserver(observer);
			}
		}
	}

	/**
	 * The wrapper built here has no handler. It still matches the registered wrapper, because
	 * wrappers compare only the observer they wrap. An IllegalStateException from one setting or
	 * command is ignored, and the loop goes on to the rest.
	 */
	public void unregisterSettingObserver(ISettingObserver ob) {
		if (ob != null) {
			ISettingObserver observer = new HandlerSettingObserver(ob, null);
			for (GoProSetting setting : settingsFlatList) {
				try {
					setting.unregisterObserver(observer);
				} catch (IllegalStateException e) {
				}
			}
			for (GpCommand command : commands.values()) {
				try {
					command.unregisterObserver(observer);
				} catch (IllegalStateException e) {
				}
			}
		}
	}
    
    /**
     * Lets package code poll status ids other than STANDARD, with this camera as the target.
     */
    void registerStatusUpdater(int statusId) {
    	statusUpdater.registerStatus(statusId, this);
    }
    
    void unregisterStatusUpdater(int statusId) {
    	statusUpdater.unregisterStatus(statusId);
    }

    /**
     * The flag is set before the updater and sender are finished, so process rejects any command
     * that arrives afterwards. Nothing here clears the flag again.
     */
    @Override
	public void finish() {
    	finished = true;
		statusUpdater.finish();
		commandSender.finish();
		CameraCollection.getInstance().remove(this);
    }

	public GpControlGateway getControlGateway() {
		return controlGateway;
	}

	public GpMediaGateway getMediaGateway() {
		return mediaGateway;
	}

	public GpSettingGateway getSettingGateway() {
		return settingGateway;
	}

	public GpSetupGateway getSetupGateway() {
		return setupGateway;
	}

	public Collection<SettingSection> getSettingsSections() {
		return settingSections;
	}

	/**
	 * The key is passed through the legacy map before the search. For example, with a mapping from
	 * "a" to "b", findSetting("a") returns the setting whose key is "b".
	 */
	public GoProSetting findSetting(String key) {
		return findSettingByKey(mapLegacyKey(key));
	}

	public GpCommand findCommand(String commandId) {
		return commands.get(commandId);
	}

	/**
	 * An id with no entry in the map is returned unchanged as its own URL.
	 */
	public String getCommandUrl(String commandId) {
		return commandUrls.containsKey(commandId) ?
				commandUrls.get(commandId) : commandId;
	}

	String mapLegacyKey(String key) {
		return legacySettingMap.containsKey(key) ? legacySettingMap.get(key) : key;
	}

	/**
	 * Linear scan of the flat list that returns the first setting with an equal key, or null.
	 * TextUtils.equals treats two nulls as equal.
	 */
	private GoProSetting findSettingByKey(String key) {
		for (GoProSetting setting: settingsFlatList) {
			if (TextUtils.equals(setting.getKey(), key)) {
				return setting;
			}
		}
		return null;
	}

	/**
	 * Returns "" when no setting matches the mapped key.
	 */
	String getSettingSelectedName(String key) {
    	final GoProSetting setting = findSetting(key);
		return (setting == null) ? "" : setting.getSelectedName();
	}

	/**
	 * Returns 0 when no setting matches, which cannot be told apart from a real selected value of
	 * 0.
	 */
	int getSettingSelectedValue(String key) {
		GoProSetting setting = findSetting(key);
		return (setting == null) ? 0 : setting.getSelectedValue();
	}

	List<SettingBlackList> getSettingBlackLists() {
		return settingBlackLists;
	}

	public Set<CameraModes> getCameraModes() {
		return Collections.unmodifiableSet(cameraModes);
	}

	/**
	 * Looks the key up directly, without the legacy mapping that findSetting applies. A key with
	 * no matching setting is ignored.
	 */
	public void updateSettingValue(String key, int value) {
    	GoProSetting setting = findSettingByKey(key);
		if(setting != null) {
			setting.setSelectedValue(value);
		}
	}

	/**
	 * For each setting, the options list obtained before the filters run is compared with the one
	 * obtained afterwards. Only when they differ are options observers notified and visibility
	 * rechecked. Every filter sees the current extendedSettings.
	 */
	void syncSettingBlackLists() {
		if(settingBlackLists != null) {
			for (GoProSetting setting : settingsFlatList) {
				ArrayList<SettingOption> opts = setting.getOptions();
				for (SettingBlackList filter : settingBlackLists) {
					filter.syncBlackLists(setting, extendedSettings);
				}
				if (!opts.equals(setting.getOptions())) {
					setting.notifyOptionsChanged();
					setting.checkVisibility();
				}
			}
		}
	}


    public String getBacPacSSID() {
		return bacPacSsid;
	}

    public String getWifiMacAddress() {
        return wifiMacAddress;
    }

	public void setWifiMacAddress(String wifiMacAddress) {
		this.wifiMacAddress = wifiMacAddress;
	}

    @Deprecated
	public int getModel() {
		return model;
	}

    public String getModelString() {
    	return modelString;
    }

	public String getWiFiFwVersion() {
		return wiFiFwVersion;
	}

	public String getGuid() {
		return guid;
	}

	public boolean isCameraBusy() {
		return cameraBusy;
	}

	public boolean isPreviewAvailable() {
		return isSettingOn("is_preview_available");
	}

	public boolean isPreviewSupported() {
		return previewSupported;
	}

	public boolean isCameraOn() {
		return cameraOn;
	}

	public boolean isCameraReady() {
		return cameraReady;
	}

	public boolean isBOSSReady() {
		return bossReady;
	}

	public boolean isCameraAttached() {
		return cameraAttached;
	}

	public void setCameraAttached(boolean attached) {
		this.cameraAttached = attached;
	}

	public boolean hasDefaultWifiPassword() {
		return defaultCredentials;
	}

	public boolean isShutterOn() {
		return shutterOn;
	}

	/**
	 * Follows the current mode's group. A mode whose group is not Multishot, Photo or Video reads
	 * as off.
	 */
	public boolean isSpotMeterOn() {
		return isSpotMeterOn(mode.getGroup());
	}

	public boolean isSpotMeterOn(CameraModes.ModeGroup group) {
		boolean ret = false;
		switch (group) {
		case Multishot:
			ret = isSettingOn(mapLegacyKey(CameraSettingEnum.MULTI_SHOT_SPOT_METER));
			break;
		case Photo:
			ret = isSettingOn(mapLegacyKey(CameraSettingEnum.PHOTO_SPOT_METER));
			break;
		case Video:
			ret = isSettingOn(mapLegacyKey(CameraSettingEnum.VIDEO_SPOT_METER));
			break;
		default:
			break;
		}
		return ret;
	}

	public int getBacPacBatteryLevel() {
		return bacPacBatteryLevel;
	}

	/**
	 * The level as reported by the battery helper, as opposed to getCameraBatteryLevelRaw, which
	 * returns the last raw status value.
	 */
	public int getCameraBatteryLevel() {
		return batteryMonitor.getBatteryLevel();
	}
	
	public int getCameraBatteryLevelRaw() {
		return cameraBatteryLevelRaw;
	}

	public int getWifiLevel() {
		return wifiLevel;
	}

	int getHttpPort() {
		return httpPort;
	}

	/**
	 * Goes straight to commandSender rather than through process, so neither the finished flag nor
	 * the bouncer applies. The result is the data of the lookup result.
	 */
	public String getIpAddress() {
		CameraCommandResult<String> result = commandSender.process(ipAddressLookup);
		return result.getData();
	}

	public String getName() {
		return cameraName;
	}

	public Date getCameraTime() {
		return cameraTime;
	}

	@Deprecated
	public void setName(String name) {
		this.cameraName = name;
	}

	public CameraModes getMode() {
		return mode;
	}

	public void setMode(CameraModes mode) {
		this.mode = mode;
	}

	public long getPhotosOnCard() {
		return photosOnCard;
	}

	public long getPhotosAvailable() {
		return photosAvailable;
	}

	public long getVideoOnCard() {
		return videoOnCard;
	}
	public long getVideoAvailable() {
		return videoAvailable;
	}

	public boolean isProtuneOn() {
		return isProtuneOn(mode.getGroup());
	}

	public boolean isProtuneOn(CameraModes.ModeGroup group) {
		boolean ret = false;
		switch (group) {
		case Multishot:
			ret = isSettingOn(mapLegacyKey(CameraSettingEnum.MULTI_SHOT_PROTUNE));
			break;
		case Photo:
			ret = isSettingOn(mapLegacyKey(CameraSettingEnum.PHOTO_PROTUNE));
			break;
		case Video:
			ret = isSettingOn(mapLegacyKey(CameraSettingEnum.VIDEO_PROTUNE));
			break;
		default:
			break;
		}
		return ret;
	}

	public boolean isLocateOn() {
		return locateOn;
	}

	public void setLocateOn(boolean state) {
		this.locateOn = state;
	}

	public String getCameraVersion() {
		return cameraVersion;
	}

	public String getCameraSerialNumber() {
		return cameraSerialNumber;
	}

	public GpVersion getCameraVersionObj() {
		return cameraVersionObj;
	}

	/**
	 * Narrows the stored long to int by a plain cast.
	 */
	public int getPlayBackPosition() {
		return (int)playbackPosition;
	}

	public int getMultiShotCountdown() {
		return (int)multiShotCountdown;
	}

	public boolean isPreviewOn() {
		return isSettingOn("is_preview_active");
	}

	/**
	 * A matching setting that is hidden reads as off. With no matching setting, or a visible one,
	 * the raw status value decides. For example, "is_preview_active" stored as 1 with no setting
	 * of that key gives true. extendedSettings is read with the key as given, while findSetting
	 * applies the legacy map.
	 */
	private boolean isSettingOn(String settingKey) {
		GoProSetting setting = findSetting(settingKey);
		if (setting == null || setting.isVisible()) {
			return extendedSettings.containsKey(settingKey)
					&& extendedSettings.get(settingKey).intValue() > 0;
		}
		return false;
	}

	/**
	 * Stores the flag as 1 or 0 in the raw status map, where isSettingOn reads it. No setting
	 * object is updated.
	 */
	public void setBooleanSetting(String settingKey, boolean state) {
		extendedSettings.put(settingKey, (state) ? 1 : 0);
	}

	/**
	 * Returns -1 for a hidden setting or a missing raw value. Otherwise it returns the stored
	 * number narrowed to int.
	 */
	int getSettingIntValue(String settingKey) {
		GoProSetting setting = findSetting(settingKey);
		if (setting == null || setting.isVisible())
		{
			return extendedSettings.containsKey(settingKey) ?
					extendedSettings.get(settingKey).intValue() : -1;
		} else {
			return -1;
		}
	}

	private long getSettingLongValue(String settingKey) {
		GoProSetting setting = findSetting(settingKey);
		if (setting == null || setting.isVisible())
		{
			return extendedSettings.containsKey(settingKey) ?
					extendedSettings.get(settingKey).longValue() : -1;
		} else {
			return -1;
		}
	}

	public boolean isSdError() {
		return sdError;
	}

	public void setSdError(boolean sdError) {
		this.sdError = sdError;
	}

	public boolean isSdMissing() {
		return sdMissing;
	}

	public void setSdMissing(boolean sdMissing) {
		this.sdMissing = sdMissing;
	}

	public boolean isSdFull() {
		return sdFull;
	}

	public void setSdFull(boolean sdFull) {
		this.sdFull = sdFull;
	}

	public boolean isSdBusy() {
		return sdBusy;
	}

	public void setSdBusy(boolean sdBusy) {
		this.sdBusy = sdBusy;
	}

	public boolean isProtuneDefaultVideo() {
		return protuneDefaultVideo;
	}

	public boolean isProtuneDefaultPhoto() {
		return protuneDefaultPhoto;
	}

	public boolean isProtuneDefaultMultishot() {
		return protuneDefaultMultishot;
	}

	public void setIsProtuneDefaultVideo(boolean state) {
		protuneDefaultVideo = state;
	}

	public void setIsProtuneDefaultPhoto(boolean state) {
		protuneDefaultPhoto = state;
	}

	public void setIsProtuneDefaultMultishot(boolean state) {
		protuneDefaultMultishot = state;
	}

	public boolean isSecondarySdError() {
		return isSettingOn("secondary_camera_is_sderror");
	}

	/**
	 * With no group given, this always checks the Video group, whatever the current mode.
	 */
	public boolean isProtuneCustom() {
		return isProtuneCustom(CameraModes.ModeGroup.Video);
	}

	/**
	 * Custom means the group's protune-default flag is false. Groups other than Multishot, Photo
	 * and Video give false.
	 */
	public boolean isProtuneCustom(CameraModes.ModeGroup group) {
		boolean ret = false;
		switch (group) {
		case Multishot:
			ret = !isProtuneDefaultMultishot();
			break;
		case Photo:
			ret = !isProtuneDefaultPhoto();
			break;
		case Video:
			ret = !isProtuneDefaultVideo();
			break;
		default:
			break;
		}
		return ret;
	}

	public boolean isCameraRollSupported() {
		return capabilities.contains(CameraCapability.CAMERA_ROLL);
	}

	public boolean isOtaSupported() {
		return capabilities.contains(CameraCapability.OTA_UPDATABLE);
	}

	public boolean isPairingSupported() {
		return capabilities.contains(CameraCapability.PAIRABLE);
	}

	public boolean isOtaCancelled() {
		return isSettingOn("ota_cancelled");
	}

	public boolean isLtpSupported() {
		return capabilities.contains(CameraCapability.HAS_LTP);
	}

	public boolean isHlsSupported() {
		return capabilities.contains(CameraCapability.HAS_HLS);
	}

	@Deprecated
	public boolean is3dReady() {
		return isSettingOn("camera_3D_ready");
	}

	@Deprecated
	public boolean is3dCamerasIncompatible() {
		return isSettingOn("camera_3D_incompatible");
	}

	public boolean isHilightSupported() {
		return capabilities.contains(CameraCapability.HI_LIGHT);
    }

	/**
	 * True only for model strings HD4.01 and HD4.02 whose parsed firmware major version is 2 or
	 * higher.
	 */
	public boolean isHilightDuringPlaybackSupported() {
		return (TextUtils.equals(modelString, "HD4.01") || TextUtils.equals(modelString, "HD4.02"))
				&& cameraVersionObj.getMajorVersion() >= 2;
	}

	public boolean isClippingSupported() {
		return capabilities.contains(CameraCapability.CLIPPING);
	}

	public boolean isVariableLengthLTPSupported() {
		return capabilities.contains(CameraCapability.VARIABLE_LENGTH_LTP);
	}

	/**
	 * -1 when the value is missing or its setting is hidden, which the secondary battery states
	 * compare against their threshold.
	 */
	public int getSecondaryCameraBatteryLevel() {
		return getSettingIntValue("secondary_camera_battery_level");
	}

	@Deprecated
	public int getSecondaryCameraAvailablePhotoCount() {
		return getSettingIntValue("secondary_camera_available_photo_count");
	}

	@Deprecated
	public int getSecondaryCameraStoredPhotoCount() {
		return getSettingIntValue("secondary_camera_stored_photo_count");
	}

	@Deprecated
	public int getSecondaryCameraAvailableVideoMinutes() {
		return getSettingIntValue("secondary_camera_available_video_minutes");
	}

	@Deprecated
	public int getSecondaryCameraStoredVideoCount() {
		return getSettingIntValue("secondary_camera_stored_video_count");
	}

	/**
	 * Each part that is missing or hidden becomes -1, so an unreported version reads as -1.-1.0.
	 */
	@Deprecated
	public GpVersion getDualHeroBacPacVersion() {
		int major = getSettingIntValue("dual_hero_bacpac_major_version");
		int minor = getSettingIntValue("dual_hero_bacpac_minor_version");
		return new GpVersion(major, minor, 0);
	}

	/**
	 * A missing or hidden value reads as -1, so it counts as not custom.
	 */
	public boolean isVideoWhiteBalanceCustom() {
		return getSettingIntValue(mapLegacyKey(CameraSettingEnum.VIDEO_PROTUNE_WHITE_BALANCE)) > 0;
	}

	public boolean isPhotoWhiteBalanceCustom() {
		return getSettingIntValue(mapLegacyKey(CameraSettingEnum.PHOTO_PROTUNE_WHITE_BALANCE)) > 0;
	}

	public boolean isMultiShotWhiteBalanceCustom() {
		return getSettingIntValue(mapLegacyKey(CameraSettingEnum.MULTI_SHOT_PROTUNE_WHITE_BALANCE)) > 0;
	}

	public boolean isLoopingOn() {
		return loopingOn;
	}

	public void setIsLoopingOn(boolean looping) {
		loopingOn = looping;
	}

	public boolean isLowLightOn() {
		return isSettingOn(mapLegacyKey(CameraSettingEnum.VIDEO_LOW_LIGHT));
	}

	/**
	 * Only these five modes count as video modes. Any other mode, including Unknown, returns
	 * false.
	 */
	public boolean isVideoModeEnabled() {
		return getMode() == CameraModes.Video ||
				getMode() == CameraModes.VideoPlusPhoto ||
				getMode() == CameraModes.VideoTimeLapse ||
				getMode() == CameraModes.Looping ||
				getMode() == CameraModes.DualHero;
	}

	public int getHiLightCount() {
		return hiLightCount;
	}

	public void setHiLightCount(int count) {
		hiLightCount = count;
	}

	public int getAnalyticsReady() {
		return analyticsReady;
	}

	/**
	 * Returns true only when the value changes, so a caller can skip notifying on a repeated
	 * report.
	 */
	public boolean setAnalyticsReady(int analyticsReady) {
		boolean changed;

		if (this.analyticsReady == analyticsReady) {
			changed = false;
		} else {
			this.analyticsReady = analyticsReady;
			changed = true;
		}

		return changed;
	}

	public boolean setWirelessPairStatusState(int state) {
		boolean changed;

		if (wirelessPairStatusState == state) {
			changed = false;
		} else {
			wirelessPairStatusState = state;
			changed = true;
		}

		return changed;
	}

	int getWirelessPairStatusState() {
		return wirelessPairStatusState;
	}

	public boolean setWirelessPairStatusType(int type) {
		boolean changed;

		if (wirelessPairStatusType == type) {
			changed = false;
		} else {
			wirelessPairStatusType = type;
			changed = true;
		}

		return changed;
	}

	int getWirelessPairStatusType() {
		return wirelessPairStatusType;
	}

	public void setSensorPairingState(BlePairStatus.State sensorPairingState) {
		this.sensorPairingState = sensorPairingState;
	}

	BlePairStatus.State getSensorPairingState() {
		return sensorPairingState;
	}

	/**
	 * Returns a snapshot copy, so the caller can keep or change it without affecting live status.
	 */
	public HashMap<String, Number> getExtendedSettings() {
		synchronized (extendedSettings) {
			return new HashMap<>(extendedSettings);
		}
	}

	/**
	 * A key not yet stored is always treated as changed and is stored raw. For a key already
	 * present, binary keys are first reduced to 1 when greater than 0 and to 0 otherwise, then
	 * compared. For example, "camera/OM" first reported as 2 stores 2. A later report of 3 becomes
	 * 1, which differs from 2, so 1 is stored. Values are narrowed to int before storing. The
	 * return is true only when a changed key reaches the general branch or the OTA-mode branch.
	 * The caller's fields set may gain entries.
	 */
	public boolean updateSettings(Map<String, Number> params,
								  EnumSet<CameraFields> fields) {
		boolean updated = false;
		for (String key : params.keySet()) {
			boolean haveChanged = false;
			if (!extendedSettings.containsKey(key)) {
				haveChanged = true;
			}
			int value = params.get(key).intValue();
			if (!haveChanged) {
				if (isBinarySettingKey(key)) {
					value = (value > 0) ? 1 : 0;
				}
				haveChanged = extendedSettings.get(key).intValue() != value;
			}
			if(!haveChanged) {
				continue;
			}
			// The raw map is written before any branch runs, so the level states and getters
			// called below already see the new value.
			extendedSettings.put(key, value);
			// These six numeric keys are kept in the raw map only. They update no setting, add no
			// field and do not set the updated flag.
			if ("43".equals(key)
					|| "42".equals(key)
					|| "41".equals(key)
					|| "44".equals(key)
					|| "46".equals(key)
					|| "45".equals(key)) {
				continue;
			} else if ("camera/blx".equals(key)) {
				// Raw battery level changes flag BatteryLevelsAndTime for observers but do not
				// trigger the resync below.
				setCameraBatteryLevel(value);
				updateSettingValue("GPCAMERA_BATTERY_LEVEL_ID", value);
				fields.add(CameraFields.BatteryLevelsAndTime);
			} else if ("camera/OM".equals(key)) {
				setIsInOtaMode((value > 0) ? true : false);
				updated = true;
			} else if ("ota_cancelled".equals(key)) {
				fields.add(CameraFields.OtaCancelled);
			} else if ("secondary_camera_battery_level".equals(key)) {
				// Runs after the raw value was stored, because the secondary states read the level
				// back through getSecondaryCameraBatteryLevel.
				secondaryBatteryState.applyLevel();

				updateSettingValue(key, value);
			} else {
				updateSettingValue(key, value);
				updated = true;
			}
		}
		// The resync runs once per batch rather than once per key, because filters and command
		// visibility depend on the combined settings.
		if(updated) {
			syncSettingBlackLists();
			syncCommandVisibility("GPCAMERA_VIDEO_PROTUNE_RESET_TO_DEFAULT",
					CameraSettingEnum.VIDEO_PROTUNE);
			syncCommandVisibility("GPCAMERA_PHOTO_PROTUNE_RESET_TO_DEFAULT",
					CameraSettingEnum.PHOTO_PROTUNE);
			syncCommandVisibility("GPCAMERA_MULTISHOT_PROTUNE_RESET_TO_DEFAULT",
					CameraSettingEnum.MULTI_SHOT_PROTUNE);
		}
		return updated;
	}

	/**
	 * The reset command is shown only when its protune setting is selected above 0 and is itself
	 * visible. If either the command or the setting is missing, nothing changes.
	 */
	private void syncCommandVisibility(String commandId, String settingId) {
		GpCommand command = findCommand(commandId);
		if (command != null) {
			GoProSetting setting = findSetting(settingId);
			if (setting != null) {
				command.setVisibility(setting.getSelectedValue() > 0 && setting.isVisible());
			}
		}
	}

	public boolean isInOtaMode() {
		return inOtaMode;
	}
	
	public void setIsInOtaMode(boolean isInOtaMode) {
		this.inOtaMode = isInOtaMode;
	}

	public void setBacPacSSID(String bacPacSSID) {
		this.bacPacSsid = bacPacSSID;
	}

	public void setWiFiFwVersion(String wiFiFwVersion) {
		this.wiFiFwVersion = wiFiFwVersion;
	}

	public void setModel(int model) {
		this.model = model;
	}

	public void setCameraOn(boolean cameraOn) {
		this.cameraOn = cameraOn;
	}
	
	public void setCameraReady(boolean cameraReady) {
		this.cameraReady = cameraReady;
	}

	public void setPreviewSupported(boolean previewSupported) {
		this.previewSupported = previewSupported;
	}
	
	public void setBOSSReady(boolean isBossReady) {
		this.bossReady = isBossReady;
	}

	public void setCameraBusy(boolean cameraBusy) {
		this.cameraBusy = cameraBusy;
	}

	public void setShutterOn(boolean shutterOn) {
		this.shutterOn = shutterOn;
	}

	public void setBacPacBatteryLevel(int batteryLevel) {
		this.bacPacBatteryLevel = batteryLevel;
	}

	/**
	 * Stores the raw value and then lets the current battery state decide whether to switch and
	 * broadcast. This runs even when the level is unchanged.
	 */
	public void setCameraBatteryLevel(int batteryLevel) {
		this.cameraBatteryLevelRaw = batteryLevel;
		batteryState.applyLevel();
	}

	/**
	 * State transitions are checked only when the level actually changes, so a repeated report
	 * never broadcasts again.
	 */
	public void setWifiLevel(int level) {
		if(wifiLevel != level) {
			this.wifiLevel = level;
			wifiState.applyLevel();
		}
	}

	public void setPlayBackPosition(long playBackPosition) {
		this.playbackPosition = playBackPosition;
	}

	public void setMultiShotCountdown(long countdown) {
		this.multiShotCountdown = countdown;
	}

	/**
	 * When parsing gives no result, the raw string is still stored, but the previous version
	 * object and model string are kept.
	 */
	public void setCameraVersion(String cameraVersion) {
		this.cameraVersion = cameraVersion;
		CameraDefinition.VersionParseResult result = CameraDefinition
				.parseCameraVersion(cameraVersion);
		if (result != null) {
			this.cameraVersionObj = result.gpVersion;
			this.modelString = result.modelString;
		}
	}

	public void setCameraSerialNumber(String cameraSerialNumber) {
		this.cameraSerialNumber = cameraSerialNumber;
	}

	public void setPhotosOnCard(long photosOnCard) {
		this.photosOnCard = photosOnCard;
	}

	public void setPhotosAvailable(long photosAvailable) {
		this.photosAvailable = photosAvailable;
	}

	public void setVideoOnCard(long videoOnCard) {
		this.videoOnCard = videoOnCard;
	}

	public void setVideoAvailable(long videoAvailable) {
		this.videoAvailable = videoAvailable;
	}

	public void setNextPollMs(int nextPollMs) {
		this.nextPollMs = nextPollMs;
	}
	
	public void setCameraTime(Date date) {
		this.cameraTime = date;
	}

	public long getPreviewStreamBufferingThresholdUs() {
		return previewStreamBufferingThresholdUs;
	}

	public void setPreviewStreamBufferingThresholdUs(long previewStreamBufferingThresholdUs) {
		this.previewStreamBufferingThresholdUs = previewStreamBufferingThresholdUs;
	}

	/**
	 * Calls every observer on the caller's thread while holding the observer list's lock, each
	 * with the same set of changed fields.
	 */
	public void notifyObservers(EnumSet<CameraFields> changedFields) {
		synchronized (mObservers) {
			for (CameraObserver observer : mObservers) {
				observer.onDataChanged(changedFields);
			}
		}
	}

	@Override
	public boolean isCommandSupported(String commandKey) {
		return commandSender.isCommandSupported(commandKey);
	}

	public boolean isObserver(CameraObserver ob) {
		synchronized (mObservers) {
			return mObservers.contains(ob);
		}
	}

	/**
	 * Forwards each callback by posting it to its handler. Equality and hash depend only on the
	 * wrapped observer, and the handler is ignored, which is what lets unregisterSettingObserver
	 * match a wrapper built with no handler.
	 */
	private static class HandlerSettingObserver implements ISettingObserver {
		private final Handler handler;
        private final ISettingObserver observer;

        public HandlerSettingObserver(ISettingObserver observer, Handler handler) {
			this.observer = observer;
			this.handler = handler;
		}
		@Override
		public void onSelectedValueChanged(final String id, final SettingOption option) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					observer.onSelectedValueChanged(id, option);
				}
			});
		}

		@Override
		public void onEnabledChanged(final String id, final boolean isEnabled) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					observer.onEnabledChanged(id, isEnabled);
				}
			});
		}

		@Override
		public void onSettingOptionsChanged(final String settingId, final List<SettingOption> opts) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					observer.onSettingOptionsChanged(settingId, opts);
				}
			});
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((observer == null) ? 0 : observer.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			HandlerSettingObserver other = (HandlerSettingObserver) obj;
			if (observer == null) {
				if (other.observer != null)
					return false;
			} else if (!observer.equals(other.observer))
				return false;
			return true;
		}

	}
	
	/**
	 * A two-state machine for one monitored level. applyLevel may move the owning current-state
	 * field to the other state and broadcast that state's action.
	 */
	private interface LevelState {
		boolean isLowLevel();
		void applyLevel();
        String getBroadcastAction();
	}
	
	/**
	 * Switches back to okay once the helper reports a level of 2 or higher.
	 */
	private class BatteryLowState implements LevelState {

		@Override
		public boolean isLowLevel() {
			return true;
		}

		@Override
		public void applyLevel() {
			if(batteryMonitor.getBatteryLevel() >= 2) {
				batteryState = batteryOkayState;
                broadcastState(batteryState);
			}
		}

        @Override
        public String getBroadcastAction() {
            return "gopro.intent.action.BATTERY_LOW";
        }
	}

	/**
	 * Switches to low only when the helper reports the battery as empty.
	 */
	private class BatteryOkayState implements LevelState {

		@Override
		public boolean isLowLevel() {
			return false;
		}

		@Override
		public void applyLevel() {
			if(batteryMonitor.isBatteryEmpty()) {
				batteryState = batteryLowState;
                broadcastState(batteryState);
			}
		}

        @Override
        public String getBroadcastAction() {
            return "gopro.intent.action.BATTERY_OKAY";
        }
	}

	/**
	 * Drops to low when the level is 1 or less. Together with WifiLowState, a level of 2 keeps
	 * whichever state is current. For example, the sequence 3, 2, 1, 2, 3 gives okay, okay, low
	 * with a broadcast, low, and okay with a broadcast.
	 */
	private class WifiOkayState implements LevelState {

		@Override
		public boolean isLowLevel() {
			return false;
		}

		@Override
		public void applyLevel() {
			if(getWifiLevel() <= 1) {
				wifiState = wifiLowState;
                broadcastState(wifiState);
			}
		}

        @Override
        public String getBroadcastAction() {
            return "gopro.intent.action.WIFI_OKAY";
        }
	}

	/**
	 * Returns to okay only at level 3 or higher, so a level hovering around 1 and 2 does not keep
	 * flipping the state.
	 */
	private class WifiLowState implements LevelState {

		@Override
		public boolean isLowLevel() {
			return true;
		}

		@Override
		public void applyLevel() {
			if(getWifiLevel() >= 3) {
				wifiState = wifiOkayState;
                broadcastState(wifiState);
			}
			
		}

        @Override
        public String getBroadcastAction() {
            return "gopro.intent.action.WIFI_LOW";
        }
	}
	
	/**
	 * The level read here is -1 when the secondary value is missing or hidden, so it stays low
	 * until a real value of 2 or more arrives.
	 */
	private class SecondaryBatteryLowState implements LevelState {

		@Override
		public boolean isLowLevel() {
			return true;
		}

		@Override
		public void applyLevel() {
			if(getSecondaryCameraBatteryLevel() >= 2) {
				secondaryBatteryState = secondaryBatteryOkayState;
                broadcastState(secondaryBatteryState);
			}
		}

        @Override
        public String getBroadcastAction() {
            return "gopro.intent.action.SECONDARY_BATTERY_LOW";
        }
	}
	
	/**
	 * Switches to low when the battery helper reports the secondary battery as empty.
	 */
	private class SecondaryBatteryOkayState implements LevelState {

		@Override
		public boolean isLowLevel() {
			return false;
		}

		@Override
		public void applyLevel() {
			if(batteryMonitor.isSecondaryBatteryEmpty()) {
				secondaryBatteryState = secondaryBatteryLowState;
                broadcastState(secondaryBatteryState);
			}
		}

        @Override
        public String getBroadcastAction() {
            return "gopro.intent.action.SECONDARY_BATTERY_OKAY";
        }
	}

    /**
     * Uses the action of the state just entered, so a switch to okay sends the okay action.
     * LocalBroadcastManager delivers only to receivers registered in this app process.
     */
    private void broadcastState(LevelState state) {
        Intent in = new Intent(state.getBroadcastAction());
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(in);
    }

	/**
	 * Hash and equals both use only the guid, so instances are equal only to themselves.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((guid == null) ? 0 : guid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GoProCamera other = (GoProCamera) obj;
		if (guid == null) {
			if (other.guid != null)
				return false;
		} else if (!guid.equals(other.guid))
			return false;
		return true;
	}

	/**
	 * Keys compared case-insensitively whose values updateSettings reduces to 0 or 1 before
	 * comparing with the stored value.
	 */
	private boolean isBinarySettingKey(String key) {
		return key.equalsIgnoreCase("camera_3D_incompatible") ||
				key.equalsIgnoreCase("camera_3D_ready") ||
				key.equalsIgnoreCase("bombie_attached") ||
				key.equalsIgnoreCase("camera/BR") ||
				key.equalsIgnoreCase("is_boradcasting") ||
				key.equalsIgnoreCase("camera/UP") ||
				key.equalsIgnoreCase("camera/OM") ||
				key.equalsIgnoreCase("lcd_attached") ||
				key.equalsIgnoreCase("camera/LL") ||
				key.equalsIgnoreCase("camera/LW") ||
				key.equalsIgnoreCase("camera/VM") ||
				key.equalsIgnoreCase("camera/DS") ||
				key.equalsIgnoreCase("ota_cancelled") ||
				key.equalsIgnoreCase("is_preview_available") ||
				key.equalsIgnoreCase("is_protune_custom") ||
				key.equalsIgnoreCase("camera/PT") ||
				key.equalsIgnoreCase("is_sderror") ||
				key.equalsIgnoreCase("secondary_camera_is_sderror") ||
				key.equalsIgnoreCase("bacpac/SH") ||
				key.equalsIgnoreCase("camera/EX") ||
				key.equalsIgnoreCase("is_uploading");
	}

	public enum ProtocolVersion {
		Unknown,
		Legacy,
		Hawaii
	}

}
