/*
 * Checks the settings screen as it is reached from the map's menu. Each control must store its
 * value under its preference key in MyPrefs, update the matching static setting where one exists,
 * and take effect in the map or the location tracker. The map is launched first and paused while
 * the settings run, so resuming it afterwards shows what it reads back. Further tests cover the
 * volume bar, the repeat, reached-text and power controls, the language check behind the voice
 * box, speech routed to a connected Bluetooth headset, and leaving through the home button.
 */
package welberel.LocationAlarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

public class SettingsTest extends AppTest {
    /**
     * Kept so a test can resume the map after changing settings.
     */
    ActivityController<AlarmMap> map;
    AlarmSettings settings;

    /** Opens the settings from the map's menu, as the app opens them, the speech engine ready. */
    void open() {
        map = launch(AlarmMap.class, new Intent(Intent.ACTION_MAIN));
        runStartedServices();
        TextToSpeech tts = (TextToSpeech) field(AlarmSettings.class, "tts");
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(map.get()).clickMenuItem(R.id.menu_settings);
        Intent intent = shadowOf(map.get()).getNextStartedActivity();
        map.pause();
        settings = launch(AlarmSettings.class, intent).get();
    }

    /**
     * The preference file the settings write to and the tests read back.
     */
    SharedPreferences prefs() {
        return app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }

