// Stand-in for the S Pen SDK's SCanvasView, the drawing canvas view.
package com.samsung.spensdk;

import android.content.Context;
import android.view.View;

public class SCanvasView extends View {

    /**
     * Bare View, unlike the SDK's drawing canvas.
     */
    public SCanvasView(Context context) {
        super(context);
    }
}
