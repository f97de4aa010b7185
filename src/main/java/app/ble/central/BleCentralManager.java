/*
 * Acts as an Android BLE central that opens GATT connections, retries failed ones, discovers
 * services, switches on notifications and forwards GATT events to a single
 * BleCentralManagerCallbacks listener. connect calls connectGatt, which records the gatt in
 * connectingGatts and a ConnectionTimeoutTask in timeoutTasks. onConnectionStateChange then either
 * moves the gatt to connectedGatts and starts discovery, or closes it, clears the address from
 * every map, and retries or reports the drop. onServicesDiscovered fills servicesByDevice and
 * queues notify-capable characteristics, which onDescriptorWrite enables one by one before
 * reporting the device ready. The maps and retryCount are shared by binder-thread callbacks and
 * main-thread timeouts, and when useMainThread is set, listener calls are posted to mainHandler.
 */
package app.ble.central;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.RequiresApi;

import app.util.Logger;

import com.zenvarex.blecommmodule.Centralmodule.interfaces.BleCentralManagerCallbacks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Every connectGatt call passes this object as the callback, so one instance receives the events
 * for all devices and tells them apart by device address.
 */
public class BleCentralManager extends BluetoothGattCallback {

    /**
     * Set by getInstance on its first call only; the field is public, so it can also be assigned
     * directly.
     */
    public static BleCentralManager instance;
    /**
     * Used to get a remote device from an address when retrying, and checked for null before
     * notifications are enabled.
     */
    public BluetoothAdapter bluetoothAdapter;

    //Context of the application calling the class
    public Context appContext;

    //Main thread handler for messaging callbacks to UI
    public Handler mainHandler;

    //List of characteristics which supports notification
    public ArrayDeque<BluetoothGattCharacteristic> pendingCharacteristics;

    //To keep track of current notification request
    public String pendingNotifyUuid;


    //List of device currently connected and active
    public Map<String, BluetoothGatt> connectedGatts;

    //List of device currently connecting and active
    public Map<String, BluetoothGatt> connectingGatts;

    //List of services and characteristics of the device
    //It is a map of map
    // <DeviceAddress, <ServiceUuid, List of CharacteristicUuids>>
    public Map<String, Map<String, ArrayList<String>>> servicesByDevice;

    //Connection failure timeout handler
    public Map<String, Runnable> timeoutTasks;



    //Returns boolean param whether to send callbacks to main thread handler
    public boolean useMainThread = false;


    //Application callbacks
    public BleCentralManagerCallbacks callbacks;

    /**
     * Remaining manual retries. retryConnection lowers it once per retry and reports failure when
     * it is below 1; most disconnect codes, a successful connection and exhausted retries reset it
     * to maxRetryCount. Example with a value of 2: two 133 disconnects retry (2 to 1 to 0), and
     * the third reports onDeviceConnectionFailed and resets it to 2.
     */
    public int retryCount = 0;



    /**
     * Supplies the system's list of connected GATT devices that connect and isDeviceConnected
     * check against.
     */
    public BluetoothManager bluetoothManager;

    /**
     * Value retryCount is reset to; with 0, retryConnection in manual mode reports failure on the
     * first call.
     */
    public int maxRetryCount = 0;
    /**
     * When true, retryConnection reconnects with no count and no limit; it is not passed to
     * connectGatt, which always requests a direct connection.
     */
    public boolean autoConnect;

    /**
     * onServicesDiscovered only queues characteristics that carry this descriptor, and
     * enableNotification writes it.
     */
    public UUID descriptorUuid = NotificationDescriptors.clientConfigUuid;


    /**
     * Keeps the application context for connectGatt. pendingCharacteristics and pendingNotifyUuid
     * stay null until the first service discovery, and callbacks stays null until the caller
     * assigns it.
     */
    public BleCentralManager(Context context) {
        connectedGatts = new LinkedHashMap<>();
        connectingGatts = new LinkedHashMap<>();
        timeoutTasks = new LinkedHashMap<>();

        mainHandler = new Handler(Looper.getMainLooper());

        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        appContext = context.getApplicationContext();

        servicesByDevice= new LinkedHashMap<>();
    }

