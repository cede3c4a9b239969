package io.eldavik.hover;

import android.support.annotation.NonNull;
import android.view.View;

/**
 * Contract for displayable content: a non-null view, a fullscreen flag, and visibility callbacks.
 */
public interface HoverContent {
    @NonNull
    View getView();

    boolean isFullscreen();

    void onHidden();

    void onShown();
}
