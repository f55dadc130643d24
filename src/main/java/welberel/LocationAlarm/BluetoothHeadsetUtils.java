/*
 * Sends audio to a Bluetooth headset in three steps. When the headset profile proxy connects, the
 * class stores the proxy and registers for SCO state broadcasts. It then starts SCO only if a
 * headset is already connected. The receiver keeps scoConnected current. stopBluetooth undoes all
 * of this and runs from onServiceDisconnected, and other code can call it too. The receiver is
 * registered exactly while headset is non-null, and stopBluetooth relies on that.
 */
package welberel.LocationAlarm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Routes audio to a Bluetooth headset: once the headset profile proxy connects with a headset
 * connected, SCO audio is started, and scoConnected stays true while SCO audio is connected.
 */
class BluetoothHeadsetUtils {
    Context context;
    BluetoothAdapter bluetoothAdapter;
    AudioManager audioManager;
    boolean started, scoConnected;
    private BluetoothHeadset headset;

    private final BroadcastReceiver scoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // A broadcast without the state extra reads as -1, so it counts as not connected, like
            // any state other than connected.
            scoConnected = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1) == AudioManager.SCO_AUDIO_STATE_CONNECTED;
        }
    };

    BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            headset = (BluetoothHeadset) proxy;
            context.registerReceiver(scoReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
            // With the profile up but no headset connected, SCO is not started, and scoConnected
            // stays false until a later broadcast says otherwise.
            if (!headset.getConnectedDevices().isEmpty())
                audioManager.startBluetoothSco();
        }

        @Override
        public void onServiceDisconnected(int profile) {
            stopBluetooth();
        }
    };

    BluetoothHeadsetUtils(Context context) {
        this.context = context;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /** Stops SCO audio, forgets its state and releases the profile proxy. */
    void stopBluetooth() {
        if (headset != null) {
            BluetoothHeadset proxy = headset;
            // Clearing headset before the teardown calls means a second stopBluetooth skips the
            // block. This keeps unregisterReceiver from running for a receiver that is no longer
            // registered.
            headset = null;
            audioManager.stopBluetoothSco();
            context.unregisterReceiver(scoReceiver);
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy);
        }
        // Reset even when no proxy was held, so the flag is false after every call.
        scoConnected = false;
    }
}
