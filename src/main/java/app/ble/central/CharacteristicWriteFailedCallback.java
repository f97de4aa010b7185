/*
 * Runnable that reports a failed characteristic write to the manager's listener, with the GattBusy
 * code and the bytes that were meant to be written. Its fields are fixed at construction, so it
 * can be posted to a handler and run later; if no listener is set by then, it does nothing.
 */
package app.ble.central;

import static com.zenvarex.blecommmodule.Centralmodule.BleCentralManager.GattBusy;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

public class CharacteristicWriteFailedCallback implements Runnable {

    public final String deviceAddress;
    public final BluetoothGattService service;
    public final BluetoothGattCharacteristic characteristic;
    public final byte[] value;
    public final BleCentralManager centralManager;

    public CharacteristicWriteFailedCallback(BleCentralManager centralManager
            , String deviceAddress
            , BluetoothGattService service
            , BluetoothGattCharacteristic characteristic
            , byte[] value) {
        this.centralManager = centralManager;
        this.deviceAddress = deviceAddress;
        this.service = service;
        this.characteristic = characteristic;
        this.value = value;
    }

    @Override
    public void run() {
        // Checked when it runs rather than when it is built, since callbacks can be set or cleared
        // between posting and running.
        if(centralManager.callbacks != null) {
            centralManager.callbacks.onCharacteristicWriteFailed(deviceAddress
                    , service.getUuid()
                    , characteristic.getUuid()
                    , value
                    , GattBusy);
        }
    }
}
