/*
 * Shows a non-cancelable "DEPRECATED" dialog as soon as it is constructed, after a 30 ms
 * vibration. The OK button follows the checkbox, so it can be pressed only while the
 * acknowledgment box is ticked. Pressing OK creates an empty "deprecated" marker file in the app's
 * files directory and dismisses the dialog. PGM2.initialize constructs this class only when that
 * marker is absent, so acknowledging once stops the dialog from coming back.
 */
package net.dralenix.pgm2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.io.File;
import java.io.IOException;

import me.paranoid.utils.utils;

public class DeprecatedAlert {
    Context mContext;
    Button ok;

    public DeprecatedAlert(Context context) {
        mContext = context;
        show();
    }

    public void show() {
        Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(30);

        final AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
        alertDialog.setTitle("DEPRECATED");
        alertDialog.setCancelable(false);
        // The context must be an Activity; any other Context makes this cast throw
        // ClassCastException.
        LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
        View view =  inflater.inflate(R.layout.deprecated, null);
        alertDialog.setView(view);


        ok = view.findViewById(R.id.ok);
        CheckBox cb = view.findViewById(R.id.understand);
        cb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ok.setEnabled(isChecked);
            }
        });
        ok.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                try {
                    // If the marker cannot be created, the error is only printed and the dialog
                    // still closes, so it will appear again on the next launch.
                    new File(utils.files_dir(mContext) + "/deprecated").createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                alertDialog.dismiss();
            }
        });
        // Exceptions from show() are printed rather than propagated, so a failed display does not
        // abort the constructor call made from initialize.
        try {
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
