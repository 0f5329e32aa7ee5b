// Stand-in for the S Pen SDK engine's FillHandler: fills the area at a touch.
package com.samsung.spen.engine.fill;

import android.view.MotionEvent;

public interface FillHandler {

    /** Returns false for a position that cannot be filled. */
    boolean fillAt(MotionEvent event);
}
