// Stand-in for the S Pen SDK engine's ScrollHandler: told when a finger scroll starts.
package com.samsung.spen.engine.scroll;

public interface ScrollHandler {

    void onScrollStart();
}
