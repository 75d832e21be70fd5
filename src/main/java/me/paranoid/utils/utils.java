/*
 * Static helpers for debug logging, app storage paths, sleeping, the Wi-Fi IPv4 address, toasts
 * and dialogs. The log method tags each message with the caller's class, method and line, which it
 * reads from a stack trace. Most of the helpers swallow their exceptions and return null or
 * nothing instead.
 */
package me.paranoid.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.Toast;

public class utils {

    private static final String PREFIX = "app.example";

    /**
     * Builds the tag from the caller's simple class name. For example, a call from
     * me.paranoid.utils.HttpHelper logs under the tag "app.example_HttpHelper". The method name
     * and line number are put before the message.
     */
    public static void log(String msg) {
        try {
            throw new Exception("hack :-)");
        } catch (Exception ee) {
            // the caller is the second frame of the stack trace
            String classWithPackage = ee.getStackTrace()[1].getClassName();
            String[] tokens = classWithPackage.split("\\.");
            // The split on dots keeps only the last segment, so nested class names keep their "$"
            // suffix.
            String className = tokens[tokens.length-1];
            String TAG = PREFIX + "_" + className;
            String method = ee.getStackTrace()[1].getMethodName();
            int line = ee.getStackTrace()[1].getLineNumber();
            Log.d(TAG, "[" + method + ":" + line + "] " + msg);
        }
    }

    /**
     * Returns null if the package manager cannot find this app's own package.
     */
    public static String data_dir(Context context) {
        String dataDir = null;
        try {
            dataDir = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).dataDir;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            utils.log("unable to get data dir!");
        }
        return dataDir;
    }

    public static String files_dir(Context context) {
        return context
                .getApplicationContext()
                .getFilesDir()
                .getAbsolutePath();
    }

    /**
     * An interrupt is printed and swallowed, so the sleep may end early without the caller
     * knowing.
     */
    public static void sleep(int msec) {
        try {
            Thread.sleep(msec);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when Wi-Fi is off, there is no connection info, or the address is 0.
     */
    public static String wifi_ip(Context context) {
        String ip = null;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled() && wifiManager.getConnectionInfo() != null) {
            int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
            if (ipAddress != 0) {
                ip = (ipAddress & 0xFF) + "."
                        + ((ipAddress >> 8) & 0xFF) + "."
                        + ((ipAddress >> 16) & 0xFF) + "."
                        + ( ipAddress >> 24 & 0xFF);
            }
        }
        return ip;
    }

    public static void toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Logs the message, then passes every argument unchanged to SimpleDialog.
     */
    public static void dialog(Context context,
                              String title,
                              String message,
                              String button1_text,
                              DialogInterface.OnClickListener button1_listener,
                              String button2_text,
                              DialogInterface.OnClickListener button2_listener,
                              DialogInterface.OnDismissListener dismiss_listener,
                              DialogInterface.OnCancelListener cancel_listener) {
        utils.log("showing dialog: [" + message + "]");
        SimpleDialog.messageDialog(context,
                title,
                message,
                button1_text,
                button1_listener,
                button2_text,
                button2_listener,
                dismiss_listener,
                cancel_listener);
    }

    public static void dialog(Context context, String title, String message) {
        utils.dialog(context, title, message, "OK", null, null, null, null, null);
    }
}
