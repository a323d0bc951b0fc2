/*
 * Keeps a GoProCamera model in step with the camera over BLE. onStartStatus adds this object as
 * characteristic and connection listener, then registers for status and setting notifications
 * through blocking requests on the query characteristics and marks the camera ready and on;
 * onDeviceConnectedAndReady repeats that registration. Notifications arrive in
 * onCharacteristicChanged, which reassembles multi-packet payloads under payloadLock and hands
 * each complete payload to processUpdate. processUpdate parses the payload into per-id entries,
 * updates the camera and collects the changed CameraFields for one notifyObservers call.
 * onStopStatus removes the listeners and unregisters while the device is connected.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.torterex.common.GPStreamUtil;
import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.CameraStatusIds;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.IDisconnectionMonitor;
import com.torterex.wsdk.domain.camera.constants.CameraFields;
import com.torterex.wsdk.domain.camera.constants.CameraFwupdateOtaStatus;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.constants.SdCardStatus;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.StatusUpdaterBase;
import com.torterex.wsdk.domain.camera.status.StatusUpdaterManager;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Listens for and retrieves BLE updates from the GoPro Camera
 */
public class BleStatusUpdater extends StatusUpdaterBase implements BleCharacteristicListener, BleDeviceStateListener
{
	private static final String LOG_TAG = BleStatusUpdater.class.getSimpleName();

	private static final int NOTIFY_HEADER_LENGTH = 3;
	/**
	 * Device whose listeners feed this updater and which runs the blocking register and unregister
	 * requests.
	 */
	private BleDevice manager;
	/**
	 * Payload length announced by the current multi-packet start; zero when no reassembly is under
	 * way.
	 */
	private int expectedLength;
	/**
	 * Bytes gathered so far for the payload being reassembled, or null between payloads; it and
	 * expectedLength are only touched while holding payloadLock.
	 */
	private ByteArrayOutputStream pendingPayload;

	/**
	 * Set by onStartStatus; processUpdate and registerForUpdates write into this model, so it must
	 * be set before either runs.
	 */
	private GoProCamera camera;
	/**
	 * Raw APP_MODE byte from the last mode entry, starting at 0; sub-mode entries combine it with
	 * their own byte.
	 */
	private int lastMode;
	/**
	 * Counts busy reports in a row for updateCameraBusy; the first report that is not busy puts it
	 * back to 0.
	 */
	private final AtomicInteger continuationCount = new AtomicInteger(0);

	// Query types used to register for settings and for status; each reply carries the same type
	private static final int SETTINGS_QUERY_TYPE = 0x52;
	private static final int STATUS_REGISTER_TYPE = 0x53;

	// Types of the asynchronous setting updates and status updates
	private static final int SETTINGS_UPDATE_TYPE = 0x92;
	private static final int STATUS_RESPONSE_TYPE = 0x93;

	// Query type used to unregister from asynchronous setting updates
	private static final int SETTINGS_UNREGISTER_TYPE = 0x72;

	// Query type used to unregister from asynchronous status updates
	private static final int STATUS_UNREGISTER_TYPE = 0x73;


	/**
	 * Serializes onCharacteristicChanged calls so two notifications cannot interleave their writes
	 * into pendingPayload.
	 */
	private Object payloadLock = new Object();

	/**
	 * Uses the empty disconnection monitor and the BLE network type; nothing is registered with
	 * the device until onStartStatus runs.
	 */
	public BleStatusUpdater(Context context, BleDevice manager)
	{
		super(context, IDisconnectionMonitor.EMPTY, GpNetworkType.BLE);
		this.manager = manager;
	}

	@Override
	public void finish()
	{
	}

	/**
	 * Reads are ignored; all camera data comes through onCharacteristicChanged on the query
	 * response characteristic.
	 */
	@Override
	public void onCharacteristicRead(UUID service, UUID characteristic, int status, byte[] value)
	{
	}

