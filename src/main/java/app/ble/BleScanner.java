/*
 * Wraps the platform Bluetooth LE scanner as one shared scanner. It checks the adapter, the
 * enabled state and location permission, builds scan filters from the name, address and service
 * UUID sets, and reports to one BLEScannerCallback. Each start passes through ScanThrottle, which
 * can pause the scan and post RestartTask on the shared handler, while TimeoutTask, posted on the
 * same handler, sets timedOut and calls stopScan after scanDurationMs. The flags scanning,
 * restartPending and timedOut are shared by these tasks, the throttle and ScanListener, and decide
 * whether stopScan reports a stop or a timeout.
 */
package app.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;

import androidx.core.content.ContextCompat;

import app.util.Logger;

import com.zenvarex.blecommmodule.ScannerModule.exceptions.BLEScanException;
import com.zenvarex.blecommmodule.ScannerModule.exceptions.BleScanThrottleException;
import com.zenvarex.blecommmodule.ScannerModule.interfaces.BLEScannerCallback;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class BleScanner
{
    public static BleScanner instance;

    public BLEScannerCallback callback;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the scanner, so
     * main-thread posts reach the main thread only if the instance is created there; timeout and
     * restart tasks also run on that looper.
     */
    public Handler handler = new Handler();
    public Context context;

    public BluetoothAdapter adapter;
    public BluetoothLeScanner scanner;
    public ScanCallback scanCallback;
    public boolean restartPending;
    public boolean scanning;
    public boolean timedOut;
    /**
     * When true, failure, stop and timeout callbacks are posted to handler; onStartScan and
     * onScanResult are always called directly on the current thread.
     */
    public boolean notifyOnMainThread = false;
    public TimeoutTask timeoutTask;
    /**
     * The name, address and UUID sets are read on each start; LinkedHashSet drops duplicates and
     * keeps insertion order for the filter list.
     */
    public Set<String> deviceNameFilters = new LinkedHashSet<>();
    public Set<String> deviceAddressFilters = new LinkedHashSet<>();
    public Set<UUID> serviceUuids = new LinkedHashSet<>();
    public List<ScanFilter> scanFilters = new ArrayList<>();
    /**
     * Zero means unset; startScan then replaces it with its default, which stays for later scans.
     */
    public long scanDurationMs = 0;

    public RestartTask restartTask;

    public ScanThrottle throttle;
    /**
     * Wraps this scanner so that ScanThrottle, which casts its owner back to ThrottleOwner, can
     * reach this scanner's flags, handler and tasks.
     */
    public ScanThrottle.ThrottleListener throttleListener = new ThrottleOwner(this);

    /**
     *Obtain BleScanner instance
     *
     *If BleScanner has been instantiated, return the same instance, otherwise create a new one.
     */
    public static synchronized BleScanner getInstance(Context context)
    {
        // Synchronized, so concurrent first calls create only one instance; the context from the
        // first call is kept and later contexts are ignored.
        if (instance == null)
        {
            instance = new BleScanner(context);
        }
        return instance;
    }

    public BleScanner(Context context)
    {
        this.context = context;

        // getDefaultAdapter returns null on devices without Bluetooth, which startScan reports
        // with code 100.
        adapter = BluetoothAdapter.getDefaultAdapter();
        throttle = new ScanThrottle();
        timeoutTask = new TimeoutTask(this);
        restartTask = new RestartTask(this);

        // Without an owner, the throttle would still throw but could not pause or reschedule this
        // scanner.
        throttle.setOwner(throttleListener);
    }

    /**
     * These static setters are used by the tasks, the listener and ScanThrottle, and each returns
     * the value it stored.
     */
    public static boolean setScanning(BleScanner scanner, boolean scanning)
    {
        scanner.scanning = scanning;
        return scanning;
    }

    public static boolean setRestartPending(BleScanner scanner, boolean restartPending)
    {
        scanner.restartPending = restartPending;
        return restartPending;
    }

    public static boolean setTimedOut(BleScanner scanner, boolean timedOut)
    {
        scanner.timedOut = timedOut;
        return timedOut;
    }

    /**
     * Start BLE scanning.
     *
     * Scanning does not start or stops by itself when:
     * 1, Bluetooth is not supported or not enabled
     * 2, Location permission is denied
     * 3, Bluetooth LE scanner object is null
     * 4, time out: timeoutTask runs after scanDurationMs, setting timedOut before calling stopScan
     * 5, Throttle exception: too many scans in a short time; a restart is scheduled
     * 6, ScanFailure reported by the system
     */
    public void startScan()
    {
        //1, Verify that bluetoothadapter is not null
        if (adapter == null) {
            // The same notify pattern repeats for each early failure: nothing is sent when no
            // callback is set, and scanning stays untouched because it has not been set yet.
            if (callback != null) {
                if (notifyOnMainThread) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onScanFailed(100, "Bluetooth is not supported in this mobile phone.");
                        }
                    });
                } else {
                    callback.onScanFailed(100, "Bluetooth is not supported in this mobile phone.");
                }
            }
            return;
        }
        //2. 验证当前蓝牙是否已经打开
        if (!adapter.isEnabled()) {
            if (callback != null) {
                if (notifyOnMainThread) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onScanFailed(101, "Bluetooth is not enabled. Please switch on Bluetooth to continue scanning for devices.");
                        }
                    });
                } else {
                    callback.onScanFailed(101, "Bluetooth is not enabled. Please switch on Bluetooth to continue scanning for devices.");
                }
            }
            return;
        }
        // 3, Verify location permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Either location permission is enough, and the check runs only on API 23 and later.
            if ((ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                if (callback != null) {
                    if (notifyOnMainThread) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onScanFailed(103, "Location permission not enabled. Please enable location permission");
                            }
                        });
                    } else {
                        callback.onScanFailed(103, "Location permission not enabled. Please enable location permission");
                    }
                }
                return;
            }
        }


        // While scanning is true, the else branch only prints a stack trace and notifies no
        // callback.
        if (!scanning)
        {
            // Set before the throttle check so that the throttle sees an active scan and can clear
            // it when it pauses.
            scanning = true;
            try
            {
                // Over the limit, the throttle clears scanning, sets restartPending and posts
                // restartTask before throwing; the exception is only printed, so the steps below
                // still run. With five starts recorded, a sixth start 20 s after the oldest gives
                // waitSeconds (30000 − 20000) / 1000 = 10 and a restart after 11 s.
                throttle.checkAndRecordScan();
            }
            catch (BleScanThrottleException e)
            {
                e.printStackTrace();
            }
            // Cleared so that a later manual stopScan reports onStopScan and not a timeout left
            // from an earlier scan.
            timedOut = false;

            if(scanDurationMs == 0)
            {
                // 29 minutes
                scanDurationMs = 1740000L;
            }
            // Skipped while a restart is pending, including one the throttle check has just
            // scheduled; no system scan, onStartScan or timeout is posted then.
            if (!restartPending)
            {
                scanner = adapter.getBluetoothLeScanner();
                // A new listener for each start; stopScan passes this same object to the system
                // scanner to stop it.
                scanCallback = new ScanListener(this);
                // Built afresh from the sets on every start, so a restart does not repeat filters.
                scanFilters.clear();
                // Each ScanFilter holds one criterion, and the system reports a result matching
                // any filter in the list; an empty list lets every advertisement through. Name and
                // address filters are built only inside this UUID check.
                if (serviceUuids != null)
                {
                    for (UUID serviceUuid : serviceUuids)
                    {
                        ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(serviceUuid)).build();
                        scanFilters.add(scanFilter);
                    }
                    if (deviceNameFilters != null )
                    {
                        for (String deviceName : deviceNameFilters)
                        {
                            ScanFilter scanFilter = new ScanFilter.Builder().setDeviceName(deviceName).build();
                            scanFilters.add(scanFilter);
                        }
                    }
                    if (deviceAddressFilters != null)
                    {
                        for (String deviceAddress : deviceAddressFilters)
                        {
                            // Uppercased because ScanFilter.Builder rejects addresses that are not
                            // in upper-case colon-separated form with an IllegalArgumentException.
                            ScanFilter scanFilter = new ScanFilter.Builder().setDeviceAddress(deviceAddress.toUpperCase()).build();
                            scanFilters.add(scanFilter);
                        }
                    }
                }
                if (scanner != null)
                {
                    ScanSettings settings = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Low latency, all-matches callbacks and zero report delay deliver each
                        // advertisement at once; the callback type, match mode and match count
                        // setters need API 23.
                        settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE).setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT).setReportDelay(0).build();
                    } else {
                        // The system scanner refuses null settings, so older versions get the
                        // options they have.
                        settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0).build();
                    }

                    // Results and failures arrive on scanCallback; scanning stays true until
                    // stopScan or onScanFailed clears it.
                    scanner.startScan(scanFilters, settings, scanCallback);
                    if (callback != null) {
                        callback.onStartScan();
                    }
                }
                else
                {
                    // Cleared because no scan started; this path does not go through stopScan.
                    scanning = false;
                    if (callback != null)
                    {
                        if (notifyOnMainThread)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    callback.onScanFailed(102, "Scan failed. Bluetooth LE Scanner object is null");
                                }
                            });
                        }
                        else
                        {
                            callback.onScanFailed(102, "Scan failed. Bluetooth LE Scanner object is null");
                        }
                    }
                    // No scan ran, so no timeout is posted for it.
                    return;
                }

                // 3, Post a delayed handler to automatically stop the scan after a designated amount of time
                handler.postDelayed(timeoutTask, scanDurationMs);
            }
        }
        else
        {
            try
            {
                // The exception is created only to print a stack trace; the caller gets neither a
                // callback nor a thrown exception.
                throw new BLEScanException("Already Scanning");
            }
            catch (BLEScanException e)
            {
                e.printStackTrace();
            }
        }


    }

    /**
     *结束BLE scanning
     */
    public void stopScan()
    {
        //1, remove any timeoutTask
        handler.removeCallbacks(timeoutTask);
        //2, stop the system scan if Bluetooth is on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // The scanner and callback exist only after a real start; the system stop is skipped
            // when Bluetooth is off or not in STATE_ON.
            if (scanner != null)
            {
                if (adapter.isEnabled())
                {
                    if (adapter.getState() == BluetoothAdapter.STATE_ON)
                    {
                        if (scanner != null)
                        {
                            if (scanCallback != null)
                            {
                                scanner.stopScan(scanCallback);
                            }
                        }
                    }
                }
            }
        }
        // Cleared whether or not the system scan could be stopped, so a later startScan can begin
        // again.
        scanning = false;
        //3, callback
        if(!timedOut)
        {
            if (callback != null)
            {
                if (notifyOnMainThread) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onStopScan();
                        }
                    });
                } else {
                    callback.onStopScan();
                }
            }
        }
        else
        {
            // Reached when TimeoutTask has set timedOut; it reports onScanTimeout instead of
            // onStopScan.
            if (callback != null)
            {
                if (notifyOnMainThread)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            callback.onScanTimeout();
                        }
                    });
                }
                else
                {
                    callback.onScanTimeout();
                }
            }
        }

        // A stop cancels a throttle restart that is still waiting, so the scan does not resume by
        // itself afterwards.
        if (restartPending) {
            restartPending = false;
            handler.removeCallbacks(restartTask);
        }
    }

    /** Throttle owner that leads the throttle back to its scanner. */
    public static class ThrottleOwner implements ScanThrottle.ThrottleListener
    {
        /**
         * Read by ScanThrottle after it casts its owner to this class.
         */
        public final BleScanner scanner;

        public ThrottleOwner(BleScanner scanner)
        {
            this.scanner = scanner;
        }
    }

    /**
     * Receives system events for one start and forwards them to the scanner's callback field, read
     * afresh at each event.
     */
    private static class ScanListener extends ScanCallback
    {
        private final BleScanner scanner;

        ScanListener(final BleScanner scanner)
        {
            this.scanner = scanner;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            BluetoothDevice device = result.getDevice();
            if (device == null)
            {
                return;
            }
            if (scanner.callback != null)
            {
                // requireNonNull throws NullPointerException for a result without a scan record;
                // the raw advertisement bytes are passed on.
                scanner.callback.onScanResult(device, Objects.requireNonNull(result.getScanRecord()).getBytes());
            }
        }

        @Override
        public void onScanFailed(int errorCode)
        {
            super.onScanFailed(errorCode);
            // Clears scanning so that a later startScan is accepted; the posted timeout task is
            // left in place and still calls stopScan when it runs.
            BleScanner.setScanning(scanner, false);
            String errorDescription = "Unknown error";
            // Codes without a case keep "Unknown error".
            switch (errorCode)
            {
                case SCAN_FAILED_ALREADY_STARTED:
                    errorDescription = "Scan failed. Already Started";
                    break;
                case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                    errorDescription = "Scan failed. Application registration failed";
                    break;
                case SCAN_FAILED_FEATURE_UNSUPPORTED:
                    errorDescription = "Scan failed. Feature unsupported";
                    break;
                case SCAN_FAILED_INTERNAL_ERROR:
                    errorDescription = "Scan failed. Internal Error";
                    break;
            }
            if (scanner.callback != null) {
                if (scanner.notifyOnMainThread) {
                    // FailureNotifier carries the code and text to the handler's thread.
                    scanner.handler.post(new FailureNotifier(this, errorCode, errorDescription));
                } else {
                    scanner.callback.onScanFailed(errorCode, errorDescription);
                }
            }
        }

        //如果出现异常的时候会直接跳转到main thread调用 onScanFailed
        private static class FailureNotifier implements Runnable {
            /**
             * Holds the listener to reach its scanner, so the callback is read when run executes,
             * not when it is posted.
             */
            private final ScanListener listener;
            private final int errorCode;
            private final String errorDescription;

            public FailureNotifier(final ScanListener listener, int errorCode, String errorDescription) {
                this.listener = listener;
                this.errorCode = errorCode;
                this.errorDescription = errorDescription;
            }

            @Override
            public void run() {
                listener.scanner.callback.onScanFailed(errorCode, errorDescription);
            }
        }
    }

    public static class RestartTask implements Runnable {
        BleScanner scanner;

        public RestartTask(BleScanner scanner) {
            this.scanner = scanner;
        }

        @Override
        public void run() {
            // Cleared before startScan so that its start branch runs; if the throttle window is
            // still open, the check sets it again and posts another restart.
            setRestartPending(scanner, false);

            Logger.logTrace("BleScanner", "Ready to scan again.");
            scanner.startScan();
        }
    }

    public static class TimeoutTask implements Runnable {
        BleScanner scanner;

        public TimeoutTask(BleScanner scanner) {
            this.scanner = scanner;
        }

        @Override
        public void run() {
            // Set before stopScan so that the stop is reported as onScanTimeout; the next
            // startScan clears it.
            setTimedOut(scanner, true);
            scanner.stopScan();
        }
    }

}
