// Stand-in for the S Pen SDK engine's ViewAdapter: the canvas view's touch wiring and coordinates.
package com.samsung.spen.engine.view;

import android.graphics.PointF;
import android.view.View;

public interface ViewAdapter {

    void onSetOnTouchListener(View.OnTouchListener listener);

    PointF onGetAbsoluteTouchPosition(float x, float y);

    void onSetEnableMultiTouch(boolean enable);

    boolean onIsEnableMultiTouch();
}