	@Override
	public void onCharacteristicChanged(UUID serviceUuid, UUID characteristic, byte[] value)
	{
		// Only query response notifications are handled; any other characteristic is ignored
		// without logging.
		if(GoProCpChars.QueryResponse.getUuid().equals(characteristic))
		{
			if(value == null || value.length == 0)
			{
				Log.e(LOG_TAG, "onCharacteristicChanged: no data received");
			}
			else
			{
				synchronized(payloadLock)
				{
					// A continuation adds to the pending payload after its first byte, a
					// multi-packet start opens a new payload after two header bytes, and any other
					// packet is a whole payload after one header byte.
					if(BlePacketReader.isContinuationPacket(value))
					{
						if(pendingPayload == null)
						{
							Log.e(LOG_TAG, "onCharacteristicChanged: Received continuation packet, but no pending request exists....Dropping packet...");
						}
						else
						{
							//check that we haven't gone too far
							int actualLength = pendingPayload.size() + value.length - 1;
							// The size check comes before the write, so an overlong continuation
							// never enters the buffer. Example: expectedLength 30 with 18 bytes
							// pending; a 13-byte continuation gives 18 + 12 = 30 and completes,
							// while a 14-byte one gives 31 and drops everything.
							if(expectedLength<actualLength)
							{
								Log.e(LOG_TAG, "onCharacteristicChanged: data corruption.. Expected data length = "+ expectedLength +", actual length is now: "+actualLength);
								//start over again
								GPStreamUtil.closeQuietly(pendingPayload);
								// With pendingPayload null, the remaining continuations of the
								// broken sequence are logged and dropped until a new start packet
								// arrives.
								pendingPayload = null;
								expectedLength = 0;
							}
							else
							{

								// still collecting, write into the extended packet
								pendingPayload.write(value, 1, value.length - 1);
								if (expectedLength == pendingPayload.size())
								{
									Log.d(LOG_TAG, "onCharacteristicChanged: packet completed: length="+expectedLength);
									// The bytes are copied out and the state reset before
									// processUpdate, which still runs while payloadLock is held.
									byte[] completedPayload = pendingPayload.toByteArray();

									GPStreamUtil.closeQuietly(pendingPayload);
									pendingPayload = null;
									expectedLength = 0;
									processUpdate(completedPayload);
								}
							}

						}
					}
					else if(BlePacketReader.isMultiPacketStart(value))
					{
						// Start of an extended packet
						if(pendingPayload != null)
						{
							// The unfinished payload is replaced below and never processed.
							Log.w(LOG_TAG, "onCharacteristicChanged: previous extended data packet not completed before starting a new one!!!!");
						}

						//Ignore 2 header bytes
						expectedLength = BlePacketReader.getPacketLength(value);
						Log.d(LOG_TAG, "onCharacteristicChanged: processing extended packet start: expectedDataLength="+expectedLength);
						// The bytes after the two header bytes are the first part of the announced
						// total, which is why later continuation sizes are checked against
						// expectedLength.
						pendingPayload = new ByteArrayOutputStream();
						pendingPayload.write(value, 2, value.length - 2);
					}
					else
					{
						// A single-packet payload is processed at once without touching the
						// reassembly state, so it can arrive between parts of a multi-packet
						// payload.
						Log.d(LOG_TAG, "onCharacteristicChanged: processing normal packet: length="+value.length);
						// Not part of a extended packet
						// Ignore first byte of the value
						processUpdate(Arrays.copyOfRange(value, 1, value.length));
					}
				}
			}
		}
	}

	/**
	 * Ignored; register and unregister requests get their outcome from executeRequestAndWait
	 * instead.
	 */
	@Override
	public void onDescriptorWrite(UUID serviceUuid, UUID characteristic, UUID descriptor, int status)
	{

	}

	@Override
	public void onCharacteristicWrite(UUID serviceUuid, UUID characteristic, int status)
	{

	}

	private CameraModes toCameraMode(int lastMode, int newMode)
	{
		return GpControlHttpCommandSender.getMode(lastMode, newMode);
	}

	/**
	 * Clears all four SD flags so the SD status branch can leave at most one of them set.
	 */
	private void clearSdFlags(GoProCamera target)
	{
		target.setSdFull(false);
		target.setSdMissing(false);
		target.setSdError(false);
		target.setSdBusy(false);
	}

