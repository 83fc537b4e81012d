/*
 * Keeps a view's height equal to the bottom of the window's visible frame, rechecked on every
 * global layout, so the content shrinks above the soft keyboard and grows back when it hides.
 * assistActivity only creates the instance. The view tree observer then holds the listener, which
 * is never removed.
 */
package com.talbeto.common.utils;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * adjustResize does not work for full-screen windows: this resizes the given view to the area
 * left visible above the soft keyboard.
 */
public class MyAndroidBug5497Workaround {
    private final View content;
    private int usableHeightPrevious;

    public static void assistActivity(View content) {
        new MyAndroidBug5497Workaround(content);
    }

    private MyAndroidBug5497Workaround(View content) {
        this.content = content;
        content.getViewTreeObserver().addOnGlobalLayoutListener(this::possiblyResizeChildOfContent);
    }

    private void possiblyResizeChildOfContent() {
        Rect r = new Rect();
        content.getWindowVisibleDisplayFrame(r);
        int usableHeightNow = r.bottom;
        // usableHeightPrevious starts at 0, so the first positive reading is always applied. After
        // that the height changes only when the bottom moves, for example from 2000 to 1200 when
        // an 800-pixel keyboard opens, which stops the relayout from retriggering itself.
        if (usableHeightNow != usableHeightPrevious && usableHeightNow > 0) {
            ViewGroup.LayoutParams params = content.getLayoutParams();
            params.height = usableHeightNow;
            content.setLayoutParams(params);
            content.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }
}
