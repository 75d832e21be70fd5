/*
 * Edits the touch-to-wake gesture, whose row holds only a timeout field and an apply button.
 * inflate looks up both and tags the button with the prefix. set then reads the prefix's config
 * file under PGM2.mod_dir and copies the timeout_ms value into the field. set relies on the fields
 * inflate stored, so the two calls must run in that order on one instance. When the module is
 * unlocked, a click saves the single timeout_ms entry under the tag's prefix and reapplies config.
 */
package net.dralenix.pgm2.gestures;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

import me.paranoid.utils.utils;

import net.dralenix.pgm2.PGM2;
import net.dralenix.pgm2.PGMModule;
import net.dralenix.pgm2.R;

public class touch2wake implements Gesture {

    private View row;
    /**
     * The click handler reads its save prefix from this button's tag.
     */
    private Button apply;

    /**
     * This field is read at click time, so it reflects the row from the latest inflate on this
     * instance.
     */
    private EditText timeout_ms;

    @Override
    public View inflate(ViewGroup root, String prefix) {
        // inflate gesture view

        LayoutInflater layout_inflater = (LayoutInflater) root.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The row is not attached to root, so the caller adds the returned view.
        row = layout_inflater.inflate(R.layout.g_touch2wake, root, false);

        timeout_ms = row.findViewById(R.id.timeout_ms);

        apply = row.findViewById(R.id.b_apply);
        // The save target travels on the button, so it can differ from the prefix later given to
        // set.
        apply.setTag(prefix);

        return row;
    }

    /**
     * The view is returned untouched, and the work goes through the fields from inflate.
     */
    @Override
    public View set(View view, final String prefix) {
        // fill out values

        utils.log("reading config from: " + PGM2.mod_dir + "/g_" + prefix);

        File config = new File(PGM2.mod_dir + "/g_" + prefix);
        // Without /proc/dralenix/g_ plus prefix, the field keeps its layout default and apply gets
        // no listener.
        if (!config.exists()) {
            utils.log("No config file?! WTF?!");
        } else {
            // populate values if configuration file is present
            // A file gone after the exists check lands in the FileNotFoundException catch.
            try (BufferedReader reader = new BufferedReader(new FileReader(config))) {
                // read config
                String line;
                String[] token;

                while ((line = reader.readLine()) != null) {
                    // The line splits only at the first whitespace-padded equals sign: "timeout_ms
                    // = 500" gives ["timeout_ms", "500"], while "timeout_ms=500" stays one token
                    // and is skipped.
                    token = line.split("\\s+=\\s+", 2);
                    // Every other key is ignored, and if timeout_ms appears twice the last value
                    // wins.
                    if (token[0].equals("timeout_ms")) {
                        timeout_ms.setText(token[1]);
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The listener is attached even when reading threw, since both catches fall through to
            // here.
            apply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When locked nothing is saved, and the dialog's second button opens the
                    // market details page for this app's package.
                    if (PGMModule.is_unlocked() == false) {
                        utils.dialog(view.getContext(), "Free version!", "This option is not available in free version!", "OK :(", null
                                , "Buy Full", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        Uri uri = Uri.parse("market://details?id=net.dralenix.pgm2");
                                        intent.setData(uri);
                                        ((AlertDialog)dialog).getContext().startActivity(intent);
                                    }
                                }, null, null);
                    } else {
                        // apply_save
                        String prefix = (String) view.getTag();
                        // The map holds only one key, matching the one set parses, and an empty
                        // field saves an empty string.
                        HashMap<String, String> conf = new HashMap<String, String>();

                        conf.put("timeout_ms", timeout_ms.getText().toString());

                        utils.log("saving settings");
                        // The map is saved under the tag's prefix, then apply_config runs with
                        // PGM2.pref, then the toast confirms.
                        PGM2.settings_save(prefix, conf);
                        PGM2.apply_config(PGM2.pref);
                        utils.toast(view.getContext(), "Settings saved");
                    }
                }
            });

        }
        return view;
    }
}
