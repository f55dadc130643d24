/*
 * Runs a started service that keeps one location tracker and one AlarmChecker per enabled alarm,
 * all held in static fields so that other components can reach them through static methods.
 * startService packs two flags into an intent, and onStartCommand compares them with the last
 * request, starting or stopping alarm checks and location updates only when a flag changes. Once
 * updates run, each location from the tracker goes to the map listener and to every filled slot in
 * locationListeners, where the index handed to an AlarmChecker names its slot. Alarm rows come
 * from DBAdapter, with coordinates stored as integers scaled by 1E6.
 */
package welberel.LocationAlarm;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class LocationCheckService extends Service {
	/**
	 * Receives each location before the per-alarm listeners; null while no map is listening.
	 */
	private static LocationCallback mapLocationListener = null;
	private static ArrayList<AlarmChecker> alarmWatchers;
	/**
	 * Slots are filled by index through setLocationListenerAt and null slots are skipped on
	 * delivery; removeAlarmCheck leaves slots in place, so this list can grow longer than
	 * alarmWatchers.
	 */
	private static ArrayList<LocationCallback> locationListeners;
	private static LocationTracker locationTracker;
	/**
	 * The flags last applied by onStartCommand; as instance fields they start false in each new
	 * service instance, while the static lists carry over.
	 */
	private boolean updatesRequested = false;
	private boolean checkRequested = false;

	/**
	 * Gets the last known location, or null if it is not available.
	 */
	static Location getCurrentLocation() {
		Location location = null;
		Log.d("service", "getCurrentLocation");
		if (locationTracker != null) {
			LocationTracker tracker = locationTracker;
			// Null results when no tracker exists, the tracker is inactive or location permission
			// is missing; otherwise the fused provider's last fix is returned, which may itself be
			// null.
			if (tracker.active && AlarmSettings.hasLocationPermission(tracker.context)) {
				location = LocationServices.FusedLocationApi.getLastLocation(tracker.client);
			}
		}
		return location;
	}

	/**
	 * Sets preferred location mode and requests location updates again.
	 * 
	 * @param locationMode
	 *            the location mode to set.
	 */
	static void setLocationMode(int locationMode) {
		if (locationTracker != null) {
			LocationTracker tracker = locationTracker;
			if (tracker.priority != locationMode) {
				// The mode is stored before the switch, so an unknown mode is recorded but leaves
				// the request's priority and intervals unchanged.
				tracker.priority = locationMode;
				// priority, interval and fastest interval for each mode
				switch (locationMode) {
					// Mode 0 pairs high accuracy with a fastest interval of 1 s, mode 1 balanced
					// power with 5 s, mode 2 low power with 30 s; the regular interval is read
					// from LocationTracker.intervals at the same index.
					case 0:
						tracker.locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
						tracker.locationRequest.setInterval(LocationTracker.intervals[tracker.priority]);
						tracker.locationRequest.setFastestInterval(1000L);
						break;
					case 1:
						tracker.locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
						tracker.locationRequest.setInterval(LocationTracker.intervals[tracker.priority]);
						tracker.locationRequest.setFastestInterval(5000L);
						break;
					case 2:
						tracker.locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
						tracker.locationRequest.setInterval(LocationTracker.intervals[tracker.priority]);
						tracker.locationRequest.setFastestInterval(30000L);
						break;
					default:
						break;
				}
			}
			// Updates are requested again even when the mode did not change, provided the tracker
			// is active and permission is granted; the tracker itself is the listener.
			if (tracker.active && AlarmSettings.hasLocationPermission(tracker.context)) {
				LocationServices.FusedLocationApi.requestLocationUpdates(tracker.client, tracker.locationRequest, tracker);
			}
		}
	}

	/**
	 * Sets instance of listener for location changes.
	 * 
	 * @param index
	 *            - Position of the listener
	 * @param listener
	 *            - LocationListener.
	 */
	static void setLocationListenerAt(int index, LocationCallback listener) {
		Log.d("service", "setAlarmCheckLocationListener");
		// ArrayList.set throws IndexOutOfBoundsException unless the slot was reserved first, as
		// addAlarm and startLocationCheck do before creating each AlarmChecker.
		LocationCheckService.locationListeners.set(index, listener);
	}

	/**
	 * Removes AlarmCheck from list based on their rowid.
	 * 
	 * @param rowid
	 *            - The rowid to find AlarmCheck by
	 */
	static synchronized void removeAlarmCheck(long rowid) {
		// Only the first checker with this row id is stopped and removed, and its listener slot
		// stays in locationListeners; breaking right after the removal keeps the shifted indices
		// from mattering.
		for (int i = 0; i < alarmWatchers.size(); i++) {
			AlarmChecker alarmCheck = alarmWatchers.get(i);
			if (alarmCheck.rowId == rowid) {
				alarmCheck.stop();
				LocationCheckService.alarmWatchers.remove(i);
				break;
			}
		}
	}

	/**
	 * Stops the service.
	 **/
	static synchronized void stopService(Context currentContext) {
		Log.d("service", "stopService");
		// Once stopped, the service's onDestroy ends all alarm checks and location updates.
		Intent bindIntent = new Intent(currentContext, LocationCheckService.class);
		currentContext.stopService(bindIntent);
	}

	/**
	 * Adds alarm to list of checked alarms and starts its check.
	 * 
	 * @param rowid
	 *            - Alarm-ID to load data from database.
	 */
	static synchronized void addAlarm(Context currentContext, long rowid) {
		Cursor c = DBAdapter.queryAlarm(rowid);
		if (c != null) {
			// Avoid duplicate AlarmCheck instances for the same row
			removeAlarmCheck(rowid);
			locationListeners.add(null);
			AlarmData alarm = new AlarmData();
			alarm.title = c.getString(c.getColumnIndex("title"));
			alarm.comment = c.getString(c.getColumnIndex("comment"));
			alarm.enabledDays = c.getInt(c.getColumnIndex("enabledDays"));
			alarm.enabledTimeStart = c.getInt(c.getColumnIndex("enabledTimeSlotStart"));
			alarm.enabledTimeEnd = c.getInt(c.getColumnIndex("enabledTimeSlotEnd"));
			alarm.lastStopDate = c.getInt(c.getColumnIndex("lastStopDate"));
			alarm.checkRange = c.getInt(c.getColumnIndex("checkRange"));
			alarm.smsEnabled = (c.getInt(c.getColumnIndex("smsEnabled")) == 1);
			alarm.smsNumber = c.getString(c.getColumnIndex("smsNumber"));
			alarm.smsText = c.getString(c.getColumnIndex("smsText"));
			alarm.exitTrigger = c.getInt(c.getColumnIndex("exit")) == 1;
			// A stored -122419000, for example, becomes -122.419 degrees.
			double lat = c.getInt(c.getColumnIndex("geoPointLatitude")) / 1E6;
			double lon = c.getInt(c.getColumnIndex("geoPointLongitude")) / 1E6;
			LatLng alarmPosition = new LatLng(lat, lon);

			// The index passed is the listener slot reserved above.
			AlarmChecker alarmChecker = new AlarmChecker(currentContext, locationListeners.size() - 1, rowid, alarm,
					alarmPosition);
			alarmWatchers.add(alarmChecker);
			alarmChecker.start();
			c.close();
		}
	}

	/**
	 * Starts the service with location updates and, if requested, location checks.
	 */
	static synchronized void startService(Context currentContext, boolean checkLocations) {
		Log.d("service", "startService: locationUpdate: true; locationCheck:" + checkLocations);
		// locationUpdate is always true here, so this call never stops updates; passing false for
		// checkLocations stops running checks and keeps updates going.
		Intent intent = new Intent(currentContext, LocationCheckService.class);
		intent.putExtra("locationUpdate", true);
		intent.putExtra("locationCheck", checkLocations);
		currentContext.startService(intent);
	}

	static void setMapLocationListener(LocationCallback locationListener) {
		Log.d("service", "setMapLocationListener");
		LocationCheckService.mapLocationListener = locationListener;
	}

	static LocationTracker getLocationTracker(Context currentContext) {
		// The tracker is created on first use, so callers can obtain it before the service has
		// started.
		ensureLocationTracker(currentContext);
		return locationTracker;
	}

	private synchronized void startLocationUpdates() {
		Log.d("service", "startLocationUpdate");
		locationTracker.activate(new LocationSource.OnLocationChangedListener() {
			@Override
			public final void onLocationChanged(Location location) {
				// The map listener gets each location first, then the listener slots in index
				// order.
				if (mapLocationListener != null) {
					mapLocationListener.onLocationReceived(location);
				}
				for (int i = 0; i < locationListeners.size(); i++) {
					if (locationListeners.get(i) != null) {
						locationListeners.get(i).onLocationReceived(location);
					}
				}
			}
		});

		Context context = getApplicationContext();
		// The foreground notification keeps the service running while updates are active; tapping
		// it opens AlarmMap, and the flags bring an existing instance on top of its task to the
		// front instead of stacking a new one.
		Notification.Builder notificationBuilder = new Notification.Builder(context).setSmallIcon(R.drawable.icon)
				.setContentTitle(getString(R.string.app_name)).setContentText("");
		Intent actionIntent = new Intent(context, AlarmMap.class);
		actionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.setContentIntent(contentIntent);
		Notification notification = notificationBuilder.build();
		startForeground(7948, notification);
	}

	private synchronized void stopLocationUpdates() {
		Log.d("service", "stopLocationUpdate");
		locationTracker.deactivate();
		stopForeground(true);
		// stopSelf ends the whole service, so onDestroy follows and also stops any alarm checks.
		stopSelf();
	}

	private static synchronized void initService(Context currentContext) {
		Log.d("service", "init Service");
		// Sounds and TTS are prepared before any checker can fire; the lists are created only once
		// and reused by later service instances.
		AlarmSettings.loadSounds(currentContext);
		AlarmSettings.initTts(currentContext);
		if (alarmWatchers == null)
			alarmWatchers = new ArrayList<>();
		if (locationListeners == null)
			locationListeners = new ArrayList<>();
		ensureLocationTracker(currentContext);
	}

	private synchronized void stopLocationCheck() {
		Log.d("service", "stopLocationCheck");
		// Each checker is stopped before both lists are emptied, so no listener slot outlives its
		// checker.
		for (int i = 0; i < alarmWatchers.size(); i++) {
			alarmWatchers.get(i).stop();
		}
		alarmWatchers.clear();
		locationListeners.clear();
	}

	/**
	 * Creates locationTracker instance if there is none yet.
	 */
	private static synchronized void ensureLocationTracker(Context currentContext) {
		if (locationTracker == null) {
			// The first priority comes from AlarmSettings.powerOptionIndex when the tracker is
			// created; later changes go through setLocationMode.
			locationTracker = new LocationTracker(currentContext, AlarmSettings.powerOptionIndex);
		}
	}

	private synchronized void startLocationCheck() {
		Log.d("service", "startLocationCheck");
		// Earlier checks are cleared first, so restarting checks never duplicates checkers or
		// slots.
		stopLocationCheck();
		Cursor cursor = DBAdapter.queryEnabledAlarms();

		while (!cursor.isAfterLast()) {
			locationListeners.add(null);
			AlarmData alarm = new AlarmData();
			int rowid = cursor.getInt(cursor.getColumnIndex("_id"));
			alarm.title = cursor.getString(cursor.getColumnIndex("title"));
			alarm.comment = cursor.getString(cursor.getColumnIndex("comment"));
			alarm.enabledDays = cursor.getInt(cursor.getColumnIndex("enabledDays"));
			alarm.enabledTimeStart = cursor.getInt(cursor.getColumnIndex("enabledTimeSlotStart"));
			alarm.enabledTimeEnd = cursor.getInt(cursor.getColumnIndex("enabledTimeSlotEnd"));
			alarm.lastStopDate = cursor.getInt(cursor.getColumnIndex("lastStopDate"));
			alarm.checkRange = cursor.getInt(cursor.getColumnIndex("checkRange"));
			alarm.smsEnabled = (cursor.getInt(cursor.getColumnIndex("smsEnabled")) == 1);
			alarm.smsNumber = cursor.getString(cursor.getColumnIndex("smsNumber"));
			alarm.smsText = cursor.getString(cursor.getColumnIndex("smsText"));
			alarm.exitTrigger = cursor.getInt(cursor.getColumnIndex("exit")) == 1;
			double lat = cursor.getInt(cursor.getColumnIndex("geoPointLatitude")) / 1E6;
			double lon = cursor.getInt(cursor.getColumnIndex("geoPointLongitude")) / 1E6;
			LatLng alarmPosition = new LatLng(lat, lon);

			// alarmWatchers.size() equals the slot just reserved because both lists were cleared
			// and each pass adds one slot before one checker, e.g. the first row gets slot 0 and
			// the third gets slot 2.
			AlarmChecker alarmChecker = new AlarmChecker(this.getApplicationContext(), alarmWatchers.size(), rowid,
					alarm, alarmPosition);
			alarmWatchers.add(alarmChecker);
			alarmChecker.start();
			cursor.moveToNext();
		}
		cursor.close();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not offered; other components work through the static methods and start
		// intents.
		return null;
	}

	@Override
	public void onCreate() {
		Log.d("service", "onCreate");
		super.onCreate();
		initService(this);
	}

	@Override
	public void onDestroy() {
		// Ends the alarm checks and location updates, and releases the TTS set up in initService.
		stopLocationCheck();
		locationTracker.deactivate();
		AlarmSettings.shutdownTts();
		super.onDestroy();
		Log.d("service", "onDestroy");
	}

	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId) {
		// Reading extras assumes a non-null intent; START_NOT_STICKY below keeps the system from
		// restarting the service with a null intent after killing it.
		boolean locationUpdate = intent.getBooleanExtra("locationUpdate", false);
		boolean locationCheck = intent.getBooleanExtra("locationCheck", false);
		Log.d("service", "onStartCommand: locationUpdate: " + locationUpdate + "; locationCheck:" + locationCheck);

		// Checks are handled before updates, and each block acts only when its flag differs from
		// the previous request, so repeated identical start intents change nothing.
		if (locationCheck != checkRequested) {
			checkRequested = locationCheck;
			if (locationCheck) {
				startLocationCheck();
			} else {
				stopLocationCheck();
			}
		}
		if (locationUpdate != updatesRequested) {
			updatesRequested = locationUpdate;
			if (locationUpdate) {
				startLocationUpdates();
			} else {
				stopLocationUpdates();
			}
		}

		return START_NOT_STICKY;
	}

}
