/*
 * Robolectric tests for BLEScanner. Each takes the singleton through scanner(), which installs a
 * listener that writes every callback into events, then reads the shadow LE scanner's active scans
 * to check filters and settings, and calls the registered system ScanCallback directly to play the
 * system's side. The tests cover filters, stopping, settings on older SDKs, timeouts, refusal
 * codes, system failures, throttling of repeated starts and main-thread posting. setUp clears both
 * singletons, enables the adapter and grants fine location, so each test starts from a scanner
 * that is allowed to scan.
 */
package com.zenvarex.blecommmodule.ScannerModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Looper;
import android.os.ParcelUuid;
import android.provider.Settings;

import app.ble.BleScanner;

import com.zenvarex.blecommmodule.ScannerModule.interfaces.BLEScannerCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BLEScannerTest
{
    private static final UUID SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");

    private final List<String> events = new ArrayList<>();
    private Application app;

    @Before
    public void setUp()
    {
        BLEScanner.instance = null;
        BleScanner.instance = null;
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Granted by default; scanIsRefusedWithItsCode denies it to get code 103.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private BLEScanner scanner()
    {
        // Always the shared instance. Each call replaces the listener on it.
        BLEScanner scanner = BLEScanner.getInstance(app);
        scanner.setOnBLEScanListener(new BLEScannerCallback()
        {
            public void onStartScan() { events.add("start"); }
            public void onStopScan() { events.add("stop"); }
            public void onScanTimeout() { events.add("timeout"); }
            public void onScanFailed(int code, String failure) { events.add(code + " " + failure); }
            public void onScanResult(BluetoothDevice device, byte[] record)
            {
                events.add(device.getAddress() + " " + Arrays.toString(record));
            }
        });
        return scanner;
    }

    private List<ShadowBluetoothLeScanner.ScanParams> activeScans()
    {
        // Only scans still registered with the shadow appear, so stopScan leaves this empty.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans();
    }

    @Test
    public void scanWithFiltersReportsEachAdvertisement()
    {
        BLEScanner scanner = scanner();
        scanner.addFilterDeviceService(SERVICE);
        scanner.addFilterDeviceName("Sensor");
        scanner.addFilterDeviceMacAddress("aa:bb:cc:dd:ee:ff");
        scanner.startDeviceScan();

        assertTrue(scanner.isScanning());
        List<ScanFilter> filters = activeScans().get(0).scanFilters();
        // One filter per call, in the order added. The lower-case MAC is expected back in upper
        // case.
        assertEquals(3, filters.size());
        assertEquals(new ParcelUuid(SERVICE), filters.get(0).getServiceUuid());
        assertEquals("Sensor", filters.get(1).getDeviceName());
        assertEquals("AA:BB:CC:DD:EE:FF", filters.get(2).getDeviceAddress());

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF");
        byte[] record = {2, 1, 6};
        // Plays the system delivering one match. The listener gets the device and the raw record
        // bytes.
        activeScans().get(0).scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(device, ScanRecord.parseFromBytes(record), -60, 0));
        assertEquals(Arrays.asList("start", "AA:BB:CC:DD:EE:FF [2, 1, 6]"), events);
    }

    @Test
    public void stopScanEndsTheSystemScan()
    {
        BLEScanner scanner = scanner();
        scanner.addFilterDeviceService(SERVICE);
        scanner.startDeviceScan();
        scanner.stopScan();

        assertFalse(scanner.isScanning());
        assertTrue(activeScans().isEmpty());
        assertEquals(Arrays.asList("start", "stop"), events);

        scanner.startDeviceScan();
        // Filters persist across stop and start and are not duplicated, so the restart still has
        // the single service filter.
        assertEquals(1, activeScans().get(0).scanFilters().size());
    }

    @Test
    public void scanBelowMarshmallowGivesTheSystemSettings()
    {
        int sdk = Build.VERSION.SDK_INT;
        // The SDK version is faked only around the start, and finally restores it so later tests
        // see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try
        {
            scanner().startDeviceScan();
        }
        finally
        {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Below Marshmallow the scanner asks for low-latency mode.
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, activeScans().get(0).scanSettings().getScanMode());
    }

    @Test
    public void scanTimesOutAfterItsDuration()
    {
        BLEScanner scanner = scanner();
        scanner.startDeviceScan();
        // The default duration is 1,740,000 ms: one millisecond short, the scan is still running,
        // and the next millisecond ends it.
        ShadowLooper.idleMainLooper(1739999, MILLISECONDS);
        assertTrue(scanner.isScanning());
        ShadowLooper.idleMainLooper(1, MILLISECONDS);
        assertFalse(scanner.isScanning());

        scanner.setTimeoutInMs(5000);
        scanner.startDeviceScan();
        // A custom 5000 ms timeout ends the scan at exactly 5000 ms, and each timeout is reported
        // once.
        ShadowLooper.idleMainLooper(5000, MILLISECONDS);
        assertFalse(scanner.isScanning());
        assertEquals(Arrays.asList("start", "timeout", "start", "timeout"), events);
    }

    @Test
    public void scanIsRefusedWithItsCode()
    {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // With Bluetooth unsupported the start is refused with code 100, and no start callback
        // fires.
        scanner().startDeviceScan();
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        BLEScanner.instance = null;
        BleScanner.instance = null;
        // A new instance is built after support is restored, so the later checks run against a
        // supported adapter.
        BLEScanner scanner = scanner();

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        scanner.startDeviceScan();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        // With airplane mode on, the expected refusal is code 102 and its text.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        scanner.startDeviceScan();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A denied location permission gives code 103. None of the four refusals leaves the
        // scanner scanning.
        scanner.startDeviceScan();

        assertFalse(scanner.isScanning());
        assertEquals(Arrays.asList(
                "100 Bluetooth is not supported in this mobile phone.",
                "101 Bluetooth is not enabled. Please switch on Bluetooth to continue scanning for devices.",
                "102 Scan failed. Bluetooth LE Scanner object is null",
                "103 Location permission not enabled. Please enable location permission"), events);
    }

    @Test
    public void systemFailureIsReportedWithItsDescription()
    {
        BLEScanner scanner = scanner();
        scanner.startDeviceScan();
        ScanCallback system = activeScans().get(0).scanCallback();
        // The system's internal-error code is passed on with its description and ends the scan.
        system.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        assertFalse(scanner.isScanning());
        // An unrecognised code is reported as is, with a generic description.
        system.onScanFailed(42);

        assertEquals(Arrays.asList("start", "3 Scan failed. Internal Error", "42 Unknown error"), events);
    }

    @Test
    public void sixthScanWithinThirtySecondsWaitsForTheWindow()
    {
        BLEScanner scanner = scanner();
        for (int i = 0; i < 5; i++)
        {
            scanner.startDeviceScan();
            scanner.stopScan();
        }
        events.clear();
        scanner.startDeviceScan();
        // The sixth start is held: no scan, no start callback and no failure.
        assertFalse(scanner.isScanning());
        assertTrue(events.isEmpty());

        // The throttle reads the wall clock, which the looper does not move: age the five scans.
        long[] timestamps = scanner.scannerCore.throttle.scanTimestamps;
        for (int i = 0; i < timestamps.length; i++)
        {
            // Moves each recorded start 31 s into the past, outside the window.
            timestamps[i] -= 31000;
        }
        // Looper time now runs the deferred start, which begins the scan and reports start once.
        ShadowLooper.idleMainLooper(31, SECONDS);
        assertTrue(scanner.isScanning());
        assertEquals(Arrays.asList("start"), events);
    }

    @Test
    public void callbacksArePostedToTheMainThreadWhenAllowed()
    {
        BLEScanner scanner = scanner();
        scanner.allowOperationsOnMainThread(true);
        scanner.startDeviceScan();
        scanner.stopScan();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        scanner.startDeviceScan();
        // Only onStartScan arrives at once. The stop and the refusal wait in the main looper
        // queue.
        assertEquals(Arrays.asList("start"), events);

        shadowOf(Looper.getMainLooper()).idle();
        // Idling the main looper delivers the posted stop and then the disabled-adapter refusal,
        // in call order.
        assertEquals(Arrays.asList("start", "stop",
                "101 Bluetooth is not enabled. Please switch on Bluetooth to continue scanning for devices."), events);
    }
}
