/*
 * Static helpers for Bluetooth call audio. init fetches the default adapter and the AudioManager
 * from CoreService.appContext, and enable and isSupported use that AudioManager to start, stop or
 * query SCO audio. isAvailable only reads the adapter and scans its bonded devices for an audio
 * device.
 */
package com.calbevex.voice.media;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.AudioManager;

import com.calbevex.QQVoice.Core.CoreService;

import java.util.Set;

public class Bluetooth {

    static AudioManager am;
    static BluetoothAdapter ba;
    
    public static void init() {
        // Both fields are set together, so a non-null adapter means init already ran. On a device
        // without Bluetooth, getDefaultAdapter returns null, so each later call tries again.
        if(Bluetooth.ba == null) {
            Bluetooth.ba = BluetoothAdapter.getDefaultAdapter();
            Bluetooth.am = (AudioManager)CoreService.appContext.getSystemService(Context.AUDIO_SERVICE);
        }
    }

    /**
     * Uses the AudioManager that init sets, so init must run before this call.
     */
    public static void enable(boolean mode) {
        if(mode)
            Bluetooth.am.startBluetoothSco();
            else
        Bluetooth.am.stopBluetoothSco();
    }
    
    public static boolean isAvailable() {
        boolean ret = false;
        // Returns true at the first bonded device that offers the rendering service or is a
        // headset, hands-free or car audio device. It returns false if no device matches or the
        // adapter is missing or off.
        if (ba != null && ba.isEnabled()) {
                Set<BluetoothDevice> devs = ba.getBondedDevices();
                for (BluetoothDevice dev : devs) {
                    BluetoothClass cl = dev.getBluetoothClass();
                    if(cl != null) {
                        if (cl.hasService(BluetoothClass.Service.RENDER))
                            return true;
                        if (cl.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET)
                            return true;
                        if (cl.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE)
                            return true;
                        if (cl.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO)
                            return true;
                            
                    }
            }
        }
        return ret;
    }
    
    public static boolean isSupported() {
        // Called first so the AudioManager is set before it is queried.
        init();
        return Bluetooth.am.isBluetoothScoAvailableOffCall();
    }
}
