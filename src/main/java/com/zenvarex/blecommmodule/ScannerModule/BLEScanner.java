/*
 * Gives callers one shared front end to the app.ble BleScanner core. Configuration methods write
 * straight into the core's fields, and start and stop delegate to it. Filter methods only append
 * to the core's lists, so filters build up across calls on the shared core. getInstance is
 * synchronized, and the first context passed creates the instance while later ones are ignored.
 */
package com.zenvarex.blecommmodule.ScannerModule;

import app.ble.BleScanner;

import android.content.Context;

import com.zenvarex.blecommmodule.ScannerModule.interfaces.BLEScannerCallback;

import java.util.UUID;

public class BLEScanner
{
    public static BLEScanner instance;
    public BleScanner scannerCore;

    public static synchronized BLEScanner getInstance(Context appContext)
    {
        if (instance == null)
            instance = new BLEScanner(appContext);
        return instance;
    }

    public BLEScanner(Context context)
    {
        scannerCore = BleScanner.getInstance(context);
    }
    /**
     * Starts a device scan.
     */
    public void startDeviceScan()
    {
        scannerCore.startScan();
    }

    public void stopScan()
    {
        scannerCore.stopScan();
    }

    public void setTimeoutInMs(long scanDuration)
    {
        // The duration is in milliseconds and is stored as given, with no range check here.
        scannerCore.scanDurationMs = scanDuration;
    }

    public void addFilterDeviceService(UUID serviceUuid)
    {
        scannerCore.serviceUuids.add(serviceUuid);
    }

    public void addFilterDeviceName(String devicename)
    {
        scannerCore.deviceNameFilters.add(devicename);
    }

    public void addFilterDeviceMacAddress(String deviceMacAddress)
    {
        scannerCore.deviceAddressFilters.add(deviceMacAddress);
    }

    public boolean isScanning()
    {
        return scannerCore.scanning;
    }

    public void allowOperationsOnMainThread(boolean allow)
    {
        scannerCore.notifyOnMainThread = allow;
    }

    public void setOnBLEScanListener(BLEScannerCallback scannerCallBacks)
    {
        scannerCore.callback = scannerCallBacks;
    }
}
