// Stand-in for the S Pen SDK's SPenEvent: finger, pen or eraser (from the tool type of the first
// pointer) and whether the pen's side button is pressed.
package com.samsung.spen.lib.input;

import android.view.MotionEvent;

public class SPenEvent {

    private final int toolType;
    private final boolean sideButton;

    SPenEvent(int toolType, boolean sideButton) {
        this.toolType = toolType;
        this.sideButton = sideButton;
    }

    public boolean isFinger() {
        return toolType == MotionEvent.TOOL_TYPE_FINGER;
    }

    public boolean isPen() {
        return toolType == MotionEvent.TOOL_TYPE_STYLUS;
    }

    public boolean isEraserPen() {
        return toolType == MotionEvent.TOOL_TYPE_ERASER;
    }

    public boolean isSideButtonPressed() {
        return sideButton;
    }
}
