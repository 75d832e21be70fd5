/*
 * Checks the gesture list that PGM2 fills from a loaded module. It covers five gestures whose
 * enabled boxes write through to the module, and the replay of a saved enabled state into a
 * freshly loaded module. It also checks that settings rows show the module's current values and
 * that Apply saves and sends values only when the module is unlocked.
 */
package net.dralenix.pgm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Switch;
import android.widget.TextView;

import net.dralenix.pgm2.gestures.Gesture;
import net.dralenix.pgm2.gestures.slide2media_next;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PGMAdapterTest {

    /**
     * The gestures the module exposes; order does not matter, since group() looks each one up by
     * name.
     */
    private static final String[] GESTURES = {"doubletap2wake", "slide2wake", "slide2lock", "slide2media_next", "touch2wake"};

    @After
    public void unload() {
        Device.reboot();
    }

    private static ExpandableListView list(PGM2 activity) {
        return activity.findViewById(R.id.list);
    }

    /**
     * A linear search by name, so tests do not depend on list order; an unknown name fails the
     * test.
     */
    private static int group(ExpandableListAdapter adapter, String name) {
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            if (adapter.getGroup(i).equals(name)) {
                return i;
            }
        }
        throw new AssertionError("no gesture " + name);
    }

    private static View row(PGM2 activity, String name) {
        ExpandableListAdapter adapter = list(activity).getExpandableListAdapter();
        // Builds child row 0 directly through the adapter instead of expanding the list view.
        return adapter.getChildView(group(adapter, name), 0, true, null, list(activity));
    }

    @Test
    public void listShowsGesturesAndKeepsTheirEnabledState() throws Exception {
        Device.insmod(false);
        PGM2 activity = Device.launch();
        ExpandableListAdapter adapter = list(activity).getExpandableListAdapter();
        assertEquals(GESTURES.length, adapter.getGroupCount());
        View slide2wake = adapter.getGroupView(group(adapter, "slide2wake"), false, null, list(activity));
        assertEquals("slide2wake", ((TextView) slide2wake.findViewById(R.id.name)).getText().toString());
        assertEquals("Slide across the screen to wake the device", ((TextView) slide2wake.findViewById(R.id.desc)).getText().toString());
        CheckBox enabled = slide2wake.findViewById(R.id.enabled);
        // A freshly loaded module starts with slide2wake disabled.
        assertFalse(enabled.isChecked());
        enabled.performClick();
        assertTrue(Device.read("g_slide2wake").contains("enabled = 1"));

        // a fresh module after switch off, reboot and switch on gets the choice replayed
        Switch load = activity.findViewById(R.id.load);
        load.setChecked(false);
        Device.reboot();
        // switchOn must have shown a scan progress dialog; slide2lock was never clicked and stays
        // at 0.
        assertNotNull(Device.switchOn(activity));
        assertTrue(Device.read("g_slide2wake").contains("enabled = 1"));
        assertTrue(Device.read("g_slide2lock").contains("enabled = 0"));
        // A rebuilt group view reads the adapter's cached state, which the earlier click set to
        // true.
        View row = adapter.getGroupView(group(adapter, "slide2wake"), false, null, list(activity));
        assertTrue(((CheckBox) row.findViewById(R.id.enabled)).isChecked());
    }

    @Test
    public void settingsRowsShowTheirGesturesValues() throws Exception {
        Device.insmod(false);
        for (int i = 0; i < GESTURES.length; i++) {
            // Each gesture gets its own timeout, 100 to 104, written straight to the module before
            // launch, so the rows must read them back.
            PGM2.mod_write(GESTURES[i], "timeout_ms " + (100 + i));
        }
        PGM2 activity = Device.launch();
        for (int i = 0; i < GESTURES.length; i++) {
            assertEquals(String.valueOf(100 + i), ((EditText) row(activity, GESTURES[i]).findViewById(R.id.timeout_ms)).getText().toString());
        }
        // Fields other than timeout_ms show the module's own values, which the test expects to be
        // fixed numbers.
        assertEquals("0", ((EditText) row(activity, "slide2media_next").findViewById(R.id.screen_on)).getText().toString());
        assertEquals("1800", ((EditText) row(activity, "slide2lock").findViewById(R.id.f_start_y_0)).getText().toString());
        Gesture media = new slide2media_next();
        View row = media.inflate(list(activity), "slide2media_next");
        // set must return the same view it was given.
        assertSame(row, media.set(row, "slide2media_next"));
    }

    /**
     * Fills two fields of slide2wake's row, presses Apply and returns the module file as it stands
     * after the click.
     */
    private static String apply(PGM2 activity) throws Exception {
        View row = row(activity, "slide2wake");
        ((EditText) row.findViewById(R.id.f_start_x_0)).setText("7");
        ((EditText) row.findViewById(R.id.timeout_ms)).setText("321");
        row.findViewById(R.id.b_apply).performClick();
        return Device.read("g_slide2wake");
    }

    @Test
    public void applyOnLockedModuleOffersFullVersion() throws Exception {
        Device.insmod(false);
        PGM2 activity = Device.launch();
        String file = apply(activity);
        assertNotNull(PGM2Test.dialog("Free version!"));
        // On a locked module Apply opens the Free version! dialog, leaves the module file at its
        // earlier values and saves nothing.
        assertTrue(file.contains("f_start[0].x = 0") && file.contains("timeout_ms = 500"));
        assertNull(PGM2.pref.getString("slide2wake:timeout_ms", null));
    }

    @Test
    public void applyOnUnlockedModuleSavesAndSends() throws Exception {
        Device.insmod(true);
        PGM2 activity = Device.launch();
        String file = apply(activity);
        // Unlocked, both values reach the module file, timeout_ms is saved under
        // slide2wake:timeout_ms and a Settings saved toast appears.
        assertTrue(file.contains("f_start[0].x = 7") && file.contains("timeout_ms = 321"));
        assertEquals("321", PGM2.pref.getString("slide2wake:timeout_ms", null));
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
    }
}