	/**
	 * Special handling to determine if the camera is busy,
	 * because we also monitor for the preview state as a sign that the camera is on
	 *
	 * After 3 busy reports in a row the preview is treated as supported again
	 *
	 * @return true if the value changed here
	 */
	private boolean updateCameraBusy(GoProCamera target, EnumSet<CameraFields> changed, boolean isBusy)
	{
		// With the camera model still busy, busy reports one and two give false and the third
		// gives true; if the model is not busy, the first report already gives true.
		if(!isBusy)
		{
			continuationCount.set(0);
			return applyPreviewSupported(target, changed, false);
		}
		else
		{
			int times = continuationCount.incrementAndGet();
			boolean busy = times >= 3 || !target.isCameraBusy();
			return applyPreviewSupported(target, changed, busy);
		}
	}

	/**
	 * @return true if the value changed here
	 */
	private boolean applyPreviewSupported(GoProCamera target, EnumSet<CameraFields> changed, boolean supported)
	{
		// CameraPower is added only when the stored value actually changes, so repeated reports of
		// the same state do not notify.
		boolean result = target.isPreviewSupported() != supported;
		if(result)
		{
			target.setPreviewSupported(supported);
			changed.add(CameraFields.CameraPower);
		}

		return result;
	}

	private byte[] sendNotifyConfig(byte[] payload)
	{
		// Targets the GoPro CP service, writing on QueryRequest and reading the reply from
		// QueryResponse; the reply may span several packets.
		BleCommandRequest request = new BleCommandRequest("SET_NOTIFY_CONFIG");
		request.setUuids(BleServices.GoProCP.getUuid(),
						 GoProCpChars.QueryRequest.getUuid(),
						 GoProCpChars.QueryResponse.getUuid());
		request.setMultiPacketResponse(true);
		request.setPayload(payload);

		// Blocks the calling thread until the request completes; a failure is only logged, and
		// whatever getResult holds is returned for the caller's response check.
		manager.executeRequestAndWait(request);

		if( ! request.isSuccess())
		{
			Log.w(LOG_TAG, "sendBleNotifyConfigRequest: error returned");
		}

		return request.getResult();
	}

	private byte[] sendNotifyConfigWithHeader(byte[] payload)
	{
		//SPEC: [recovery header][recovery command]
		BleRecoveryCommandRequest request = new BleRecoveryCommandRequest("SET_NOTIFY_CONFIG");
		// Same request as sendNotifyConfig, with a recovery command and byte attached.
		request.setRecoveryCommand(new byte[]{0x02, 0x12, 0x01}, (byte) 0x12);
		request.setUuids(BleServices.GoProCP.getUuid(),
							 GoProCpChars.QueryRequest.getUuid(),
							 GoProCpChars.QueryResponse.getUuid());
		request.setMultiPacketResponse(true);
		request.setPayload(payload);

		manager.executeRequestAndWait(request);

		if( ! request.isSuccess())
		{
			Log.w(LOG_TAG, "sendBleNotifyConfigRequest: error returned");
		}

		return request.getResult();
	}

	/**
	 * Registers for status updates from the camera.
	 */
	public byte[] statusRegisterRequest()
	{
		// Every register and unregister payload is two bytes, 0x01 followed by the query type; the
		// matching response check judges the reply.
		return sendNotifyConfigWithHeader(new byte[]{0x01, (byte) STATUS_REGISTER_TYPE});
	}

	/**
	 * A reply counts as success only when its first byte echoes the request type and its second
	 * byte is 0x00.
	 */
	boolean isStatusRegisterResponse(byte[] value)
	{
		//SPEC: [STATUS_REGISTER_TYPE] [version 0x00]
		return STATUS_REGISTER_TYPE == BlePacketReader.getHeaderByte(value) && 0x00 == BlePacketReader.getSecondByte(value);
	}

	/**
	 * Unregister request sent when the updater stops.
	 */
	public byte[] statusUnregisterRequest()
	{
		return sendNotifyConfigWithHeader(new byte[]{0x01, (byte) STATUS_UNREGISTER_TYPE});
	}

