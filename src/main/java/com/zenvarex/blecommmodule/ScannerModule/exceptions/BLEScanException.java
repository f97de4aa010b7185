/*
 * Checked exception that carries only the message given to it.
 */
package com.zenvarex.blecommmodule.ScannerModule.exceptions;

public class BLEScanException extends Exception
{
    public BLEScanException(String message)
    {
        super(message);
    }
}
