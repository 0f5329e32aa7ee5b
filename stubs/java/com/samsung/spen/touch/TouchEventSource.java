// Stand-in for the S Pen SDK's TouchEventSource, the canvas part that delivers touches; the
// touch manager only takes it in setup.
package com.samsung.spen.touch;

public interface TouchEventSource {
}
