/*
 * Drives the alarm editor through the app's own entry points. A test starts the map, performs the
 * user action that opens the editor, and then launches the intent that action started, so the
 * editor gets exactly the extras the map or list sends. Each test fills in or reads the form, then
 * saves, deletes or cancels. It then checks the stored row, the activity result and the location
 * service's watcher list. view, text and check all search the activity held in editor, so edit, or
 * an explicit assignment, must come before them.
 */
package welberel.LocationAlarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.maps.c;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;


public class AlarmEditTest extends AppTest {
    /**
     * The activity that view and text search. The wide-screen test points it at the list activity,
     * whose pane holds the editor fragment.
     */
    Activity editor;
    ActivityController<AlarmEdit> controller;

    /** The map as the user sees it once the app has started, its alarms shown. */
    c openMap(int markers) {
        AlarmMap map = launch(AlarmMap.class, new Intent(Intent.ACTION_MAIN)).get();
        // Loading runs off the main thread, so the test waits for the marker count first. It then
        // runs the service starts that opening the map queued.
        waitFor(() -> AlarmMapFragment.map.markers.size() == markers);
        runStartedServices();
        return AlarmMapFragment.map;
    }

    void edit(Runnable userAction) {
        userAction.run();
        // Takes the activity intent the user action started, so the editor opens with the extras
        // the map chose.
        Intent intent = shadowOf(app).getNextStartedActivity();
        controller = launch(AlarmEdit.class, intent);
        editor = controller.get();
    }

    /** The user leaves the editor for another app and comes back. */
    void leaveAndReturn() {
        // A test calls this before OK to check that entered values survive the editor leaving the
        // screen and coming back.
        controller.pause().stop().restart().resume();
    }

    <T extends View> T view(int id) {
        return editor.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void check(int id) {
        // performClick toggles a check box or presses a button and fires its listener, the same
        // way a tap does.
        view(id).performClick();
    }

    @Test
    public void newAlarmStoresEveryFieldAndIsWatched() {
        c map = openMap(0);
        edit(() -> map.longTap(new LatLng(48.125, 11.5)));
        // A new alarm opens with slider progress 300, shown as 500 m.
        assertEquals("500 m", text(R.id.textViewCheckRange));
        assertEquals(300, ((SeekBar) view(R.id.seekBarCheckRange)).getProgress());
        // Delete and check-in-map stay hidden for an alarm that has no stored row yet.
        assertEquals(View.GONE, view(R.id.buttonDelete).getVisibility());
        assertEquals(View.GONE, view(R.id.buttonCheckInMap).getVisibility());
        assertEquals("48.125", text(R.id.textViewLatitude));

        ((EditText) view(R.id.editTextComment)).setText("Gate");
        // The enabled box starts unticked for a new alarm, and this click ticks it. That is why
        // the saved row comes back from queryEnabledAlarms below.
        check(R.id.checkboxEnabled);
        // Turning repeat on makes the weekday rows visible, so the day boxes can be clicked.
        check(R.id.toggleButtonRepeat);
        assertEquals(View.VISIBLE, view(R.id.tableRowMonday).getVisibility());
        check(R.id.checkboxMonday);
        check(R.id.checkboxFriday);
        ((TimePicker) view(R.id.timePickerStart)).setCurrentHour(7);
        ((TimePicker) view(R.id.timePickerStart)).setCurrentMinute(30);
        ((TimePicker) view(R.id.timePickerEnd)).setCurrentHour(18);
        ((TimePicker) view(R.id.timePickerEnd)).setCurrentMinute(5);
        ((SeekBar) view(R.id.seekBarCheckRange)).setProgress(350);
        check(R.id.checkboxSMS);
        ((EditText) view(R.id.editTextSMSNumber)).setText("12345");
        ((EditText) view(R.id.editTextSMSText)).setText("on my way");
        check(R.id.checkboxExit);
        // Ticking exit shows a toast that explains the option before the editor goes on.
        assertEquals(app.getString(R.string.exit_after_triggered_reminder), ShadowToast.getTextOfLatestToast());
        leaveAndReturn();
        check(R.id.buttonOK);

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());
        // The cursor is read without moveToFirst, so queryEnabledAlarms must return it already on
        // its first row.
        android.database.Cursor row = DBAdapter.queryEnabledAlarms();
        assertEquals(1, row.getCount());
        // The title was never typed, and it is saved as "Alarm".
        assertEquals("Alarm", row.getString(row.getColumnIndex("title")));
        assertEquals("Gate", row.getString(row.getColumnIndex("comment")));
        assertEquals("12345", row.getString(row.getColumnIndex("smsNumber")));
        assertEquals("on my way", row.getString(row.getColumnIndex("smsText")));
        long id = row.getLong(row.getColumnIndex("_id"));
        // Monday is 0x02 and Friday 0x20 in the day bits, so ticking both gives 0x22, without the
        // 0x80 non-repeating mark.
        assertEquals(0x02 | 0x20, column(id, "enabledDays"));
        // The pickers' 7:30 and 18:05 pack as HHMMSS into 73000 and 180500.
        assertEquals(73000, column(id, "enabledTimeSlotStart"));
        assertEquals(180500, column(id, "enabledTimeSlotEnd"));
        // Progress 350 saves as 750 metres, while 300 showed 500 m, so these 50 extra steps added
        // 250 metres.
        assertEquals(750, column(id, "checkRange"));
        assertEquals(1, column(id, "smsEnabled"));
        assertEquals(1, column(id, "exit"));
        // 48.125 degrees times 10^6 gives 48125000.
        assertEquals(48125000, column(id, "geoPointLatitude"));
        assertEquals(11500000, column(id, "geoPointLongitude"));
        // Saving an enabled alarm gives the location service one watcher for it.
        assertEquals(1, watchers().size());
    }

