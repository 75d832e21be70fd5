/*
 * Handles any broadcast it receives by reading the app's private preferences and, only when
 * status:enable holds the string true, passing them to PGM2.start.
 */
package net.dralenix.pgm2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * After the device boots, loads and enables the stored module when "start at boot" was chosen.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences pref = context.getSharedPreferences(PGM2.pref_name, Context.MODE_PRIVATE);
        // The flag is a string, not a boolean, and a missing key reads as false, so a fresh
        // install loads nothing at boot.
        if (pref.getString("status:enable", "false").equals("true")) {
            PGM2.start(context, pref, true);
        }
    }
}
