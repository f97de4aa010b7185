/*
 * Checked exception with a message only, and it does not extend BLEScanException.
 */
package com.zenvarex.blecommmodule.ScannerModule.exceptions;

public class BLEScanTimeoutException extends Exception
{
    public BLEScanTimeoutException(String message)
    {
        super(message);
    }
}
