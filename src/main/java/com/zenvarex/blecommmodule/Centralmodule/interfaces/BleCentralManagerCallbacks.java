/*
 * Listener for central events. Subclasses must implement the three abstract connection methods,
 * and every other callback is an empty default, so they override only what they need.
 */
package com.zenvarex.blecommmodule.Centralmodule.interfaces;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

public abstract class BleCentralManagerCallbacks
{
    public void onBluetoothRestart()
    {
    }

    public void onCharacteristicWrite(String deviceAdr, UUID serviceUUId, UUID charUUID, byte[] data)
    {
    }

    /**
     * BleCentralManager calls this directly with errorCode GattBusy when writeCharacteristic
     * returns false and useMainThread is off.
     */
    public void onCharacteristicWriteFailed(String deviceAdr, UUID serviceUUId, UUID charUUID, byte[] data, int errorCode)
    {
    }

    public abstract void onDeviceDisconnected(String deviceAdr, int errorcode);

    public abstract void onDeviceConnectedAndReadyToCommunicate(String deviceAdr, Map<String, ArrayList<String>> allAttributes);

    public abstract void onDeviceConnectionFailed(String deviceAdr);

    public void onCharacteristicUpdate(String deviceAdr, UUID serviceUUId, UUID charUUID, byte[] value)
    {
    }

    /**
     * Called directly with GattBusy when readCharacteristic returns false and useMainThread is
     * off.
     */
    public void onCharacteristicReadFailed(String deviceAdr, UUID serviceUUId, UUID charUUID, int errorCode)
    {
    }

    public void onDescriptorUpdate(String deviceAdr, UUID serviceUUId, UUID charUUID, UUID descUUID, byte[] value)
    {
    }

    public void onDescriptorWrite(String deviceAdr, UUID serviceUUId, UUID charUUID, UUID descUUID, byte[] value)
    {
    }

    public void onDescriptorWriteFailed(String deviceAdr, UUID serviceUUId, UUID charUUID, UUID descUUID, byte[] value, int errorCode)
    {
    }

    public void onDescriptorReadFailed(String deviceAdr, UUID serviceUUId, UUID charUUID, UUID descUUID, int errorCode)
    {
    }
}
