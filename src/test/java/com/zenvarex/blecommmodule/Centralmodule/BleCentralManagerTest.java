/*
 * Robolectric tests drive BleCentralManager against shadowed GATT objects, and every listener
 * callback is recorded as one string in events, so each test checks exactly which callbacks fired
 * and in what order. Helpers build a peripheral service, find the newest BluetoothGatt the central
 * opened for an address, and play the peripheral's side by registering discoverable services,
 * allowing notifications and reporting the connection. stackReportsDisconnect calls the central's
 * own GATT callback to fake drops and failed attempts with chosen status codes. The tests cover
 * connecting, retry budgets, writes, reads, notifications, disconnects, state queries, main-thread
 * posting and PHY handling. setUp clears cached singletons and installs the listener before every
 * test, so no state carries over.
 */
package com.zenvarex.blecommmodule.Centralmodule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static java.util.concurrent.TimeUnit.SECONDS;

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
import android.os.Looper;

import com.zenvarex.blecommmodule.Centralmodule.interfaces.BleCentralManagerCallbacks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleCentralManagerTest
{
    /**
     * Upper-case address; queriesReportConnectionState asks about it in lower case to show that
     * the lookup ignores case.
     */
    private static final String ADDRESS = "11:22:33:44:55:66";
    private static final UUID SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY_A = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY_B = UUID.fromString("00002a38-0000-1000-8000-00805f9b34fb");
    private static final UUID PLAIN = UUID.fromString("00002a39-0000-1000-8000-00805f9b34fb");
    /**
     * Descriptor that the characteristic helper adds only to notifying characteristics; the tests
     * read its value to see whether the central switched notifications on.
     */
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** What onDeviceConnectedAndReadyToCommunicate reports for peripheralService() at ADDRESS. */
    private static final String READY = "ready " + ADDRESS + " {" + SERVICE + "=[" + NOTIFY_A + ", " + NOTIFY_B + ", "
            + PLAIN + "]}";

    /**
     * Each callback appends one line here. Tests clear it to drop the callbacks from setup steps
     * and keep only those that follow.
     */
    private final List<String> events = new ArrayList<>();
    private BluetoothAdapter adapter;
    private BleCentralManager central;

    @Before
    public void setUp()
    {
        // Both static instances are cleared so getInstance cannot hand back a manager that still
        // holds connections or retry state from an earlier test.
        BleCentralManager.instance = null;
        app.ble.central.BleCentralManager.instance = null;
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is switched on in the shadow before getInstance, so the manager starts with an
        // enabled adapter.
        shadowOf(adapter).setEnabled(true);
        central = BleCentralManager.getInstance(RuntimeEnvironment.getApplication());
        central.setOnBluetoothCentralListener(new BleCentralManagerCallbacks()
        {
            // Only the status is recorded, so tests can tell a peer drop (19), a status-8 drop and
            // a user disconnect (0) apart.
            public void onDeviceDisconnected(String address, int status) { events.add("disconnected " + status); }
            public void onDeviceConnectedAndReadyToCommunicate(String address, Map<String, ArrayList<String>> services)
            {
                // The services map is printed with its toString, which gives the bracketed form
                // that READY spells out.
                events.add("ready " + address + " " + services);
            }
            public void onDeviceConnectionFailed(String address) { events.add("failed " + address); }
            public void onBluetoothRestart() { events.add("restart"); }
            public void onCharacteristicWrite(String address, UUID service, UUID characteristic, byte[] data)
            {
                events.add("write " + characteristic + " " + Arrays.toString(data));
            }
            public void onCharacteristicWriteFailed(String address, UUID service, UUID characteristic, byte[] data, int code)
            {
                events.add("write failed " + characteristic + " " + code);
            }
            public void onCharacteristicUpdate(String address, UUID service, UUID characteristic, byte[] value)
            {
                events.add("update " + characteristic + " " + Arrays.toString(value));
            }
            public void onCharacteristicReadFailed(String address, UUID service, UUID characteristic, int code)
            {
                events.add("read failed " + characteristic + " " + code);
            }
        });
    }

    /**
     * Adds a characteristic with no permissions. A config descriptor is attached only when the
     * NOTIFY bit is set, so read- or write-only characteristics give the central nothing to
     * enable.
     */
    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties)
    {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, 0);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)
        {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** A service with two notifying characteristics and one that reads and writes. */
    private static BluetoothGattService peripheralService()
    {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The order in which characteristics are added fixes the list order in READY: NOTIFY_A,
        // NOTIFY_B, PLAIN.
        characteristic(service, NOTIFY_A, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(service, NOTIFY_B, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(service, PLAIN, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        return service;
    }

    /**
     * Every connect attempt leaves one more BluetoothGatt on the shadow device, so the last entry
     * is the current attempt. If the central never opened one, get(-1) throws.
     */
    private BluetoothGatt latestGatt(String address)
    {
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /** The peripheral accepts the connection the central has asked for and offers service. */
    private BluetoothGatt accept(String address, BluetoothGattService service)
    {
        BluetoothGatt gatt = latestGatt(address);
        // The service is registered before the connection is reported, so the central's discovery
        // after connecting finds it.
        shadowOf(gatt).addDiscoverableService(service);
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics())
        {
            // Every characteristic is allowed, so only the central's own choice decides which ones
            // get notifications switched on.
            shadowOf(gatt).allowCharacteristicNotification(characteristic);
        }
        // Reporting the connection comes last because it is the step that starts the central's own
        // connection handling.
        shadowOf(gatt).notifyConnection(address);
        return gatt;
    }

    /**
     * Returns the connected GATT after clearing events, so the READY callback does not appear in
     * the test's assertions.
     */
    private BluetoothGatt connectReady()
    {
        central.connect(ADDRESS);
        BluetoothGatt gatt = accept(ADDRESS, peripheralService());
        events.clear();
        return gatt;
    }

    private static void stackReportsDisconnect(BluetoothGatt gatt, int status)
    {
        // Goes straight to the callback the central registered, bypassing disconnect(), just as
        // the stack would report a lost link or a failed attempt.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
    }

    @Test
    public void connectSwitchesNotificationsOnAndReportsReady()
    {
        central.connect(ADDRESS);
        BluetoothGattService service = peripheralService();
        accept(ADDRESS, service);

        assertEquals(Collections.singletonList(READY), events);
        // Both notifying characteristics must have the enable-notification value written to their
        // descriptor before ready is reported.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                service.getCharacteristic(NOTIFY_A).getDescriptor(CONFIG).getValue());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                service.getCharacteristic(NOTIFY_B).getDescriptor(CONFIG).getValue());

        events.clear();
        String plainAddress = "11:22:33:44:55:77";
        // A second device is connected through the BluetoothDevice overload. Its only
        // characteristic is readable, so ready is reported with nothing to enable.
        central.connect(adapter.getRemoteDevice(plainAddress));
        BluetoothGattService plain = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(plain, PLAIN, BluetoothGattCharacteristic.PROPERTY_READ);
        accept(plainAddress, plain);
        assertEquals(Collections.singletonList("ready " + plainAddress + " {" + SERVICE + "=[" + PLAIN + "]}"), events);

        // An empty address must be refused without adding a pending connection.
        central.connect("");
        assertTrue(central.getConnectingDevicesAddressList().isEmpty());
    }

    @Test
    public void retryCountHoldsForEveryConnection()
    {
        // A budget of 2 means one attempt plus two retries: three failures open three GATTs and
        // give one failed callback, and every GATT is closed.
        central.setRetryCount(2);
        central.connect(ADDRESS);
        for (int i = 0; i < 3; i++)
        {
            stackReportsDisconnect(latestGatt(ADDRESS), 133);
        }
        assertEquals(3, shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().size());
        assertEquals(Collections.singletonList("failed " + ADDRESS), events);
        for (BluetoothGatt failed : shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts())
        {
            assertTrue(shadowOf(failed).isClosed());
        }

        central.connect(ADDRESS);
        // With no answer from the stack, attempts lapse on main-looper time. The new connect opens
        // the 4th GATT, and 20 s lets two attempts lapse and adds the 5th and 6th, still with no
        // new failure.
        ShadowLooper.idleMainLooper(20, SECONDS);
        assertEquals(6, shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().size());
        assertEquals(1, events.size());
        // The third attempt lapses only in the next 10 s, which is when the second failed callback
        // arrives.
        ShadowLooper.idleMainLooper(10, SECONDS);
        assertEquals(Arrays.asList("failed " + ADDRESS, "failed " + ADDRESS), events);

        // a later connection that comes up and is dropped by the peer keeps the budget
        events.clear();
        central.connect(ADDRESS);
        shadowOf(latestGatt(ADDRESS)).notifyConnection(ADDRESS);
        // This connection came up before the peer dropped it, so it is reported as a disconnect
        // and not as a failure.
        stackReportsDisconnect(latestGatt(ADDRESS), 19);
        central.connect(ADDRESS);
        for (int i = 0; i < 3; i++)
        {
            stackReportsDisconnect(latestGatt(ADDRESS), 133);
        }
        // 6 earlier GATTs + 1 that connected + 3 attempts for the last connect = 10. The dropped
        // connection did not use up the next connection's budget.
        assertEquals(10, shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().size());
        assertEquals(Arrays.asList("disconnected 19", "failed " + ADDRESS), events);
    }

    @Test
    public void negativeRetryCountNeverGivesUp()
    {
        // A negative count means retry without limit.
        central.setRetryCount(-1);
        central.connect(ADDRESS);
        for (int i = 0; i < 5; i++)
        {
            stackReportsDisconnect(latestGatt(ADDRESS), 133);
        }
        ShadowLooper.idleMainLooper(30, SECONDS);
        // Five reported failures leave 6 GATTs, 30 s of idle time adds 3 more lapsed attempts for
        // 9 in all, and no failed callback ever fires.
        assertEquals(9, shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().size());
        assertTrue(events.isEmpty());
    }

    @Test
    public void sendDataPicksTheWriteTypeAndReportsTheWrite()
    {
        BluetoothGatt gatt = connectReady();
        BluetoothGattCharacteristic plain = gatt.getService(SERVICE).getCharacteristic(PLAIN);
        BluetoothGattCharacteristic notify = gatt.getService(SERVICE).getCharacteristic(NOTIFY_A);

        // PLAIN allows both write kinds. Without an explicit type the central picks a write with
        // response.
        central.sendData(ADDRESS, SERVICE, PLAIN, new byte[] {1, 2});
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, plain.getWriteType());
        central.sendData(ADDRESS, SERVICE, PLAIN, new byte[] {3}, BleCentralManager.WRITE_COMMAND);
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, plain.getWriteType());
        // NOTIFY_A has no write property, so both overloads report a failed write with code 192.
        central.sendData(ADDRESS, SERVICE, NOTIFY_A, new byte[] {4});
        central.sendData(ADDRESS, SERVICE, NOTIFY_A, new byte[] {5}, BleCentralManager.WRITE_REQUEST);

        assertEquals(Arrays.asList("write " + PLAIN + " [1, 2]", "write " + PLAIN + " [3]",
                "write failed " + NOTIFY_A + " 192", "write failed " + NOTIFY_A + " 192"), events);
        // The failed writes leave NOTIFY_A's write type at the default.
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, notify.getWriteType());
    }

    @Test
    public void writeTypeFollowsTheProperties()
    {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The NOTIFY UUIDs are reused here with write properties only and no descriptors. Only the
        // properties matter.
        BluetoothGattCharacteristic command = characteristic(service, NOTIFY_A,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        BluetoothGattCharacteristic request = characteristic(service, NOTIFY_B, BluetoothGattCharacteristic.PROPERTY_WRITE);
        central.connect(ADDRESS);
        accept(ADDRESS, service);

        central.sendData(ADDRESS, SERVICE, NOTIFY_A, new byte[] {1});
        central.sendData(ADDRESS, SERVICE, NOTIFY_B, new byte[] {2});
        // With no type given, a write-without-response-only characteristic gets a no-response
        // write, and a write-only one gets a write with response.
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, command.getWriteType());
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, request.getWriteType());
    }

    @Test
    public void readDataReportsTheValue()
    {
        BluetoothGatt gatt = connectReady();
        // The value is set on the GATT's own characteristic object, which is what the central's
        // read reports.
        gatt.getService(SERVICE).getCharacteristic(PLAIN).setValue(new byte[] {7, 8});

        central.readData(ADDRESS, SERVICE, PLAIN);
        // NOTIFY_A is not readable, so the read fails with code 192 instead of reporting a value.
        central.readData(ADDRESS, SERVICE, NOTIFY_A);
        assertEquals(Arrays.asList("update " + PLAIN + " [7, 8]", "read failed " + NOTIFY_A + " 192"), events);
    }

    @Test
    public void notificationReportsTheNewValue()
    {
        BluetoothGatt gatt = connectReady();
        BluetoothGattCharacteristic characteristic = gatt.getService(SERVICE).getCharacteristic(NOTIFY_B);
        byte[] value = {9};
        characteristic.setValue(value);
        // The three-argument onCharacteristicChanged is invoked as the stack would call it. The
        // central passes the given value on as an update.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);

        assertEquals(Collections.singletonList("update " + NOTIFY_B + " [9]"), events);
    }

    @Test
    public void disconnectEndsConnectedAndConnectingDevices()
    {
        connectReady();
        central.disconnect(ADDRESS);
        // Disconnecting a ready device reports status 0 and clears the latest connected address.
        assertEquals(Collections.singletonList("disconnected 0"), events);
        assertNull(central.getLatestConnectedDeviceAddress());

        events.clear();
        central.connect(ADDRESS);
        BluetoothGatt connecting = latestGatt(ADDRESS);
        // Disconnecting during a pending attempt closes its GATT and removes it from the
        // connecting list.
        central.disconnect(ADDRESS);
        assertTrue(shadowOf(connecting).isClosed());
        assertTrue(central.getConnectingDevicesAddressList().isEmpty());
        ShadowLooper.idleMainLooper(10, SECONDS);
        // No retry or timeout survives the cancel: 10 s of idle time opens no new GATT and reports
        // nothing.
        assertEquals(connecting, latestGatt(ADDRESS));
        assertTrue(events.isEmpty());
    }

    @Test
    public void disconnectStatusesReachTheirCallbacks()
    {
        BluetoothGatt gatt = connectReady();
        stackReportsDisconnect(gatt, 8);
        assertEquals(Collections.singletonList("disconnected 8"), events);
        // connectReady clears events again, so only the callback for 257 is checked next.
        gatt = connectReady();
        stackReportsDisconnect(gatt, 257);
        // Status 257 goes to onBluetoothRestart instead of onDeviceDisconnected.
        assertEquals(Collections.singletonList("restart"), events);
    }

    @Test
    public void queriesReportConnectionState()
    {
        central.connect(ADDRESS);
        // The address stays in the connecting list only until ready, when it becomes the latest
        // connected address.
        assertEquals(Collections.singletonList(ADDRESS), central.getConnectingDevicesAddressList());
        assertNull(central.getLatestConnectedDeviceAddress());
        accept(ADDRESS, peripheralService());
        assertTrue(central.getConnectingDevicesAddressList().isEmpty());
        assertEquals(ADDRESS, central.getLatestConnectedDeviceAddress());

        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        // Being ready is not enough. isDeviceConnected goes by BluetoothManager's connected
        // GATT_SERVER devices, which stay empty until the shadow adds one.
        assertFalse(central.isDeviceConnected(ADDRESS));
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(manager).addDevice(BluetoothProfile.GATT_SERVER, BluetoothProfile.STATE_CONNECTED, device);
        assertTrue(central.isDeviceConnected(ADDRESS.toLowerCase()));
        assertTrue(central.isDeviceConnected(device));
        assertEquals(Collections.singletonList(device), central.getConnectedDevicesList());
        assertFalse(central.isDeviceConnected(""));
    }

    @Test
    public void callbacksArePostedToTheMainThreadWhenAllowed()
    {
        // In this mode every callback, READY included, is posted to the main looper, so events
        // stays empty until that looper is idled.
        central.setAllowOperationsOnUIThread(true);
        connectReady();
        central.sendData(ADDRESS, SERVICE, NOTIFY_A, new byte[] {1});
        central.sendData(ADDRESS, SERVICE, NOTIFY_A, new byte[] {1}, BleCentralManager.WRITE_REQUEST);
        central.readData(ADDRESS, SERVICE, NOTIFY_A);
        assertTrue(events.isEmpty());

        shadowOf(Looper.getMainLooper()).idle();
        // READY shows up here because connectReady cleared events before the posted ready callback
        // ran.
        assertEquals(Arrays.asList(READY, "write failed " + NOTIFY_A + " 192", "write failed " + NOTIFY_A + " 192",
                "read failed " + NOTIFY_A + " 192"), events);
    }

    @Test
    public void phyUpdateTo2MAsksFor1M()
    {
        BluetoothGatt gatt = connectReady();
        final BluetoothGattCallback core = shadowOf(gatt).getGattCallback();
        final List<String> requested = new ArrayList<>();
        // the stack answers setPreferredPhy with onPhyUpdate: record it on the way to the core
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback()
        {
            public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, int status)
            {
                requested.add(txPhy + "/" + rxPhy);
                core.onPhyUpdate(g, txPhy, rxPhy, status);
            }
        });

        core.onPhyUpdate(gatt, BluetoothDevice.PHY_LE_2M, BluetoothDevice.PHY_LE_1M, 0);
        // A 2M transmit PHY alone, with 1M receive, brings no request.
        assertTrue(requested.isEmpty());
        core.onPhyUpdate(gatt, BluetoothDevice.PHY_LE_2M, BluetoothDevice.PHY_LE_2M, 0);
        // PHY_LE_1M is 1, so 1/1 is one request for 1M both ways. There is exactly one entry, so
        // the forwarded 1M answer does not set off another request.
        assertEquals(Collections.singletonList("1/1"), requested);
    }
}
