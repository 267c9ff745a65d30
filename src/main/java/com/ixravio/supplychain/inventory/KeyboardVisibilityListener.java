package com.ixravio.supplychain.inventory;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells when the soft keyboard shows or hides, from the height of the window's visible frame.
 */
public class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface Callback {
        void onVisibilityChanged(boolean visible);
    }

    public final View rootView;
    public final Callback callback;
    public boolean visible;

    public KeyboardVisibilityListener(View rootView, Callback callback) {
        this.rootView = rootView;
        this.callback = callback;
    }

    @Override
    public void onGlobalLayout() {
        Rect visibleFrame = new Rect();
        rootView.getWindowVisibleDisplayFrame(visibleFrame);
        int screenHeight = rootView.getRootView().getHeight();
        // a keyboard takes more than a sixth of the screen
        boolean keyboardVisible = screenHeight - visibleFrame.bottom > screenHeight / 6;
        if (keyboardVisible != visible) {
            visible = keyboardVisible;
            callback.onVisibilityChanged(keyboardVisible);
        }
    }
}
