/*
 * Forwards connect, write, read and disconnect requests for BLE peripherals, addressed by MAC
 * address, to the shared app.ble.central core. Each data call looks the address up in
 * centralCore.connectedGatts and finds the service and characteristic by UUID. It then starts the
 * Android GATT operation. When that operation returns false, the failure is reported as GattBusy,
 * either through a task posted to centralCore.mainHandler or straight to centralCore.callbacks, as
 * useMainThread decides. The setters write core fields directly, so their effect depends on the
 * core reading those fields later.
 */
package com.zenvarex.blecommmodule.Centralmodule;

import app.ble.central.CharacteristicReadFailedTask;
import app.ble.central.CharacteristicWriteFailedCallback;
import app.ble.central.CharacteristicWriteFailedTask;
import app.util.HexUtil;
import app.util.Logger;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.zenvarex.blecommmodule.Centralmodule.interfaces.BleCentralManagerCallbacks;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Thin facade over app.ble.central.BleCentralManager. It holds no connection state of its own; every map, flag and
 * listener it touches lives in centralCore.
 */
public class BleCentralManager
{
    /**
     * Error code passed to onCharacteristicWriteFailed and onCharacteristicReadFailed when Android
     * refuses to start the operation, that is, when writeCharacteristic or readCharacteristic
     * returns false.
     */
    public static final int GattBusy = 192;
    /**
     * Created lazily by getInstance. The constructor is public, so other wrappers can exist, and
     * each takes its core from app.ble.central.BleCentralManager.getInstance.
     */
    public static BleCentralManager instance;
    public app.ble.central.BleCentralManager centralCore;

    /**
     * WRITE_COMMAND and WRITE_REQUEST go straight to setWriteType, so they are Android's own
     * write types, 1 and 2.
     */
    public static final int WRITE_COMMAND = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
    public static final int WRITE_REQUEST = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
    public static final int WRITE_SIGNED = 3;

    public BleCentralManager(Context context)
    {
        centralCore = app.ble.central.BleCentralManager.getInstance(context);
    }

    public static BleCentralManager getInstance(Context context)
    {
        if (instance == null)
        {
            // The application context is passed so that the long-lived instance does not keep the
            // caller's Activity or Service context alive.
            instance = new BleCentralManager(context.getApplicationContext());
        }
        return instance;
    }


    public void connect(BluetoothDevice bluetoothDevice)
    {
        centralCore.connect(bluetoothDevice);
    }

    public void connect(String macAddress)
    {
        // Null or empty addresses are only logged. A non-empty but malformed address makes
        // BluetoothAdapter.getRemoteDevice throw IllegalArgumentException, and this method does
        // not catch it.
        if (macAddress != null && !macAddress.isEmpty())
        {
            BluetoothDevice remoteDevice = centralCore.bluetoothAdapter.getRemoteDevice(macAddress);
            if (remoteDevice != null)
            {
                centralCore.connect(remoteDevice);
            }
            else
            {
                Logger.logVerbose("BleCentralManager", "Bluetooth Device not found");
            }
        }
        else
        {
            Logger.logVerbose("BleCentralManager", "Invalid Device Address");
        }
    }

