/*
 * Main-thread runnable that passes onBluetoothRestart to the manager's listener; it is posted for
 * disconnect status 257.
 */
package app.ble.central;

public class BluetoothRestartTask implements Runnable {

    public final BleCentralManager centralManager;

    public BluetoothRestartTask(BleCentralManager centralManager) {
        this.centralManager = centralManager;
    }

    @Override
    public void run() {
        centralManager.callbacks.onBluetoothRestart();
    }
}
