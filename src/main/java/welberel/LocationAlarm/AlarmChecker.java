/*
 * Watches one saved alarm's target point through a listener slot of LocationCheckService and
 * raises the configured alerts once the device comes within the alarm's range. start() installs a
 * callback that filters each fix by time window, weekday bits and last stop date before handing it
 * to checkIsReached, and stop() removes that callback and cancels any pending repeat.
 * checkIsReached keeps per-visit state in alerted and repeating, so one-time actions such as the
 * SMS and bringing the map forward happen only on the first fix in range, while the repeat option
 * reposts reachedCheck through the handler. Leaving the range clears alerted, so the next entry
 * alerts again.
 */
package welberel.LocationAlarm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * One checker per alarm row, which holds its own target and flags and shares only the listener
 * slot and global AlarmSettings.
 */
final class AlarmChecker {
    /**
     * Slot in the LocationCheckService listener table; start and stop both address this slot, so
     * two checkers given the same index would replace each other's callback.
     */
    private int listenerIndex;
    long rowId;
    AlarmData alarm;

    private Context context;
    private Location target;
    private boolean reached;
    private boolean alerted;
    private boolean repeating;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the checker, so
     * reachedCheck runs on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Guards start against registering twice and lets stop do nothing when nothing was registered.
     */
    private boolean monitoring;

    AlarmChecker(Context context, int listenerIndex, long rowId, AlarmData alarmData, LatLng target) {
        this.context = context;
        this.listenerIndex = listenerIndex;
        this.rowId = rowId;
        this.alarm = alarmData;
        this.reached = false;
        this.alerted = false;
        this.repeating = false;
        this.monitoring = false;
        // Only latitude and longitude are set; the provider name is unused and the point exists
        // only for distanceTo.
        this.target = new Location("");
        this.target.setLatitude(target.latitude);
        this.target.setLongitude(target.longitude);
    }

    final void start() {
        Log.d("alarm check", "start");
        // Registers only one listener per checker, and stop() clears it at the same slot.
        if (this.monitoring == false) {
            // Fixes that fail the time or day filters below return without touching reached or
            // alerted.
            LocationCheckService.setLocationListenerAt(this.listenerIndex, new LocationCallback() {
                @Override
                public final void onLocationReceived(Location location) {
                    Log.d("alarm check", alarm.title + " onLocationChanged");
                    Calendar cal = Calendar.getInstance();
                    if (!locationIsInTime(cal)) {
                        return;
                    }
                    // Sunday (DAY_OF_WEEK 1) maps to bit 1 and Saturday (7) to bit 64. Bits 0 to 6
                    // of enabledDays are weekdays, kept apart from the 0x80 flag.
                    int today = 1 << (cal.get(Calendar.DAY_OF_WEEK)-1);
                    // dates are encoded as year * 10000 + month * 100 + day
                    int month = cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100;
                    // Compared with lastStopDate, which checkIsReached writes when exitTrigger
                    // fires, so an alarm that exited stays silent for the rest of that day unless
                    // the 0x80 bit is set. As an example of the weekday bit, Wednesday is
                    // DAY_OF_WEEK 4 and gives today = 1 << 3 = 8.
                    int day = month + cal.get(Calendar.DAY_OF_MONTH);
                    // bit 0x80 makes the alarm active regardless of weekday and last stop date
                    if ((alarm.enabledDays & 0b10000000) > 0 ||
                            (((today & alarm.enabledDays) > 0) && (alarm.lastStopDate < day))) {
                        checkIsReached(location);
                    }
                }
            });
            this.monitoring = true;
        }
    }