    /**
     *  Picks the write type from the characteristic's properties,
     *  preferring write request over write command.
     */
    public void sendData(String macAddress, UUID serviceUUID, UUID characteristicUUID, byte[] value)
    {
        Logger.logVerbose("BleCentralManager_sendData", HexUtil.toHexString(value, true));
        // An address that is not in connectedGatts, for example one still connecting, is dropped
        // with no log beyond the hex dump above.
        if (centralCore.connectedGatts.containsKey(macAddress))
        {
            BluetoothGatt gatt = centralCore.connectedGatts.get(macAddress);
            if (gatt != null)
            {
                BluetoothGattService service = gatt.getService(serviceUUID);
                if (service != null)
                {
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
                    if (characteristic != null)
                    {
                        // The value is stored on the characteristic before the write type is
                        // chosen and the write starts, because writeCharacteristic sends whatever
                        // value the characteristic holds at that moment.
                        characteristic.setValue(value);
                        int properties = characteristic.getProperties();
                        // Example: properties 0x0C (PROPERTY_WRITE 0x08 plus
                        // PROPERTY_WRITE_NO_RESPONSE 0x04) take the first branch and use
                        // WRITE_REQUEST. 0x04 alone takes the third branch and uses WRITE_COMMAND.
                        // 0x02 matches no branch, so setWriteType is not called and the
                        // characteristic keeps its current write type.
                        int writeRequestProperty = properties & BluetoothGattCharacteristic.PROPERTY_WRITE;
                        // The first two branches set the same type and differ only in the text
                        // they log.
                        if (writeRequestProperty > 0 && (properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)
                        {
                            Logger.logVerbose("BLECentralManager_WriteOperation",
                                    "Write Request and Write Command = " + characteristic.getUuid().toString());
                            characteristic.setWriteType(WRITE_REQUEST);
                        }
                        else if (writeRequestProperty > 0)
                        {
                            Logger.logVerbose("BLECentralManager_WriteOperation",
                                    "Write Request = " + characteristic.getUuid().toString());
                            characteristic.setWriteType(WRITE_REQUEST);
                        }
                        else if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)
                        {
                            Logger.logVerbose("BLECentralManager_WriteOperation",
                                    "Write Command = " + characteristic.getUuid().toString());
                            characteristic.setWriteType(WRITE_COMMAND);
                        }
                        // A false return means the write never started. It is reported as
                        // GattBusy, either posted to centralCore.mainHandler or called directly on
                        // this thread.
                        if (!gatt.writeCharacteristic(characteristic))
                        {
                            if (centralCore.useMainThread)
                            {
                                centralCore.mainHandler.post(new CharacteristicWriteFailedTask(centralCore, macAddress, service, characteristic, value));
                            }
                            else
                            {
                                // The listener is read into a local once, so the null check and
                                // the call use the same object.
                                BleCentralManagerCallbacks callbacks = centralCore.callbacks;
                                if (callbacks != null)
                                {
                                    callbacks.onCharacteristicWriteFailed(macAddress, service.getUuid(), characteristic.getUuid(),
                                            value, GattBusy);
                                }
                            }
                        }
                    }
                    else
                    {
                        Logger.logVerbose("BleCentralManager_sendData", "Characteristic is null");
                    }
                }
                else
                {
                    Logger.logVerbose("BleCentralManager_sendData", "Service is null");
                }
            }
            else
            {
                Logger.logVerbose("BleCentralManager_sendData", "BluetoothGatt is null");
            }
        }
    }

    /**
     *  Note: writeType can be
     *  WRITE_REQUEST : 2
     *  WRITE_COMMAND : 1
     */
    public void sendData(String macAddress, UUID serviceUUID, UUID characteristicUUID, byte[] value, int writeType)
    {
        // Unlike the overload above, this one applies the caller's writeType unchanged, without
        // checking it against the characteristic's properties. On a refused write it posts a
        // CharacteristicWriteFailedCallback.
        Logger.logVerbose("BleCentralManager_sendData", HexUtil.toHexString(value, true));
        if (centralCore.connectedGatts.containsKey(macAddress))
        {
            BluetoothGatt gatt = centralCore.connectedGatts.get(macAddress);
            if (gatt != null)
            {
                BluetoothGattService service = gatt.getService(serviceUUID);
                if (service != null)
                {
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
                    if (characteristic != null)
                    {
                        characteristic.setValue(value);
                        characteristic.setWriteType(writeType);
                        if (!gatt.writeCharacteristic(characteristic))
                        {
                            if (centralCore.useMainThread)
                            {
                                centralCore.mainHandler.post(new CharacteristicWriteFailedCallback(centralCore, macAddress, service, characteristic, value));
                            }
                            else
                            {
                                BleCentralManagerCallbacks callbacks = centralCore.callbacks;
                                if (callbacks != null)
                                {
                                    callbacks.onCharacteristicWriteFailed(macAddress, service.getUuid(), characteristic.getUuid(),
                                            value, GattBusy);
                                }
                            }
                        }
                    }
                    else
                    {
                        Logger.logVerbose("BleCentralManager_sendData", "Characteristic is null");
                    }
                }
                else
                {
                    Logger.logVerbose("BleCentralManager_sendData", "Service is null");
                }
            }
            else
            {
                Logger.logVerbose("BleCentralManager_sendData", "BluetoothGatt is null");
            }
        }
    }

