/*
 * Holds one alarm's settings as plain fields, with times, distances, coordinates and dates packed
 * into ints as the field comments describe; the class has no behaviour of its own.
 */
package welberel.LocationAlarm;

/**
 * One alarm's values, as stored in t_alarm.
 */
final class AlarmData {
    String title, comment, smsNumber, smsText;
    boolean enabled, smsEnabled, exitTrigger;
    /** Day bits Sunday 0x01 to Saturday 0x40; 0x80 marks a non-repeating alarm. */
    int enabledDays;
    /** HHMMSS; 0 to 240000 is the whole day. */
    int enabledTimeStart, enabledTimeEnd;
    /** Metres. */
    int checkRange;
    /** 10^-6 degree. */
    int geoLatitude, geoLongitude;
    /** year * 10000 + month * 100 + day. */
    int lastStopDate;
    int alerted;
}