    // true if the current time lies inside the alarm's window; a start not before the end wraps past midnight
    final boolean locationIsInTime(Calendar cal) {
        // Clock time is scaled as HHMM00, for example 14:30 gives 143000, so enabledTimeStart and enabledTimeEnd
        // must use the same scale. A plain window excludes both ends. A window where start is not
        // before end includes both ends and wraps past midnight, so 220000 to 60000 covers 22:00
        // through 06:00.
        int now = cal.get(Calendar.HOUR_OF_DAY) * 10000 + cal.get(Calendar.MINUTE) * 100;
        // For a window from 90000 to 170000, 09:00 gives now = 90000, which is not greater than
        // start, so it is false, while 09:01 gives 90100 and is true. When start equals end, the
        // second branch matches every time of day.
        return (now > alarm.enabledTimeStart && now < alarm.enabledTimeEnd && alarm.enabledTimeStart < alarm.enabledTimeEnd)
                || ((now >= alarm.enabledTimeStart || now <= alarm.enabledTimeEnd) && alarm.enabledTimeStart >= alarm.enabledTimeEnd);
    }

    final void stop() {
        Log.d("alarm check", "stop");
        if (this.monitoring) {
            LocationCheckService.setLocationListenerAt(this.listenerIndex, null);
            // Cancels a repeat check already posted, so no alert fires after monitoring stops.
            this.handler.removeCallbacks(this.reachedCheck);
            this.monitoring = false;
        }
    }

    /**
     * Repeat check posted by checkIsReached; it reads the service's latest location, and a null
     * result is passed on and then ignored.
     */
    private Runnable reachedCheck = new Runnable() {
        @Override
        public final void run() {
            checkIsReached(LocationCheckService.getCurrentLocation());
        }
    };

