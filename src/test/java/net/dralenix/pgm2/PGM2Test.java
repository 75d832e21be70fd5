/*
 * Launches PGM2 under Robolectric and checks its startup dialogs and controls. These are the
 * warning and deprecation alerts, the status text when no gestures are found, the start-at-boot
 * preference and the menu pages. It also checks the questions asked when both packages' data
 * directories exist or a locked module is loaded. Afterwards each test reboots and deletes those
 * directories.
 */
package net.dralenix.pgm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;

import me.paranoid.utils.utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PGM2Test {

    /**
     * Creating both directories makes the activity find both packages present.
     */
    private static final File FULL = new File("/data/data/net.dralenix.pgm2");
    private static final File FREE = new File("/data/data/net.dralenix.pgm2free");

    @After
    public void cleanUp() {
        Device.reboot();
        FREE.delete();
        FULL.delete();
    }

    /** The open dialog with this title, or null. */
    static AlertDialog dialog(String title) {
        // Keeps the last matching dialog that is still showing, so closed dialogs with the same
        // title are ignored.
        AlertDialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                found = (AlertDialog) d;
            }
        }
        return found;
    }

    static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // Idling lets work posted by the click, such as the next dialog, run before the test
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstLaunchWarnsAndFindsNoGestures() {
        PGM2 activity = Device.launch();
        assertTrue(Start.text(dialog("Warning")).contains("Use at your own risk."));
        assertTrue(dialog("DEPRECATED").isShowing());
        TextView status = activity.findViewById(R.id.status);
        assertEquals("No gestures found - module not working or not enabled", status.getText().toString());
        assertEquals(View.VISIBLE, status.getVisibility());
    }

    @Test
    public void deprecatedAlertClosesOnlyOnceUnderstood() {
        Device.launch();
        AlertDialog alert = dialog("DEPRECATED");
        View ok = alert.findViewById(R.id.ok);
        // OK stays disabled until the understand box is ticked; pressing it leaves a deprecated
        // file behind, and the next launch skips the alert.
        assertFalse(ok.isEnabled());
        ((CheckBox) alert.findViewById(R.id.understand)).setChecked(true);
        assertTrue(ok.isEnabled());
        ok.performClick();
        assertFalse(alert.isShowing());
        assertTrue(new File(utils.files_dir(alert.getContext()) + "/deprecated").exists());
        Device.launch();
        assertNull(dialog("DEPRECATED"));
    }

    @Test
    public void startAtBootStoresTheChoice() {
        PGM2 activity = Device.launch();
        CheckBox box = activity.findViewById(R.id.start_at_boot);
        // Each click flips the stored string between true and false under status:enable, the key
        // BootReceiver reads.
        box.performClick();
        assertEquals("true", PGM2.pref.getString("status:enable", null));
        box.performClick();
        assertEquals("false", PGM2.pref.getString("status:enable", null));
    }

    @Test
    public void menuOpensForumAndStorePages() {
        PGM2 activity = Device.launch();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        String[] pages = {"http://forum.gesture-app.example/", "http://forum.gesture-app.example/viewtopic.php?f=14&t=562",
                "market://details?id=net.dralenix.pgm2"};
        int[] items = {R.id.menu_info, R.id.menu_help, R.id.menu_buy};
        // Items and pages are paired by index; each selection must start an ACTION_VIEW intent for
        // its page.
        for (int i = 0; i < items.length; i++) {
            activity.onOptionsItemSelected(menu.findItem(items[i]));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(pages[i], intent.getDataString());
        }
    }

    @Test
    public void bothPackagesOfferUninstallThenReboot() {
        // The single & runs both mkdirs calls even when the first one returns false.
        assertTrue(FULL.mkdirs() & FREE.mkdirs());
        Device.launch();
        click(dialog("WARNING"), AlertDialog.BUTTON_POSITIVE);
        assertFalse(FREE.exists());
        assertTrue(Start.text(dialog("Info")).contains("Reboot is required"));
    }

    @Test
    public void noToUninstallRunsTheNextCheck() {
        assertTrue(FULL.mkdirs() & FREE.mkdirs());
        Device.insmod(false);
        Device.launch();
        // The Error check waits until the uninstall question is answered; choosing neutral keeps
        // both directories and then shows it.
        assertNull(dialog("Error"));
        click(dialog("WARNING"), AlertDialog.BUTTON_NEUTRAL);
        assertTrue(FREE.exists());
        assertTrue(Start.text(dialog("Error")).contains("reboot is required"));
    }

    @Test
    public void lockedModuleUnderFullAppOffersReboot() {
        Device.insmod(false);
        Device.launch();
        // With a locked module and only the full package, the Error dialog's positive button
        // reboots, which unloads the module.
        click(dialog("Error"), AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(PGM2.mod_dir).exists());
    }
}
