/*
 * Routes touch events on the canvas view through a fixed chain: a setting-view check, an optional
 * external listener, pen-listener callbacks split by input type with side-button edge detection, a
 * pending history change on touch-down, finger scrolling, and tap throttling in fill mode. setup
 * stores the engine dependencies and installs the inner touch listener on the view adapter, so it
 * must run before any touch or multi-touch call. setCanvasView must name the view, since events
 * from any other view are skipped. The listener's own fields carry scroll and side-button state
 * between events, while nextFillTime carries the fill throttle.
 */
package com.samsung.spen.touch;

import android.content.Context;
import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.samsung.spen.engine.canvas.CanvasController;
import com.samsung.spen.engine.fill.FillHandler;
import com.samsung.spen.engine.history.HistoryManager;
import com.samsung.spen.engine.scroll.ScrollHandler;
import com.samsung.spen.engine.view.ViewAdapter;
import com.samsung.spen.lib.input.SPenEvent;
import com.samsung.spen.lib.input.SPenLibrary;
import com.samsung.spensdk.SCanvasView;
import com.samsung.spensdk.applistener.HistoryUpdateListener;
import com.samsung.spensdk.applistener.SCanvasModeChangedListener;
import com.samsung.spensdk.applistener.SPenTouchListener;

public class TouchEventManager implements TouchEventHandler {

    // Dependencies
    private FillHandler fillHandler = null;
    private SettingViewController settingViewController = null;
    private CanvasController canvasController = null;
    private ViewAdapter viewAdapter = null;
    private ScrollHandler scrollHandler = null;
    private HistoryManager historyManager = null;

    // Listeners
    private View.OnTouchListener externalTouchListener = null;
    private SPenTouchListener penTouchListener = null;
    private HistoryUpdateListener historyUpdateListener = null;
    private SCanvasModeChangedListener modeChangedListener = null;

    // State
    private long nextFillTime = 0;
    private boolean spenEnabled = false;
    private SCanvasView canvasView = null;

    /**
     * The context is unused; every dependency arrives through setup.
     */
    public TouchEventManager(Context context) {
    }

    @Override
    public void setup(FillHandler fillHandler, TouchEventSource eventSource,
            SettingViewController settingViewController,
            CanvasController canvasController,
            ViewAdapter viewAdapter,
            ScrollHandler scrollHandler,
            HistoryManager historyManager) {
        this.fillHandler = fillHandler;
        this.settingViewController = settingViewController;
        this.canvasController = canvasController;
        this.viewAdapter = viewAdapter;
        this.scrollHandler = scrollHandler;
        this.historyManager = historyManager;
        // The listener is installed only after all fields are assigned, because onTouch reads
        // them.
        viewAdapter.onSetOnTouchListener(touchListener);
    }

    @Override
    public void setExternalTouchListener(View.OnTouchListener listener) {
        externalTouchListener = listener;
    }

    @Override
    public void setPenTouchListener(SPenTouchListener listener) {
        penTouchListener = listener;
    }

    @Override
    public void setHistoryListeners(HistoryUpdateListener historyListener, SCanvasModeChangedListener modeListener) {
        this.historyUpdateListener = historyListener;
        this.modeChangedListener = modeListener;
    }

    @Override
    public PointF getAbsoluteTouchPosition(PointF point) {
        if (point == null) {
            return null;
        }
        // Conversion is delegated to the view adapter, so setup must have run.
        return viewAdapter.onGetAbsoluteTouchPosition(point.x, point.y);
    }

    @Override
    public boolean setSPenEnabled(boolean enabled) {
        // Only records the flag, which onTouch reads to decide whether to classify each event
        // through SPenLibrary; always returns true.
        spenEnabled = enabled;
        return true;
    }

    @Override
    public boolean isSPenEnabled() {
        return spenEnabled;
    }

    @Override
    public void setCanvasView(SCanvasView view) {
        this.canvasView = view;
    }

    @Override
    public void setMultiTouchEnabled(boolean enable) {
        viewAdapter.onSetEnableMultiTouch(enable);
    }

    @Override
    public boolean isMultiTouchEnabled() {
        return viewAdapter.onIsEnableMultiTouch();
    }

