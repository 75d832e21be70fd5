/*
 * Backs an expandable list with three parallel lists that add fills and clear empties. Group views
 * show a gesture's name, description and an enabled box whose clicks go both to the module and to
 * saved settings. Whether a group has a child, and what that child shows, both come from loading a
 * Gesture class named after the gesture by reflection.
 */
package net.dralenix.pgm2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.dralenix.pgm2.gestures.Gesture;

/**
 * The gesture list: a group per gesture (name, description, enabled box) and, for a gesture that
 * has a class in net.dralenix.pgm2.gestures, one child: its settings row.
 */
public class PGMAdapter extends BaseExpandableListAdapter {

    /**
     * Kept in step by index: add and clear always touch all three lists, so position i in each
     * belongs to the same gesture.
     */
    private final ArrayList<String> names = new ArrayList<String>();
    private final ArrayList<String> descs = new ArrayList<String>();
    private final ArrayList<Boolean> enabled = new ArrayList<Boolean>();

    public void add(String name, String desc, boolean is_enabled) {
        names.add(name);
        descs.add(desc);
        enabled.add(is_enabled);
    }

    public void clear() {
        names.clear();
        descs.clear();
        enabled.clear();
    }

    /**
     * A new settings row of the gesture's class, or null when it has none.
     */
    private static Gesture gesture(String name) {
        try {
            // The class name is the gesture name appended to the package, e.g. slide2wake gives
            // net.dralenix.pgm2.gestures.slide2wake; a missing class, a failed construction and a
            // class that is not a Gesture all end in the catch.
            return (Gesture) Class.forName("net.dralenix.pgm2.gestures." + name).newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int getGroupCount() {
        return names.size();
    }

    @Override
    public int getChildrenCount(int group) {
        // Creates a throwaway instance just to test whether the class exists, so every call runs
        // reflection.
        return gesture(names.get(group)) == null ? 0 : 1;
    }

    @Override
    public Object getGroup(int group) {
        return names.get(group);
    }

    @Override
    public Object getChild(int group, int child) {
        return names.get(group);
    }

    @Override
    public long getGroupId(int group) {
        return group;
    }

    @Override
    public long getChildId(int group, int child) {
        return child;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int group, boolean expanded, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gesture, parent, false);
        }
        final String name = names.get(group);
        ((TextView) view.findViewById(R.id.name)).setText(name);
        ((TextView) view.findViewById(R.id.desc)).setText(descs.get(group));
        CheckBox cb = view.findViewById(R.id.enabled);
        cb.setChecked(enabled.get(group));
        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = ((CheckBox) v).isChecked();
                // The cached flag is set first so a rebuilt group view shows the new tick; then
                // enabled 1 or enabled 0 goes to the module and the same value is saved under the
                // gesture's name.
                enabled.set(group, checked);
                String on = checked ? "1" : "0";
                PGM2.mod_write(name, "enabled " + on);
                HashMap<String, String> conf = new HashMap<String, String>();
                conf.put("enabled", on);
                PGM2.settings_save(name, conf);
            }
        });
        return view;
    }

    @Override
    public View getChildView(int group, int child, boolean last, View view, ViewGroup parent) {
        String name = names.get(group);
        Gesture g = gesture(name);
        // Only reached for groups whose class exists, since getChildrenCount reports 0 otherwise;
        // the row is built fresh on every call.
        View row = g.inflate(parent, name);
        g.set(row, name);
        return row;
    }

    @Override
    public boolean isChildSelectable(int group, int child) {
        return true;
    }
}
