/*
 * Appends nextPossibleScanTime to the message with no separator, so "wait " and 500 give "wait
 * 500".
 */
package com.zenvarex.blecommmodule.ScannerModule.exceptions;

public class BleScanThrottleException extends Exception
{
    public BleScanThrottleException(String message, long nextPossibleScanTime)
    {
        super(message + nextPossibleScanTime);
    }
}