    long storedAlarm() {
        long id = alarm("Home", true, 52.5, 13.25, 2500);
        // The update has no where clause and so changes every row, which here is only the alarm
        // just inserted. enabledDays 65 is Sunday 0x01 plus Saturday 0x40. The slot 220000 to
        // 60000 runs from 22:00 across midnight to 06:00.
        DBAdapter.getDb().execSQL("update t_alarm set enabledDays=65, enabledTimeSlotStart=220000, enabledTimeSlotEnd=60000,"
                + " smsEnabled=1, smsNumber='555', exit=1");
        return id;
    }

    void openStored() {
        c map = openMap(1);
        edit(() -> map.tapInfoWindow(map.markers.get(0)));
        // The stored values reach the form asynchronously, so the test waits for the title before
        // reading anything.
        waitFor(() -> text(R.id.editTextTitle).equals("Home"));
    }

    @Test
    public void existingAlarmShowsEveryValueAndSavesUnderItsId() {
        long id = storedAlarm();
        openStored();
        assertTrue(((CheckBox) view(R.id.checkboxSunday)).isChecked());
        assertTrue(((CheckBox) view(R.id.checkboxSaturday)).isChecked());
        assertFalse(((CheckBox) view(R.id.checkboxMonday)).isChecked());
        assertEquals(View.VISIBLE, view(R.id.tableRowSunday).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.tableRowEnabledTimeStart2).getVisibility());
        assertEquals(22, (int) ((TimePicker) view(R.id.timePickerStart)).getCurrentHour());
        assertEquals(6, (int) ((TimePicker) view(R.id.timePickerEnd)).getCurrentHour());
        assertEquals("2.50 km", text(R.id.textViewCheckRange));
        assertEquals(516, ((SeekBar) view(R.id.seekBarCheckRange)).getProgress());
        assertTrue(((CheckBox) view(R.id.checkboxSMS)).isChecked());
        assertEquals("555", text(R.id.editTextSMSNumber));
        assertTrue(((CheckBox) view(R.id.checkboxExit)).isChecked());
        assertEquals(View.VISIBLE, view(R.id.buttonDelete).getVisibility());

