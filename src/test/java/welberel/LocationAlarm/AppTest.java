/*
 * Before each test, resets the static fields in which the app keeps its location, map, sound and
 * speech state, so objects from one test never reach the next. The helpers then play Android's
 * part around the app. launch builds and resumes an activity, and runStartedServices delivers
 * queued service starts to one service instance. fix feeds a GPS location, press clicks dialog
 * buttons, and waitFor idles the main looper until a condition holds. alarm and column write and
 * read rows through DBAdapter, while watchers and field read private fields by reflection.
 */
package welberel.LocationAlarm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** What the tests share: a fresh app state, the host's part (services, results, waiting for loaders) and alarms. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    Application app;
    LocationCheckService service;

    @Before
    public void resetAppState() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The app keeps its state in static fields, which outlive a test.
        set(LocationCheckService.class, "locationTracker", null);
        set(LocationCheckService.class, "alarmWatchers", null);
        set(LocationCheckService.class, "locationListeners", null);
        set(LocationCheckService.class, "mapLocationListener", null);
        set(AlarmMapFragment.class, "map", null);
        set(AlarmMapFragment.class, "firstFix", true);
        set(AlarmMapFragment.class, "cameraAnimating", false);
        set(AlarmMapFragment.class, "accuracyCircle", null);
        set(AlarmSettings.class, "soundPool", null);
        set(AlarmSettings.class, "sounds", null);
        set(AlarmSettings.class, "tts", null);
        set(AlarmSettings.class, "ttsReady", false);
        // Public settings and the stored power option also go back to 0, so each test starts with
        // the same option.
        AlarmSettings.voiceActive = false;
        AlarmSettings.powerOptionIndex = 0;
        app.getSharedPreferences("MyPrefs", 0).edit().putInt("PowerOption", 0).commit();
    }

    /** Takes permissions back from the app, as a user can in its settings. */
    void deny(String... permissions) {
        // Entries are overwritten in place in the package info's requested list. Names that were
        // not requested are left alone.
        String[] requested = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions;
        for (int i = 0; i < requested.length; i++) {
            if (java.util.Arrays.asList(permissions).contains(requested[i])) {
                requested[i] = "denied";
            }
        }
    }

    static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The receiver is null because only static fields are set. A wrong name throws and fails
        // the test.
        field.set(null, value);
    }

    static Object field(Object owner, String name) {
        try {
            // A Class owner is read as a static field of that class, and any other owner as an
            // instance field of its runtime class. getDeclaredField does not search superclasses.
            Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            // Turns reflection failures into a failed assertion, so callers need no checked
            // exceptions.
            throw new AssertionError(e);
        }
    }

    /** The location service's alarm checkers. */
    static java.util.List<?> watchers() {
        // This is null until the service has built the list, because the reset clears it.
        return (java.util.List<?>) field(LocationCheckService.class, "alarmWatchers");
    }

    /** Runs the main looper until the condition holds; loaders and tasks work on other threads. */
    static void waitFor(BooleanSupplier condition) {
        // 500 rounds with a 10 ms sleep allow roughly five seconds for other threads to finish.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A final check after the last round fails with a message instead of returning silently.
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    static long alarm(String title, boolean enabled, double lat, double lng, int range) {
        AlarmData data = new AlarmData();
        data.title = title;
        data.comment = title + " comment";
        data.enabled = enabled;
        // 0x7F sets all seven day bits. With the start left at 0, an end of 240000 makes the slot
        // the whole day.
        data.enabledDays = 0x7F;
        data.enabledTimeEnd = 240000;
        data.checkRange = range;
        // The cast truncates, so 52.5 becomes 52500000.
        data.geoLatitude = (int) (lat * 1E6);
        data.geoLongitude = (int) (lng * 1E6);
        // The SMS fields are given empty strings rather than null.
        data.smsNumber = "";
        data.smsText = "";
        Uri uri = DBAdapter.insertAlarm(RuntimeEnvironment.getApplication(), data);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /** Reads one column of an alarm's row. */
    static int column(long id, String name) {
        Cursor c = DBAdapter.queryAlarm(id);
        // Reads without moveToFirst, so queryAlarm must return the cursor already on the alarm's
        // row.
        int value = c.getInt(c.getColumnIndex(name));
        c.close();
        return value;
    }

    /** Runs every service start the app asked for, as Android would. */
    LocationCheckService runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The service is built once from the first intent, and later starts reuse it, as
            // Android creates a started service once and then only calls onStartCommand.
            if (service == null) {
                service = Robolectric.buildService(LocationCheckService.class, intent).create().get();
            }
            // Every start is delivered with flags 0 and start id 1.
            service.onStartCommand(intent, 0, 1);
        }
        return service;
    }

    /** A GPS fix, a second after the one before. */
    void fix(double lat, double lng) {
        // Advancing the clock one second before each fix gives each fix a later time than the one
        // before.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(location);
        // Idling delivers the location to the listeners before the method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        // setup runs the activity from create through resume until it is visible. The idle that
        // follows runs work the activity posted.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Presses a dialog button; dialogs hand the press on through the main looper. */
    static void press(AlertDialog dialog, int which) {
        // getButton returns the button only for a dialog that has been shown.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        // Returns the latest dialog shown anywhere in the app, or null if there is none.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
