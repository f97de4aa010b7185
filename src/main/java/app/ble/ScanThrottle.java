package app.ble;

import app.util.Logger;

import com.zenvarex.blecommmodule.ScannerModule.exceptions.BleScanThrottleException;

import java.util.concurrent.TimeUnit;

/**
 * Ble扫描操作的安全性限制
 */
public class  ScanThrottle
{

    //30 seconds in ms
    public static final long WINDOW_MILLIS = TimeUnit.SECONDS.toMillis(30L);
    /**
     * Start times of the last five accepted scans. Zero slots count as long past, so a sixth scan
     * within 30 s of the oldest is throttled.
     */
    public long[] scanTimestamps = new long[5];
    public ThrottleListener owner;

    /**
     * Controlling Owner of throttle state
     */
    public interface ThrottleListener {

    }

    /**
     * Assigns the owner of throttle state.
     * @param owner The new owner of the throttle state
     */
    public void setOwner(final ThrottleListener owner) {
        this.owner = owner;
    }

    /**
     * Checks whether or not the scanning is too much in 30s(WINDOW_MILLIS)
     * If not, record the current scanning time stamp into the array, the array size is 5;
     * If yes, throws a BleScanThrottleException
     * @throws BleScanThrottleException
     */
    public void checkAndRecordScan() throws BleScanThrottleException
    {
        int indexOfOldest = -1;
        long oldest = Long.MAX_VALUE;
        //1, find the oldest timestamp
        for (int i = 0; i < scanTimestamps.length; ++i)
        {
            // Strict < keeps the first slot among equal minima, so empty slots fill in order.
            if (scanTimestamps[i] < oldest)
            {
                indexOfOldest = i;
                oldest = scanTimestamps[i];
            }
        }
        long oldestTimestamp = scanTimestamps[indexOfOldest];
        long now = System.currentTimeMillis();

        // The oldest of the last five scans is less than WINDOW_MILLIS ago
        if (now - oldestTimestamp < WINDOW_MILLIS)
        {
            // For example, with the oldest scan at 100,000 and now at 125,600, 4,400 ms remain and
            // truncate to 4 s; the restart waits (4 + 1) × 1000 ms, covering the dropped fraction.
            long waitSeconds = (oldestTimestamp + WINDOW_MILLIS - now) / 1000;

            // Pause the owning scanner and schedule a restart once the window has passed
            if (owner != null)
            {
                // owner must be a BleScanner.ThrottleOwner, or this cast throws
                // ClassCastException.
                BleScanner bleScanner = ((BleScanner.ThrottleOwner) owner).scanner;
                if (bleScanner.scanning)
                {
                    bleScanner.handler.removeCallbacks(bleScanner.timeoutTask);

                    BleScanner.setScanning(bleScanner,false);
                }
                if (!bleScanner.restartPending)
                {
                    BleScanner.setRestartPending(bleScanner,true);
                    Logger.logTrace("BleScanner", "Scan Abuse. Timer started");
                    bleScanner.handler.postDelayed(bleScanner.restartTask, (waitSeconds + 1) * 1000);
                }
            }
            throw new BleScanThrottleException("Ble Scan Abuse", waitSeconds);
        }
        // Only accepted scans are recorded; throttled attempts leave the timestamps unchanged.
        scanTimestamps[indexOfOldest] = now;
    }

}
