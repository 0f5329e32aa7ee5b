// Stand-in for the S Pen SDK's SPenLibrary: reads the pen state of a MotionEvent.
package com.samsung.spen.lib.input;

import android.view.MotionEvent;

public class SPenLibrary {

    public static SPenEvent getEvent(MotionEvent event) {
        int buttons = MotionEvent.BUTTON_STYLUS_PRIMARY | MotionEvent.BUTTON_SECONDARY;
        return new SPenEvent(event.getToolType(0), (event.getButtonState() & buttons) != 0);
    }
}
