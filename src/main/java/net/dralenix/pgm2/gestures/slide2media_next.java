/*
 * Edits the slide-to-next-track gesture through a row of eight text fields: one start point, one
 * stop point, x and y thresholds, a timeout and a screen_on value. inflate looks up the fields and
 * the apply button and stores them on the instance. set then reads whitespace-padded key = value
 * lines from the prefix's config file under PGM2.mod_dir into those fields. Both set and the click
 * handler use what inflate stored, so inflate must come first on the same instance. Unless the
 * module reports it is locked, a click saves all eight values under the button's tag and reapplies
 * config.
 */
package net.dralenix.pgm2.gestures;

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

public class slide2media_next implements Gesture
{
    private View row = null;
    /**
     * Tagged with inflate's prefix, and the click handler saves under that tag.
     */
    private Button apply;

    /**
     * The [0] keys map start point 0 and stop point 0 to these four fields.
     */
    private EditText start_x_0;
    private EditText start_y_0;
    private EditText stop_x_0;
    private EditText stop_y_0;
    private EditText threshold_x;
    private EditText threshold_y;
    private EditText timeout_ms;
    /**
     * This is free text like the others, and nothing here checks that it is a flag or a number.
     */
    private EditText screen_on;

    @Override
    public View inflate(ViewGroup root, String prefix) {
        // inflate gesture view

        LayoutInflater layout_inflater = (LayoutInflater) root.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The row is not attached to root, so the caller adds the returned view.
        row = layout_inflater.inflate(R.layout.g_slide2media_next, root, false);

        start_x_0 = row.findViewById(R.id.f_start_x_0);
        start_y_0 = row.findViewById(R.id.f_start_y_0);
        stop_x_0 = row.findViewById(R.id.f_stop_x_0);
        stop_y_0 = row.findViewById(R.id.f_stop_y_0);
        threshold_x = row.findViewById(R.id.f_threshold_x);
        threshold_y = row.findViewById(R.id.f_threshold_y);
        // timeout_ms and screen_on use ids without the f_ prefix that the other six fields use.
        timeout_ms = row.findViewById(R.id.timeout_ms);
        screen_on = row.findViewById(R.id.screen_on);

        apply = row.findViewById(R.id.b_apply);
        // The save target is stored on the button itself, so the listener reads it back from the
        // clicked view.
        apply.setTag(prefix);

        return row;
    }

    /**
     * The view is returned untouched, and the lookups go through the fields from inflate.
     */
    @Override
    public View set(View view, final String prefix) {
        // fill out values

        File config = new File(PGM2.mod_dir + "/g_" + prefix);
        // For prefix "slide2media_next" the file is /proc/dralenix/g_slide2media_next. Without it
        // the fields keep layout defaults and apply gets no listener.
        if (!config.exists()) {
            utils.log("No config file?! WTF?!");
        } else {
            // populate values if configuration file is present
            // A file gone after the exists check lands in the FileNotFoundException catch.
            // Read errors only print a trace, leaving fields partly filled.
            try (BufferedReader reader = new BufferedReader(new FileReader(config))) {
                // read config
                String line;
                String[] token;

                while ((line = reader.readLine()) != null) {
                    // The line splits at the first whitespace-padded equals sign only.
                    // "f_start[0].x = 120" gives key "f_start[0].x" and value "120", while
                    // "f_start[0].x=120" stays one token and is skipped.
                    token = line.split("\\s+=\\s+", 2);
                    // Keys must match exactly, so unlisted keys fall through every branch, and a
                    // repeated key keeps its last value.
                    if (token[0].equals("f_start[0].x"))
                        start_x_0.setText(token[1]);
                    else if (token[0].equals("f_start[0].y"))
                        start_y_0.setText(token[1]);
                    else if (token[0].equals("f_stop[0].x"))
                        stop_x_0.setText(token[1]);
                    else if (token[0].equals("f_stop[0].y"))
                        stop_y_0.setText(token[1]);
                    else if (token[0].equals("threshold.x"))
                        threshold_x.setText(token[1]);
                    else if (token[0].equals("threshold.y"))
                        threshold_y.setText(token[1]);
                    else if (token[0].equals("timeout_ms"))
                        timeout_ms.setText(token[1]);
                    else if (token[0].equals("screen_on"))
                        screen_on.setText(token[1]);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The listener is attached after the try even when the read failed, since both catches
            // fall through to here.
            apply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // While locked nothing is saved, and the dialog's second button opens the
                    // market details page for this app's package.
                    if (PGMModule.is_unlocked() == false) {
                        utils.dialog(view.getContext(), "Free version!", "This option is not available in free version!", "OK :(", null
                                , "Buy Full", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        Uri uri = Uri.parse("market://details?id=net.dralenix.pgm2");
                                        intent.setData(uri);
                                        // The activity starts from the context of the clicked view
                                        // captured from the enclosing onClick, not from the
                                        // dialog's context.
                                        view.getContext().startActivity(intent);
                                    }
                                }, null, null);
                    } else {
                        // apply_save
                        String prefix = (String) view.getTag();
                        // The keys use the same spelling set parses, and an empty field goes in as
                        // an empty string.
                        HashMap<String, String> conf = new HashMap<String, String>();

                        conf.put("f_start[0].x", start_x_0.getText().toString());
                        conf.put("f_start[0].y", start_y_0.getText().toString());
                        conf.put("f_stop[0].x", stop_x_0.getText().toString());
                        conf.put("f_stop[0].y", stop_y_0.getText().toString());
                        conf.put("threshold.x", threshold_x.getText().toString());
                        conf.put("threshold.y", threshold_y.getText().toString());
                        conf.put("timeout_ms", timeout_ms.getText().toString());
                        conf.put("screen_on", screen_on.getText().toString());

                        // The values are saved under the tag's prefix, then apply_config runs with
                        // PGM2.pref, then the toast shows; unlike the sibling gestures, no log
                        // line comes before the save.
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