    /**
     * Only starts an asynchronous read and returns nothing. An unknown address, a null gatt or a
     * missing service all return without a log.
     */
    public void readData(String macAddress, UUID serviceUUID, UUID characteristicUUID)
    {
        if (!centralCore.connectedGatts.containsKey(macAddress))
        {
            return;
        }
        BluetoothGatt gatt = centralCore.connectedGatts.get(macAddress);
        if (gatt == null)
        {
            return;
        }
        BluetoothGattService service = gatt.getService(serviceUUID);
        if (service == null)
        {
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
        // A missing characteristic also ends the call silently. Only a refused readCharacteristic
        // is reported, with GattBusy.
        if (characteristic != null && !gatt.readCharacteristic(characteristic))
        {
            if (centralCore.useMainThread)
            {
                centralCore.mainHandler.post(new CharacteristicReadFailedTask(centralCore, macAddress, service, characteristic));
            }
            else if (centralCore.callbacks != null)
            {
                centralCore.callbacks.onCharacteristicReadFailed(macAddress, service.getUuid(), characteristic.getUuid(), GattBusy);
            }
        }
    }

    /**
     * A connected device is only handed to centralCore.disconnectGatt. A device that is still
     * connecting is disconnected, refreshed, closed and removed from the core's bookkeeping here.
     * An address in neither map is only logged.
     */
    public void disconnect(String deviceMacAddress)
    {
        if (centralCore.connectedGatts.containsKey(deviceMacAddress))
        {
            BluetoothGatt gatt = centralCore.connectedGatts.get(deviceMacAddress);
            if (gatt != null)
            {
                centralCore.disconnectGatt(gatt);
                return;
            }
        }
        else
        {
            if (!centralCore.connectingGatts.containsKey(deviceMacAddress))
            {
                Logger.logVerbose("BLECentralManager_Disconnect", "No device found for this address");
                return;
            }
            BluetoothGatt gatt = centralCore.connectingGatts.get(deviceMacAddress);
            if (gatt != null)
            {
                centralCore.disconnectGatt(gatt);
                // clear the cached GATT services through the hidden refresh method, while the
                // client is still registered
                try
                {
                    // Reflection is used because refresh is not public API. Any failure, including
                    // a missing method, is printed and ignored, so close still runs.
                    gatt.getClass().getMethod("refresh").invoke(gatt);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                gatt.close();
                centralCore.connectingGatts.remove(deviceMacAddress);
                // The task stored in timeoutTasks for this address is taken off mainHandler, so it
                // does not run after the attempt has been torn down.
                centralCore.mainHandler.removeCallbacks(centralCore.timeoutTasks.get(deviceMacAddress));
                return;
            }
        }
        // Reached only when the address is in connectedGatts or connectingGatts but maps to null.
        Logger.logVerbose("BLECentralManager_Disconnect", "BluetoothGatt is null");
    }

    public boolean isDeviceConnected(String macAddress)
    {
        // Null or empty addresses count as not connected. Otherwise the address becomes a
        // BluetoothDevice and the core decides.
        if (macAddress != null && !macAddress.isEmpty())
        {
            BluetoothDevice remoteDevice = centralCore.bluetoothAdapter.getRemoteDevice(macAddress);
            if (remoteDevice != null)
            {
                return centralCore.isDeviceConnected(remoteDevice);
            }
        }
        return false;
    }

    public boolean isDeviceConnected(BluetoothDevice device)
    {
        return centralCore.isDeviceConnected(device);
    }

    public List<BluetoothDevice> getConnectedDevicesList()
    {
        return centralCore.getConnectedDevices();
    }

    public List<String> getConnectingDevicesAddressList()
    {
        // Returns a copy of the keys, so callers can change the list without touching
        // connectingGatts, and later changes to the map do not show up in it.
        return new ArrayList<String>(centralCore.connectingGatts.keySet());
    }

    /**
     * Returns null when nothing is connected. Which entry counts as last depends on the iteration
     * order of the core's map.
     */
    public String getLatestConnectedDeviceAddress()
    {
        Set<String> addresses = centralCore.connectedGatts.keySet();
        if (addresses.size() == 0)
        {
            return null;
        }
        // last key of the connected devices map
        String[] addressArray = addresses.toArray(new String[addresses.size()]);
        return addressArray[addressArray.length - 1];
    }

    /**
     * Decides whether write and read failures are posted through centralCore.mainHandler or delivered
     * directly on the calling thread.
     */
    public void setAllowOperationsOnUIThread(boolean allow)
    {
        centralCore.useMainThread = allow;
    }

    /**
     * Replaces any previous listener. With null, failures on the direct path of this class (not
     * the main-thread path) are not reported.
     */
    public void setOnBluetoothCentralListener(BleCentralManagerCallbacks listener)
    {
        centralCore.callbacks = listener;
    }
    public void setRetryCount(int retryCount)
    {
        // Example: 3 sets retryCount and maxRetryCount to 3 with autoConnect false, while -1 sets
        // both counts to -1 with autoConnect true.
        centralCore.retryCount = retryCount;
        // the budget the core restores after each connection, disconnect and exhausted retries
        centralCore.maxRetryCount = retryCount;
        // a negative count sets the unlimited-retries flag
        centralCore.autoConnect = retryCount < 0;
    }
}
