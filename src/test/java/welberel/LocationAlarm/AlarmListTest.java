/*
 * Tests the alarm list screen, opened the way the map's menu opens it. The tests cover row
 * toggles, taps, long-press actions, adding at the current location, export and the home button,
 * on both phone and wide-screen layouts. open builds the map, follows the intent its menu started
 * into a list activity and waits until the loader fills the expected number of rows. populateItems
 * then creates the row views that title, toggle and longPress read by position. State moves
 * through the database and the location service's static watcher list. Service starts are read
 * back from the shadow application's queue.
 */
package welberel.LocationAlarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

public class AlarmListTest extends AppTest {
    ActivityController<AlarmList> controller;
    AlarmList list;
    ListView rows;

    /** Opens the list from the map's menu, as the app opens it, once it shows this many rows. */
    void open(int count) {
        AlarmMap map = launch(AlarmMap.class, new Intent(Intent.ACTION_MAIN)).get();
        shadowOf(map).clickMenuItem(R.id.menu_alarm_list);
        controller = launch(AlarmList.class, shadowOf(map).getNextStartedActivity());
        list = controller.get();
        rows = list.findViewById(android.R.id.list);
        // Rows fill in asynchronously. The test waits for them before running the service starts
        // that the map queued.
        waitFor(() -> rows.getAdapter().getCount() == count);
        runStartedServices();
        // Lays out the rows so that getChildAt returns real views.
        shadowOf(rows).populateItems();
    }

    String title(int row) {
        return ((TextView) rows.getChildAt(row).findViewById(R.id.textViewTitle)).getText().toString();
    }

    ToggleButton toggle(int row) {
        return rows.getChildAt(row).findViewById(R.id.toggleButtonEnabled);
    }

