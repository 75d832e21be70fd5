/*
 * Launches PGM2 under Robolectric and prints what the screen shows: the title, the two switches,
 * the status line when it is visible, each group row of the expandable list, and the title and
 * text of every AlertDialog still showing. row flattens a view tree into one line. text picks a
 * dialog's message, or falls back to its custom view.
 */
package net.dralenix.pgm2;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: does the launcher's part (creates PGM2) in the stand-in world and prints what the
 * screen then shows. Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        PGM2 activity = Device.launch();
        System.out.println("== " + activity.getTitle());
        System.out.println(row(activity.findViewById(R.id.load)));
        System.out.println(row(activity.findViewById(R.id.start_at_boot)));
        TextView status = activity.findViewById(R.id.status);
        // A hidden status prints nothing, so its absence from the output means it was not visible.
        if (status.getVisibility() == View.VISIBLE) {
            System.out.println("status: " + status.getText());
        }
        ExpandableListView list = activity.findViewById(R.id.list);
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            // Each group view is built fresh, with a null convertView and the collapsed state, so
            // the printed row is exactly what the adapter produces.
            System.out.println("gesture: " + row(list.getExpandableListAdapter().getGroupView(i, false, null, list)));
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The isShowing check skips dialogs that were shown and then dismissed.
            if (d.isShowing() && d instanceof AlertDialog) {
                System.out.println("dialog: " + shadowOf((AlertDialog) d).getTitle() + ": " + text((AlertDialog) d));
            }
        }
    }

    /** A dialog's message: its own, or the text that its view shows. */
    static String text(AlertDialog d) {
        CharSequence message = shadowOf(d).getMessage();
        // An empty message counts as none, so a dialog built only with a view prints that view's
        // texts.
        return message != null && message.length() > 0 ? message.toString() : row(shadowOf(d).getView());
    }

    /** The texts of a view and its children, with [x] or [ ] for switches and check boxes. */
    static String row(View v) {
        // CompoundButton is tested before TextView because it extends TextView; in the reverse
        // order a switch would print without its mark.
        if (v instanceof CompoundButton) {
            return "[" + (((CompoundButton) v).isChecked() ? "x" : " ") + "] " + ((CompoundButton) v).getText();
        } else if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        } else if (v instanceof ViewGroup) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // Children are joined with " | "; for example, two TextView children "A" and "B"
                // give "A | B".
                sb.append(i > 0 ? " | " : "").append(row(((ViewGroup) v).getChildAt(i)));
            }
            return sb.toString();
        }
        // Views that are neither text nor groups, such as images, give an empty string.
        return "";
    }
}
