/*
 * Drives TouchEventManager with one-pointer events and checks, through a log of strings, which
 * collaborators it calls and in what order. setUp hands this object to setup and the listener
 * setters. The manager registers its touch listener back through onSetOnTouchListener, and touch()
 * feeds events straight into that listener. Fields such as mode, scroll, pinned, shown and pending
 * are the state each test sets before touching. expect() compares and clears the log, so each step
 * is checked on its own.
 */
package com.samsung.spen.touch;

import static android.view.MotionEvent.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.view.MotionEvent;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The test is every part handed to the manager; each call is recorded in {@link #calls}. */
@RunWith(RobolectricTestRunner.class)
public class TouchEventManagerTest implements FillHandler, TouchEventSource, SettingViewController, CanvasController,
        ViewAdapter, ScrollHandler, HistoryManager, SPenTouchListener, HistoryUpdateListener, SCanvasModeChangedListener {

    private final List<String> calls = new ArrayList<>();
    private int mode;
    private boolean scroll, pinned, shown, pending;
    private View.OnTouchListener listener;
    private SCanvasView view;

    @Before
    public void setUp() {
        TouchEventManager manager = new TouchEventManager(RuntimeEnvironment.getApplication());
        manager.setup(this, this, this, this, this, this, this);
        // The view is kept so events are dispatched against the same view the manager was given.
        manager.setCanvasView(view = new SCanvasView(RuntimeEnvironment.getApplication()));
        manager.setPenTouchListener(this);
        manager.setHistoryListeners(this, this);
    }

    /**
     * Only the event time varies here; the down time is always 0, and a single pointer carries the
     * tool type.
     */
    private boolean touch(int action, float x, float y, int tool, int buttons, long time) {
        PointerProperties p = new PointerProperties();
        p.toolType = tool;
        PointerCoords c = new PointerCoords();
        c.x = x;
        c.y = y;
        // After the coords come meta state 0, the button state, x and y precision 1, then device
        // id, edge flags, source and flags, all 0.
        return listener.onTouch(view, obtain(0, time, action, 1, new PointerProperties[] { p },
                new PointerCoords[] { c }, 0, buttons, 1, 1, 0, 0, 0, 0));
    }

    private boolean touch(int action, int tool, int buttons) {
        return touch(action, 0, 0, tool, buttons, 0);
    }

    /**
     * Compares the whole ordered log, then clears it so the next expect sees only later calls.
     */
    private void expect(String... expected) {
        assertEquals(Arrays.asList(expected), calls);
        calls.clear();
    }

    @Test
    public void routesToolsAndSideButtonChanges() {
        touch(ACTION_DOWN, TOOL_TYPE_FINGER, 0);
        touch(ACTION_MOVE, TOOL_TYPE_STYLUS, BUTTON_STYLUS_PRIMARY);
        touch(ACTION_MOVE, TOOL_TYPE_STYLUS, BUTTON_STYLUS_PRIMARY);
        touch(ACTION_MOVE, TOOL_TYPE_ERASER, 0);
        touch(ACTION_UP, TOOL_TYPE_ERASER, 0);
        // The finger down goes to onTouchFinger. The first stylus move with the side button
        // reports pen, then buttonDown. The second, with the button still held, reports only pen,
        // so only a change of button state is reported. The eraser move without buttons reports
        // eraser, then buttonUp.
        expect("finger", "pen", "buttonDown", "pen", "eraser", "buttonUp", "eraser");
    }

    @Test
    public void unpinnedSettingViewClosesAndConsumes() {
        shown = true;
        // With an unpinned setting view shown, the down only closes it and is consumed; no pen
        // call is made.
        assertTrue(touch(ACTION_DOWN, TOOL_TYPE_STYLUS, 0));
        expect("close");
        shown = pinned = true;
        // Pinned, the view stays and the event passes on to the pen listener, whose false becomes
        // the result.
        assertFalse(touch(ACTION_DOWN, TOOL_TYPE_STYLUS, 0));
        expect("pen");
    }

    @Test
    public void pendingHistoryAppliedOnFirstDown() {
        pending = true;
        mode = 3;
        // The first down with a pending change applies it, reports history (true, true) and the
        // current mode, and returns true even though the pen listener returned false.
        assertTrue(touch(ACTION_DOWN, TOOL_TYPE_STYLUS, 0));
        expect("pen", "apply", "history true true", "mode 3");
        // applyPendingChange cleared pending, so this down is plain pen handling and returns
        // false.
        assertFalse(touch(ACTION_DOWN, TOOL_TYPE_STYLUS, 0));
        expect("pen");
    }

    @Test
    public void fingerScrollsByItsDistance() {
        scroll = true;
        touch(ACTION_DOWN, 100, 200, TOOL_TYPE_FINGER, 0, 0);
        touch(ACTION_MOVE, 130, 180, TOOL_TYPE_FINGER, 0, 0);
        // Moving from (100,200) to (130,180) scrolls by (30,-20): the new position minus the
        // previous one.
        expect("finger", "finger", "scroll 30.0 -20.0");
    }

    @Test
    public void fillModeDropsDownsBeforePreviousFillTimeHasPassed() {
        mode = 14;
        assertTrue(touch(ACTION_DOWN, 5, 5, TOOL_TYPE_STYLUS, 0, 1000));
        assertTrue(touch(ACTION_DOWN, 5, 5, TOOL_TYPE_STYLUS, 0, 1100));
        assertTrue(touch(ACTION_DOWN, 5, 5, TOOL_TYPE_STYLUS, 0, 5000));
        // The down at 1000 fills. The one at 1100 comes 100 ms later, inside the 150 ms or more
        // the first fill took, so it reaches only pen. The down at 5000 fills again. All three are
        // consumed.
        expect("pen", "fill", "pen", "pen", "fill");
    }

    /**
     * Logs and takes at least 150 ms, longer than the 100 ms gap between the first two downs in
     * the fill test.
     */
    @Override public boolean fillAt(MotionEvent e) {
        calls.add("fill");
        try {
            Thread.sleep(150); // the manager times the fill with the real clock
        } catch (InterruptedException ex) {
            // An interruption fails the test rather than shortening the fill and changing the
            // timing.
            throw new AssertionError(ex);
        }
        return true;
    }
    @Override public boolean isPinned() { return pinned; }
    @Override public boolean isShown() { return shown; }
    /**
     * Closing also hides the view, so a later down in the same step is not closed again.
     */
    @Override public void close() { calls.add("close"); shown = false; }
    @Override public int getMode() { return mode; }
    @Override public boolean isScrollEnabled() { return scroll; }
    /**
     * Both scroll switches follow one flag, set only in the finger-scroll test.
     */
    @Override public boolean isFingerScrollEnabled() { return scroll; }
    @Override public boolean isBusy() { return false; }
    @Override public void scrollBy(float dx, float dy, boolean animate) { calls.add("scroll " + dx + " " + dy); }
    /**
     * Captures the listener the manager installs; touch() calls it directly.
     */
    @Override public void onSetOnTouchListener(View.OnTouchListener l) { listener = l; }
    /**
     * Identity mapping, so scroll distances equal the raw coordinate differences.
     */
    @Override public PointF onGetAbsoluteTouchPosition(float x, float y) { return new PointF(x, y); }
    @Override public void onSetEnableMultiTouch(boolean enable) { }
    @Override public boolean onIsEnableMultiTouch() { return false; }
    @Override public void onScrollStart() { calls.add("scrollStart"); }
    @Override public boolean hasPendingChange() { return pending; }
    /**
     * Clears pending so only the first down applies it.
     */
    @Override public void applyPendingChange() { calls.add("apply"); pending = false; }
    /**
     * Every touch callback returns false, so a true from the listener comes from the manager
     * itself.
     */
    @Override public boolean onTouchFinger(View v, MotionEvent e) { calls.add("finger"); return false; }
    @Override public boolean onTouchPen(View v, MotionEvent e) { calls.add("pen"); return false; }
    @Override public boolean onTouchPenEraser(View v, MotionEvent e) { calls.add("eraser"); return false; }
    @Override public void onTouchButtonDown(View v, MotionEvent e) { calls.add("buttonDown"); }
    @Override public void onTouchButtonUp(View v, MotionEvent e) { calls.add("buttonUp"); }
    @Override public void onHistoryChanged(boolean undo, boolean redo) { calls.add("history " + undo + " " + redo); }
    @Override public void onModeChanged(int m) { calls.add("mode " + m); }
}
