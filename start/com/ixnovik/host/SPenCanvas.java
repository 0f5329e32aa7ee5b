/*
 * The S Pen / SAMM SDK's part in the start, the canvas that loads VideoObjectCodec and
 * TouchEventManager: it encodes and reads back video objects, and it is every engine part and app
 * listener handed to the touch manager, printing each call it gets.
 */
package com.ixnovik.host;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.samsung.samm.common.SObjectVideo;
import com.samsung.samm.lib.video.VideoObjectCodec;
import com.samsung.spen.engine.canvas.CanvasController;
import com.samsung.spen.engine.fill.FillHandler;
import com.samsung.spen.engine.history.HistoryManager;
import com.samsung.spen.engine.scroll.ScrollHandler;
import com.samsung.spen.engine.view.ViewAdapter;
import com.samsung.spen.touch.SettingViewController;
import com.samsung.spen.touch.TouchEventManager;
import com.samsung.spen.touch.TouchEventSource;
import com.samsung.spensdk.SCanvasView;
import com.samsung.spensdk.applistener.HistoryUpdateListener;
import com.samsung.spensdk.applistener.SCanvasModeChangedListener;
import com.samsung.spensdk.applistener.SPenTouchListener;

import java.util.Arrays;

/**
 * Commands reach it through video() and touch(), and every engine or listener callback prints one
 * "spen:" line, so the output shows how TouchEventManager routed each event.
 */
