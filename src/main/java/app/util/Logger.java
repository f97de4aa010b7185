/*
 * Writes verbose log lines tagged with the caller's class and method name. Each method throws and
 * catches an Exception only to read its stack trace, where element 1 is the method that called the
 * logger. The class name is cut after its last dot to drop the package, and both methods build and
 * log the same line.
 */
package app.util;

import android.util.Log;

public class Logger {

    /**
     * Logs msg verbosely, prefixed with the calling class's simple name and method name,
     * both taken from the stack trace.
     */
    public static void logVerbose(String TAG,Object msg){
        String className="";
        try {
            throw new Exception("Exception in logging data");
        } catch (Exception e) {
            className = e.getStackTrace()[1].getClassName();
            className = className.substring(className.lastIndexOf(".") + 1, className.length());
            Log.v(TAG,className+"."+e.getStackTrace()[1].getMethodName() + "() ---> " + msg);
        }
    }


    public static void logTrace(String TAG,Object msg){
        String className="";
        try {
            throw new Exception("Exception in logging data");
        } catch (Exception e) {
            className = e.getStackTrace()[1].getClassName();
            className = className.substring(className.lastIndexOf(".") + 1, className.length());
            Log.v(TAG,className+"."+e.getStackTrace()[1].getMethodName() + "() ---> " + msg);
        }
    }
}
