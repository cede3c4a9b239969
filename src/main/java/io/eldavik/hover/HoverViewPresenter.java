/*
 * Adds a HoverView to and removes it from its window, and sets its touchability from its
 * fullscreen state. attach must be called first, because every other method dereferences the
 * stored view. All state lives on the HoverView's isAddedToWindow and isFullscreen fields. Because
 * of this, show and hide do nothing when repeated, and a fullscreen change made while hidden is
 * only recorded, then applied on the next show.
 */
package io.eldavik.hover;

import android.support.annotation.NonNull;
import android.view.ViewGroup;

abstract class HoverViewPresenter implements HoverPresenter {
    private HoverView hoverView;

    HoverViewPresenter() {
    }

    @Override // io.eldavik.hover.HoverPresenter
    public void attach(@NonNull HoverView hoverView) {
        this.hoverView = hoverView;
    }

    @Override // io.eldavik.hover.HoverPresenter
    public void show() {
        if (!this.hoverView.isAddedToWindow) {
            this.hoverView.windowViewController.addView(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false, this.hoverView);
            this.hoverView.isAddedToWindow = true;
            // This applies any fullscreen change that enterFullscreen or exitFullscreen recorded
            // while the view was hidden.
            if (this.hoverView.isFullscreen) {
                this.hoverView.makeTouchableInWindow();
            } else {
                this.hoverView.makeUntouchableInWindow();
            }
        }
    }

    @Override // io.eldavik.hover.HoverPresenter
    public void hide() {
        if (this.hoverView.isAddedToWindow) {
            this.hoverView.windowViewController.removeView(this.hoverView);
            this.hoverView.isAddedToWindow = false;
        }
    }

    @Override // io.eldavik.hover.HoverPresenter
    public void enterFullscreen() {
        this.hoverView.isFullscreen = true;
        // When hidden, only the flag changes; show makes the view touchable later.
        if (this.hoverView.isAddedToWindow) {
            this.hoverView.windowViewController.makeTouchable(this.hoverView);
        }
    }

    @Override // io.eldavik.hover.HoverPresenter
    public void exitFullscreen() {
        this.hoverView.isFullscreen = false;
        if (this.hoverView.isAddedToWindow) {
            this.hoverView.windowViewController.makeUntouchable(this.hoverView);
        }
    }
}
