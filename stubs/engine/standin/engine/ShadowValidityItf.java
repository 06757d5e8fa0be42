/*
 * Stand-in for the licence and expiry check behind app.myapp.ValidityItf. It ALWAYS refuses:
 * checkS, checkM and checkD give false and getD gives "", whatever a test or a setting does, so
 * the app's start goes on behind its licence dialogs. getCurrentABI reports this machine.
 */
package standin.engine;

import android.content.Context;
import android.content.pm.PackageManager;

import app.myapp.ValidityItf;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * setAppCtx, resD and setMI ignore their arguments. getCurrentABI maps os.arch, so amd64 gives
 * X86-64 and i686 gives X86, and it upper-cases any other name.
 */
@Implements(value = ValidityItf.class, isInAndroidSdk = false)
public class ShadowValidityItf {

    @Implementation
    protected static boolean checkS() {
        return false;
    }

    @Implementation
    protected static boolean checkM() {
        return false;
    }

    @Implementation
    protected static boolean checkD() {
        return false;
    }

    @Implementation
    protected static void setAppCtx(Context ctx, PackageManager pManager) {
    }

    @Implementation
    protected static String getCurrentABI() {
        String arch = System.getProperty("os.arch", "").toLowerCase();
        if (arch.equals("amd64") || arch.equals("x86_64")) return "X86-64";
        if (arch.equals("aarch64") || arch.equals("arm64")) return "ARM-64";
        if (arch.startsWith("arm")) return "ARM";
        if (arch.equals("x86") || arch.matches("i[3-6]86")) return "X86";
        return arch.toUpperCase();
    }

    @Implementation
    protected static void resD() {
    }

    @Implementation
    protected static String getD() {
        return "";
    }

    @Implementation
    protected static void setMI(String manufacturer, int model, int version, String incremental) {
    }
}
