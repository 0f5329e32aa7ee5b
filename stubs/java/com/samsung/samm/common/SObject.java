// Stand-in for the SAMM SDK's SObject: a canvas object with a style, a rect and int temp data by key.
package com.samsung.samm.common;

import android.graphics.RectF;

import java.util.HashMap;
import java.util.Map;

public class SObject {

    private int style;
    private RectF rect;
    private final Map<String, Integer> tempData = new HashMap<>();

    public int getStyle() {
        return style;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public RectF getRect() {
        return rect;
    }

    public void setRect(RectF rect) {
        this.rect = rect;
    }

    public void putTempData(String key, int value) {
        tempData.put(key, value);
    }

    public int getTempIntData(String key, int defaultValue) {
        Integer value = tempData.get(key);
        return value != null ? value : defaultValue;
    }
}
