/*
 * Each gesture builds its settings row with inflate, then fills it through set.
 */
package net.dralenix.pgm2.gestures;

import android.view.View;
import android.view.ViewGroup;

public interface Gesture {
    public View inflate(ViewGroup root, String prefix);
    public View set(View view, String prefix);
}
