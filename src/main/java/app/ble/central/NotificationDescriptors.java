/*
 * Holds the descriptor UUID that BleCentralManager writes by default to switch notifications on.
 */
package app.ble.central;

import java.util.UUID;

public class NotificationDescriptors {

    /*
       Client Characteristic Configuration
     */
    public static final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