    Intent lastStartedService() {
        Intent last = null;
        // Drains the whole queue and keeps the newest intent, or null if nothing was started.
        // Later calls therefore see only newer starts.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            last = next;
        }
        return last;
    }

    AlarmListFragment fragment() {
        // The fragment is looked up by its container id so field can read its private actionMode.
        return (AlarmListFragment) list.getFragmentManager().findFragmentById(R.id.alarm_list_container);
    }

    @Test
    public void showsEnabledFirstAndTogglesStoreAndWatch() {
        long work = alarm("Work", false, 48.125, 11.5, 300);
        alarm("Home", true, 52.5, 13.25, 300);
        // A stop date on the disabled alarm lets the test check that enabling the alarm clears it.
        DBAdapter.updateLastStopDate(app, work, 20260101);
        open(2);
        // Home comes first because it is enabled, even though it was inserted second.
        assertEquals("Home", title(0));
        assertEquals("Work", title(1));
        assertTrue(toggle(0).isChecked());
        assertFalse(toggle(1).isChecked());
        toggle(1).performClick();
        assertEquals(1, column(work, "enabled"));
        // Enabling writes enabled=1 and resets lastStopDate to 0.
        assertEquals(0, column(work, "lastStopDate"));
        assertEquals(2, watchers().size());
        // With both alarms watched, the latest service start asks for location checks.
        assertTrue(lastStartedService().getBooleanExtra("locationCheck", false));

        toggle(0).performClick();
        toggle(1).performClick();
        assertEquals(0, column(work, "enabled"));
        assertEquals(0, watchers().size());
        // With every alarm off, no watcher is left, and the last service start carries
        // locationCheck false.
        assertFalse(lastStartedService().getBooleanExtra("locationCheck", true));
    }

    @Test
    public void tappingARowOpensTheEditorAndItsResultReloadsOrCloses() {
        long id = alarm("Home", true, 52.5, 13.25, 300);
        open(1);
        shadowOf(rows).performItemClick(0);
        // The tapped row stays checked while its editor is open.
        assertTrue(rows.isItemChecked(0));
        ShadowActivity.IntentForResult edit = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(AlarmEdit.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(id, edit.intent.getLongExtra("_id", 0));

        // Renames the row behind the list's back, so only a reload can show the new title.
        DBAdapter.getDb().execSQL("update t_alarm set title='Renamed'");
        shadowOf(list).receiveResult(edit.intent, Activity.RESULT_OK, null);
        waitFor(() -> {
            // Runs populateItems on every round because the reload replaces the row views.
            shadowOf(rows).populateItems();
            return title(0).equals("Renamed");
        });
        assertFalse(list.isFinishing());
        shadowOf(list).receiveResult(edit.intent, Activity.RESULT_CANCELED, null);
        // A canceled result, the one the editor's check-in-map returns, finishes the list.
        assertTrue(list.isFinishing());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onAWideScreenTheEditorOpensBesideTheList() {
        alarm("Home", true, 52.5, 13.25, 300);
        open(1);
        shadowOf(rows).performItemClick(0);
        // On a wide screen the tap puts an editor fragment into the edit container and starts no
        // activity.
        waitFor(() -> list.getFragmentManager().findFragmentById(R.id.alarm_edit_container) instanceof AlarmEditFragment);
        assertNull(shadowOf(list).getNextStartedActivity());
        assertTrue(rows.isItemChecked(0));
        assertEquals("Home", ((TextView) list.findViewById(R.id.editTextTitle)).getText().toString());

        fix(50.5, 8.25);
        shadowOf(list).clickMenuItem(R.id.menu_add_current_location_from_list);
        // Adding at the current fix refills the same pane, so its latitude shows 50.5.
        waitFor(() -> "50.5".equals(((TextView) list.findViewById(R.id.textViewLatitude)).getText().toString()));
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void addAtCurrentLocationOpensTheEditorThereOrSaysThereIsNoFix() {
        open(0);
        shadowOf(list).clickMenuItem(R.id.menu_add_current_location_from_list);
        // With no fix yet, the add action only shows a toast.
        assertEquals(app.getString(R.string.current_location_invalid), ShadowToast.getTextOfLatestToast());
        fix(50.5, 8.25);
        shadowOf(list).clickMenuItem(R.id.menu_add_current_location_from_list);
        ShadowActivity.IntentForResult edit = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(0, edit.requestCode);
        // 50.5 degrees is sent as 50500000 in 10^-6 degree.
        assertEquals(50500000, edit.intent.getIntExtra("geoPointLatitude", 0));
    }

    android.view.Menu longPress(int row) {
        // Calls the long-click listener directly, as a long press would, and returns the menu of
        // the action mode that opens.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(row), row, rows.getItemIdAtPosition(row));
        return ((android.view.ActionMode) field(fragment(), "actionMode")).getMenu();
    }

    @Test
    public void longPressActionsEditDeleteAndCheck() {
        long home = alarm("Home", true, 52.5, 13.25, 300);
        long work = alarm("Work", true, 48.125, 11.5, 300);
        open(2);
        android.view.Menu first = longPress(0);
        Object firstMode = field(fragment(), "actionMode");
        android.view.Menu second = longPress(1);
        // A second long press replaces the action mode instead of reusing the first one.
        assertNotSame(firstMode, field(fragment(), "actionMode"));
        assertEquals(3, second.size());
        second.performIdentifierAction(R.id.menu_update, 0);
        assertEquals(work, shadowOf(list).getNextStartedActivity().getLongExtra("_id", 0));
        // Choosing an action ends the action mode.
        assertNull(field(fragment(), "actionMode"));

        longPress(1).performIdentifierAction(R.id.menu_delete, 0);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, DBAdapter.queryAlarm(work).getCount());
        // Deleting Work leaves Home as the one watched alarm.
        assertEquals(1, watchers().size());
        waitFor(() -> rows.getAdapter().getCount() == 1);

        longPress(0).performIdentifierAction(R.id.menu_check, 0);
        assertEquals(52.5, AlarmMapFragment.map.camera.target.latitude, 0);
        // Check moves the camera to Home's latitude and closes the list. The alarm itself is kept.
        assertTrue(list.isFinishing());
        assertEquals(1, DBAdapter.queryAlarm(home).getCount());
    }

    File exported(String extension) {
        Calendar cal = Calendar.getInstance();
        // Builds the stamp from a four-digit year followed by two-digit month, day, hour and
        // minute. The month gets +1 because Calendar counts months from zero.
        String stamp = String.format("%04d%02d%02d_%02d%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
        return new File(new File(Environment.getExternalStorageDirectory(), "LocationAlarm"), "LocationAlarm " + stamp + extension);
    }

    String export(int type, String extension) throws Exception {
        shadowOf(list).clickMenuItem(R.id.menu_export_list);
        AlertDialog types = dialog();
        // Item 0 chooses CSV and item 1 chooses XML. The positive button starts the export.
        shadowOf(types).clickOnItem(type);
        press(types, AlertDialog.BUTTON_POSITIVE);
        File file = exported(extension);
        // The export runs off the main thread. The activity it starts carries the share intent in
        // EXTRA_INTENT, as a chooser intent does.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void exportWritesCsvOrEscapedXmlAndOffersToShareIt() throws Exception {
        // The title mixes <, >, &, a comma and quotes so that both the CSV and the XML escaping
        // are exercised. The comment is the title plus " comment".
        alarm("A<b>&c, \"d\"", true, 52.5, 13.25, 300);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open(1);
        String csv = export(0, ".csv");
        // Fields that hold commas or quotes are quoted, and inner quotes are doubled. Y and N are
        // booleans, 127 is all seven day bits, 0 and 240000 are the whole-day slot, 300 is the
        // range, and the last two numbers are the coordinates.
        assertTrue(csv.contains("\"A<b>&c, \"\"d\"\"\",\"A<b>&c, \"\"d\"\" comment\",Y,127,0,240000,300,N,,,N,52500000,13250000,,"));
        String xml = export(1, ".xml");
        // XML escapes <, > and & in element text but leaves double quotes as they are.
        assertTrue(xml.contains("<Title>A&lt;b&gt;&amp;c, \"d\"</Title>"));
        assertTrue(xml.endsWith("</AlarmList>"));
    }

    @Test
    public void exportNeedsStorageAndPermission() {
        open(0);
        shadowOf(list).clickMenuItem(R.id.menu_export_list);
        // Without mounted storage, the export stops at a toast.
        assertEquals(app.getString(R.string.no_external_storage), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        deny(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(list).clickMenuItem(R.id.menu_export_list);
        // With storage mounted but write permission denied, the explanation comes in a dialog.
        assertEquals(app.getString(R.string.no_external_storage_write_permission), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void homeClosesTheListWithOk() {
        open(0);
        shadowOf(list).clickMenuItem(android.R.id.home);
        assertTrue(list.isFinishing());
        // Home closes the list with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
    }
}
