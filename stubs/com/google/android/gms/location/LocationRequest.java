// Stand-in for Play services' LocationRequest: priority and intervals.
package com.google.android.gms.location;

/**
 * Setters keep any value unchecked; the real class throws on an unknown priority or a negative
 * interval.
 */
public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;
    public int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    public long interval = 3600000;
    public long fastestInterval = 600000;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public LocationRequest setFastestInterval(long fastestInterval) {
        this.fastestInterval = fastestInterval;
        return this;
    }
}