    @Test
    public void checkBoxesStoreTheirKeysAndTheMapHonoursThemOnResume() {
        alarm("Home", true, 52.5, 13.25, 300);
        open();
        int[] boxes = {R.id.checkboxKeepScreenOn, R.id.checkboxSatelliteView, R.id.checkboxTrafficView,
                R.id.checkboxCenterMyLocationInMap, R.id.checkboxShowAlarmRange, R.id.checkboxMarkerDraggable,
                R.id.checkboxStartAtBoot, R.id.checkboxBringMapToFrontWhenTriggered, R.id.checkboxStatusBar,
                R.id.checkboxToast, R.id.checkboxVibration, R.id.checkboxSound};
        String[] keys = {"KeepScreenOn", "SatelliteView", "TrafficView", "CenterMyLocationInMap", "AlarmRange",
                "MarkerDraggable", "StartAtBoot", "BringMapToFront", "StatusBar", "Toast", "Vibration", "SoundEnabled"};
        // Initial state of each box, in the same order as boxes and keys; each click must store
        // the opposite.
        boolean[] defaults = {true, false, false, false, true, false, false, true, true, true, true, true};
        for (int i = 0; i < boxes.length; i++) {
            CheckBox box = settings.findViewById(boxes[i]);
            assertEquals(keys[i], defaults[i], box.isChecked());
            box.performClick();
            assertEquals(keys[i], !defaults[i], prefs().getBoolean(keys[i], defaults[i]));
        }
        // Resuming applies the toggled values: satellite and traffic on, range circles gone,
        // keep-screen-on cleared from the window.
        map.resume();
        com.google.android.gms.maps.c shown = AlarmMapFragment.map;
        // Markers appear asynchronously, so it waits until the single alarm's marker is there.
        waitFor(() -> shown.markers.size() == 1);
        assertEquals(4, shown.mapType);
        assertTrue(shown.traffic);
        assertEquals(0, shown.circles.size());
        assertTrue(shown.markers.get(0).options.h);
        assertEquals(0, map.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Clearing only the static field does not change a freshly launched map, which still shows
        // map type 4 from the stored preference.
        AlarmSettings.satelliteView = false;
        launch(AlarmMap.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(4, AlarmMapFragment.map.mapType);
    }

    @Test
    public void volumeIsStoredOnReleaseAndPlaysTheAlarmSound() {
        open();
        SeekBar volume = settings.findViewById(R.id.seekBarAlarmVolume);
        assertEquals(90, volume.getProgress());
        SeekBar.OnSeekBarChangeListener listener = shadowOf(volume).getOnSeekBarChangeListener();
        // Dragging alone stores nothing; the value is saved only when the touch ends.
        listener.onProgressChanged(volume, 40, true);
        assertEquals(90, prefs().getInt("Volume", 90));
        listener.onStopTrackingTouch(volume);
        assertEquals(40, prefs().getInt("Volume", 90));
        SoundPool pool = (SoundPool) field(AlarmSettings.class, "soundPool");
        // Releasing plays the alarm sound at the new level, progress divided by 100, so 40 gives
        // 0.4.
        assertEquals(0.4f, shadowOf(pool).getResourcePlaybacks(R.raw.alarm1).get(0).leftVolume, 0.001f);
    }

    @Test
    public void repeatPowerAndReachedTextAreStored() {
        open();
        ((Spinner) settings.findViewById(R.id.spinnerRepeat)).setSelection(3);
        ((EditText) settings.findViewById(R.id.editTextReached)).setText("arrived at");
        ((Spinner) settings.findViewById(R.id.spinnerPowerOption)).setSelection(2);
        // Spinner selections reach their listeners only after the main looper runs.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(3, prefs().getInt("AlarmRepeat", 0));
        assertEquals(3, AlarmSettings.repeatIndex);
        assertEquals("arrived at", prefs().getString("TextReached", null));
        assertEquals("arrived at", AlarmSettings.reachedText);
        assertEquals(2, prefs().getInt("PowerOption", 0));
        LocationTracker tracker = LocationCheckService.getLocationTracker(app);
        // Power option 2 gives the tracker priority 104, a 60 s interval and a 30 s fastest
        // interval.
        assertEquals(104, tracker.locationRequest.priority);
        assertEquals(60000, tracker.locationRequest.interval);
        assertEquals(30000, tracker.locationRequest.fastestInterval);

        // Without fine location, choosing option 0 shows the required-permission dialog and leaves
        // both the stored option and the tracker's priority as they were.
        deny(Manifest.permission.ACCESS_FINE_LOCATION);
        ((Spinner) settings.findViewById(R.id.spinnerPowerOption)).setSelection(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.fine_location_required), shadowOf(dialog()).getMessage().toString());
        assertEquals(2, prefs().getInt("PowerOption", 0));
        assertEquals(104, tracker.locationRequest.priority);
    }

    @Test
    public void voiceStaysOnOnlyWhenTheLanguageIsSupported() {
        prefs().edit().putBoolean("VoiceEnabled", false).commit();
        open();
        CheckBox voice = settings.findViewById(R.id.checkboxVoice);
        // With the default language unsupported, the box unchecks itself, a toast explains why and
        // the preference stays false.
        voice.performClick();
        assertFalse(voice.isChecked());
        assertEquals(app.getString(R.string.language_not_supported_for_tts), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("VoiceEnabled", true));

        // Once the language is available the same click sticks and speech works.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        voice.performClick();
        assertTrue(voice.isChecked());
        assertTrue(prefs().getBoolean("VoiceEnabled", false));
        AlarmSettings.speak("hello");
        assertEquals("hello", shadowOf((TextToSpeech) field(AlarmSettings.class, "tts")).getLastSpokenText());
    }

    @Test
    public void speechGoesOverAConnectedHeadset() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        // A connected headset and off-call SCO support are set before the settings open, so the
        // helper starts during setup.
        shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:55"));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setIsBluetoothScoAvailableOffCall(true);
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        open();
        TextToSpeech tts = (TextToSpeech) field(AlarmSettings.class, "tts");
        BluetoothHeadsetUtils helper = (BluetoothHeadsetUtils) field(AlarmSettings.class, "bluetoothHelper");
        assertTrue(helper.started);
        // The SCO state broadcast marks the audio link as up; speech then goes on the voice-call
        // stream.
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(helper.scoConnected);
        AlarmSettings.speak("over the headset");
        assertEquals("over the headset", shadowOf(tts).getLastSpokenText());
        assertEquals(AudioManager.STREAM_VOICE_CALL, ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));

        // Shutting down speech also stops the helper, clears the SCO state and closes the headset
        // profile proxy.
        AlarmSettings.shutdownTts();
        assertFalse(helper.started);
        assertFalse(helper.scoConnected);
        assertFalse(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.HEADSET));
    }

    @Test
    public void homeClosesTheScreen() {
        open();
        // The action bar's home item finishes the screen rather than opening another.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }
}