        // Turning repeat off hides the weekday rows. On save, enabledDays becomes 0x80 alone, and
        // the Sunday and Saturday bits are dropped.
        check(R.id.toggleButtonRepeat);
        assertEquals(View.GONE, view(R.id.tableRowSunday).getVisibility());
        // Turning the time slot off hides the second time row, and the slot saves as 0 to 240000,
        // the whole day.
        check(R.id.toggleButtonEnabledTime);
        assertEquals(View.GONE, view(R.id.tableRowEnabledTimeStart2).getVisibility());
        ((EditText) view(R.id.editTextTitle)).setText("  ");
        // The stored alarm is enabled, so this click disables it, and after saving the service
        // holds no watcher.
        check(R.id.checkboxEnabled);
        leaveAndReturn();
        check(R.id.buttonOK);
        assertEquals("Alarm", stringColumn(id, "title"));
        assertEquals(0x80, column(id, "enabledDays"));
        assertEquals(0, column(id, "enabledTimeSlotStart"));
        assertEquals(240000, column(id, "enabledTimeSlotEnd"));
        // Progress 516 maps back to 2480 metres rather than the stored 2500, so saving without
        // touching the slider still changes the range.
        assertEquals(2480, column(id, "checkRange"));
        assertEquals(0, column(id, "enabled"));
        assertEquals(0, watchers().size());
    }

    static String stringColumn(long id, String name) {
        // Reads without moving the cursor, so queryAlarm must return the cursor already on the
        // alarm's row.
        android.database.Cursor c = DBAdapter.queryAlarm(id);
        return c.getString(c.getColumnIndex(name));
    }

    @Test
    public void deleteAsksThenRemovesTheAlarm() {
        long id = storedAlarm();
        openStored();
        check(R.id.buttonDelete);
        // Delete only asks first. The positive button confirms, and then the row is removed and
        // the editor finishes with RESULT_OK.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, DBAdapter.queryAlarm(id).getCount());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void checkInMapMovesTheCameraAndCancels() {
        long id = storedAlarm();
        openStored();
        check(R.id.buttonCheckInMap);
        // Check-in-map moves the camera to the alarm's 52.5 latitude and closes the editor with
        // RESULT_CANCELED.
        assertEquals(52.5, AlarmMapFragment.map.camera.target.latitude, 0);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void smsNeedsPermissionAndANumber() {
        c map = openMap(0);
        edit(() -> map.longTap(new LatLng(48.125, 11.5)));
        check(R.id.checkboxSMS);
        // With SMS ticked and no number, OK unticks SMS, shows the invalid-number toast and keeps
        // the editor open.
        check(R.id.buttonOK);
        assertFalse(((CheckBox) view(R.id.checkboxSMS)).isChecked());
        assertEquals(app.getString(R.string.invalid_sms_number), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        deny(Manifest.permission.SEND_SMS);
        check(R.id.checkboxSMS);
        ((EditText) view(R.id.editTextSMSNumber)).setText("12345");
        // With a number present but SEND_SMS denied, OK unticks SMS again and explains in a dialog
        // instead of a toast.
        check(R.id.buttonOK);
        assertFalse(((CheckBox) view(R.id.checkboxSMS)).isChecked());
        assertEquals(app.getString(R.string.no_send_sms_permission), shadowOf(dialog()).getMessage().toString());
        assertFalse(editor.isFinishing());
        // Neither failed OK stored a row.
        assertEquals(0, DBAdapter.getDb().rawQuery("select * from t_alarm", null).getCount());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onAWideScreenCloseSaveAndDeleteLeaveThePane() {
        long id = storedAlarm();
        alarm("Work", true, 48.125, 11.5, 300);
        AlarmMap map = launch(AlarmMap.class, new Intent(Intent.ACTION_MAIN)).get();
        runStartedServices();
        // Here the list activity itself is searched for the editor's views.
        editor = launch(AlarmList.class, new Intent(app, AlarmList.class)).get();
        ListView rows = view(android.R.id.list);
        waitFor(() -> rows.getAdapter().getCount() == 2);
        shadowOf(rows).populateItems();
        // Closing, saving and deleting must each remove the editor pane. The title view returning
        // null shows that the pane is gone.
        for (int button : new int[] {R.id.imageViewClose, R.id.buttonOK, R.id.buttonDelete}) {
            shadowOf(rows).performItemClick(0);
            waitFor(() -> view(R.id.editTextTitle) != null && text(R.id.editTextTitle).equals("Home"));
            assertEquals(View.VISIBLE, view(R.id.imageViewClose).getVisibility());
            check(button);
            if (button == R.id.buttonDelete) {
                press(dialog(), AlertDialog.BUTTON_POSITIVE);
            }
            waitFor(() -> view(R.id.editTextTitle) == null);
        }
        // Only the delete pass removes the row. Close and OK leave it in place.
        assertEquals(0, DBAdapter.queryAlarm(id).getCount());
        assertFalse(editor.isFinishing());
        // The list stays open, and no separate editor activity was ever started.
        assertNull(shadowOf(editor).getNextStartedActivity());
    }
}
