/*
 * Sends a boot-completed broadcast under Robolectric using real preferences and the real module
 * directory. With the choice set and a stored module, the module must load enabled and pick up the
 * saved slide2wake timeout. Without either one, no module directory may appear. Each test ends
 * with a reboot that unloads the module.
 */
package net.dralenix.pgm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = context.getSharedPreferences(PGM2.pref_name, Context.MODE_PRIVATE);

    @After
    public void unload() {
        Device.reboot();
    }

    private void boot(boolean chosen, boolean stored) throws Exception {
        // A saved gesture setting is written next to the choice so the test can show that loading
        // applies it.
        pref.edit().putString("status:enable", chosen ? "true" : "false").putString("slide2wake:timeout_ms", "123").commit();
        if (stored) {
            Files.copy(Paths.get("src/main/assets/mod_stock.ko"), Paths.get(PGMModule.get_data_dir(context), "dralenix.ko"));
        }
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the queued broadcast to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootLoadsStoredModuleWhenChosen() throws Exception {
        boot(true, true);
        assertEquals("enabled = 1\nunlocked = 0\n", Device.read("status"));
        assertTrue(Device.read("g_slide2wake").contains("timeout_ms = 123"));
    }

    @Test
    public void bootLoadsNothingWithoutChoiceOrStoredModule() throws Exception {
        boot(false, true);
        assertFalse(new File(PGM2.mod_dir).exists());
        // The copy stored by the first boot is deleted so the second boot has the choice but no
        // module.
        new File(PGMModule.get_data_dir(context), "dralenix.ko").delete();
        boot(true, false);
        assertFalse(new File(PGM2.mod_dir).exists());
    }
}
