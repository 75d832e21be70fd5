/*
 * Test helpers shared by the pgm2 tests. insmod and reboot go through JNIExec, read returns a file
 * from PGM2.mod_dir and launch creates the activity. switchOn ticks the load switch and waits for
 * any progress dialog that the tick opened to close.
 */
package net.dralenix.pgm2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.Switch;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import me.paranoid.jniexec.JNIExec;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The tests' side of the stand-in device (stubs/): load and unload the module, read its files.
 */
final class Device {

    static void insmod(boolean unlocked) {
        // insmod must exit with 0; unlocked appends unlocked=1 as a module parameter.
        assertEquals(0, JNIExec.exec_cmd("insmod src/main/assets/mod_stock.ko" + (unlocked ? " unlocked=1" : "")));
    }

    static void reboot() {
        // The exit code is ignored, so teardown never fails on it.
        JNIExec.exec_cmd("reboot");
    }

    static String read(String file) throws IOException {
        return new String(Files.readAllBytes(Paths.get(PGM2.mod_dir, file)));
    }

    static PGM2 launch() {
        return Robolectric.buildActivity(PGM2.class).setup().get();
    }

    /** Ticks the module switch; returns the scan's progress dialog, or null when none was shown. */
    static ProgressDialog switchOn(PGM2 activity) throws InterruptedException {
        // Dialogs are counted before the tick so only those shown by it are searched, and the last
        // ProgressDialog among them is kept.
        int shown = ShadowDialog.getShownDialogs().size();
        ((Switch) activity.findViewById(R.id.load)).setChecked(true);
        ProgressDialog progress = null;
        for (Dialog d : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size())) {
            progress = d instanceof ProgressDialog ? (ProgressDialog) d : progress;
        }
        final ProgressDialog scan = progress;
        // With no progress dialog the wait ends at once; otherwise it lasts until the dialog hides
        // or idleUntil's limit runs out.
        idleUntil(() -> scan == null || !scan.isShowing());
        return progress;
    }

    /** Runs the main looper until done holds (work off the UI thread posts back to it), 10 s at most. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
