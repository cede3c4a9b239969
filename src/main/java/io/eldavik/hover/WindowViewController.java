/*
 * Each view gets its own window, and that window's flags always include FLAG_NOT_FOCUSABLE.
 * Touchability is the only thing changed later: the flags on the LayoutParams the view already
 * holds are rewritten, and the window manager is asked to update the layout. addView must come
 * before makeTouchable or makeUntouchable, because those read the view's existing window layout
 * params.
 */
package io.eldavik.hover;

import android.graphics.PixelFormat;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

/**
 * Adds views to the screen as overlay windows and changes whether they take touches. An untouchable
 * window lets touches through to the app below.
 */
public class WindowViewController {
    private final WindowManager windowManager;

    public WindowViewController(WindowManager windowManager) {
        this.windowManager = windowManager;
    }

    public void addView(int width, int height, boolean touchable, View view) {
        // From API 26 (O), app overlays must use TYPE_APPLICATION_OVERLAY; older versions use
        // TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // TRANSLUCENT lets the screen below show through where the view draws nothing.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height, type,
                touchFlags(touchable), PixelFormat.TRANSLUCENT);
        windowManager.addView(view, params);
    }

    public void removeView(View view) {
        windowManager.removeView(view);
    }

    public void makeTouchable(View view) {
        setTouchable(view, true);
    }

    public void makeUntouchable(View view) {
        setTouchable(view, false);
    }

    private void setTouchable(View view, boolean touchable) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        // Assigning the flags replaces all of them, not just the touch bit, and touchFlags builds
        // the full set, so FLAG_NOT_FOCUSABLE is kept.
        params.flags = touchFlags(touchable);
        windowManager.updateViewLayout(view, params);
    }

    private int touchFlags(boolean touchable) {
        // Never focusable, so keys keep going to the app below.
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        if (!touchable) {
            // Example: touchable=false gives FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCHABLE, and true
            // gives FLAG_NOT_FOCUSABLE alone.
            flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }
        return flags;
    }
}
