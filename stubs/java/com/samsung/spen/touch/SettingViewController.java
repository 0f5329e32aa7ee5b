// Stand-in for the S Pen SDK's SettingViewController: the pen setting view over the canvas.
package com.samsung.spen.touch;

public interface SettingViewController {

    boolean isPinned();

    boolean isShown();

    void close();
}
