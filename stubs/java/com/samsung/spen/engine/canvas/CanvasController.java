// Stand-in for the S Pen SDK engine's CanvasController: the canvas mode, scroll settings and scrolling.
package com.samsung.spen.engine.canvas;

public interface CanvasController {

    int getMode();

    boolean isScrollEnabled();

    boolean isFingerScrollEnabled();

    boolean isBusy();

    void scrollBy(float dx, float dy, boolean animate);
}
