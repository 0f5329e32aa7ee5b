// Stand-in for the S Pen SDK engine's HistoryManager: a history change waiting to be applied.
package com.samsung.spen.engine.history;

public interface HistoryManager {

    boolean hasPendingChange();

    void applyPendingChange();
}
