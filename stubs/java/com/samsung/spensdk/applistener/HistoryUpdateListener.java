// Stand-in for the S Pen SDK's HistoryUpdateListener, an app listener told of history changes.
package com.samsung.spensdk.applistener;

public interface HistoryUpdateListener {

    void onHistoryChanged(boolean undoable, boolean redoable);
}
