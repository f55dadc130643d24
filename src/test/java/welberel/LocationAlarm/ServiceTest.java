/*
 * Drives the location-check service through Robolectric. Alarms are written to the table, the
 * service is started the way the screens start it, and simulated fixes are fed in to see which
 * alarms fire and how. The settings that shape each alert are static, so they are reset before
 * every test: toast, sound, vibration, status bar and map-to-front on, voice off. Helpers count
 * plays of the alarm sound and match the exact toast text an alert shows. Later tests cover the
 * time-slot rule on a bare checker, the location request set by the mode, the content provider's
 * URI rules and upgrades of older database versions.
 */
package welberel.LocationAlarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ServiceTest extends AppTest {
    /**
     * Runs before every test because these settings are static and would otherwise carry over from
     * the previous test; the toast text matched in alerted depends on reachedText being "reached".
     */
    @Before
    public void alertSettings() {
        AlarmSettings.toast = true;
        AlarmSettings.soundEnabled = true;
        AlarmSettings.voiceEnabled = false;
        AlarmSettings.vibration = true;
        AlarmSettings.statusBar = true;
        AlarmSettings.bringMapToFront = true;
        AlarmSettings.reachedText = "reached";
        AlarmSettings.repeatIndex = 0;
        AlarmSettings.volume = 90;
    }

    /** Starts the service as the map, list and editor start it, and runs it as Android would. */
    void start(boolean checks) {
        LocationCheckService.startService(app, checks);
        runStartedServices();
    }

    /**
     * Counts how often the alarm sound resource has played on the shared sound pool, so each alert
     * adds one.
     */
    int sounds() {
        SoundPool pool = (SoundPool) field(AlarmSettings.class, "soundPool");
        return shadowOf(pool).getResourcePlaybacks(R.raw.alarm1).size();
    }

    /**
     * Matches the whole toast of an alert at zero distance, e.g. for Home: "Home reached!
     * Distance: 0.0 m", a new line, then "Home comment"; the comment is the title plus " comment",
     * as the speech assertion in the next test shows.
     */
    static boolean alerted(String title) {
        return ShadowToast.showedToast(title + " reached! Distance: 0.0 m\n" + title + " comment");
    }

    @Test
    public void startingBuildsOneCheckerPerEnabledAlarmAndRunsInTheForeground() {
        alarm("Home", true, 52.5, 13.25, 300);
        alarm("Work", true, 48.125, 11.5, 300);
        alarm("Off", false, 50.0, 8.0, 300);
        start(true);
        // Only the two enabled alarms get a checker; the disabled one is skipped.
        assertEquals(2, watchers().size());
        assertEquals(7948, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("LocationAlarm", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        Object first = watchers().get(0);
        // Starting again with checks on reuses the existing checker instead of rebuilding it, so
        // any state the checker keeps survives a repeated start.
        start(true);
        assertSame(first, watchers().get(0));
        // Starting with checks off drops every checker, yet the service keeps running for location
        // updates.
        start(false);
        assertEquals(0, watchers().size());

        // An explicit start with locationUpdate set to false is what ends the service: it leaves
        // the foreground and stops itself.
        service.onStartCommand(new Intent(app, LocationCheckService.class).putExtra("locationUpdate", false), 0, 2);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aFixInRangeAlertsOncePerEntryInEveryWay() {
        long id = alarm("Home", true, 52.5, 13.25, 300);
        DBAdapter.getDb().execSQL("update t_alarm set smsEnabled=1, smsNumber='555', smsText='coming'");
        // Voice only speaks when the default language is available and the speech engine reports
        // success, so both are set up before the fix arrives.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        AlarmSettings.voiceEnabled = true;
        start(true);
        TextToSpeech tts = (TextToSpeech) field(AlarmSettings.class, "tts");
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // A fix exactly on the alarm point is inside its 300 m range and triggers every enabled
        // channel at once.
        fix(52.5, 13.25);
        assertTrue(alerted("Home"));
        assertEquals(1, sounds());
        assertEquals("Home comment", shadowOf(tts).getLastSpokenText());
        assertEquals(2000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7948);
        assertEquals("Home", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stop", notification.actions[0].title.toString());
        assertEquals("555", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        // The SMS text joins the title, the comment and the alarm's own SMS text with spaces.
        assertEquals("Home Home comment coming", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        Intent show = shadowOf(app).getNextStartedActivity();
        assertEquals("la_show", show.getAction());
        assertEquals(id, show.getLongExtra("_id", 0));

        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        // 0.0005° of latitude is about 55 m, still inside the 300 m range, so this is not a new
        // entry: no second sound, SMS or map launch.
        fix(52.5005, 13.25);
        assertEquals(1, sounds());
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        assertNull(shadowOf(app).getNextStartedActivity());

        // 0.1° of latitude is about 11 km, outside the range; coming back afterwards counts as a
        // new entry and alerts again.
        fix(52.6, 13.25);
        fix(52.5, 13.25);
        assertEquals(2, sounds());
        assertEquals("la_show", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void exitAfterTriggerStoresTodayAndStopsTheService() {
        long id = alarm("Home", true, 52.5, 13.25, 300);
        // Only Home gets the exit flag; Work is the alarm that must resume after a restart.
        DBAdapter.getDb().execSQL("update t_alarm set exit=1");
        alarm("Work", true, 48.125, 11.5, 300);
        start(true);
        fix(52.5, 13.25);
        assertTrue(alerted("Home"));
        // Triggering an exit alarm records today as its stop date, the value that keeps an alarm
        // from being checked for the rest of the day.
        assertEquals(MapTest.today(), column(id, "lastStopDate"));
        assertEquals(LocationCheckService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The map is not brought to front even though bringMapToFront is on, because the exit path
        // stops the service instead.
        assertNull(shadowOf(app).getNextStartedActivity());

        // After destruction no checker reacts, so Work stays silent until the service is started
        // again.
        service.onDestroy();
        fix(48.125, 11.5);
        assertFalse(alerted("Work"));
        service = null;
        start(true);
        fix(48.125, 11.5);
        assertTrue(alerted("Work"));
    }

    @Test
    public void aRepeatDelayRepeatsTheAlertWhileInRange() {
        // With repeat index 1 the alert repeats after 10 s of main-looper time while the fix stays
        // in range; leaving the range stops further repeats, as the unchanged count after 30 s
        // shows.
        AlarmSettings.repeatIndex = 1;
        alarm("Home", true, 52.5, 13.25, 300);
        start(true);
        fix(52.5, 13.25);
        assertEquals(1, sounds());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(2, sounds());
        fix(52.6, 13.25);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(2, sounds());
    }

    @Test
    public void resavingOneAlarmKeepsTheOthersWatched() {
        long home = alarm("Home", true, 52.5, 13.25, 300);
        alarm("Work", true, 48.125, 11.5, 300);
        start(true);
        LocationCheckService.addAlarm(app, home);
        fix(52.5, 13.25);
        assertTrue(alerted("Home"));
        fix(48.125, 11.5);
        assertTrue(alerted("Work"));
    }

    @Test
    public void daysTheNonRepeatingFlagAndTheStopDateDecideWhichAlarmsAreChecked() {
        AlarmSettings.soundEnabled = false;
        Calendar cal = Calendar.getInstance();
        // Day bits follow Calendar's day numbers minus one, e.g. Sunday (1) is bit 0 and Saturday
        // (7) is bit 6, so 0x7F covers all seven days.
        int todayBit = 1 << (cal.get(Calendar.DAY_OF_WEEK) - 1);
        int today = MapTest.today();
        // Each pair is enabledDays and lastStopDate. The last-year value is (year − 1)·10000 +
        // 1231, the final day of the previous year in a year-month-day layout, so only a stop date
        // of today suppresses an alarm; 0x80 sets the bit above the seven day bits and, even with
        // today's stop date, still alerts.
        int[][] cases = {{0x7F & ~todayBit, 0}, {0x7F, today}, {0x7F, (cal.get(Calendar.YEAR) - 1) * 10000 + 1231}, {0x80, today},
                {todayBit, 0}};
        String[] titles = {"OtherDays", "StoppedToday", "StoppedLastYear", "Once", "Today"};
        for (int i = 0; i < cases.length; i++) {
            long id = alarm(titles[i], true, 52.5, 13.25, 300);
            DBAdapter.getDb().execSQL("update t_alarm set enabledDays=" + cases[i][0] + ", lastStopDate=" + cases[i][1]
                    + " where _id=" + id);
        }
        start(true);
        fix(52.5, 13.25);
        assertFalse(alerted("OtherDays"));
        assertFalse(alerted("StoppedToday"));
        assertTrue(alerted("StoppedLastYear"));
        assertTrue(alerted("Once"));
        assertTrue(alerted("Today"));
    }

    /**
     * Keeps the current seconds and milliseconds, so the slot checks below must hold whatever they
     * are.
     */
    Calendar at(int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        return cal;
    }

    @Test
    public void theTimeSlotExcludesItsEndsOrWrapsPastMidnight() {
        AlarmData alarm = new AlarmData();
        // Built directly, without the service, to test the time slot alone; the slot bounds are
        // changed on the shared alarm data after construction and the results follow, so the
        // checker reads them at each call.
        AlarmChecker checker = new AlarmChecker(app, 0, 1, alarm, new LatLng(0, 0));
        // Times are written as hours, minutes and seconds in one number, e.g. 80000 is 08:00:00
        // and 170000 is 17:00:00.
        alarm.enabledTimeStart = 80000;
        alarm.enabledTimeEnd = 170000;
        // In a plain slot both ends are excluded: 08:00 and 17:00 fail, noon passes.
        assertTrue(checker.locationIsInTime(at(12, 0)));
        assertFalse(checker.locationIsInTime(at(8, 0)));
        assertFalse(checker.locationIsInTime(at(17, 0)));
        assertFalse(checker.locationIsInTime(at(23, 0)));
        // A start later than the end wraps past midnight: 22:00 to 06:00 includes both ends and
        // 02:30, but not noon.
        alarm.enabledTimeStart = 220000;
        alarm.enabledTimeEnd = 60000;
        assertTrue(checker.locationIsInTime(at(22, 0)));
        assertTrue(checker.locationIsInTime(at(2, 30)));
        assertTrue(checker.locationIsInTime(at(6, 0)));
        assertFalse(checker.locationIsInTime(at(12, 0)));
    }

    @Test
    public void theLocationModeRequestsAgainAndTheNewestFixIsCurrent() {
        // Without checks the service still delivers fixes, and before the first fix there is no
        // current location.
        start(false);
        assertNull(LocationCheckService.getCurrentLocation());
        List<Location> received = new ArrayList<>();
        LocationCheckService.setMapLocationListener(received::add);
        fix(52.5, 13.25);
        assertEquals(52.5, LocationCheckService.getCurrentLocation().getLatitude(), 0);

        LocationCheckService.setLocationMode(1);
        // The tracker is fetched after the mode change, so it must already carry the request built
        // for mode 1.
        LocationTracker tracker = LocationCheckService.getLocationTracker(app);
        assertEquals(102, tracker.locationRequest.priority);
        assertEquals(10000, tracker.locationRequest.interval);
        assertEquals(5000, tracker.locationRequest.fastestInterval);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Ten seconds of looper time lets the renewed request take effect before the network fix
        // is injected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Location network = new Location(LocationManager.NETWORK_PROVIDER);
        network.setLatitude(48.125);
        // Stamped with the current clock so it is newer than the earlier fix at 52.5.
        network.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(network);
        shadowOf(Looper.getMainLooper()).idle();
        // Both the map listener and the current location end up with the newest fix.
        assertEquals(48.125, received.get(received.size() - 1).getLatitude(), 0);
        assertEquals(48.125, LocationCheckService.getCurrentLocation().getLatitude(), 0);
    }

    @Test
    public void theProviderServesTheTableThroughItsUriOnly() {
        ContentResolver resolver = app.getContentResolver();
        List<Uri> changes = new ArrayList<>();
        // Observes the table URI and its descendants, recording each change notification.
        resolver.registerContentObserver(DBAdapter.contentUri, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        });
        ContentValues values = new ContentValues();
        values.put("title", "Off");
        Uri off = resolver.insert(DBAdapter.contentUri, values);
        // The first inserted row gets id 1, so its row URI is the table URI plus "1".
        assertEquals(Uri.withAppendedPath(DBAdapter.contentUri, "1"), off);
        values.put("title", "On");
        values.put("enabled", 1);
        resolver.insert(DBAdapter.contentUri, values);
        // The first row read is On, not the earlier Off; columns left out of the insert get
        // defaults, 127 for the days and 240000 for the slot end.
        Cursor cursor = resolver.query(DBAdapter.contentUri, DBAdapter.allColumns, null, null, null);
        assertEquals("On", cursor.getString(cursor.getColumnIndex("title")));
        assertEquals(127, cursor.getInt(cursor.getColumnIndex("enabledDays")));
        assertEquals(240000, cursor.getInt(cursor.getColumnIndex("enabledTimeSlotEnd")));
        values.clear();
        values.put("checkRange", 900);
        // With no selection the update reaches both rows.
        assertEquals(2, resolver.update(DBAdapter.contentUri, values, null, null));
        assertEquals(1, resolver.delete(DBAdapter.contentUri, "title=?", new String[] {"Off"}));
        // Notifications arrive through the main looper, so it is idled before counting: two
        // inserts, one update and one delete make four.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, changes.size());
        // Row URIs such as the one insert returned are rejected by every operation; only the table
        // URI is served.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(off, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.update(off, values, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(off, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(off, values));
    }

    @Test
    public void olderDatabasesAreUpgradedToTheCurrentColumns() {
        String[] added = {"comment text", "enabledDays integer", "lastStopDate integer",
                "enabledTimeSlotStart integer, enabledTimeSlotEnd integer", "checkRange int, smsEnabled integer, smsNumber text, smsText text"};
        // Version v creates the table with the base columns plus the first v − 1 groups from
        // added, e.g. version 3 adds comment and enabledDays, and version 6 has all five groups.
        for (int version = 1; version <= 6; version++) {
            app.deleteDatabase("locationAlarm_db");
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("locationAlarm_db"), null);
            StringBuilder columns = new StringBuilder("_id integer primary key autoincrement, title text, enabled integer,"
                    + " geoPointLatitude integer, geoPointLongitude integer");
            for (int i = 0; i < version - 1; i++) {
                columns.append(", ").append(added[i]);
            }
            db.execSQL("create table t_alarm (" + columns + ")");
            db.execSQL("insert into t_alarm (title, enabled) values ('Old', 1)");
            db.setVersion(version);
            db.close();
            // Setting up the provider anew opens the old file and runs the upgrade; the row must
            // survive and gain an exit column holding 0.
            Robolectric.setupContentProvider(DBAdapter.class);
            Cursor cursor = app.getContentResolver().query(DBAdapter.contentUri, DBAdapter.allColumns, null, null, null);
            assertEquals("version " + version, "Old", cursor.getString(cursor.getColumnIndex("title")));
            assertEquals("version " + version, 0, cursor.getInt(cursor.getColumnIndex("exit")));
            cursor.close();
        }
    }
}