    /**
     * Per-gesture state kept across events: sideButtonDown for button edge detection, and drawing
     * with lastX/lastY for incremental finger scrolling.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        private boolean sideButtonDown = false;
        private boolean drawing = false;
        private float lastX = 0;
        private float lastY = 0;

        @Override
        public boolean onTouch(View v, MotionEvent e) {
            // Until setCanvasView is called, canvasView is null and every event is skipped.
            if (!v.equals(canvasView)) {
                Log.w("TouchEventManager", "Skip");
                return false;
            }

            // A touch while an unpinned setting view is shown only closes it and is consumed;
            // drawing, scrolling and filling never see it.
            if (!settingViewController.isPinned() && settingViewController.isShown()) {
                settingViewController.close();
                Log.w("TouchEventManager", "SettingView is closed by pin-up state");
                return true;
            }

            // Check ext listener
            boolean consumed = false;
            // The external result only seeds consumed; later stages can turn it true but never
            // back to false.
            if (externalTouchListener != null) {
                consumed = externalTouchListener.onTouch(v, e);
            }

            SPenEvent event = null;

            if (spenEnabled) {
                event = SPenLibrary.getEvent(e);
            }

            if (penTouchListener != null) {
                // The event is classified at most once per touch and reused by the scroll check
                // below.
                event = event != null ? event : SPenLibrary.getEvent(e);
                if (event.isFinger()) {
                    if (penTouchListener.onTouchFinger(v, e)) {
                        consumed = true;
                    }
                } else if (event.isPen()) {
                    if (penTouchListener.onTouchPen(v, e)) {
                        consumed = true;
                    }
                } else if (event.isEraserPen()) {
                    if (penTouchListener.onTouchPenEraser(v, e)) {
                        consumed = true;
                    }
                }

                boolean pressed = event.isSideButtonPressed();

                // Comparing with the previous event fires button callbacks only on transitions:
                // three events with the button held give one onTouchButtonDown, and the first
                // event without it gives one onTouchButtonUp. The state is tracked only while a
                // pen listener is set.
                if (!sideButtonDown && pressed) {
                    penTouchListener.onTouchButtonDown(v, e);
                } else if (sideButtonDown && !pressed) {
                    penTouchListener.onTouchButtonUp(v, e);

                }

                sideButtonDown = pressed;
            }

            int action = e.getAction();
            int pointerSize = e.getPointerCount();

            // A pending history change is applied on the next touch-down and that down is
            // consumed, so the touch that triggers it neither scrolls nor fills.
            if (action == MotionEvent.ACTION_DOWN && historyManager.hasPendingChange()) {
                historyManager.applyPendingChange();
                historyUpdateListener.onHistoryChanged(true, true);
                if (modeChangedListener != null) {
                    modeChangedListener.onModeChanged(canvasController.getMode());
                }
                return true;
            }

            int editMode = canvasController.getMode();
            boolean isEnableScroll = canvasController.isScrollEnabled();
            boolean isEnableScrollWithFinger = canvasController.isFingerScrollEnabled();
            boolean isFinger = false;

            // Finger detection needs S Pen classification; with it off, isFinger stays false and
            // only the two scroll flags can enable scrolling.
            if (spenEnabled) {
                // mode 1 never treats a finger as a scroll gesture
                if (editMode != 1) {
                    event = event != null ? event : SPenLibrary.getEvent(e);
                    isFinger = event.isFinger();
                }
            }

            if ((isEnableScroll && isEnableScrollWithFinger) || isFinger) {
                if (pointerSize == 1) {
                    if (action == MotionEvent.ACTION_DOWN) {
                        lastX = e.getX();
                        lastY = e.getY();
                        drawing = true;
                        if (isFinger) {
                            // A finger starts a scroll even when scrolling is disabled; in that
                            // case the event is marked consumed.
                            if (!isEnableScroll) {
                                consumed = true;
                            }
                            scrollHandler.onScrollStart();
                        }

                    } else if (action == MotionEvent.ACTION_MOVE) {
                        float x = e.getX();
                        float y = e.getY();
                        float distanceX = x - lastX;
                        float distanceY = y - lastY;
                        // drawing is false after a multi-pointer event, so the first
                        // single-pointer move only resyncs lastX/lastY instead of jumping by the
                        // gap. Moving from (100, 200) to (110, 190) scrolls by (10, -10).
                        if (drawing) {
                            canvasController.scrollBy(distanceX, distanceY, false);
                        } else {
                            drawing = true;
                        }
                        lastX = x;
                        lastY = y;
                    } else if (action == MotionEvent.ACTION_UP) {
                        Log.i("TouchEventManager", "TOUCH_DEBUG SingleTouch - UP");
                        if (drawing) {
                            canvasController.scrollBy(0, 0, false);
                        } else {
                            Log.i("TouchEventManager", "TOUCH_DEBUG SingleTouch - Passing Message");
                        }
                    }
                } else {
                    // Two or more pointers cancel the scroll gesture without scrolling.
                    drawing = false;
                }
            }

            // mode 14 is the filling mode
            if (editMode == 14 && !canvasController.isBusy() && (!isEnableScroll || !isEnableScrollWithFinger)
                    && !isFinger) {

                // In fill mode with an idle canvas, finger scrolling not fully enabled and a
                // non-finger touch, every event is consumed and only a touch-down can fill.
                if (action == MotionEvent.ACTION_DOWN) {
                    // A touch-down at event time 5000 whose fill takes 300 ms sets nextFillTime to
                    // 5300, so a touch-down at 5200 is swallowed.
                    if (e.getEventTime() < nextFillTime) {
                        Log.w("TouchEventManager", "Event consuming for filling!");
                        return true;
                    }

                    long startTime = System.currentTimeMillis();
                    // A failed fill leaves nextFillTime unchanged, so the next touch-down is not
                    // throttled.
                    if (!fillHandler.fillAt(e)) {
                        Log.e("TouchEventManager", "Invalid filling position!");
                    } else {
                        long fillingTime = System.currentTimeMillis() - startTime;
                        nextFillTime = e.getEventTime() + fillingTime;
                    }
                    consumed = true;
                } else {
                    Log.w("TouchEventManager", "Event consuming on filling mode!");
                    consumed = true;
                }
            }

            return consumed;
        }
    };

}