    /**
     * Later calls return the first instance and ignore their context argument.
     */
    public static BleCentralManager getInstance(Context context) {
        if(instance == null) {
            instance = new BleCentralManager(context);
        }
        return instance;
    }




    /**
     * Synchronized with connect and retryConnection, since this runs on the binder thread while
     * the timeout retries on the main thread, and both change the maps and retryCount.
     */
    @Override
    public synchronized void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);

        Logger.logVerbose("BLECentralManager_ConnectionState_","status = "+status+"  newState = "+newState);
        Logger.logVerbose("BLECentralManager_ConnectionState","here");
        // On connect, the timeout is cancelled and the gatt moves from connectingGatts to
        // connectedGatts, so connect treats the address as busy from now on.
        if (newState == BluetoothProfile.STATE_CONNECTED) {

            // A successful connection restores the full retry budget.
            retryCount=maxRetryCount;
            String address = gatt.getDevice().getAddress();
            // connectGatt stores a timeout task for each attempt; requireNonNull makes a missing
            // entry throw rather than pass null to removeCallbacks.
            mainHandler.removeCallbacks(Objects.requireNonNull(timeoutTasks.get(address)));
            timeoutTasks.remove(address);
            connectingGatts.remove(address);
            connectedGatts.put(address, gatt);
            Logger.logVerbose("BLECentralManager_ConnectionState","Device Connected = "+address);

            // The results arrive in onServicesDiscovered, which builds the service map and starts
            // the notification setup.
            gatt.discoverServices();

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

            String address = gatt.getDevice().getAddress();

            //Release resources
            BluetoothGatt bluetoothGatt = connectedGatts.containsKey(address) ? connectedGatts.get(address) : connectingGatts.get(address);
            // The connected gatt, or else the one still connecting, is closed here. refresh is not
            // public and is reached by reflection, before close unregisters the client. If it is
            // absent or fails, the exception is only printed.
            if(bluetoothGatt != null) {
                try {
                    bluetoothGatt.getClass().getMethod("refresh").invoke(bluetoothGatt);
                }
                catch (Exception ex) {
                   ex.printStackTrace();
                }
                bluetoothGatt.close();
            }

            // Cancelling the pending timeout keeps it from starting a second retry after this
            // disconnect.
            Runnable timeoutTask = timeoutTasks.get(address);
            if(timeoutTask != null) {
                mainHandler.removeCallbacks(timeoutTask);
                timeoutTasks.remove(address);
            }
            // Every entry for this address is cleared before the status switch, so a retry started
            // below finds none of them and connect goes straight to connectGatt.
            connectedGatts.remove(address);
            connectingGatts.remove(address);
            servicesByDevice.remove(address);


            // The status picks what happens next: 133 retries, 257 asks the app to restart
            // Bluetooth, and every other code resets retryCount and passes the status to
            // onDeviceDisconnected.
            switch (status) {
                // This is the only code that keeps the remaining retry count and goes through
                // retryConnection.
                case 133:
                    Logger.logVerbose("BLECentralManager_ConnectionState", "GATT Error Unknown...Retrying Connection = "+address+"attempts = "+retryCount);
                    retryConnection(address);
                    break;
                case 22:
                    retryCount=maxRetryCount;
                    Logger.logVerbose("BLECentralManager_ConnectionState", "GATT_CONN_TERMINATE_LOCAL_HOST = "+address);
                    notifyDisconnected(address, status);
                    break;

                case 19:
                    retryCount=maxRetryCount;
                    Logger.logVerbose("BLECentralManager_ConnectionState", "GATT_CONN_TERMINATE_PEER = "+address);
                    notifyDisconnected(address, status);
                    break;

                case 8:
                    retryCount=maxRetryCount;
                    Logger.logVerbose("BLECentralManager_ConnectionState", "GATT_CONN_TIMEOUT = "+address);
                    notifyDisconnected(address, status);
                    break;

                case BluetoothGatt.GATT_SUCCESS:
                    retryCount=maxRetryCount;
                    Logger.logVerbose("BLECentralManager_ConnectionState", "GATT_DISCONNECT_FROM_USER_SUCCESSFUL = "+address);
                    notifyDisconnected(address, status);
                    break;

                // This code does not report onDeviceDisconnected; the listener only receives
                // onBluetoothRestart.
                case 257:
                    retryCount=maxRetryCount;
                    Logger.logVerbose("BLECentralManager_ConnectionState", "TOO MANY OPEN CONNECTIONS. BLUETOOTH RESET REQUIRED = "+address);
                    if (callbacks != null) {

                        if (useMainThread) {
                            mainHandler.post(new BluetoothRestartTask(this));
                        }
                        else {
                            callbacks.onBluetoothRestart();
                        }
                    }
                    break;

                default:
                    retryCount=maxRetryCount;
                    Logger.logVerbose("BLECentralManager_ConnectionState", "Device Disconnected = " + "Code = "+status+" Address = "+address);
                    notifyDisconnected(address, status);
                    break;
            }
        }
    }



    /**
     * Runs without checking status. It rebuilds the notification queue and stores the
     * service-to-characteristic map for the address. If any characteristics support notification,
     * the first is enabled here and each later one follows from onDescriptorWrite, since Android
     * runs one GATT operation at a time. If none do, the device is reported ready at once.
     */
    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        Logger.logVerbose("BLECentralManager_Services","Services Discovered... Extracting Services and Characteristics");
        // There is one queue for the whole manager, not one per device, and each discovery
        // replaces it.
        pendingCharacteristics = new ArrayDeque<>();
        if (gatt != null) {

            List<BluetoothGattService> gattServices = gatt.getServices();
            Map<String, ArrayList<String>> characteristics = new LinkedHashMap<>();
            for (BluetoothGattService gattService : gattServices) {
                Logger.logVerbose("BLECentralManager_Service", "Service UUID = "+gattService.getUuid().toString());
                ArrayList<String> lstCharacteristicsUuid = new ArrayList<>();
                List<BluetoothGattCharacteristic> lstCharacteristics = gattService.getCharacteristics();
                for(BluetoothGattCharacteristic characteristic : lstCharacteristics) {

                    Logger.logVerbose("BLECentralManager_Characteristic", "Characteristic UUID = "+characteristic.getUuid().toString());
                    lstCharacteristicsUuid.add(characteristic.getUuid().toString());

                    // Only characteristics with PROPERTY_NOTIFY and a descriptor to write are queued.
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0
                            && characteristic.getDescriptor(descriptorUuid) != null) {
                        Logger.logVerbose("BLECentralManager_Characteristic", "Supports Notification = "+characteristic.getUuid().toString());
                        pendingCharacteristics.add(characteristic);
                    }
                }
                characteristics.put(gattService.getUuid().toString(), lstCharacteristicsUuid);
            }
            // Stored before notifications are enabled, so the ready report can hand this map to
            // the listener.
            servicesByDevice.put(gatt.getDevice().getAddress(), characteristics);

            if(pendingCharacteristics.size() > 0) {
                Logger.logVerbose("BLECentralManager_Service", "Registering Notification for supported characteristics");
                // pop takes from the head and add appends at the tail, so characteristics are
                // enabled in discovery order.
                enableNotification(gatt, pendingCharacteristics.pop(), true);
            }
            else {
                if (callbacks != null) {
        /*
               Device is ready for communication after all the characteristics are enabled with notification
               For devices which does not support notification => Default device is ready for communication
               OnDescriptorWrite callback gets called whenever the notification is enabled for a particular characteristic
             */
                    final String address = gatt.getDevice().getAddress();
                    // DeviceReadyTask reads servicesByDevice when it runs on the main thread.
                    if (useMainThread) {
                        mainHandler.post(new DeviceReadyTask(this, address));
                    }
                    else {
                        callbacks.onDeviceConnectedAndReadyToCommunicate(address, servicesByDevice.get(address));
                    }
                }
            }
        }
    }

    /**
     * Only successful reads reach the listener, and they use onCharacteristicUpdate, the same
     * method that notifications use.
     */
    @Override
    public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);

        Logger.logVerbose("BLECentralManager_Callback", "OnCharacteristicRead = "+characteristic.getUuid());

        if (status == BluetoothGatt.GATT_SUCCESS && callbacks != null) {
            final BluetoothDevice device = gatt.getDevice();
            final BluetoothGattService service = characteristic.getService();
            final byte[] data = characteristic.getValue();

            if (useMainThread) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onCharacteristicUpdate(device.getAddress(), service.getUuid()
                                , characteristic.getUuid(), data);
                    }
                });
            }
            else {
                callbacks.onCharacteristicUpdate(device.getAddress(), service.getUuid()
                        , characteristic.getUuid(), data);
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);

        Logger.logVerbose("BLECentralManager_Callback", "OnCharacteristicWrite = "+characteristic.getUuid());
        final BluetoothDevice device = gatt.getDevice();
        final BluetoothGattService service = characteristic.getService();
        // Only successful writes are reported, and only when callbacks are set.
        if (status == BluetoothGatt.GATT_SUCCESS && callbacks != null) {
            final byte[] data = characteristic.getValue();

            if (useMainThread) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onCharacteristicWrite(device.getAddress()
                                , service.getUuid()
                                , characteristic.getUuid()
                                , data);
                    }
                });
            }
            else {
                callbacks.onCharacteristicWrite(device.getAddress(), service.getUuid()
                        , characteristic.getUuid(), data);
            }
        }
    }

    /**
     * This is the notification path: each incoming value is forwarded as onCharacteristicUpdate
     * with no status to check.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);

        Logger.logVerbose("BLECentralManager_Callback", "OnCharacteristicChanged = "+characteristic.getUuid());

        if(callbacks == null) {
            return;
        }

        final BluetoothDevice device = gatt.getDevice();
        final BluetoothGattService service = characteristic.getService();
        final byte[] data = characteristic.getValue();

        if (useMainThread) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onCharacteristicUpdate(device.getAddress(), service.getUuid(), characteristic.getUuid(), data);
                }
            });
        }
        else {
            callbacks.onCharacteristicUpdate(device.getAddress(), service.getUuid(), characteristic.getUuid(), data);
        }
    }


    /**
     * Only logs; nothing in this class issues descriptor reads.
     */
    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);

        Logger.logVerbose("BLECentralManager_Callback", "OnDescriptorRead");
    }



    /**
     * Moves the notification chain forward. A successful write for the characteristic named in
     * pendingNotifyUuid starts the next queued one, and an empty queue reports the device ready. A
     * failed write, or a write for another characteristic, stops the chain here.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);

        Logger.logVerbose("BLECentralManager_OnDescriptorWrite", "onDescriptorWrite");

        if (status == BluetoothGatt.GATT_SUCCESS) {
            String uuid = descriptor.getCharacteristic().getUuid().toString();
            // UUID strings are compared ignoring case.
            if(uuid.toLowerCase().equals(pendingNotifyUuid.toLowerCase())) {

                Logger.logVerbose("BLECentralManager_OnDescriptorWrite", "Notification is enabled for characteristic = "+uuid);

                if(pendingCharacteristics.size() > 0) {
                    BluetoothGattCharacteristic characteristic = pendingCharacteristics.pop();
                    // enableNotification sets this again, but only when it actually issues the
                    // descriptor write.
                    pendingNotifyUuid = characteristic.getUuid().toString();
                    // If setCharacteristicNotification fails, no write is issued. No further
                    // onDescriptorWrite then arrives, and the device is never reported ready.
                    enableNotification(gatt, characteristic, true);
                }
                else {
                    if(callbacks != null) {
                        final String address = gatt.getDevice().getAddress();
                        Logger.logVerbose("BLECentralManager_ConnectionState", "Device is ready to communicate with BLE peripheral");
                        if(useMainThread) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callbacks.onDeviceConnectedAndReadyToCommunicate(address, servicesByDevice.get(address));
                                }
                            });
                        }
                        else {
                            callbacks.onDeviceConnectedAndReadyToCommunicate(address, servicesByDevice.get(address));
                        }
                    }
                }
            }
        }
    }





    /**
     * Starts a connection right away only when the address has no connected gatt, no pending
     * timeout and no connecting gatt. Otherwise it checks the system's connected list; if the
     * device is missing there, the connectedGatts entry is dropped and a new connection starts.
     * retryConnection calls this while already holding the same lock.
     */
    public synchronized void connect(BluetoothDevice device) {

        if(device != null) {
            String address = device.getAddress();
            if (!connectedGatts.containsKey(address) &&
                    !timeoutTasks.containsKey(address) &&
                    !connectingGatts.containsKey(address)) {
                connectGatt(device);
                return;
            }

            boolean found = false;
            List<BluetoothDevice> connectedDevices = getConnectedDevices();

            for (BluetoothDevice item : connectedDevices) {

                if (item.getAddress().equalsIgnoreCase(device.getAddress())) {
                    found = true;
                    break;
                }
            }
            if(!found) {
                connectedGatts.remove(address);
                connectGatt(device);
                return;
            }
        }
        // Reached for a null device and also when the system already lists the device as
        // connected.
        Logger.logVerbose("BleCentralManager", "Device is not found");
    }

    /**
     * When both directions report the 2M PHY, it requests 1M for both; any other combination is
     * left alone.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        super.onPhyUpdate(gatt, txPhy, rxPhy, status);

        Logger.logVerbose("BLECentralManager_PhyUpdate", "Phy update => txPhy = "+txPhy + " rxPhy = "+rxPhy);

        if((txPhy == BluetoothDevice.PHY_LE_2M_MASK) &&
                (rxPhy == BluetoothDevice.PHY_LE_2M_MASK)) {
            gatt.setPreferredPhy(BluetoothDevice.PHY_LE_1M_MASK, BluetoothDevice.PHY_LE_1M_MASK , 0);
        }
    }

    /**
     * Asks the system rather than connectedGatts, and compares addresses ignoring case.
     */
    public boolean isDeviceConnected(BluetoothDevice device) {

        List<BluetoothDevice> lstBluetoothDevice = getConnectedDevices();
        for (BluetoothDevice bluetoothDevice : lstBluetoothDevice) {
            if (bluetoothDevice.getAddress().equalsIgnoreCase(device.getAddress())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the system's GATT_SERVER list, which connect and isDeviceConnected rely on.
     */
    public List<BluetoothDevice> getConnectedDevices() {
        return bluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER);
    }


    /**
     * Passes the raw status, so the listener can tell local, peer, timeout and user disconnects
     * apart.
     */
    public final void notifyDisconnected(final String address, final int status) {
        if(callbacks != null) {
            if(useMainThread) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onDeviceDisconnected(address, status);
                    }
                });
            }
            else {
                callbacks.onDeviceDisconnected(address, status);
            }
        }
    }



    /**
     * In manual mode, each call either retries and lowers retryCount or, once it is below 1,
     * reports failure and resets it. Both the 133 disconnect path and the timeout task land here.
     */
    public final synchronized void retryConnection(final String address) {
        //Retry connection for auto connect
        if(autoConnect) {
            BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(address);
            if (remoteDevice != null) {
                connect(remoteDevice);
            }
        }
        //Retry connections manually
        else {
            //All retries exhausted.. Notify Connection failure to upper layer of application
            if(retryCount < 1) {
                retryCount=maxRetryCount;
                Logger.logVerbose("BLECentralManager_ConnectionState", "Device Connection Failed. Exhausted all retry counts = "+address);
                if(callbacks != null) {
                    if(useMainThread) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Logger.logVerbose("BLECentralManager_ConnectionState","here!!!");
                                callbacks.onDeviceConnectionFailed(address);
                            }
                        });
                    }
                    else {
                        callbacks.onDeviceConnectionFailed(address);
                    }
                }
            }
            //Retry Connection
            else {
                BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(address);
                if (remoteDevice != null) {
                    connect(remoteDevice);
                    // Lowered only when a remote device was returned and connect was called.
                    retryCount--;
                }
            }
        }
    }



    /**
     * Opens the link and records it as connecting, with a timeout; connect checks these entries to
     * avoid a second attempt. Passing false for autoConnect makes the system try a direct
     * connection.
     */
    public final void connectGatt(BluetoothDevice device) {
        BluetoothGatt gatt;
        // The overload that takes a transport exists from API 23 on, and there LE transport is
        // forced.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            gatt = device.connectGatt(appContext, false, this, BluetoothDevice.TRANSPORT_LE);
        }
        else {
            gatt = device.connectGatt(appContext, false, this);
        }

        //Schedule a timeout for connection. Remove on successful connection
        ConnectionTimeoutTask task = new ConnectionTimeoutTask(this, gatt);
        timeoutTasks.put(device.getAddress(), task);
        //Collect currently connecting devices
        connectingGatts.put(device.getAddress(), gatt);

        //Schedule timeout
        mainHandler.postDelayed(task, 10000L);
    }

    /**
     * disconnect only requests the drop; the gatt is closed later, by onConnectionStateChange or
     * by the timeout task.
     */
    public final void disconnectGatt(BluetoothGatt gatt) {
        if (gatt != null) {
            gatt.disconnect();
        }
        else {
            Logger.logVerbose("BLECentralManager_Disconnect","No device Found");
        }
    }

    /**
     * Works in two steps: setCharacteristicNotification lets Android deliver values to
     * onCharacteristicChanged, and the descriptor write asks the peripheral to send them. enabled
     * only affects the first step, because the descriptor always receives
     * ENABLE_NOTIFICATION_VALUE.
     */
    public final void enableNotification(BluetoothGatt gatt,
                                    BluetoothGattCharacteristic characteristic,
                                    boolean enabled) {
        // getDefaultAdapter returns null on hardware without Bluetooth.
        if (bluetoothAdapter == null || gatt == null) {
            Logger.logVerbose("BLECentralManager_Notification",
                    "Bluetooth Gatt is null");
            return;
        }
        // Enabled local notifications
        boolean success = gatt.setCharacteristicNotification(characteristic, enabled);
        // On failure nothing is written and pendingNotifyUuid keeps its previous value.
        if (!success) {
            Logger.logVerbose("BLECentralManager_Notification","There is no notify property for this characteristic");
            return;
        }
        // Enabled remote notifications
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUuid);
        if(descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // Set only when a write is issued, and before it, since the stack may report the
            // finished write inside writeDescriptor. onDescriptorWrite compares against it.
            pendingNotifyUuid = characteristic.getUuid().toString();
            gatt.writeDescriptor(descriptor);
        }
        else {
            Logger.logVerbose("BLECentralManager_Notification","Descriptor is null");
        }
    }




    /**
     * Posted on the main thread by connectGatt. If it is still queued when the delay ends, it
     * disconnects and closes that gatt and then calls retryConnection, so a timeout counts as one
     * retry in manual mode.
     */
    public static class ConnectionTimeoutTask implements Runnable {

        public BleCentralManager centralManager;
        public BluetoothGatt gatt;

        public ConnectionTimeoutTask(BleCentralManager centralManager, BluetoothGatt gatt) {
            this.centralManager = centralManager;
            this.gatt = gatt;
        }

        @Override
        public void run() {

            // The logging differs by mode, but the steps after it run in every case.
            if(centralManager.autoConnect) {
                Logger.logVerbose("BLECentralManager_ConnectionState", "Connection Timeout = "+gatt.getDevice().getAddress());
            }
            else {
                if(centralManager.retryCount >= 1) {
                    Logger.logVerbose("BLECentralManager_ConnectionState", "Connection Timeout = "+gatt.getDevice().getAddress());
                }
            }
            final String deviceAddress = gatt.getDevice().getAddress();
            centralManager.disconnectGatt(gatt);
            // Closed right after the disconnect request, so the client is released even if no
            // disconnected callback follows.
            gatt.close();
            gatt = null;
            // timeoutTasks and connectingGatts still hold this address, so connect goes through
            // its system-list check and starts a new gatt that replaces both entries.
            centralManager.retryConnection(deviceAddress);
        }
    }


}