	boolean isStatusUnregisterResponse(byte[] value)
	{
		//SPEC: [STATUS_UNREGISTER_TYPE] [version 0x00]
		return STATUS_UNREGISTER_TYPE == BlePacketReader.getHeaderByte(value) && 0x00 == BlePacketReader.getSecondByte(value);
	}


	/**
	 * Registers for setting updates from the camera.
	 */
	public byte[] settingsRegisterRequest()
	{
		return sendNotifyConfigWithHeader(new byte[]{0x01, (byte) SETTINGS_QUERY_TYPE});
	}

	/**
	 * Same settings registration sent through sendNotifyConfig, without the recovery command.
	 */
	public byte[] settingsRegisterRequestPlain()
	{
		return sendNotifyConfig(new byte[]{0x01, (byte) SETTINGS_QUERY_TYPE});
	}

	boolean isSettingsRegisterResponse(byte[] value)
	{
		//SPEC: [SETTINGS_QUERY_TYPE] [version 0x00]
		return SETTINGS_QUERY_TYPE == BlePacketReader.getHeaderByte(value) && 0x0 == BlePacketReader.getSecondByte(value);
	}


	/**
	 * Unregister request sent when the updater stops.
	 */
	public byte[] settingsUnregisterRequest()
	{
		return sendNotifyConfigWithHeader(new byte[]{0x01, (byte) SETTINGS_UNREGISTER_TYPE});
	}

	boolean isSettingsUnregisterResponse(byte[] value)
	{
		//SPEC: [SETTINGS_UNREGISTER_TYPE] [version 0x00]
		return SETTINGS_UNREGISTER_TYPE == BlePacketReader.getHeaderByte(value) && 0x00 == BlePacketReader.getSecondByte(value);
	}


	@Override
    protected void onStartStatus(GoProCamera camera)
	{
		// Listeners are added before the connection check, so a device not connected now still
		// reaches registerForUpdates through onDeviceConnectedAndReady once it is ready.
		manager.addCharacteristicListener(this);
		manager.addConnectionListener(this);

		this.camera = camera;
		if (!manager.isConnected())
		{
			Log.e(LOG_TAG, "start(): device is not connected...skipping register");
		}
		else
		{
			registerForUpdates();
		}
	}

	private void registerForUpdates()
	{
		// Status registration goes first, then settings; both replies are checked only after both
		// requests have run, and a failed check is logged without retrying.
		byte[] response = statusRegisterRequest();

		// Register for settings at the same time as we register for all statuses
	   	byte[] responseSettings = settingsRegisterRequest();
		boolean settingsListenerSuccess = isSettingsRegisterResponse(responseSettings);

		boolean statusListenerSuccess = isStatusRegisterResponse(response);

		EnumSet<CameraFields> changed = EnumSet.noneOf(CameraFields.class);
		Map<String, Number> settings = new ArrayMap<>();
		// The camera is marked ready, attached and on whether or not registration succeeded, and
		// observers hear of it at once.
		syncCameraState(camera, changed);
		notifyChanges(camera, changed);

		if(!statusListenerSuccess)
		{
			Log.e(LOG_TAG, "start(): error registering status updates");
		}

		if(!settingsListenerSuccess)
		{
			Log.e(LOG_TAG, "start(): error registering setting updates");
		}
	}

	@Override
    protected void onStopStatus()
	{
		// Listeners are removed even when the device is disconnected, so a later reconnection no
		// longer calls registerForUpdates for this updater.
		manager.removeCharacteristicListener(this);
		manager.removeConnectionListener(this);

		if (!manager.isConnected())
		{
			Log.d(LOG_TAG, "stop(): device is not connected...skipping unregister");
		}
		else
		{
			byte[] response = statusUnregisterRequest();
			byte[] responseSettings = settingsUnregisterRequest();

			boolean settingsSync = isSettingsUnregisterResponse(responseSettings);
			if(!isStatusUnregisterResponse(response))
			{
				Log.e(LOG_TAG, "stop(): error unregistering status updates");
			}

			if(!settingsSync)
			{
				Log.e(LOG_TAG, "stop(): error unregistering setting updates");
			}
		}
	}

