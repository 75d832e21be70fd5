/*
 * Shows a one-off alert dialog whose message is parsed as HTML and has its web addresses turned
 * into tappable links. It vibrates briefly first and attaches the optional button, dismiss and
 * cancel listeners only when they are given. The short overload fills in a single OK button.
 */
package me.paranoid.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

public class SimpleDialog {
    public static void messageDialog(final Context context,
                                     final String title,
                                     final String message,
                                     final String button1_text,
                                     final DialogInterface.OnClickListener button1_listener,
                                     final String button2_text,
                                     final DialogInterface.OnClickListener button2_listener,
                                     final DialogInterface.OnDismissListener dismiss_listener,
                                     final DialogInterface.OnCancelListener cancel_listener) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 30 ms each time a dialog is requested, even if showing it later fails.
        v.vibrate(30);
        AlertDialog alertDialog;
        alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);

        // The positive button is always added; with a null listener it still closes the dialog
        // when tapped, as AlertDialog buttons do by default.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, button1_text, button1_listener);
        TextView tv = new TextView(context);
        tv.setPadding(16, 16, 16, 16);
        tv.setTextSize(18);
        // HTML markup is parsed first, then plain web addresses in the resulting text are turned
        // into link spans. The text view's movement method is what makes those spans respond to
        // taps.
        SpannableString linkableText = new SpannableString(Html.fromHtml(message));
        Linkify.addLinks(linkableText, Linkify.WEB_URLS);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(linkableText);
        alertDialog.setView(tv);

        if (dismiss_listener != null) {
            alertDialog.setOnDismissListener(dismiss_listener);
        }
        if (cancel_listener != null) {
            alertDialog.setOnCancelListener(cancel_listener);
        }
        if (button1_listener == null) {
            // default listener for button 1 that just dismisses the dialog; it is never attached
            DialogInterface.OnClickListener default_button1_listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
        }
        // The second button appears only when it has a listener; a label passed without a listener
        // is not shown.
        if (button2_listener != null) {
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, button2_text, button2_listener);
        }
        // Showing can throw, for example when the context can no longer display windows. The error
        // is logged with the title and message instead of being passed to the caller.
        try {
            alertDialog.show();
        } catch (Exception ee) {
            utils.log("Unable to show dialog! [" + title + " - " + message + "]");
        }
    }

    public static void messageDialog(final Context context, final String title, final String message) {
        messageDialog(context, title, message, "OK", null, null, null, null, null);
    }
}
