/*
 * Delegates both calls to one slide2wake instance.
 */
package net.dralenix.pgm2.gestures;

import android.view.View;
import android.view.ViewGroup;

public class slide2lock implements Gesture
{
    private slide2wake s2w = new slide2wake();

    @Override
    public View inflate(ViewGroup root, String prefix) {
        // The tag is fixed to "slide2lock", so clicks save there whatever prefix arrives.
        return s2w.inflate(root, "slide2lock");
    }

    @Override
    public View set(View view, String prefix) {
        return s2w.set(view, prefix);
    }

}
