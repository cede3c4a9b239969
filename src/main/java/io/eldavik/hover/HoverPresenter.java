/*
 * HoverView creates its presenter and calls attach at once, so show, hide and the fullscreen
 * switches always act on an attached view.
 */
package io.eldavik.hover;

import android.support.annotation.NonNull;

/**
 * Puts a HoverView into its window and takes it out again, and switches it between fullscreen
 * (touchable) and not.
 */
public interface HoverPresenter {
    void attach(@NonNull HoverView hoverView);

    void show();

    void hide();

    void enterFullscreen();

    void exitFullscreen();
}
