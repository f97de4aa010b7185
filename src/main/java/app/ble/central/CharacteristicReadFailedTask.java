/*
 * Runnable that reports a characteristic read failure to the manager's listener with the GattBusy
 * code, using the address, service and characteristic captured at construction. It calls the
 * listener without a null check, unlike the write-failure tasks, so it must only run while
 * callbacks is set.
 */
package app.ble.central;

import static com.zenvarex.blecommmodule.Centralmodule.BleCentralManager.GattBusy;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

public class CharacteristicReadFailedTask implements Runnable {

    public final String deviceAddress;
    public final BluetoothGattService service;
    public final BluetoothGattCharacteristic characteristic;
    public final BleCentralManager centralManager;

    public CharacteristicReadFailedTask(BleCentralManager centralManager, String deviceAddress
            , BluetoothGattService service, BluetoothGattCharacteristic characteristic) {
        this.centralManager = centralManager;
        this.deviceAddress = deviceAddress;
        this.service = service;
        this.characteristic = characteristic;
    }

    @Override
    public void run() {
        centralManager.callbacks.onCharacteristicReadFailed(deviceAddress, service.getUuid()
                , characteristic.getUuid(), GattBusy);
    }
}
