// Stand-in for the S Pen SDK's SCanvasModeChangedListener, an app listener told the canvas mode.
package com.samsung.spensdk.applistener;

public interface SCanvasModeChangedListener {

    void onModeChanged(int mode);
}
