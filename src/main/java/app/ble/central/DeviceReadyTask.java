/*
 * Main-thread runnable that onServicesDiscovered posts when no notifications need enabling. It
 * reads servicesByDevice when it runs, so the listener receives the map as it stands at that
 * moment.
 */
package app.ble.central;

public class DeviceReadyTask implements Runnable {

    public final String deviceAddress;
    public final BleCentralManager centralManager;

    public DeviceReadyTask(BleCentralManager centralManager, String deviceAddress) {
        this.centralManager = centralManager;
        this.deviceAddress = deviceAddress;
    }

    @Override
    public void run() {
        centralManager.callbacks.onDeviceConnectedAndReadyToCommunicate(deviceAddress
                , centralManager.servicesByDevice.get(deviceAddress));
    }
}