    final void checkIsReached(Location location) {
        Log.d("alarm check", "checkIsReached called");
        try
        {
            if (location != null)
            {
                // distanceTo returns meters, which is the unit the toast reports and the unit
                // checkRange is compared in.
                float distance = location.distanceTo(this.target);
                // Strict comparison, so a fix exactly at checkRange counts as out of range and
                // resets alerted.
                if (distance < this.alarm.checkRange)
                {
                    this.reached = true;
                    // A visit alerts once, unless repeating was set on an earlier call, in which
                    // case every in-range fix and every reachedCheck run alerts again.
                    if (this.alerted == false || (this.repeating == true))
                    {
                        // Removing before posting keeps at most one reachedCheck pending.
                        this.handler.removeCallbacks(this.reachedCheck);
                        this.repeating = false;
                        if (AlarmSettings.repeatIndex != 0)
                        {
                            this.repeating = true;
                            // repeatIndex 0 means no repeat; any other index selects its delay
                            // from delayOptions and sets repeating for the next call.
                            this.handler.postDelayed(this.reachedCheck, AlarmSettings.delayOptions[AlarmSettings.repeatIndex]);
                        }
                        if (AlarmSettings.toast)
                        {
                            DecimalFormat df = new DecimalFormat("0.0");

                            Toast.makeText(context, this.alarm.title + " " + AlarmSettings.reachedText + "! "
                                            + context.getString(R.string.distance) + ": " + df.format(distance) + " " + context.getString(R.string.meters)
                                            + "\n" + this.alarm.comment,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (AlarmSettings.soundEnabled)
                        {
                            AlarmSettings.playSound(context, AlarmSettings.soundIndex);
                        }
                        if (AlarmSettings.voiceEnabled)
                        {try
                        {
                            // When a sound was just started, waits two seconds before speaking,
                            // blocking the calling thread for that time.
                            if (AlarmSettings.soundEnabled)
                                Thread.sleep(2000);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                            AlarmSettings.speak(AlarmSettings.reachedText + " " + this.alarm.title);
                            AlarmSettings.speak(this.alarm.comment);
                        }
                        if (AlarmSettings.vibration)
                        {
                            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                            v.vibrate(2000);
                        }

                        if (AlarmSettings.statusBar)
                        {
                            Intent intent = new Intent(context, AlarmMap.class);
                            intent.setAction("la_stop");
                            intent.putExtra("_id", this.rowId);
                            // This intent and the locate intent share request code 0 but differ in
                            // action, so they map to separate PendingIntents, and
                            // FLAG_UPDATE_CURRENT refreshes the _id extra on each alert.
                            PendingIntent stopIntent = PendingIntent.getActivity(
                                    context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                            Notification.Builder notificationBuilder = new Notification.Builder(context)
                                    .setSmallIcon(R.drawable.icon)
                                    .setContentTitle(this.alarm.title)
                                    .setContentText(this.alarm.comment);

                            Notification.Action stopAction = new Notification.Action.Builder(null, context.getString(R.string.stop),
                                    stopIntent).build();

                            notificationBuilder.addAction(stopAction);

                            intent = new Intent(context, AlarmMap.class);
                            intent.setAction("la_locate");
                            PendingIntent locateIntent = PendingIntent.getActivity(
                                    context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            notificationBuilder.setContentIntent(locateIntent);

                            // The fixed id 7948 means each alert, from any alarm, replaces the
                            // earlier notification.
                            Notification n = notificationBuilder.build();
                            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(7948, n);
                        }
                        // Sent only on the first in-range fix of a visit, even when repeating is
                        // on.
                        if (this.alerted == false && this.alarm.smsEnabled )
                        {
                            SmsManager smsManager = SmsManager.getDefault();
                            String message = this.alarm.title;

                            if (alarm.comment != null && !alarm.comment.isEmpty())
                                message += " " + alarm.comment;

                            if (alarm.smsText != null && !alarm.smsText.isEmpty())
                                message += " " + alarm.smsText;

                            // A failed send is only logged, so the alert still counts as given.
                            try
                            {
                                // No sent or delivery intents are passed, so the result of the
                                // send is not reported back.
                                smsManager.sendTextMessage(this.alarm.smsNumber, null, message, null, null);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }

                        // Exit order: record today as the stop date, stop the location service,
                        // kill background processes of the package, then close the map activity.
                        if (this.alarm.exitTrigger)
                        {
                            Calendar cal = Calendar.getInstance();
                            int month = cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100;
                            long day = month + cal.get(Calendar.DAY_OF_MONTH);
                            // Uses the same year * 10000 + month * 100 + day encoding as the
                            // callback in start, so the check lastStopDate < day fails for the
                            // rest of today.
                            DBAdapter.updateLastStopDate(context, rowId, day);

                            LocationCheckService.stopService(context);

                            ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE))
                                    .killBackgroundProcesses(context.getPackageName());

                            try
                            {
                                // Wrapped separately so a failure here is only logged and does not
                                // skip the later steps.
                                AlarmMapFragment.finishActivity(context);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }

                        // Skipped when exitTrigger, since that branch has just finished the map
                        // activity.
                        if (this.alerted == false && AlarmSettings.bringMapToFront && !this.alarm.exitTrigger)
                        {
                            Intent intent = new Intent(context, AlarmMap.class);
                            intent.setAction("la_show");
                            intent.putExtra("_id", this.rowId);
                            intent.putExtra("title", alarm.title);
                            intent.putExtra("comment", alarm.comment);
                            // Carries the repeating value just set above, so the map knows whether
                            // more alerts will follow.
                            intent.putExtra("AlarmRepeat", this.repeating);
                            intent.addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                            );
                            context.startActivity(intent);
                        }
                        // Only reached after every step above succeeds; an exception earlier
                        // leaves alerted false, so the next fix in range retries every alert.
                        alerted = true;
                    }
                    Log.d("alarm check", "alarm set");
                }
                else
                {
                    // Clearing alerted here makes the next entry into range count as a new visit,
                    // including a new SMS, while repeating keeps its last value until the next
                    // alert.
                    this.reached = false;
                    this.alerted = false;
                }
            }
        }
        catch (Exception e)
        {
            // A null context service or any failed alert step lands here, where it is logged and
            // the method returns without rethrowing.
            e.printStackTrace();
        }
    }
}
