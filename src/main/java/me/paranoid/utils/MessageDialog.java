/*
 * Wraps an AlertDialog builder with OK and Cancel buttons that route to overridable hooks, so
 * subclasses supply the behaviour of each button. The constructor configures the builder, and
 * show() turns it into a visible dialog.
 */
package me.paranoid.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class MessageDialog implements DialogInterface.OnClickListener {

    private AlertDialog mDialog;

    private Context mContext;

    private AlertDialog.Builder mDialogBuilder;

    protected MessageDialog(Context context, String title) {
        this.mContext = context;
        // Must run before setTitle because it creates the builder that setTitle is called on.
        buildDialog();
        mDialogBuilder.setTitle(title);
    }

    private void buildDialog() {
        mDialogBuilder = new AlertDialog.Builder(mContext)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                MessageDialog.this.positiveClick();
            }
        }).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                MessageDialog.this.negativeClick();
            }
        });
    }

    public void setItems() {
        CharSequence[] array = {"abc", "def", "ghi"};
        mDialogBuilder.setItems(array, this);
    }

    protected void positiveClick() {
        utils.log("---");
    }

    protected void negativeClick() {
        utils.log("---");
    }

    public void show() {
        // Builds a fresh dialog from the builder on every call, so anything set on the builder
        // before show() is included.
        mDialog = mDialogBuilder.create();
        mDialog.show();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int position) {
        utils.log("Clicked: " + position);
    }

}
