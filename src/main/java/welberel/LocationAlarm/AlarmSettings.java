/*
 * Shows the alarm settings screen and holds the app-wide settings in package-visible static
 * fields, with shared sound, speech and permission helpers. Each widget listener copies its new
 * value into a static field and saves it under its own key in the private "MyPrefs" preferences,
 * and onResume pushes the static values back into the widgets. Alarm sounds come from a SoundPool
 * that is created lazily. Speech follows a fixed order: initTts creates the engine, its
 * asynchronous onInit sets ttsReady, startVoiceOutput sets voiceActive and may open a Bluetooth
 * headset proxy, speak and stopSpeaking act only while voiceActive is set, and shutdownTts tears
 * it all down. The synchronized static methods all lock on the class object, so they never run at
 * the same time.
 */
package welberel.LocationAlarm;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;
import java.util.Locale;

public class AlarmSettings extends Activity {
    /**
     * Null until loadSounds first runs; stopSound checks for that and playSound creates it on
     * demand.
     */
    private static SoundPool soundPool;
    private static AudioManager audioManager;
    /**
     * Keyed by a string id so that repeated loadSounds calls load each raw resource once.
     */
    private static HashMap<String, Integer> sounds;
    private static TextToSpeech tts;
    /**
     * Replaced on every initTts call, and read by speak, shutdownTts and startVoiceOutput, so
     * initTts must run before any of them.
     */
    private static BluetoothHelper bluetoothHelper;
    static int[] delayOptions = { 0, 10000, 30000, 60000, 300000, 600000 };
    /**
     * True only after the engine reported success in onInit; voiceActive also needs a language the
     * engine accepts.
     */
    private static boolean ttsReady = false;
    static boolean voiceActive = false;
    /**
     * These fields outlive this activity instance; onResume restores the widgets from them and the
     * listeners keep them equal to the saved preferences.
     */
    static int soundIndex, zoomLevel;
    static boolean keepScreenOn, satelliteView, trafficView, centerMyLocationInMap, alarmRange, markerDraggable,
            startAtBoot, bringMapToFront, statusBar, toast, vibration, soundEnabled;
    static int volume, repeatIndex;
    static boolean voiceEnabled;
    private AdView adView;
    private CheckBox keepScreenOnBox, satelliteViewBox, trafficViewBox, centerMyLocationBox, alarmRangeBox, markerDraggableBox,
            startAtBootBox, bringMapToFrontBox, statusBarBox, toastBox, vibrationBox, soundBox;
    private SeekBar volumeBar;
    Spinner repeatSpinner;
    CheckBox voiceBox;
    static int powerOptionIndex;
    Spinner powerOptionSpinner;
    static String reachedText;
    private EditText reachedInput;