final class SPenCanvas implements FillHandler, TouchEventSource, SettingViewController, CanvasController, ViewAdapter,
		ScrollHandler, HistoryManager, SPenTouchListener, HistoryUpdateListener, SCanvasModeChangedListener {
	/**
	 * Temp-data key for the object id; the codec refuses to encode an object without it.
	 */
	private static final String ID_KEY = "SAMM___LIBRARY___CONTENT___ID___KEY";
	/**
	 * Position in this array is the MotionEvent action code: down 0, up 1, move 2.
	 */
	private static final String[] ACTIONS = { "down", "up", "move" };
	/**
	 * Position is the tool type: finger 1, stylus 2, eraser 4; an unknown name gives -1.
	 */
	private static final String[] TOOLS = { "", "finger", "pen", "", "eraser" };

	private final SCanvasView view;
	/** The canvas mode the engine reports: 14 is filling, finger scrolling is on in the others. */
	int mode;

	/**
	 * Fills every manager slot with this object, as the touch test does, and also turns
	 * setSPenEnabled on.
	 */
	SPenCanvas(Context context) {
		view = new SCanvasView(context);
		TouchEventManager manager = new TouchEventManager(context);
		manager.setup(this, this, this, this, this, this, this);
		manager.setCanvasView(view);
		manager.setSPenEnabled(true);
		manager.setPenTouchListener(this);
		manager.setHistoryListeners(this, this);
	}

	/** video STYLE|PATH_OR_URL|ID: encodes the object and reads it back into a new one. */
	void video(String argument) {
		String[] args = argument.split("\\|", -1);
		String text = args[1].isEmpty() ? null : args[1];
		SObjectVideo video = new SObjectVideo();
		video.setStyle(Integer.parseInt(args[0]));
		video.setRect(new RectF(0, 0, 320, 180));
		if (video.getStyle() == 0 && text != null)
			DeviceMedia.describe(text);
		video.setVideoPath(video.getStyle() == 0 ? text : null);
		video.setVideoURL(video.getStyle() == 1 ? text : null);
		video.putTempData(ID_KEY, Integer.parseInt(args[2]));
		// Round trip: encode, decode into a blank object, and print the byte count, bytes read and
		// the decoded style, target and id; equal counts show a full read.
		byte[] bytes = new VideoObjectCodec(null, video).toBytes(null, 0, 0);
		// The codec returns null when it refuses the object, and nothing is decoded then.
		if (bytes == null) {
			System.out.println("video: toBytes refused");
			return;
		}
		SObjectVideo back = new SObjectVideo();
		int read = new VideoObjectCodec(null, back).readFrom(bytes, 0);
		System.out.println("video: " + bytes.length + " bytes, " + read + " read: style " + back.getStyle() + " "
				+ (back.getStyle() == 0 ? back.getVideoPath() : back.getVideoURL()) + " id " + back.getTempIntData(ID_KEY, -1));
	}

	/** touch ACTION TOOL X Y [side]: a one-pointer event on the canvas view. */
	void touch(String argument) {
		// Arguments are action, tool, x, y and an optional "side"; "move pen 10 20 side" gives a
		// move with the stylus tool and the primary stylus button held.
		String[] args = argument.split(" ");
		MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
		pointer.toolType = Arrays.asList(TOOLS).indexOf(args[1]);
		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		coords.x = Float.parseFloat(args[2]);
		coords.y = Float.parseFloat(args[3]);
		int buttons = args.length > 4 && args[4].equals("side") ? MotionEvent.BUTTON_STYLUS_PRIMARY : 0;
		// Down time and event time both come from the uptime clock at the moment of the command.
		long now = SystemClock.uptimeMillis();
		// Dispatched through the view, so it reaches the listener the manager installed through
		// onSetOnTouchListener.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, Arrays.asList(ACTIONS).indexOf(args[0]), 1,
				new MotionEvent.PointerProperties[] { pointer }, new MotionEvent.PointerCoords[] { coords }, 0, buttons, 1, 1, 0, 0, 0, 0));
	}

	/**
	 * Returns false, so the touch callbacks report the event unconsumed and leave the result to
	 * the manager.
	 */
	private static boolean print(String call) {
		System.out.println("spen: " + call);
		return false;
	}

	/**
	 * Only fillAt returns true, reporting the fill as done.
	 */
	@Override public boolean fillAt(MotionEvent e) { print("fillAt " + e.getX() + " " + e.getY()); return true; }
	@Override public boolean isPinned() { return false; }
	@Override public boolean isShown() { return false; }
	@Override public void close() { print("close"); }
	@Override public int getMode() { return mode; }
	@Override public boolean isScrollEnabled() { return mode != 14; }
	@Override public boolean isFingerScrollEnabled() { return mode != 14; }
	@Override public boolean isBusy() { return false; }
	@Override public void scrollBy(float dx, float dy, boolean animate) { print("scrollBy " + dx + " " + dy); }
	/**
	 * Forwards the manager's listener to the real view; this is the path that touch() events take
	 * into the manager.
	 */
	@Override public void onSetOnTouchListener(View.OnTouchListener listener) { view.setOnTouchListener(listener); }
	@Override public PointF onGetAbsoluteTouchPosition(float x, float y) { return new PointF(x, y); }
	@Override public void onSetEnableMultiTouch(boolean enable) { print("onSetEnableMultiTouch " + enable); }
	@Override public boolean onIsEnableMultiTouch() { return false; }
	@Override public void onScrollStart() { print("onScrollStart"); }
	/**
	 * Never a pending change, so the first-down history path is not taken here.
	 */
	@Override public boolean hasPendingChange() { return false; }
	@Override public void applyPendingChange() { print("applyPendingChange"); }
	@Override public boolean onTouchFinger(View v, MotionEvent e) { return print("onTouchFinger"); }
	@Override public boolean onTouchPen(View v, MotionEvent e) { return print("onTouchPen"); }
	@Override public boolean onTouchPenEraser(View v, MotionEvent e) { return print("onTouchPenEraser"); }
	@Override public void onTouchButtonDown(View v, MotionEvent e) { print("onTouchButtonDown"); }
	@Override public void onTouchButtonUp(View v, MotionEvent e) { print("onTouchButtonUp"); }
	@Override public void onHistoryChanged(boolean undoable, boolean redoable) { print("onHistoryChanged " + undoable + " " + redoable); }
	@Override public void onModeChanged(int mode) { print("onModeChanged " + mode); }
}
