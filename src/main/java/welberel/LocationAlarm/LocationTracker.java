package welberel.LocationAlarm;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.LocationSource;

/**
 * This class use google play location service to get periodically user location.
 * Update intervals : {  1000,   10000,    60000},
 * Priorities :       {High,     Balanced, Low}
 */
final class LocationTracker implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        LocationSource
{
    /**
     * Update intervals in milliseconds, indexed by priority: 0 high, 1 balanced, 2 low.
     */
    static final int[] intervals = {1000, 10000, 60000};
    boolean active = false;
    int priority = 0;

    LocationRequest locationRequest;
    GoogleApiClient client;
    Context context;
    private LocationSource.OnLocationChangedListener listener = null;

    LocationTracker(Context context, int priority)
    {
        this.context = context;
        this.priority = priority;
        locationRequest = LocationRequest.create();
        // The priority indexes intervals, so only 0 to 2 are read. Any other value falls to
        // default and the request keeps its library defaults.
        switch (priority) {
            case 0: // high priority
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                locationRequest.setInterval(intervals[priority]);
                locationRequest.setFastestInterval(1000);
                break;
            case 1: //Balanced Priority
                locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                locationRequest.setInterval(intervals[priority]);
                // Fixes arrive about every 10000 ms but are accepted as often as every 5000 ms
                // when other requests produce them.
                locationRequest.setFastestInterval(5000);
                break;
            case 2: // Low priority
                locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
                locationRequest.setInterval(intervals[priority]);
                locationRequest.setFastestInterval(30000);
                break;
            default:
                break;
        }

        GoogleApiClient.Builder b = new GoogleApiClient.Builder(context);
        b.addApi(LocationServices.API);
        // register this as connection callback and as connection failed listener
        com.google.android.gms.common.internal.c.a(this, "Listener must not be null");
        b.a.add(this);
        com.google.android.gms.common.internal.c.a(this, "Listener must not be null");
        b.b.add(this);
        client = b.build();
    }

    /**
     * turn off the location client service of google play services
     * what make google play location service stop updating user location
     */
    @Override
    public final void deactivate()
    {
        if (active) {
            Log.i("current location", "deactivate");
            client.disconnect();
            active = false;
        }
        // Cleared even when not active, so any fix arriving afterwards is dropped in
        // onLocationChanged.
        listener = null;
    }

    /**
     * Handle, when the connection has been suspended
     * @param i reason code of suspending
     */
    @Override
    public final void onConnectionSuspended(int i)
    {
        Log.i("current location", "GoogleApiClient connection has been suspend");
    }

    /**
     * notice the listener when location has changes.
     *
     * @param location location is given by google play location services
     */
    @Override
    public final void onLocationChanged(Location location)
    {
        // Fixes delivered before activate() or after deactivate() have no listener and are
        // ignored.
        if (listener != null) {
            listener.onLocationChanged(location);
        }
    }

    /**
     * turn on the location client service of google play services
     * and request an update of user location
     * @param bundle connection data given by google play services
     */
    @Override
    public final void onConnected(Bundle bundle)
    {
        if (AlarmSettings.hasLocationPermission(context)) {
            LocationServices.FusedLocationApi.requestLocationUpdates(client, locationRequest, this);
            // Set only once updates are really requested. Without permission it stays false, so
            // the next activate() calls connect() again.
            active = true;
        } else {
            Toast.makeText(context, R.string.no_location_permission, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handle, when the android device cannot successfully connect to the location services
     * @param result connection result
     */
    @Override
    public final void onConnectionFailed(ConnectionResult result) {
        Log.i("current location", "GoogleApiClient connection has failed");
    }

    /**
     * set the listener of location change event
     *
     * @param locationListener location change event listener
     */
    @Override
    public final void activate(LocationSource.OnLocationChangedListener locationListener)
    {
        if (!active) {
            Log.i("current location", "activate");
            client.connect();
        }
        // Replaced even when already active, so a new listener takes over the running updates
        // without reconnecting.
        listener = locationListener;
    }

}