    /**
     * Offers to open this app's system details page, where the user can grant permissions; "no"
     * only closes the dialog.
     */
    static void showSettingsDialog(final Context context, int messageId) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(R.string.app_name);
        // A messageId of 0 means the dialog shows only the title and the buttons.
        if(messageId != 0)
            dialogBuilder.setMessage(messageId);
        // The dialog cannot be dismissed with back or an outside tap, so the user must pick one of
        // the two buttons.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The package URI points the settings screen at this app, not at a list of apps.
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent.setData(uri);
                context.startActivity(intent);
            }
        });
        dialogBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        dialogBuilder.show();
    }

    static void speak(String message) {
        // Silent unless voice output was started successfully, so calls before initTts completes
        // are dropped rather than queued.
        if(voiceActive) {
            HashMap<String, String> param = new HashMap<>();
            // Use the voice call stream while audio is routed to a headset
            if(bluetoothHelper.scoConnected)
                param.put(TextToSpeech.Engine.KEY_PARAM_STREAM, "0");
            // QUEUE_ADD appends to any speech in progress instead of cutting it off.
            tts.speak(message, TextToSpeech.QUEUE_ADD, param);
        }
    }

    static boolean hasLocationPermission(Context context) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        // Either permission is enough here; callers that need precise fixes use
        // hasFineLocationPermission instead.
        return (pm.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, packageName) == PackageManager.PERMISSION_GRANTED) ||
                (pm.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, packageName) == PackageManager.PERMISSION_GRANTED);
    }

    static void stopSound(int streamId) {
        // A no-op before any sound was loaded; an unknown streamId is ignored by SoundPool.
        if(soundPool != null)
            soundPool.stop(streamId);
    }

    static void playSound(Context context, int soundId) {
        if(soundPool == null)
            loadSounds(context);
        // The cast comes before the division, so volume 50 gives 0.5f; integer division would give
        // 0 for every volume below 100.
        float vol = (float) volume/100;
        // The index is shifted by one, so soundIndex 0 plays SoundPool sound ID 1; priority 1, no
        // loop and normal rate.
        soundPool.play(soundId + 1, vol, vol, 1, 0, 1.0f);
    }

    static boolean hasFineLocationPermission(Context context) {
        // Only ACCESS_FINE_LOCATION counts; coarse location alone returns false.
        return (context.getPackageManager().checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, context.getPackageName()) ==
                PackageManager.PERMISSION_GRANTED);
    }

    synchronized static void loadSounds(Context context) {
        // Up to 10 sounds may play at once, on the alarm stream so they follow the alarm volume
        // rather than the media volume.
        if(soundPool == null)
            soundPool = new SoundPool(10, AudioManager.STREAM_ALARM, 0);
        if(sounds == null)
            sounds = new HashMap<>();
        // The containsKey guard keeps a second call from loading alarm1 again.
        if(!sounds.containsKey("1"))
            sounds.put("1", soundPool.load(context, R.raw.alarm1, 1));
        if(audioManager == null)
            audioManager = (AudioManager) context.getSystemService(AUDIO_SERVICE);
    }

    synchronized static void initTts(final Context context) {
        // Speech stays off until startVoiceOutput succeeds again, even if the engine already
        // exists.
        voiceActive = false;
        bluetoothHelper = new BluetoothHelper(context);
        // The engine is built only once; when it already exists no onInit follows, so ttsReady
        // keeps its value and voice output is not restarted here.
        if(tts == null) {
            tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // On failure both flags stay false, so speak stays silent until shutdownTts
                    // and initTts build a new engine.
                    if(status != TextToSpeech.SUCCESS) {
                        ttsReady = voiceActive = false;
                        Toast.makeText(context, R.string.tts_not_supported, Toast.LENGTH_LONG).show();
                    } else {
                        ttsReady = true;
                        // The saved voice preference restarts speech automatically once the engine
                        // is ready.
                        if(voiceEnabled)
                            startVoiceOutput(context);
                    }
                }
            });
        }
    }

    /**
     * The engine is released even if its initialization failed, so initTts can create it anew.
     * The flags are cleared either way. Bluetooth is stopped only if startVoiceOutput had started
     * it, and initTts must have run before this.
     */
    synchronized static void shutdownTts() {
        if(tts != null) {
            // Stopping first drops any queued speech before the engine is released.
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        voiceActive = ttsReady = false;
        BluetoothHeadsetUtils helper = bluetoothHelper;
        // The started flag is cleared before stopping, so a second shutdownTts call does not stop
        // Bluetooth twice.
        if(helper.started) {
            helper.started = false;
            helper.stopBluetooth();
        }
    }

    static void stopSpeaking() {
        // Without an active voice the engine may be null or not yet ready, so nothing is touched.
        if(voiceActive)
            tts.stop();
    }

    synchronized static void startVoiceOutput(Context context) {
        // While the engine is not ready nothing changes; onInit calls this again later if
        // voiceEnabled is set.
        if(ttsReady) {
            Locale locale = Locale.getDefault();
            int result = tts.setLanguage(locale);
            // Missing data and an unsupported language both turn speech off; any other result,
            // including a fallback to a related locale, counts as success.
            if(result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                voiceActive = false;
                Toast.makeText(context, R.string.language_not_supported_for_tts, Toast.LENGTH_LONG).show();
            } else {
                voiceActive = true;
                BluetoothHeadsetUtils helper = bluetoothHelper;
                // The check keeps a second proxy from being requested while one is already open.
                if(!helper.started) {
                    Log.d("BluetoothHeadsetUtils", "startBluetooth");
                    // Connect to a headset only when SCO audio is available off call
                    helper.started = helper.bluetoothAdapter != null
                            && helper.audioManager.isBluetoothScoAvailableOffCall()
                            && helper.bluetoothAdapter.getProfileProxy(helper.context, helper.profileListener,
                                    BluetoothProfile.HEADSET);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        // The pool is loaded here so the volume preview in onStopTrackingTouch can play at once.
        loadSounds(this);
        keepScreenOnBox = (CheckBox) findViewById(R.id.checkboxKeepScreenOn);
        satelliteViewBox = (CheckBox) findViewById(R.id.checkboxSatelliteView);
        trafficViewBox = (CheckBox) findViewById(R.id.checkboxTrafficView);
        centerMyLocationBox = (CheckBox) findViewById(R.id.checkboxCenterMyLocationInMap);
        alarmRangeBox = (CheckBox) findViewById(R.id.checkboxShowAlarmRange);
        markerDraggableBox = (CheckBox) findViewById(R.id.checkboxMarkerDraggable);
        startAtBootBox = (CheckBox) findViewById(R.id.checkboxStartAtBoot);
        bringMapToFrontBox = (CheckBox) findViewById(R.id.checkboxBringMapToFrontWhenTriggered);
        statusBarBox = (CheckBox) findViewById(R.id.checkboxStatusBar);
        toastBox = (CheckBox) findViewById(R.id.checkboxToast);
        vibrationBox = (CheckBox) findViewById(R.id.checkboxVibration);
        soundBox = (CheckBox) findViewById(R.id.checkboxSound);
        volumeBar = (SeekBar) findViewById(R.id.seekBarAlarmVolume);
        repeatSpinner = (Spinner) findViewById(R.id.spinnerRepeat);
        voiceBox = (CheckBox) findViewById(R.id.checkboxVoice);
        powerOptionSpinner = (Spinner) findViewById(R.id.spinnerPowerOption);
        reachedInput = (EditText) findViewById(R.id.editTextReached);
        // Each checkbox listener follows the same pattern: update the static field, then save it
        // with apply, which writes to disk in the background.
        keepScreenOnBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                keepScreenOn = isChecked;
                SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("KeepScreenOn", keepScreenOn);
                editor.apply();
            }
        });
        satelliteViewBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                satelliteView = isChecked;
                SharedPreferences preferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("SatelliteView", satelliteView);
                editor.apply();
            }
        });
        trafficViewBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                trafficView = isChecked;
                SharedPreferences preferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("TrafficView", trafficView);
                editor.apply();
            }
        });
        centerMyLocationBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                centerMyLocationInMap = isChecked;
                SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("CenterMyLocationInMap", centerMyLocationInMap);
                editor.apply();
            }
        });
        alarmRangeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                alarmRange = isChecked;
                SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("AlarmRange", alarmRange);
                editor.apply();
            }
        });
        markerDraggableBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                markerDraggable = isChecked;
                SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("MarkerDraggable", markerDraggable);
                editor.apply();
            }
        });
        startAtBootBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                startAtBoot = isChecked;
                SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("StartAtBoot", startAtBoot);
                editor.apply();
            }
        });
        bringMapToFrontBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                bringMapToFront = isChecked;
                SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("BringMapToFront", bringMapToFront);
                editor.apply();
            }
        });
        statusBarBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                statusBar = isChecked;
                SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("StatusBar", statusBar);
                editor.apply();
            }
        });
        toastBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                toast = isChecked;
                SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("Toast", toast);
                editor.apply();
            }
        });
        vibrationBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                vibration = isChecked;
                SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("Vibration", vibration);
                editor.apply();
            }
        });
        soundBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                soundEnabled = isChecked;
                SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("SoundEnabled", soundEnabled);
                editor.apply();
            }
        });
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are recorded, so setProgress in onResume does not change the
                // setting.
                if(fromUser)
                    volume = progress;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // The volume is saved once on release rather than on every step of the drag, and a
            // preview then plays at the new level.
            public void onStopTrackingTouch(SeekBar seekBar) {
                SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("Volume", volume);
                editor.apply();
                playSound(AlarmSettings.this, soundIndex);
            }
        });
        repeatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The selected position is stored, not a value, so the order of the spinner
                // entries in the layout fixes each index's meaning.
                repeatIndex = repeatSpinner.getSelectedItemPosition();
                SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("AlarmRepeat", repeatIndex);
                editor.apply();
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        voiceBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public synchronized void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Voice output is tried only when the box is checked; unchecking skips the start
                // and the assignment below clears both flags.
                if(isChecked)
                    startVoiceOutput(AlarmSettings.this);
                // Checked with voice output started gives true; checked while the engine is not
                // ready or the language is unsupported gives false; unchecked always gives false.
                voiceEnabled = voiceActive = voiceActive && isChecked;
                // Resets the box when voice could not start; this fires the listener again with
                // false, which the reentrant lock allows, and saves false.
                voiceBox.setChecked(voiceEnabled);
                SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("VoiceEnabled", voiceEnabled);
                editor.apply();
            }
        });
        powerOptionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                powerOptionIndex = powerOptionSpinner.getSelectedItemPosition();
                // Option 0 needs fine location; without it the user is sent to the settings dialog
                // and the preference and service mode are left unchanged.
                if(powerOptionIndex == 0 && !hasFineLocationPermission(AlarmSettings.this)) {
                    AlarmSettings.showSettingsDialog(AlarmSettings.this, R.string.fine_location_required);
                    return;
                }
                SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("PowerOption", powerOptionIndex);
                editor.apply();
                // The new mode is applied to the running location checks right after it is saved.
                LocationCheckService.setLocationMode(powerOptionIndex);
            }

            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
        reachedInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {
                try {
                    // Every edit, including the setText in onResume, stores the full current text.
                    reachedText = s.toString();
                    SharedPreferences preferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("TextReached", reachedText);
                    editor.apply();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        // Shows the up arrow that onOptionsItemSelected handles; some themes have no action bar.
        if(getActionBar() != null)
            getActionBar().setDisplayHomeAsUpEnabled(true);
        adView = (AdView) findViewById(R.id.adViewSetting);
        AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);
    }

    @Override
    public void onDestroy() {
        adView.c();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch(item.getItemId()){
            case android.R.id.home:
                // Up simply closes this screen; all values were saved as they changed.
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onPause() {
        adView.b();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adView.a();
        // Setting the widgets from the static fields fires their listeners only where the state
        // changes, and each listener saves the same value back.
        keepScreenOnBox.setChecked(keepScreenOn);
        satelliteViewBox.setChecked(satelliteView);
        trafficViewBox.setChecked(trafficView);
        centerMyLocationBox.setChecked(centerMyLocationInMap);
        alarmRangeBox.setChecked(alarmRange);
        markerDraggableBox.setChecked(markerDraggable);
        startAtBootBox.setChecked(startAtBoot);
        bringMapToFrontBox.setChecked(bringMapToFront);
        statusBarBox.setChecked(statusBar);
        toastBox.setChecked(toast);
        vibrationBox.setChecked(vibration);
        soundBox.setChecked(soundEnabled);
        // setProgress is not from the user, so the SeekBar listener keeps the volume as it is.
        volumeBar.setProgress(volume);
        repeatSpinner.setSelection(repeatIndex);
        voiceBox.setChecked(voiceEnabled);
        powerOptionSpinner.setSelection(powerOptionIndex);
        reachedInput.setText(reachedText);
    }

    /**
     * Adds no behaviour; its base class holds the Bluetooth adapter, audio manager, profile
     * listener and started flag used above.
     */
    private static final class BluetoothHelper extends BluetoothHeadsetUtils {
        BluetoothHelper(Context context) {
            super(context);
        }
    }
}
