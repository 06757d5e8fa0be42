/*
 * Declares only static native methods, some taking no arguments and two passing an Android Context
 * with its PackageManager, or device values, into native code.
 */
package app.myapp;

import android.content.Context;
import android.content.pm.PackageManager;

public class ValidityItf {
    public static native boolean checkS();
    public static native boolean checkM();
    public static native boolean checkD();
    public static native void setAppCtx(Context ctx, PackageManager pManager);
    public static native String getCurrentABI();
    public static native void resD();
    public static native String getD();
    public static native void setMI(String manufacturer, int model, int version, String incremental);
}