	@Override
	public boolean supportsStatus(int status)
	{
		boolean result = false;
		// Only the STANDARD status set is supported; every other value yields false.
		switch(status)
		{
			case StatusUpdaterManager.STANDARD:
				result = true;
		}

		return result;
	}

	private void processUpdate(byte[] event)
	{
		// Both collections gather results across the whole payload, so observers get one
		// notification for it.
		EnumSet<CameraFields> changed = EnumSet.noneOf(CameraFields.class);
		Map<String, Number> settingsUpdated = new ArrayMap<>();

		//Status/setting response [type, possibly subtypes]
		int queryType = BlePacketReader.getHeaderByte(event);
		// The first byte of the reassembled payload selects the parser. Settings types carry settings
		// only; status types carry statuses and may also carry settings.
		switch(queryType)
		{
			case SETTINGS_QUERY_TYPE:
			case SETTINGS_UPDATE_TYPE:
				processSettingUpdates(camera, changed, settingsUpdated, event);
				break;

			case STATUS_REGISTER_TYPE: //0x53
			case STATUS_RESPONSE_TYPE: //0x93
				processStatusUpdates(camera, changed, settingsUpdated, event);
				// Settings carried in a status payload go through the same updateSettings call as
				// a settings payload, and a change marks both General fields.
				if(settingsUpdated.size()>0)
				{
					//The status updates included settings too
					boolean settingsChanged = camera.updateSettings(settingsUpdated, changed);
					if(settingsChanged)
					{
						if (!changed.contains(CameraFields.General))
							changed.add(CameraFields.General);
						if (!changed.contains(CameraFields.GeneralExtended))
							changed.add(CameraFields.GeneralExtended);
					}
				}
				break;

			default:
				// Unknown types are logged in hex and dropped; changed stays empty, so
				// notifyChanges sends nothing.
				Log.w(LOG_TAG, "processUpdate: unsupported querytype: "+ String.format("0x%02x", queryType));
				break;
		}

		notifyChanges(camera, changed);
	}

	private void syncCameraState(GoProCamera target, EnumSet<CameraFields> fields)
	{
		// Each flag is set and its field added only when it is false, so a second call reports
		// nothing. The two preview flags go through setBooleanSetting and add no field.
		if (!target.isCameraReady())
		{
			target.setCameraReady(true);
			fields.add(CameraFields.CameraReady);
		}
		if (!target.isBOSSReady())
		{
			target.setBOSSReady(true);
			fields.add(CameraFields.CameraReady);
		}
		if (!target.isCameraAttached())
		{
			target.setCameraAttached(true);
			fields.add(CameraFields.CameraPower);
		}
		if (!target.isCameraOn())
		{
			target.setCameraOn(true);
			fields.add(CameraFields.CameraPower);
		}

		if(!target.isPreviewAvailable())
		{
			target.setBooleanSetting("is_preview_available", true);
		}
		if(!target.isPreviewOn())
		{
			target.setBooleanSetting("is_preview_active", true);
		}
	}

	private void processStatusUpdates(GoProCamera camera, EnumSet<CameraFields> changed, Map<String, Number> statusesUpdated, byte[] value)
	{
		//SPEC status register: [markerbyte: 0x93] [version:0x00]
		BlePacketReader reader = new BlePacketReader(value, true);
		// Each readNext step yields one entry: an id string in type and the offset and size of its
		// value.
		while(reader.readNext())
		{
			// reader.offset and reader.length index into value itself, so the whole array is
			// passed rather than a slice.
			processStatusUpdate(camera, changed, statusesUpdated, reader.type, value, reader.offset, reader.length);
		}
	}

