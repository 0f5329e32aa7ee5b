// Stand-in for the S Pen SDK's TouchEventHandler: what a canvas touch manager offers.
package com.samsung.spen.touch;

import android.graphics.PointF;
import android.view.View;

import com.samsung.spen.engine.canvas.CanvasController;
import com.samsung.spen.engine.fill.FillHandler;
import com.samsung.spen.engine.history.HistoryManager;
import com.samsung.spen.engine.scroll.ScrollHandler;
import com.samsung.spen.engine.view.ViewAdapter;
import com.samsung.spensdk.SCanvasView;
import com.samsung.spensdk.applistener.HistoryUpdateListener;
import com.samsung.spensdk.applistener.SCanvasModeChangedListener;
import com.samsung.spensdk.applistener.SPenTouchListener;

public interface TouchEventHandler {

    void setup(FillHandler fillHandler, TouchEventSource eventSource, SettingViewController settingViewController,
            CanvasController canvasController, ViewAdapter viewAdapter, ScrollHandler scrollHandler,
            HistoryManager historyManager);

    void setExternalTouchListener(View.OnTouchListener listener);

    void setPenTouchListener(SPenTouchListener listener);

    void setHistoryListeners(HistoryUpdateListener historyListener, SCanvasModeChangedListener modeListener);

    PointF getAbsoluteTouchPosition(PointF point);

    boolean setSPenEnabled(boolean enabled);

    boolean isSPenEnabled();

    void setCanvasView(SCanvasView view);

    void setMultiTouchEnabled(boolean enable);

    boolean isMultiTouchEnabled();
}
