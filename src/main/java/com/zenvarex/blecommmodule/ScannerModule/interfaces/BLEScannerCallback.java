/*
 * Listener for scan events. Every method is abstract, so an implementer must provide all five,
 * including onScanResult with the raw scan record bytes.
 */
package com.zenvarex.blecommmodule.ScannerModule.interfaces;

import android.bluetooth.BluetoothDevice;

public interface BLEScannerCallback
{
    public void onStartScan();

    public void onStopScan();

    public void onScanTimeout();

    public void onScanFailed(int code, String failure);

    public void onScanResult(BluetoothDevice btDevice, byte[] scanRecord);
}
