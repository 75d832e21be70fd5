/*
 * Robolectric tests that drive PGM2 through the Device helpers and check four things: the module
 * status text, the module file kept in the app's data directory, the saved kernel version
 * preference and the buy menu. Each test launches the activity itself. The @After hook reboots
 * after every test so that module state does not leak into the next test. MOD_STOCK is read once
 * from the assets and holds the bytes that the stored module is expected to equal after a scan.
 */
package net.dralenix.pgm2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ExpandableListView;
import android.widget.Switch;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PGMModuleTest {

    /**
     * read swallows any failure and returns null. A missing asset therefore leaves this field null
     * instead of failing class loading.
     */
    private static final byte[] MOD_STOCK = read("src/main/assets/mod_stock.ko");

    @After
    public void unload() {
        Device.reboot();
    }

    private static byte[] read(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The path where the tests expect PGMModule to keep the module it loaded: the data directory
     * followed by dralenix.ko.
     */
    private static String stored(PGM2 activity) {
        return PGMModule.get_data_dir(activity) + "/dralenix.ko";
    }

    @Test
    public void switchOnScansLoadsAndEnables() throws Exception {
        PGM2 activity = Device.launch();
        assertNotNull(Device.switchOn(activity));
        assertTrue(((Switch) activity.findViewById(R.id.load)).isChecked());
        assertEquals("enabled = 1\nunlocked = 0\n", Device.read("status"));
        assertArrayEquals(MOD_STOCK, read(stored(activity)));
        // Once the module is enabled, the list is expected to hold five groups.
        assertEquals(5, ((ExpandableListView) activity.findViewById(R.id.list)).getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void storedModuleThatFailsIsResetAndScanned() throws Exception {
        PGM2 activity = Device.launch();
        // An empty file in the stored slot cannot load. Switching on must replace it with
        // MOD_STOCK by scanning, then enable it.
        assertTrue(new File(stored(activity)).createNewFile());
        assertNotNull(Device.switchOn(activity));
        assertArrayEquals(MOD_STOCK, read(stored(activity)));
        assertEquals("enabled = 1\nunlocked = 0\n", Device.read("status"));
    }

    @Test
    public void changedKernelResetsStoredModule() throws Exception {
        PGM2 activity = Device.launch();
        Files.write(Paths.get(stored(activity)), MOD_STOCK);
        // A kernel_version that differs from os.version marks the stored module as built for
        // another kernel. Switching on is expected to reset it and save the current os.version.
        PGM2.pref.edit().putString("kernel_version", "0.0-other").commit();
        assertNotNull(Device.switchOn(activity));
        assertEquals(System.getProperty("os.version"), PGM2.pref.getString("kernel_version", null));
        // the stored module of this kernel loads on its own, with no scan
        ((Switch) activity.findViewById(R.id.load)).setChecked(false);
        Device.reboot();
        // A null return is the no-scan case: the module stored by the first switch-on is reused as
        // it is.
        assertNull(Device.switchOn(activity));
        assertEquals("enabled = 1\nunlocked = 0\n", Device.read("status"));
    }

    @Test
    public void switchOffDisablesModule() throws Exception {
        PGM2 activity = Device.launch();
        Device.switchOn(activity);
        Switch load = activity.findViewById(R.id.load);
        assertTrue(load.isChecked());
        assertTrue(Device.read("status").startsWith("enabled = 1"));
        load.setChecked(false);
        assertTrue(Device.read("status").startsWith("enabled = 0"));
    }

    @Test
    public void buyWithUnlockedModuleSaysSo() throws Exception {
        // The module is inserted with the unlocked flag before launch, so the buy item shows a
        // toast and starts no activity.
        Device.insmod(true);
        PGM2 activity = Device.launch();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_buy));
        assertEquals("You already have unlocked version :D", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
