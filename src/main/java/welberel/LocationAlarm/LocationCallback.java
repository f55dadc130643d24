package welberel.LocationAlarm;

import android.location.Location;

/**
 * Callback interface for receiving locations.
 */
interface LocationCallback
{
    /**
     * handles on location received event
     *
     * @param location
     *        the new location from location services
     */
    public void onLocationReceived(Location location);
}
