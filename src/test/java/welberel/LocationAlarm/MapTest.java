/*
 * Tests the map activity as launched from the launcher. The tests cover stored alarms and their
 * circles, long taps and drags, adding at the current location, place search, fixes and the
 * camera, and the menu. They also cover the exit dialog, the permission and GPS prompts, and the
 * intents that notifications send back. open launches the activity, keeps AlarmMapFragment.map and
 * runs the location service the launch started. The checks that follow read what that object
 * holds. Intents arrive through controller.newIntent, as they would reach the activity while it is
 * already running. idle advances the main looper's clock for timed steps such as fixes and the
 * alarm countdown.
 */
package welberel.LocationAlarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.c;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.g;
import com.google.android.gms.maps.model.h;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MapTest extends AppTest {
    ActivityController<AlarmMap> controller;
    AlarmMap activity;
    c map;

    /** Opens the app from the launcher and runs the location service it starts. */
    void open() {
        // Uses the package's launch intent, the same one the home screen sends.
        controller = launch(AlarmMap.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        activity = controller.get();
        map = AlarmMapFragment.map;
        runStartedServices();
    }

    /** Opens the app with one enabled alarm shown and watched. */
    long openWithHome() {
        long id = alarm("Home", true, 52.5, 13.25, 300);
        open();
        waitFor(() -> map.markers.size() == 1);
        // Showing the alarm queued another service start, so the services run again to add its
        // watcher.
        runStartedServices();
        return id;
    }

    static void idle(int seconds) {
        // idleFor moves the looper's clock forward, so delayed callbacks inside that span run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static int today() {
        Calendar cal = Calendar.getInstance();
        // Packs the date the way lastStopDate is stored. The month gets +1 because Calendar counts
        // months from zero, so a day in March adds 300.
        return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
    }

    @Test
    public void openingShowsEveryAlarmAndTapsOpenEither() {
        long on = alarm("Home", true, 52.5, 13.25, 300);
        long off = alarm("Work", false, 52.75, 13.5, 800);
        open();
        waitFor(() -> map.markers.size() == 2);
        // Both alarms get a range circle, but only the enabled one is watched.
        assertEquals(2, map.circles.size());
        runStartedServices();
        assertEquals(1, watchers().size());
        for (g marker : map.markers) {
            boolean home = marker.options.c_3.equals("Home");
            assertEquals(home ? "Home comment" : "Work comment", marker.options.d);
            assertEquals(home ? R.drawable.enabled : R.drawable.disabled, marker.options.e.resourceId);
            map.tapInfoWindow(marker);
            // An info-window tap opens the editor with that alarm's id, whether the alarm is
            // enabled or not.
            assertEquals(home ? on : off, shadowOf(activity).getNextStartedActivity().getLongExtra("_id", 0));
        }
    }

    @Test
    public void longTapOpensANewAlarmThatShowsAfterSaving() {
        open();
        map.longTap(new LatLng(48.125, 11.5));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The editor is started for a result, and 48.125 degrees is passed as 48125000.
        assertEquals(48125000, request.intent.getIntExtra("geoPointLatitude", 0));
        AlarmEdit editor = launch(AlarmEdit.class, request.intent).get();
        ((EditText) editor.findViewById(R.id.editTextTitle)).setText("Office");
        editor.findViewById(R.id.buttonOK).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Handing the OK result back makes the map reload and show the new alarm at longitude
        // 11.5.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        waitFor(() -> map.markers.stream().anyMatch(m -> "Office".equals(m.options.c_3) && m.position.longitude == 11.5));
    }

    @Test
    public void draggingAMarkerStoresItsPlaceOnlyWhenAllowed() {
        long id = alarm("Home", true, 52.5, 13.25, 300);
        open();
        waitFor(() -> map.markers.size() == 1);
        map.dragMarker(map.markers.get(0), new LatLng(52.75, 13.5));
        // With the default settings a drag does not move the stored alarm.
        assertEquals(52500000, column(id, "geoPointLatitude"));

        AlarmSettings.markerDraggable = true;
        // The setting takes effect on resume, and resume redraws the alarms as draggable.
        controller.pause().resume();
        waitFor(() -> map.markers.size() == 1);
        g marker = map.markers.get(0);
        assertTrue(marker.options.h);
        map.dragMarker(marker, new LatLng(52.75, 13.5));
        assertEquals(52750000, column(id, "geoPointLatitude"));
        // The range circle follows the moved alarm.
        assertEquals(52.75, map.circles.get(0).center.latitude, 0);
        assertEquals(app.getString(R.string.alarm_location_updated), ShadowToast.getTextOfLatestToast());
        // A marker that belongs to no alarm gets the not-updated toast.
        map.dragMarker(map.a(new h()), new LatLng(1, 1));
        assertEquals(app.getString(R.string.alarm_location_not_updated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addAtCurrentLocationOpensTheEditorThereOrSaysThereIsNoFix() {
        open();
        shadowOf(activity).clickMenuItem(R.id.menu_add_current_location);
        assertEquals(app.getString(R.string.current_location_invalid), ShadowToast.getTextOfLatestToast());
        fix(50.5, 8.25);
        shadowOf(activity).clickMenuItem(R.id.menu_add_current_location);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlarmEdit.class.getName(), edit.getComponent().getClassName());
        assertEquals(50500000, edit.getIntExtra("geoPointLatitude", 0));
        assertEquals(8250000, edit.getIntExtra("geoPointLongitude", 0));
    }

    /** Robolectric's Geocoder answers no name search on this SDK, so the test plays the geocoding service. */
    @Implements(Geocoder.class)
    public static class PlaceNames {
        /**
         * Static so each test can set the answer before searching.
         */
        static List<Address> places = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            // Ignores the name and the limit, and returns a copy so the app cannot change places.
            return new ArrayList<>(places);
        }
    }

    static Address place(String name, double lat, double lng, String... lines) {
        Address address = new Address(java.util.Locale.ENGLISH);
        // The country name is what the list shows for an address without lines.
        address.setCountryName(name);
        for (int i = 0; i < lines.length; i++) {
            address.setAddressLine(i, lines[i]);
        }
        address.setLatitude(lat);
        address.setLongitude(lng);
        return address;
    }

    @Test
    @Config(shadows = PlaceNames.class)
    public void searchListsPlacesNearestFirstAndMovesToTheChosenOne() {
        open();
        fix(52.5, 13.5);
        // The fix comes first, so the search can sort the places by distance from 52.5, 13.5.
        idle(3);
        // Near at 52, 13 is closest, Middle at 48, 11 comes next, and Far at 40, 10 comes last.
        PlaceNames.places = List.of(place("Far", 40.0, 10.0), place("Near", 52.0, 13.0, "Main Street 1"),
                place("Middle", 48.0, 11.0, "Market 2", "Munich"));
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "somewhere"));
        waitFor(() -> dialog() != null && dialog().isShowing() && dialog().getListView() != null);
        AlertDialog choices = dialog();
        // An address with lines shows each line after a space, so two lines join as " Market 2
        // Munich".
        assertEquals(" Main Street 1", choices.getListView().getAdapter().getItem(0));
        assertEquals(" Market 2 Munich", choices.getListView().getAdapter().getItem(1));
        assertEquals("Far", choices.getListView().getAdapter().getItem(2));
        shadowOf(choices).clickOnItem(1);
        press(choices, AlertDialog.BUTTON_POSITIVE);
        // Choosing the second entry and confirming moves the camera to 48.0.
        assertEquals(48.0, map.camera.target.latitude, 0);

        PlaceNames.places = List.of();
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "nowhere"));
        // An empty result ends the search with the not-found toast.
        waitFor(() -> app.getString(R.string.not_found).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void fixesDrawMyLocationAndCentreTheCameraFirstAndWhenAsked() {
        open();
        fix(52.5, 13.5);
        // The own-location dot and its accuracy circle are the newest entries, and the circle's
        // radius is the fix's 20 m accuracy.
        g dot = map.markers.get(map.markers.size() - 1);
        assertEquals(R.drawable.blue_dot, dot.options.e.resourceId);
        com.google.android.gms.maps.model.c accuracy = map.circles.get(map.circles.size() - 1);
        assertEquals(20, accuracy.radius, 0);
        // The first fix centres the camera.
        assertEquals(52.5, map.camera.target.latitude, 0);
        idle(3);
        fix(52.75, 13.75);
        assertEquals(52.75, dot.position.latitude, 0);
        assertEquals(52.75, accuracy.center.latitude, 0);
        // Later fixes move the dot and the circle but leave the camera where it was until centring
        // is switched on.
        assertEquals(52.5, map.camera.target.latitude, 0);
        AlarmSettings.centerMyLocationInMap = true;
        idle(3);
        fix(53.0, 14.0);
        assertEquals(53.0, map.camera.target.latitude, 0);
    }

    @Test
    public void menuShowsHelpLicencePagesListAndSettings() {
        open();
        shadowOf(activity).clickMenuItem(R.id.menu_help);
        assertEquals(app.getString(R.string.user_guide_content), shadowOf(dialog()).getMessage().toString());
        shadowOf(activity).clickMenuItem(R.id.menu_license);
        assertEquals(com.google.android.gms.common.c.a().b(app), shadowOf(dialog()).getMessage().toString());
        shadowOf(activity).clickMenuItem(R.id.menu_get_pro_version);
        // The pro-version and home items open view intents.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity).clickMenuItem(R.id.menu_home);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity).clickMenuItem(R.id.menu_alarm_list);
        assertEquals(AlarmList.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertEquals(AlarmSettings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exitDialogFromBackAndMenuCancelsHidesOrExits() {
        open();
        activity.onBackPressed();
        // The negative button only closes the dialog.
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        shadowOf(activity).clickMenuItem(R.id.menu_exit);
        press(dialog(), AlertDialog.BUTTON_NEUTRAL);
        // The neutral button sends the user to the home screen and leaves the activity running.
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());
        shadowOf(activity).clickMenuItem(R.id.menu_exit);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // The positive button stops the location service and finishes the activity.
        assertEquals(LocationCheckService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stopAndLocateIntentsFromNotifications() {
        long id = openWithHome();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is posted first so the test can see la_stop clear it.
        notifications.notify(7948, new Notification());
        controller.newIntent(new Intent("la_stop").putExtra("_id", id));
        assertEquals(0, watchers().size());
        assertEquals(today(), column(id, "lastStopDate"));
        // la_stop drops the alarm's watcher, stores today as its stop date and clears
        // notifications.
        assertEquals(0, shadowOf(notifications).size());

        fix(50.0, 8.0);
        idle(3);
        fix(50.5, 8.5);
        idle(3);
        controller.newIntent(new Intent("la_locate"));
        // la_locate centres the camera on the latest fix, not the earlier one.
        assertEquals(50.5, map.camera.target.latitude, 0);
    }

    Intent show(long id, boolean repeat) {
        // The extras the activity reads for an alarm that has gone off. AlarmRepeat decides
        // whether the negative button shows.
        return new Intent("la_show").putExtra("_id", id).putExtra("title", "Home").putExtra("comment", "door")
                .putExtra("AlarmRepeat", repeat);
    }

    @Test
    public void showIntentCountsDownAndOffersStopDisableAndSnooze() {
        long id = openWithHome();
        controller.newIntent(show(id, true));
        AlertDialog alarm = dialog();
        // The title counts down from 5, one step per second, and the dialog closes by itself after
        // it runs out.
        assertEquals("LocationAlarm (5)", shadowOf(alarm).getTitle().toString());
        assertEquals("Home reached! \ndoor", shadowOf(alarm).getMessage().toString());
        assertEquals(View.VISIBLE, alarm.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        idle(1);
        assertEquals("LocationAlarm (4)", shadowOf(alarm).getTitle().toString());
        idle(5);
        assertFalse(alarm.isShowing());

        controller.newIntent(show(id, false));
        // Without repeat, the negative button is hidden.
        assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // The positive button stores today as the stop date.
        assertEquals(today(), column(id, "lastStopDate"));
        controller.newIntent(show(id, false));
        press(dialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(0, column(id, "enabled"));
        // The neutral button disables the alarm, and the map redraws it with the disabled icon.
        waitFor(() -> map.markers.stream().anyMatch(m -> m.options.e.resourceId == R.drawable.disabled));
    }

    @Test
    public void withoutLocationPermissionOffersTheAppSettings() {
        deny(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        open();
        // With both location permissions denied, a dialog offers the app's settings page.
        assertEquals(app.getString(R.string.no_location_permission), shadowOf(dialog()).getMessage().toString());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void highAccuracyWithGpsOffAsksToTurnItOn() {
        // With power option 0 from the reset and the GPS provider off, opening the map asks for
        // GPS and then opens the location settings.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        open();
        assertEquals(app.getString(R.string.use_gps), shadowOf(dialog()).getTitle().toString());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
