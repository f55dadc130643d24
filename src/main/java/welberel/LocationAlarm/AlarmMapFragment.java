/*
 * Shows the alarms stored through DBAdapter as map markers, lets the user add, edit, drag, stop
 * and disable them, and reacts to search, locate, stop and show intents. onCreate copies stored
 * preferences into AlarmSettings, onActivityCreated shows the permission and GPS prompts and
 * requests the map, and the map-ready method a wires up the listeners and starts the two cursor
 * loaders that draw the markers. markerAlarmIds ties each drawn marker to its alarm row, and
 * markerCircles ties it to its range object. The map, the accuracy circle, the location marker and
 * the camera lock are static, so the static moveCamera and centerOnLocation work without an
 * instance and all see the same map. Location updates reach updateLocation through a listener
 * registered in onResume and removed in onPause; onDestroy saves the zoom and clears the static
 * map.
 */
package welberel.LocationAlarm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.a_2;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.g;
import com.google.android.gms.maps.model.h;
import com.google.android.gms.maps.model.l;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class AlarmMapFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, com.google.android.gms.maps.f
{
	/**
	 * Set in onActivityCreated; rescheduleAlarm falls back to getActivity() when it is still null,
	 * while the other uses expect it to be set already.
	 */
	Activity activity;
	/**
	 * Static so that the static moveCamera and centerOnLocation can reach it; it stays null until
	 * the map-ready method a runs and becomes null again in onDestroy, and the callers that check
	 * it then do nothing.
	 */
	static com.google.android.gms.maps.c map;
	private SearchView searchView;
	
	/**
	 * The key is the object returned when onLoadFinished adds a row's marker, and the value is
	 * that row's _id; the listeners use it to tell alarm markers from locationMarker, for which a
	 * lookup gives null.
	 */
	private HashMap<g, Long> markerAlarmIds = new HashMap<>();
	/**
	 * Filled only while alarmRange is on, so a lookup may return null; the drag listener moves the
	 * stored object along with its marker.
	 */
	private HashMap<g, com.google.android.gms.maps.model.c> markerCircles = new HashMap<>();
	
	/**
	 * This flag is per instance, so each new fragment moves the camera once, with animation, to
	 * the first location it receives, even when centerMyLocationInMap is off.
	 */
	private boolean needsInitialCenter = true;
	/**
	 * While true, the next updateLocation builds a new accuracy circle and location marker instead
	 * of moving the old ones; onResume sets it after clearing the map, because the old objects are
	 * gone by then.
	 */
	private static boolean firstFix = true;
	
	/**
	 * Static like map, so these outlive a single fragment instance; updateLocation creates them on
	 * the first location and moves them on later ones.
	 */
	private static com.google.android.gms.maps.model.c accuracyCircle;
	private static g locationMarker;
	
	/**
	 * Acts as the camera lock: moveCamera sets it, and resetCameraRunnable clears it 3000 ms
	 * later, so any camera move requested inside that window is dropped.
	 */
	private static boolean cameraAnimating = false;
	private static Handler handler = new Handler();
	private static Runnable resetCameraRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			cameraAnimating = false;
			// Also removes any other queued copy of this runnable from the shared handler.
			handler.removeCallbacks(resetCameraRunnable);
		}
	};
    
	/**
	 * Holds the dialog last shown by handleIntent for "la_show", so that the static countdown
	 * runnable can retitle and dismiss it.
	 */
	private static AlertDialog alarmDialog;
	/**
	 * Counts the seconds left before the alarm dialog closes by itself; handleIntent resets it to
	 * 5 every time it shows a dialog.
	 */
	private static int countdown = 5;
	private static Handler countdownHandler = new Handler();
	private static Runnable countdownRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Runs once a second: the title goes from the "(5)" set by handleIntent to (4), (3),
			// (2), (1) and (0). At 0 the dialog is dismissed and no further tick is posted, so the
			// dialog closes about five seconds after it appears.
			if(alarmDialog != null)
			{
				countdown--;
				alarmDialog.setTitle(appTitle + " (" + countdown + ")");		
				
				if(countdown > 0)
					countdownHandler.postDelayed(countdownRunnable, 1000);
				else
				{
					alarmDialog.dismiss();
					countdownHandler.removeCallbacks(countdownRunnable);		
				}
			}
		}
	};
					
	/**
	 * Static because the static countdown runnable reads it; onCreate sets it before any alarm
	 * dialog can be shown.
	 */
	private static String appTitle;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.map_fragment, container, false);
		return rootView;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any request code with RESULT_OK reloads both loaders, so an alarm saved in AlarmEdit or
		// changed in AlarmList shows up on the map; any other result leaves the markers as they
		// are.
		if(resultCode == Activity.RESULT_OK) 
			initLoaders();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Copies each stored preference into a static AlarmSettings field; the second argument is
		// the default used when the key has never been stored.
		SharedPreferences myPrefs = getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		AlarmSettings.keepScreenOn = myPrefs.getBoolean("KeepScreenOn", true);		
		AlarmSettings.satelliteView = myPrefs.getBoolean("SatelliteView", false);
		AlarmSettings.trafficView = myPrefs.getBoolean("TrafficView", false);
		AlarmSettings.centerMyLocationInMap = myPrefs.getBoolean("CenterMyLocationInMap", false);
		AlarmSettings.alarmRange = myPrefs.getBoolean("AlarmRange", true);
		AlarmSettings.markerDraggable = myPrefs.getBoolean("MarkerDraggable", false);
		AlarmSettings.startAtBoot = myPrefs.getBoolean("StartAtBoot", false);
		AlarmSettings.bringMapToFront = myPrefs.getBoolean("BringMapToFront", true);
		AlarmSettings.statusBar = myPrefs.getBoolean("StatusBar", true);
		AlarmSettings.toast = myPrefs.getBoolean("Toast", true);
		AlarmSettings.soundEnabled = myPrefs.getBoolean("SoundEnabled", true);
		AlarmSettings.volume = myPrefs.getInt("Volume", 90);
		AlarmSettings.repeatIndex = myPrefs.getInt("AlarmRepeat", 0);
		// A stored value above 5 is clamped to 5; smaller values are kept as stored.
		if(AlarmSettings.repeatIndex > 5)
			AlarmSettings.repeatIndex = 5;
		AlarmSettings.voiceEnabled = myPrefs.getBoolean("VoiceEnabled", true);
		AlarmSettings.vibration = myPrefs.getBoolean("Vibration", true);
		AlarmSettings.soundIndex = myPrefs.getInt("SoundIndex", 0);
		AlarmSettings.powerOptionIndex = myPrefs.getInt("PowerOption", 1);
		// The same clamp as above, with 2 as the highest allowed value.
		if(AlarmSettings.powerOptionIndex > 2)
			AlarmSettings.powerOptionIndex = 2;
        // Holds the saved zoom level. It uses the same "ZoomLevel" key that onDestroy writes and
        // defaults to 14.
        AlarmSettings.zoomLevel = myPrefs.getInt("ZoomLevel", 14);
        // Uses the reached string resource until the user stores a TextReached value; handleIntent
        // places this text between the alarm's title and its comment.
        AlarmSettings.reachedText = myPrefs.getString("TextReached", getString(R.string.reached));
		
        // This must be set here, before handleIntent can show an alarm dialog, because
        // countdownRunnable builds every new title from it.
        appTitle = getString(R.string.app_name);

        try
		{
			// Any exception from this call is printed and swallowed, so onCreate still completes.
			com.google.android.gms.maps.e.a(getContext());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * doInBackground runs the lookup off the main thread, and onPostExecute shows the results on
	 * the main thread; handleIntent starts it with a one-element String array that holds the
	 * search query.
	 */
	final class GeocodeTask extends AsyncTask
	{
		Address address;
		
		@Override
		protected Object doInBackground(Object... query) 
		{
			// The cast works because handleIntent passes a real String[] as the varargs array
			// itself.
			return geocode((String[]) query);
		}
		
		private List<Address> geocode(String... query)
		{
			Geocoder geocoder = new Geocoder(activity);
			List<Address> addresses = null;
			
			try
			{
				// Asks for up to 19 matches and orders them nearest first. If the lookup throws,
				// null is returned and onPostExecute shows not_found; if only the sort throws, the
				// unsorted list is still returned.
				addresses = geocoder.getFromLocationName(query[0], 19);			
				Collections.sort(addresses, distanceComparator);				
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return addresses;
		}
		
		@Override
		protected void onPostExecute(Object result) 
		{
			final List<Address> addresses = (List<Address>) result;
			
			// A null result and an empty list lead to the same not_found toast.
			if(addresses == null || addresses.size() == 0)
				Toast.makeText(activity, R.string.not_found, Toast.LENGTH_SHORT).show();
			else
				try
				{
					CharSequence aItems[] = new CharSequence[addresses.size()];
		        	// Each label joins all of an address's lines and puts a space before each one,
		        	// so the lines "A" and "B" become " A B".
		        	for (int i = 0; i < addresses.size(); i++)
		        	{
			        	Address address = addresses.get(i);
		        		
			        	// An address with no address line is listed by its country name.
			        	if(address.getMaxAddressLineIndex() >= 0)
			        	{
				        	String addr = "";
				        	for (int j = 0; j <= address.getMaxAddressLineIndex(); j++)
				        		addr += " " + address.getAddressLine(j);
		        			
		        			aItems[i] = addr;
			        	}
			        	else
			        		aItems[i] = address.getCountryName();
		        	}
		        	
		    		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
		    		{
		    		    @Override
		    		    public void onClick(DialogInterface dialog, int which)
		    		    {
		    		    	// Only the positive button moves the camera. It reads the checked row,
		    		    	// which starts at row 0, and the range check skips the move when no
		    		    	// row is checked (-1).
		    		    	if(which == DialogInterface.BUTTON_POSITIVE)
		    		    	{
		    		    		ListView lv = ((AlertDialog)dialog).getListView(); 
		    		    		int selPos = lv.getCheckedItemPosition();
		    		    		
		    		    		if(selPos >=0 && selPos <= addresses.size() - 1)
		    		    			moveCamera(new LatLng(addresses.get(selPos).getLatitude(), addresses.get(selPos).getLongitude()), true);	
		    		    	}
		    		    }
		    		};
		    		
		        	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		        	builder.setTitle(R.string.search)
		        	.setSingleChoiceItems(aItems, 0, new DialogInterface.OnClickListener()
		        	{
		    			public void onClick(DialogInterface dialog, int which)
		    			{
		    			}
		        	})
		        	.setPositiveButton(android.R.string.yes, dialogClickListener)
		        	.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
		        	{
		    			public void onClick(DialogInterface dialog, int id)
		    			{
		    			}
		    		});	    		 	    		
		        	// The single-choice listener is empty, so tapping a row only checks it and the
		        	// dialog stays open until Yes or No is pressed.
		        	builder.show();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
		}
	}

	// Sorts addresses by their distance from the current location
	private static Comparator<Address> distanceComparator = new Comparator<Address>()
	{
		@Override
		public int compare(Address address1, Address address2)
		{
			// With no current location every pair compares as 0, so Collections.sort, which is
			// stable, keeps the geocoder's order.
			int r = 0;
			
			Location currentLocation = LocationCheckService.getCurrentLocation();
			if(currentLocation != null)
			{
				Location loc1 = new Location(currentLocation);
				loc1.setLatitude(address1.getLatitude());
				loc1.setLongitude(address1.getLongitude());
				
				// Copies of the current location are given each address's coordinates, so
				// distanceTo returns the distance in metres from the user to that address.
				float distance1 = currentLocation.distanceTo(loc1);
				
				Location loc2 = new Location(currentLocation);
				loc2.setLatitude(address2.getLatitude());
				loc2.setLongitude(address2.getLongitude());
				
				float distance2 = currentLocation.distanceTo(loc2);
				
				// The difference is truncated to int: addresses 100.4 m and 100.9 m away give
				// (int) -0.5 = 0, so they count as equally near and keep their relative order.
				r = (int) (distance1-distance2);
			}
			
			return r;
		}
	};

	// Loader 0 loads the enabled alarms, loader 1 the disabled ones
	private void initLoaders()
	{
		// Both loads fill these maps, so they are cleared once before both start.
		markerAlarmIds.clear();
		markerCircles.clear();
        // Ids 0 and 1 must match the id checks in onCreateLoader and onLoadFinished: 0 means
        // enabled alarms, any other id means disabled ones.
        if(getLoaderManager().getLoader(0) == null)
            getLoaderManager().initLoader(0, null, this);
        else
            getLoaderManager().restartLoader(0, null, this);

        // initLoader on a loader that already exists would hand back its earlier result, so
        // restartLoader is used instead to query the database again.
        if(getLoaderManager().getLoader(1) == null)
            getLoaderManager().initLoader(1, null, this);
        else
            getLoaderManager().restartLoader(1, null, this);
    }

    @Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
		// For loader 0 this first starts LocationCheckService, passing true only when at least one
		// alarm is enabled. Then, for either loader, each row becomes a marker with that loader's
		// icon, plus a range object when alarmRange is on.
		try
		{
			String title, comment;
			int checkRange;
			
			com.google.android.gms.maps.model.a_2 markerIcon;
	    	if(loader.getId() == 0)
	    	{
	    		markerIcon = com.google.android.gms.maps.model.b.a(R.drawable.enabled);
	
	    		// Only loader 0 does this, so the service's flag follows the count of enabled
	    		// alarms each time that loader delivers.
	    		if(DBAdapter.countEnabledAlarms() == 0)
	    		{
	    			LocationCheckService.startService(activity, false);
	    		}
	    		else
	    		{
	    			LocationCheckService.startService(activity, true);
	    		}
	    	}
	    	else
	    		markerIcon = com.google.android.gms.maps.model.b.a(R.drawable.disabled);
	    	
			int latitude, longitude;
			LatLng location;
			
			// On an empty cursor moveToFirst leaves the cursor after the last row, so the loop
			// body never runs and no markers are added.
			cursor.moveToFirst();
			while(!cursor.isAfterLast())
			{
				title = cursor.getString(cursor.getColumnIndex("title"));
				comment = cursor.getString(cursor.getColumnIndex("comment"));
				checkRange = cursor.getInt(cursor.getColumnIndex("checkRange"));
								
				latitude = cursor.getInt(cursor.getColumnIndex("geoPointLatitude"));
				longitude = cursor.getInt(cursor.getColumnIndex("geoPointLongitude"));
				
				// Coordinates are stored as microdegrees, so a stored 48856600 becomes 48.8566.
				location = new LatLng(latitude/1E6, longitude/1E6);
				
				// Marker options: title, draggable, snippet, position and icon
				h markerOptions = new h();
				markerOptions.c_3 = title;
				markerOptions.h = AlarmSettings.markerDraggable;
				markerOptions.d = comment;
				markerOptions.b = location;
				markerOptions.e = markerIcon;
	        	// The object returned here becomes the key for the row's _id, and that key is how
	        	// the click and drag listeners find the alarm.
	        	g marker = map.a(markerOptions);
	        	
				markerAlarmIds.put(marker, cursor.getLong(cursor.getColumnIndex("_id")));

				if(AlarmSettings.alarmRange)
				{
					// Circle options: center, radius, stroke width and fill colour
					com.google.android.gms.maps.model.d circleOptions = new com.google.android.gms.maps.model.d();
					circleOptions.b = location;
					circleOptions.c = checkRange;
					circleOptions.d = 0.0f;
					circleOptions.f = 0x20ff0000;
		        	com.google.android.gms.maps.model.c circle = map.a(circleOptions);
		        	
		        	markerCircles.put(marker, circle);	
				}

				cursor.moveToNext();
			}	
		}
		catch (Exception e)
		{
			// An exception on any row stops the loop here; markers added before that row stay on
			// the map, and the rows after it get none.
			e.printStackTrace();
		}
    }

	
	@SuppressLint("NewApi") 
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		super.onCreateOptionsMenu(menu, inflater);
		
		inflater.inflate(R.menu.map, menu);

		// On API 11 and later, the search item hosts a SearchView that uses this activity's
		// searchable configuration; if searchView stays null, onOptionsItemSelected falls back to
		// onSearchRequested.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{  		
			SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);		
			
			MenuItem searchItem = menu.findItem(R.id.menu_search);				        
			searchView = (SearchView) searchItem.getActionView();
			searchView.setSubmitButtonEnabled(true);
			searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
			searchView.setIconifiedByDefault(false);
		}
	}

	/**
	 * Receives the map object requested in onActivityCreated and sets it up in this order:
	 * location source, stored zoom, my-location layer, centring, controls, then the button,
	 * long-click, info-window and drag listeners, and finally the loaders. The loaders start only
	 * at this point because onLoadFinished adds its markers through map.
	 */
	@Override
	public void a(com.google.android.gms.maps.c googleMap)
	{
		// Stored before anything else, since centerOnLocation, moveCamera and updateLocation all
		// check this field for null.
		map = googleMap;
		Toast.makeText(activity, R.string.long_tap_to_add_alarm, Toast.LENGTH_SHORT).show();

		// Use the tracker of the location service as the map's location source
		LocationTracker locationTracker = LocationCheckService.getLocationTracker(activity);
		try
		{
			// When LocationCheckService has no tracker, null is passed here instead of a wrapped
			// tracker.
			if(locationTracker == null)
				map.a.a((com.google.android.gms.maps.a.c) null);
			else
				map.a.a(new com.google.android.gms.maps.c$1(locationTracker));
		}
		catch (RemoteException e)
		{
			// Failures of the map calls in this method are rethrown wrapped in l rather than
			// printed and swallowed as elsewhere in this class.
			throw new l(e);
		}
		
		// Applies the zoom that onCreate read from ZoomLevel, which is 14 when none was saved.
		a_2 cameraUpdate = com.google.android.gms.maps.b.a(AlarmSettings.zoomLevel);
		map.a(cameraUpdate);

		// The layer is turned on only when location permission has been granted; without it, the
		// dialog from onActivityCreated leads the user to the settings.
		if(AlarmSettings.hasLocationPermission(activity))
		{
			// Show the my-location layer
			try
			{
				map.a.c(true);
			}
			catch (RemoteException e)
			{
				throw new l(e);
			}
		}
        map.b();
        // Moves the camera only if the service already has a location; otherwise the first call to
        // updateLocation centres it through needsInitialCenter.
        centerOnLocation();
		
		final com.google.android.gms.maps.g uiSettings = map.c();
		try
		{
			uiSettings.a.a(true);
		}
		catch (RemoteException e)
		{
			throw new l(e);
		}
		try
		{
			uiSettings.a.c(true);
		}
		catch (RemoteException e)
		{
			throw new l(e);
		}
		try
		{
			uiSettings.a.h(true);
		}
		catch (RemoteException e)
		{
			throw new l(e);
		}

        com.google.android.gms.maps.c.d myLocationButtonListener = new com.google.android.gms.maps.c.d()
        {
            @Override
            public boolean a()
            {
            	// Re-centres through centerOnLocation, so the camera lock in moveCamera applies to
            	// this tap as well.
            	centerOnLocation();
            	return true;
            }
        };
        try
        {
        	map.a.a(new com.google.android.gms.maps.c$5(myLocationButtonListener));
        }
        catch (RemoteException e)
        {
        	throw new l(e);
        }

		com.google.android.gms.maps.c.b longClickListener = new com.google.android.gms.maps.c.b()
		{
			@Override
			public void a(final LatLng position)
			{
				Intent i = new Intent(activity, AlarmEdit.class);
				// Opens AlarmEdit for a new alarm at the pressed point, given in microdegrees:
				// latitude 48.8566 is sent as 48856600, and the int cast truncates toward zero.
				// Request code 0 makes onActivityResult reload the markers on RESULT_OK.
				i.putExtra("geoPointLatitude", (int)(position.latitude*1E6));
				i.putExtra("geoPointLongitude", (int)(position.longitude*1E6));
				i.putExtra("TwoPane", false);
				AlarmMapFragment.this.startActivityForResult(i, 0);								
			}
		};
		try
		{
			map.a.a(new com.google.android.gms.maps.c$2(longClickListener));
		}
		catch (RemoteException e)
		{
			throw new l(e);
		}

		com.google.android.gms.maps.c.a infoWindowClickListener = new com.google.android.gms.maps.c.a()
		{
				@Override
				public void a(final g marker)
		        {
	           		// For a known alarm, the alarm is first stopped through rescheduleAlarm and
	           		// then its editor opens with request code 1; any other marker, such as
	           		// locationMarker, starts a new alarm at that marker's position instead.
	           		Long alarmId = markerAlarmIds.get(marker);	

					if(alarmId != null)
					{
	            		rescheduleAlarm(alarmId);
		        		
						Intent i = new Intent(activity, AlarmEdit.class);
						i.putExtra("_id", alarmId);
						i.putExtra("TwoPane", false);
						AlarmMapFragment.this.startActivityForResult(i, 1);								
					}
		        	else
		        	{
		        		LatLng loc = marker.a();
		        				 
		        		Intent i = new Intent(activity, AlarmEdit.class);
						i.putExtra("geoPointLatitude", (int)(loc.latitude*1E6));
						i.putExtra("geoPointLongitude", (int)(loc.longitude*1E6));
						i.putExtra("TwoPane", false);
						AlarmMapFragment.this.startActivityForResult(i, 0);		        		
		        	}
		        }
		};
		try
		{
			map.a.a(new com.google.android.gms.maps.c$4(infoWindowClickListener));
		}
		catch (RemoteException e)
		{
			throw new l(e);
		}

		com.google.android.gms.maps.c.c_2 markerDragListener = new com.google.android.gms.maps.c.c_2()
		{
			@Override
			public void a(g marker)
			{
				// Drags change nothing unless markerDraggable is on.
				if(AlarmSettings.markerDraggable)
				{
		       		Long alarmId = markerAlarmIds.get(marker);	
	        		
		       		if(alarmId != null)
		       		{
		        		LatLng loc = marker.a();
		        		// Writes the new position back in microdegrees, then moves the range
		        		// object so that it stays with the marker.
		        		DBAdapter.updateLocation(alarmId, (int)(loc.latitude*1E6), (int)(loc.longitude*1E6));
		        		
		        		com.google.android.gms.maps.model.c circle = markerCircles.get(marker);	
		        		
		       			if(circle != null)
		       				circle.a(loc);
		       			
						Toast.makeText(activity, R.string.alarm_location_updated, Toast.LENGTH_SHORT).show();
		       		}
		       		else
						Toast.makeText(activity, R.string.alarm_location_not_updated, Toast.LENGTH_SHORT).show();
				}
			}
		};
		try
		{
			map.a.a(new com.google.android.gms.maps.c$3(markerDragListener));
		}
		catch (RemoteException e)
		{
			throw new l(e);
		}

		initLoaders();
      
		LocationCheckService.startService(activity, false);
	}
	
	private static void centerOnLocation()
	{
		Location location = LocationCheckService.getCurrentLocation();
		if(location != null)
			moveCamera(new LatLng(location.getLatitude(), location.getLongitude()), true);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) 
	{
    	// Builds "enabled=1" for loader 0 and "enabled=0" for any other id; no selection arguments
    	// are needed because the value is fixed.
    	String selection = "enabled=";
    	if(id == 0)
    		selection += "1";
    	else
    		selection += "0";

		// onLoadFinished reads title, comment, checkRange, both geoPoint columns and _id by name,
		// so the projection in DBAdapter.allColumns must include them.
		return new CursorLoader(activity, DBAdapter.contentUri, DBAdapter.allColumns, selection, null, null);
    }

	/**
	 * The cursor is never stored outside onLoadFinished, so there is no reference to drop here.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) 
	{
    }	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Each handled item returns true at the end of the method; unknown ids go to the
		// superclass.
		int id = item.getItemId();
		
		if(id == R.id.menu_add_current_location)
		{
			// Uses the service's last known location; if there is none yet, only a toast is shown.
			Location location = LocationCheckService.getCurrentLocation();
			if(location != null)
			{
				Intent i = new Intent(activity, AlarmEdit.class);
				i.putExtra("geoPointLatitude", (int)(location.getLatitude()*1E6));
				i.putExtra("geoPointLongitude", (int)(location.getLongitude()*1E6));
				i.putExtra("TwoPane", false);
				AlarmMapFragment.this.startActivityForResult(i, 0);										
			}
			else
				Toast.makeText(activity, R.string.current_location_invalid, Toast.LENGTH_SHORT).show();			
		}
		else if(id == R.id.menu_alarm_list)
		{
			Intent i = new Intent(activity, AlarmList.class);
        	AlarmMapFragment.this.startActivityForResult(i, 0);								
		}	
		else if(id == R.id.menu_settings)
		{
			startActivity(new Intent(activity, AlarmSettings.class));			
		}
	    else if(id == R.id.menu_search)
	    {
	    	// Runs only when onCreateOptionsMenu set up no SearchView; otherwise the action view
	    	// handles the query itself.
	    	if(searchView == null)
	    		activity.onSearchRequested();
	    }
		else if(id == R.id.menu_help)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity); 
			builder.setTitle(R.string.help);
			builder.setMessage(R.string.user_guide_content);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
    	    {
    			public void onClick(DialogInterface dialog, int id)
    			{
    			}
    		});
			AlertDialog al = builder.create();
			al.show();
		}
		else if(id == R.id.menu_license)
		{
		    // The dialog is shown only when this call returns non-null text.
		    String licenseInfo = com.google.android.gms.common.c.a().b(activity);
		    if(licenseInfo != null) 
		    {
		    	AlertDialog.Builder builder = new AlertDialog.Builder(activity); 
		    	builder.setTitle(R.string.google_license);
		    	builder.setMessage(licenseInfo);
		    	builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
	    	    {
	    			public void onClick(DialogInterface dialog, int id)
	    			{
	    			}
	    		});
		    	AlertDialog al = builder.create();
		    	al.show();
		    }
		}		
		else if(id == R.id.menu_exit)
		{
			showExitDialog();		
		}
		else if(id == R.id.menu_get_pro_version)
		{
	        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=example.LocationAlarmPro");
			// Opens the URI with ACTION_VIEW and leaves the choice of app to the system; the next
			// branch does the same with its own URI.
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
		else if(id == R.id.menu_home)
		{
	        Uri uri = Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer");
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
		else
			return super.onOptionsItemSelected(item);
		
		return true;
	}		
	
	/**
	 * Exit stops LocationCheckService, kills this package's background processes and finishes the
	 * activity. Hide starts the home screen and leaves the activity running. Cancel only closes
	 * the dialog.
	 */
	void showExitDialog()
    {
    	AlertDialog.Builder adb=new AlertDialog.Builder(activity);
    	adb.setTitle(R.string.exit_or_hide);
    	adb.setMessage(R.string.exit_or_hide_info);
    	adb.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener()
    	{
			public void onClick(DialogInterface dialog, int id)
			{
				LocationCheckService.stopService(activity);
			    ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
			    activityManager.killBackgroundProcesses(activity.getPackageName());
			    activity.finish();
			}
		});
    	adb.setNeutralButton(R.string.hide, new DialogInterface.OnClickListener()
    	{
			public void onClick(DialogInterface dialog, int id)
			{
	            Intent i = new Intent(Intent.ACTION_MAIN);
	        	i.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
	            i.addCategory (Intent.CATEGORY_HOME);
	            startActivity(i);
			}
		});
    	adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
    	{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
    	AlertDialog ad = adb.create();
    	ad.show();		
    }
	
	/**
	 * Dispatches on the intent's action string across four cases; a null or unknown action does
	 * nothing, and any exception is printed so that a malformed intent does not propagate out of
	 * this method.
	 */
	final void handleIntent(Intent intent)
	{
		try
		{
			String action = intent.getAction();
			if(action != null)
				switch(action)
				{
				case Intent.ACTION_SEARCH :
					String query = intent.getStringExtra(SearchManager.QUERY);
					// Geocoding runs off the main thread, and the results come back as a choice
					// dialog in onPostExecute.
					new GeocodeTask().execute(new String[]{query});
					
					break;
				case "la_locate" :
					centerOnLocation();
					
					break;
				case "la_stop" :
					Bundle b = intent.getExtras();
					if(b != null)
					{
	            		// getLong returns 0 when the extra is missing, so an intent without _id
	            		// still calls rescheduleAlarm, with id 0.
	            		long alarmId = b.getLong("_id");
	            		rescheduleAlarm(alarmId);
					}
					
					break;				
				case "la_show" :
					Bundle b2 = intent.getExtras();
					if(b2 != null)
					{						
						final long alarmId = b2.getLong("_id");
						
						// The message is the title, reachedText and "!", followed by the comment
						// on a new line; a missing title or comment appears as "null" through
						// string concatenation.
						String alarmMessage = b2.getString("title") + " " + AlarmSettings.reachedText + "! \n" + b2.getString("comment");
					    AlertDialog.Builder builder = new AlertDialog.Builder(activity); 
					    // The "(5)" matches the countdown value reset below; countdownRunnable
					    // replaces the title every second.
					    builder.setTitle(getString(R.string.app_name) + " (5)");
					    builder.setMessage(alarmMessage);

					    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
				    	{
				    		public void onClick(DialogInterface dialog, int id)
				    		{
				    			rescheduleAlarm(alarmId);

				    			dialog.cancel();
				    		}
				    	};
				    	
				    	DialogInterface.OnClickListener dialogClickListener2 = new DialogInterface.OnClickListener()
				    	{
				    		public void onClick(DialogInterface dialog, int id)
				    		{
				    			// Disable also marks the alarm as disabled and reloads both
				    			// loaders, so its marker is redrawn by loader 1 with the disabled
				    			// icon.
				    			rescheduleAlarm(alarmId);
								DBAdapter.updateEnabled(activity, alarmId, false);
								initLoaders();
				    			
				    			dialog.cancel();
				    		}
				    	};

				    	DialogInterface.OnClickListener dialogClickListener3 = new DialogInterface.OnClickListener()
				    	{
				    		public void onClick(DialogInterface dialog, int id)
				    		{
				    			dialog.cancel();
				    		}
				    	};
				    	
					    builder.setPositiveButton(R.string.stop, dialogClickListener);
					    builder.setNeutralButton(R.string.disable, dialogClickListener2);
					    
					    // Snooze is offered only when the AlarmRepeat extra is true. It only
					    // closes the dialog and skips rescheduleAlarm, so the alarm's check stays
					    // with the service.
					    if(b2.getBoolean("AlarmRepeat"))
					    	builder.setNegativeButton(R.string.snooze, dialogClickListener3);
					    
						// Kept in the static field so that countdownRunnable can retitle the
						// dialog and later dismiss it.
						alarmDialog = builder.show();					
						
						countdown = 5;
						// The first tick runs one second after the dialog appears.
						countdownHandler.postDelayed(countdownRunnable, 1000);
					}
					
					break;				
				}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}

	// Stops the running alarm and stores today as its last stop date.
	private void rescheduleAlarm(long alarmId)
	{
		// This can run before onActivityCreated has set activity, for example from an intent, so
		// getActivity() is used as a fallback.
		if(activity == null)
			activity = getActivity();

		// Removes the alarm from the service's checks first, then silences sound and speech,
		// records the stop date and cancels the notification.
		LocationCheckService.removeAlarmCheck(alarmId);
		
        AlarmSettings.stopSound(AlarmSettings.soundIndex);
		AlarmSettings.stopSpeaking();

        Calendar calendar = Calendar.getInstance();
        // Encodes the day as 10000 × year + 100 × month + day of month. Calendar months start at 0,
        // hence the + 1.
        long dateTime = 10000 * calendar.get(Calendar.YEAR) 
				    		   + 100 * (calendar.get(Calendar.MONTH) + 1) 
				    		   + calendar.get(Calendar.DAY_OF_MONTH); 

        // For example, day 5 of month index 0 in year Y is stored as 10000·Y + 100·1 + 5 = 10000·Y
        // + 105.
        DBAdapter.updateLastStopDate(activity, alarmId, dateTime);
        
		NotificationManager nManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    	// Cancels the notification this app posted under id 7948.
    	nManager.cancel(7948);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// Set first because every dialog and service call below, and most other methods, rely on
		// it.
		activity = getActivity();

		// The dialog cannot be cancelled by tapping outside it; Cancel finishes the activity, and
		// OK opens this app's details screen in the system settings.
		if(!AlarmSettings.hasLocationPermission(activity))
		{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
			alertDialogBuilder.setTitle(R.string.app_name)
				.setMessage(R.string.no_location_permission)
			 	.setCancelable(false)
			 	.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() 
			 	{
				public void onClick(DialogInterface dialog, int id)
					{
						activity.finish();
					}
				})
			 	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
			 	{
					public void onClick(DialogInterface dialog, int id)
					{
						startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName())));
					}
				});
			AlertDialog alertDialog = alertDialogBuilder.create();
	        alertDialog.show();	
		}
		
		// Only power option 0 needs GPS, so the prompt appears only with that option and only
		// while the GPS provider is off; Yes opens the location settings.
		if((AlarmSettings.powerOptionIndex == 0) && !((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
			alertDialogBuilder.setTitle(R.string.use_gps)
				.setMessage(R.string.question_when_gps_disabled)
			 	.setCancelable(false)
			  	.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
			  	{
			 		public void onClick(DialogInterface dialog, int id)
			 		{
						startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));                 
	                }
	            })
	            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() 
	            {
	                public void onClick(DialogInterface dialog, int id)
	                {
	                }
	            });
			AlertDialog alertDialog = alertDialogBuilder.create();
	        alertDialog.show();	
		}
		
		// Without this call, the fragment's onCreateOptionsMenu and onOptionsItemSelected are
		// never invoked.
		setHasOptionsMenu(true);
		
		//Check if device support Google Maps
		int status = com.google.android.gms.common.c.a().a(activity);
		
		// A non-zero status is passed on to f.a together with this fragment; the map request below
		// runs either way.
		if(status != 0)
		{		  
		    com.google.android.gms.common.f.a(status, activity, this, status);
		}		

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // The map is requested only when a fragment with R.id.map is found; otherwise the
        // map-ready method a is not requested here and no markers are loaded.
        if (mapFragment != null)
        {
            // Request the map; the callback is queued until the map is created
            com.google.android.gms.common.internal.c.b("getMapAsync must be called on the main thread.");
            SupportMapFragment.b delegate = mapFragment.a;
            if(delegate.a != null)
                delegate.a.a(this);
            else
                delegate.e_3.add(this);
        }
    }
	
    @Override
    public void onResume()
    {
        super.onResume();
        
		// Everything is removed and drawn again here, so settings changed while the fragment was
		// paused take effect: map type, traffic, markerDraggable and alarmRange.
		if(map != null)
		{
			// Remove all markers and circles from the map
			try
			{
				map.a.e();
			}
			catch (RemoteException e)
			{
				throw new l(e);
			}
			
			// The clear also removed the accuracy circle and the location marker, so firstFix
			// makes updateLocation create new ones instead of moving objects that are already
			// gone.
			firstFix = true;

			// Map type 4 is hybrid, 1 is normal
			if(AlarmSettings.satelliteView)
	            map.a(4);
	        else
	            map.a(1);
			
			// Traffic layer
			try
			{
				map.a.a(AlarmSettings.trafficView);
			}
			catch (RemoteException e)
			{
				throw new l(e);
			}
            
            initLoaders();
		}
		
		// onPause clears this flag again, so the screen is held on only while the fragment is
		// resumed.
		if(AlarmSettings.keepScreenOn) 
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Draws the last known position right away instead of waiting for the next update; the
		// listener registered next passes later locations to updateLocation.
		Location loc = LocationCheckService.getCurrentLocation();
		if(loc != null)
			updateLocation(loc);
		
		LocationCheckService.setMapLocationListener(new LocationCallback()
		{
			@Override
			public void onLocationReceived(Location location)
			{
				updateLocation(location);
			}
		});			
    }
    
    /**
     * Creates the accuracy circle and locationMarker on the first location and moves them on later
     * ones, then moves the camera when following the user or when this instance has not centred
     * yet. It returns at once while map is null, that is, before a runs or after onDestroy.
     */
    private void updateLocation(Location location)
    {
    	Log.d("map", "onLocationChanged");
    	
    	if(map == null || location == null)
    		return;
		
		LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());
		// The accuracy in metres is passed to the circle both when it is created and each time it
		// is updated.
		double accuracy = location.getAccuracy();
		
		if(accuracyCircle == null || firstFix)
		{
			com.google.android.gms.maps.model.d circleOptions = new com.google.android.gms.maps.model.d();
			circleOptions.b = loc;
			circleOptions.c = accuracy;
			circleOptions.f = 0x200000ff;
			circleOptions.e = 0x400000ff;
			circleOptions.d = 1.0f;
			accuracyCircle = map.a(circleOptions);
        	
			// Flat marker anchored at its center
			h markerOptions = new h();
			markerOptions.j = true;
			markerOptions.f = 0.5f;
			markerOptions.g = 0.5f;
			markerOptions.b = loc;
			markerOptions.e = com.google.android.gms.maps.model.b.a(R.drawable.blue_dot);
        	locationMarker = map.a(markerOptions);
		}
		else
		{
        	accuracyCircle.a(loc);
        	try
        	{
        		accuracyCircle.a.a(accuracy);
        	}
        	catch (RemoteException e)
        	{
        		throw new l(e);
        	}

        	try
        	{
        		locationMarker.a.a(loc);
        	}
        	catch (RemoteException e)
        	{
        		throw new l(e);
        	}
		}
		
		firstFix = false;
		
    	// Following the user uses an instant move and is skipped while the camera lock is held, so
    	// it does not interrupt a move started elsewhere within the last 3000 ms.
    	if(AlarmSettings.centerMyLocationInMap && !cameraAnimating)
    		moveCamera(loc, false);
		
        if(needsInitialCenter)
        {
			moveCamera(loc, true);
    		needsInitialCenter = false;
        }
    }
    
    /**
     * Does nothing while map is null or the lock is held; any exception is printed rather than
     * thrown, so callers never see a failure.
     */
    static void moveCamera(LatLng loc, boolean animated)
    {
		try
		{
			// A call within 3000 ms of the last accepted move is ignored; for example, a search
			// result picked one second after a re-centre does not move the camera.
			if(map != null && !cameraAnimating)
			{
				cameraAnimating = true;

				a_2 cameraUpdate;
				
				if(animated)
					cameraUpdate = com.google.android.gms.maps.b.b(loc);
				else
					cameraUpdate = com.google.android.gms.maps.b.a(loc);
				
				try
				{
					map.a.a(cameraUpdate.a);
				}
				catch (RemoteException e)
				{
					throw new l(e);
				}
				
				// Releases the lock after 3000 ms through resetCameraRunnable on the shared static
				// handler.
				handler.postDelayed(resetCameraRunnable, 3000);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    }
     
	@Override
    public void onPause()
    {
		// Unregisters the listener so that updateLocation is not called while the fragment is
		// paused; onResume registers a new one.
		LocationCheckService.setMapLocationListener(null);
		
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onPause();
    }
    
	
    @Override
    public void onDestroy()
    {
		 //Save the zoom level for the next use
	 	 if(map != null)
	 	 {
	 		 // The value read back from the map is truncated to int, so 15.7 is saved as 15, and
	 		 // onCreate restores it from there.
	 		 AlarmSettings.zoomLevel = (int) map.a().c_3;
	 		
	         SharedPreferences myPrefs = activity.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
	         SharedPreferences.Editor prefsEditor = myPrefs.edit();
	         prefsEditor.putInt("ZoomLevel", AlarmSettings.zoomLevel);
	        
	         prefsEditor.apply();	        
	         
	    	 // Clearing the static field makes later static calls such as moveCamera and
	    	 // centerOnLocation do nothing until a new map arrives through a.
	    	 map = null;
	 	 }
	    	 
        super.onDestroy();
    }
	
	/**
	 * Finishes the given context when it is an Activity; any other context raises a
	 * ClassCastException, which is caught and printed.
	 */
	static void finishActivity(Context context)
	{
		try
		{
			((Activity)context).finish();			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
