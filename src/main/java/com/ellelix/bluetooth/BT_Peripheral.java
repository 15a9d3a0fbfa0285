/*
 * Wraps either a Bluetooth device or a UDP address as one selectable entry, with a user-chosen
 * display name kept per MAC address in private shared preferences. The Bluetooth constructor loads
 * any saved name, and getName falls back to labels built from the address when none is saved.
 * toString prefixes the name with L- or C- depending on isBLEDevice, which is what a list adapter
 * shows.
 */
package com.ellelix.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;

import com.ellelix.application.ApplicationMain;
import com.ellelix.application.Global;

public class BT_Peripheral {

    private static final String PREFS_FILE = "BTNamesKV";
    private final Global gData = Global.getInstance();
    private SharedPreferences btNames;
    public final BluetoothDevice device;
    private final Context appContext;
    private String deviceName;
    public boolean isConnected = false;
    public boolean isDatagramm = false;
    public Boolean isBLEDevice = false;

    public BT_Peripheral(Context context, BluetoothDevice btDevice) {
        appContext = context;
        device = btDevice;
        // btNames has to be opened before the lookup below; an address with no saved entry yields
        // "", so getName takes its fallbacks.
        getSettings();
        deviceName = btNames.getString(device.getAddress(), "");
    }

    /**
     * UDP peripheral: device stays null, and isDatagramm makes getAddress return the address kept
     * in deviceName, which setName leaves as it is.
     */
    public BT_Peripheral(String udpAddress) {
        appContext = ApplicationMain.appContext;
        device = null;
        deviceName = udpAddress;
        isDatagramm = true;
    }

    private void getSettings() {
        btNames = appContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    public String getName() {
        // A saved name, or the UDP address for datagram peripherals, wins over every derived
        // label.
        if (deviceName != null && deviceName.compareTo("") != 0) {
            return deviceName;
        }

        // Example: address "00:06:66:12:34:56" with no saved name gives "K63 - 12:34:56".
        if (device.getAddress().startsWith("00:06:66:")) {
            return "K63 - " + device.getAddress().substring("00:06:66:".length());
        }

        if (device.getAddress().startsWith("06:CA:")) {
            return "K63B - " + device.getAddress().substring("06:CA:".length());
        }
        // No known prefix matched: the device's own name plus its full address.
        return device.getName() + " - " + device.getAddress();
    }

    public void setName(String name) {
        if ("".equals(name) || isDatagramm) return;
        // An unchanged name skips the preference write entirely.
        if (deviceName.compareTo(name) == 0) return;
        deviceName = name;
        // Datagram peripherals returned above, so device is non-null from here on.
        getSettings();


        SharedPreferences.Editor editor = btNames.edit();
        if (device.getAddress().compareTo("") == 0) {
            editor.remove(device.getAddress());
        } else {
            editor.putString(device.getAddress(), name);
        }
        // apply writes in the background; deviceName in memory is already updated for the caller.
        editor.apply();
    }

    @Override
    public String toString() {
        if (isBLEDevice)
            return "L-" + getName();
        return "C-" + getName();
    }

    public String getAddress() {
        if (isDatagramm)
            return deviceName;
        return device.getAddress();
    }

    public boolean isBonded() {
        return device.getBondState() == BluetoothDevice.BOND_BONDED;
    }
}