	private void processSettingUpdates(GoProCamera camera, EnumSet<CameraFields> changed, Map<String, Number> settingsUpdated, byte[] value)
	{
		BlePacketReader reader = new BlePacketReader(value, true);
		while(reader.readNext())
		{
			// Negative results are logged as invalid and left out of the map, so they never reach
			// updateSettings.
			int intValue = BleUtils.readIntValue(value, reader.offset, reader.length, -1, true);

			Log.d(LOG_TAG, "processCameraSettingUpdates: settingId="+reader.type+", length="+reader.length +", value="+intValue);

			if(intValue<0)
			{
				Log.e(LOG_TAG, "processCameraSettingUpdates: invalid settings: settingId="+reader.type+", value="+intValue);
			}
			else
			{
				settingsUpdated.put(reader.type, intValue);
			}
		}

		// updateSettings runs even when the map is empty; only a reported change adds General and
		// GeneralExtended.
		boolean settingsChanged = camera.updateSettings(settingsUpdated, changed);
		if(settingsChanged)
		{
			changed.add(CameraFields.General);
			changed.add(CameraFields.GeneralExtended);
		}
	}

	/**
	 *
	 * @param camera camera model under construction
	 * @param fieldSet the notification fields to notify all observers
	 * @param statusesUpdated Key-values pairs to copy out to SDK camera
	 * @param statusId: The identifier for this status, example "2" for battery level
	 * @param data the packet buffer
	 * @param dataIndex an index within the packet to begin parsing the payload field
	 * @param length the number of bytes in the payload field
	 */
	private void processStatusUpdate(GoProCamera camera, EnumSet<CameraFields> fieldSet, Map<String, Number> statusesUpdated,
									 String statusId, byte[] data, int dataIndex, int length)
	{
		Log.d(LOG_TAG, "processCameraStatusUpdate: statusId="+statusId);
		// Starts true when both General fields are already present, which keeps them present;
		// otherwise a branch sets it when a value changes.
		boolean generalChanged = fieldSet.contains(CameraFields.General) && fieldSet.contains(CameraFields.GeneralExtended);
		if(CameraStatusIds.SYSTEM_SYSTEM_BUSY.equals(statusId))
		{
			// Single-byte values are signed Java bytes, so 0x80 to 0xFF read as negative and count
			// as false in this and the later > 0 tests.
			boolean newSetting = data[dataIndex] > 0;
			boolean changed = camera.isCameraBusy() != newSetting;
			if (changed)
			{
				camera.setCameraBusy(newSetting);
				generalChanged = true;
			}
		}
		else if(CameraStatusIds.SYSTEM_ENCODING_ACTIVE.equals(statusId))
		{
			boolean newSetting = (data[dataIndex] > 0);
			boolean changed = camera.isShutterOn() != newSetting;
			if (changed)
			{
				camera.setShutterOn(newSetting);
				generalChanged = true;
			}
		}
		else if(CameraStatusIds.APP_MODE.equals(statusId))
		{
			// Only a different mode byte updates lastMode and the camera mode; the new byte is
			// passed first and the value of the camera's current mode second.
			if(lastMode != data[dataIndex])
			{
				lastMode = data[dataIndex];
				camera.setMode(toCameraMode(data[dataIndex], GpControlHttpCommandSender.getModeValue(camera.getMode())));
				generalChanged = true;
				fieldSet.add(CameraFields.Mode);
			}
		}
		else if(CameraStatusIds.APP_SUB_MODE.equals(statusId))
		{
			// Uses lastMode from an earlier mode entry, so when both arrive in one payload the
			// mode entry must come first, as entries are handled in packet order. A sub-mode
			// change adds Mode but not the General fields.
			CameraModes mode = toCameraMode(lastMode, data[dataIndex]);
			if(camera.getMode() != mode)
			{
				camera.setMode(mode);
				fieldSet.add(CameraFields.Mode);
			}
		}
		else if(CameraStatusIds.SYSTEM_INTERNAL_BATTERY_LEVEL.equals(statusId))
		{
			// The raw level is compared with the byte; on change both the level and the
			// GPCAMERA_BATTERY_LEVEL_ID setting are updated.
			if(camera.getCameraBatteryLevelRaw() != data[dataIndex])
			{
				camera.setCameraBatteryLevel(data[dataIndex]);
				camera.updateSettingValue("GPCAMERA_BATTERY_LEVEL_ID", data[dataIndex]);
				fieldSet.add(CameraFields.BatteryLevelsAndTime);
			}
		}
		else if(CameraStatusIds.STORAGE_NUM_TOTAL_PHOTOS.equals(statusId))
		{
			long photos = BleUtils.readLongValue(data, dataIndex, 0, true);
			if(camera.getPhotosOnCard() != photos)
			{
				camera.setPhotosOnCard(photos);
				generalChanged = true;
			}
		}
		else if(CameraStatusIds.STORAGE_NUM_TOTAL_VIDEOS.equals(statusId))
		{
			long videos = BleUtils.readLongValue(data, dataIndex, 0, true);
			if(camera.getVideoOnCard() != videos)
			{
				camera.setVideoOnCard(videos);
				generalChanged = true;
			}
		}
		else if(CameraStatusIds.STORAGE_REMAINING_PHOTOS.equals(statusId))
		{
			long photosAvailable = BleUtils.readLongValue(data, dataIndex, 0, true);
			if(camera.getPhotosAvailable() != photosAvailable)
			{
				camera.setPhotosAvailable(photosAvailable);
				generalChanged = true;
			}
		}
		else if(CameraStatusIds.STORAGE_REMAINING_VIDEO_TIME.equals(statusId))
		{
			// Integer division by 60 truncates, so a read value of 125 stores 2 and 59 stores 0.
			long videosAvailable = BleUtils.readLongValue(data, dataIndex, 0, true)/60;

			if(camera.getVideoAvailable() != videosAvailable)
			{
				camera.setVideoAvailable(videosAvailable);
				generalChanged = true;
			}
		}

		// Protune
		else if(CameraStatusIds.VIDEO_VIDEO_PROTUNE_DEFAULT.equals(statusId))
		{
			boolean newValue = data[dataIndex] > 0;
			if(camera.isProtuneDefaultVideo() != newValue)
			{
				camera.setIsProtuneDefaultVideo(newValue);
				generalChanged = true;
			}
		}
		else if(CameraStatusIds.VIDEO_VIDEO_PROGRESS_COUNTER.equals(statusId))
		{
			long newValue = BleUtils.readLongValue(data, dataIndex, 0, true);
			// The stored position is compared against the read long cast to int.
			if(camera.getPlayBackPosition() != (int)newValue)
			{
				camera.setPlayBackPosition(newValue);
				generalChanged = true;
			}
		}
		else if(CameraStatusIds.PHOTO_PHOTO_PROTUNE_DEFAULT.equals(statusId))
		{
			boolean newValue = data[dataIndex] > 0;
			if(camera.isProtuneDefaultPhoto() != newValue)
			{
				camera.setIsProtuneDefaultPhoto(newValue);
				generalChanged = true;
			}
		}
		else if(CameraStatusIds.MULTI_SHOT_MULTI_SHOT_PROTUNE_DEFAULT.equals(statusId))
		{
			boolean newValue = data[dataIndex] > 0;
			if(camera.isProtuneDefaultMultishot() != newValue)
			{
				camera.setIsProtuneDefaultMultishot(newValue);
				generalChanged = true;
			}
		}
		else if(CameraStatusIds.MULTI_SHOT_MULTI_SHOT_COUNT_DOWN.equals(statusId))
		{
			long newValue = BleUtils.readLongValue(data, dataIndex, 0, true);
			if(camera.getMultiShotCountdown() != (int)newValue)
			{
				camera.setMultiShotCountdown(newValue);
				generalChanged = true;
			}
		}
		else if(CameraStatusIds.SYSTEM_CAMERA_LOCATE_ACTIVE.equals(statusId))
		{
			boolean newValue = data[dataIndex] > 0;
			if(camera.isLocateOn() != newValue)
			{
				camera.setLocateOn(newValue);
				generalChanged = true;
			}
		}
		else if("55".equals(statusId))
		{
			boolean busy = data[dataIndex] > 0;
			// updateCameraBusy's result replaces generalChanged, and it adds CameraPower itself
			// when the preview flag flips.
			generalChanged = updateCameraBusy(camera, fieldSet, busy);
		}
		else if(CameraStatusIds.STORAGE_SD_STATUS.equals(statusId))
		{
			// OK clears all SD flags without marking a change; each other state clears the rest
			// and sets its own flag only when that flag is not already set.
			switch (SdCardStatus.fromValue(data[dataIndex]))
			{
				case OK:
					clearSdFlags(camera);
					break;

				case Full:
					if (!camera.isSdFull())
					{
						clearSdFlags(camera);
						camera.setSdFull(true);
						generalChanged = true;
					}
					break;

				case Missing:
					if (!camera.isSdMissing())
					{
						clearSdFlags(camera);
						camera.setSdMissing(true);
						generalChanged = true;
					}
					break;

				case Error:
					if (!camera.isSdError())
					{
						clearSdFlags(camera);
						camera.setSdError(true);
						generalChanged = true;
					}
					break;

				case Busy:
					if (!camera.isSdBusy())
					{
						clearSdFlags(camera);
						camera.setSdBusy(true);
						generalChanged = true;
					}
					break;

				default:
					break;
			}
		}
		else if(CameraStatusIds.FWUPDATE_OTA_STATUS.equals(statusId))
		{
			// OTA mode is on only for the downloading value; any other value turns it off.
			boolean newValue = data[dataIndex] == CameraFwupdateOtaStatus.SMARTY_DOWNLOADING.value();
			if(camera.isInOtaMode() != newValue)
			{
				camera.setIsInOtaMode(newValue);
				generalChanged = true;
			}
		}
		else if(CameraStatusIds.FWUPDATE_DOWNLOAD_CANCEL_REQUEST_PENDING.equals(statusId))
		{
			// OtaCancelled is added on every positive report, with no comparison to an earlier
			// value.
			if (data[dataIndex] > 0)
				fieldSet.add(CameraFields.OtaCancelled);
		}
		else if(CameraStatusIds.SYSTEM_NEXT_POLL_MS.equals(statusId))
		{
			// Stored on every entry as a single byte, with no change check and no field added.
			camera.setNextPollMs(data[dataIndex]);
		}
		else if(CameraStatusIds.STORAGE_NUM_HILIGHTS.equals(statusId))
		{
			if(camera.getHiLightCount() != data[dataIndex])
			{
				camera.setHiLightCount(data[dataIndex]);
				generalChanged = true;
			}
		}
		else if(CameraStatusIds.SYSTEM_ANALYTICS_READY.equals(statusId))
		{
			// ServiceStatusUpdated is added on every analytics-ready entry, changed or not.
			camera.setAnalyticsReady(data[dataIndex]);
			fieldSet.add(CameraFields.ServiceStatusUpdated);
		}
		else if(CameraStatusIds.SYSTEM_ANALYTICS_SIZE.equals(statusId))
		{
			//not used
		}


		// EnumSet.add already ignores duplicates, so the contains checks only skip redundant
		// calls.
		if (generalChanged)
		{
			if (!fieldSet.contains(CameraFields.General))
				fieldSet.add(CameraFields.General);
			if (!fieldSet.contains(CameraFields.GeneralExtended))
				fieldSet.add(CameraFields.GeneralExtended);
		}
	}

	private void notifyChanges(GoProCamera camera, EnumSet<CameraFields> changed)
	{
		// An empty set is not sent, so payloads that change nothing do not wake observers.
		if(changed.size()>0)
		{
			camera.notifyObservers(changed);
		}
	}

	@Override
	public void onDeviceConnectedAndReady(BleDevice device) {
		Log.d(LOG_TAG, "onDeviceConnectedAndReady: reregistering for notifications");
		// Runs the same registration and state sync as onStartStatus on the listener's thread,
		// blocking there until both register requests finish.
		registerForUpdates();
	}

	@Override
	public void onDeviceStateChanged(BleDevice device, int newState) {

	}

	@Override
	public void onDeviceDisconnected(BleDevice device) {

	}
}
