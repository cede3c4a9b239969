/*
 * The package-visible fields and the makeTouchable/makeUntouchable methods can be reached from
 * this package, where the presenter also lives. show and hide read isAddedToWindow before calling
 * the presenter, which lets the content hear of a change in window state.
 */
package io.eldavik.hover;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;

/**
 * Floating view over other apps, holding one HoverContent. Its presenter adds it to the window
 * with the controller and removes it; fullscreen content takes touches, other content lets them
 * through.
 */
public class HoverView extends FrameLayout {
    final WindowViewController windowViewController;
    boolean isAddedToWindow;
    boolean isFullscreen;
    private final HoverPresenter presenter;
    private HoverContent content;

    public HoverView(@NonNull Context context, @NonNull WindowViewController windowViewController) {
        super(context);
        this.windowViewController = windowViewController;
        // attach runs in the constructor, so every later presenter call already knows this view.
        presenter = new HoverViewPresenter() {
        };
        presenter.attach(this);
    }

    public void setContent(@NonNull HoverContent content) {
        // The previous content's view is removed first, so only one content view is ever a child.
        // The fullscreen switch follows each new content, so replacing fullscreen content with
        // other content calls exitFullscreen again.
        if (this.content != null) {
            removeView(this.content.getView());
        }
        this.content = content;
        addView(content.getView());
        if (content.isFullscreen()) {
            presenter.enterFullscreen();
        } else {
            presenter.exitFullscreen();
        }
    }

    /**
     * The content hears onShown only when the view was not in the window yet.
     */
    public void show() {
        boolean wasAdded = isAddedToWindow;
        presenter.show();
        if (!wasAdded && content != null) {
            content.onShown();
        }
    }

    /**
     * The content hears onHidden only when the view was in the window before the presenter hid it.
     * With no content set, nothing is told.
     */
    public void hide() {
        boolean wasAdded = isAddedToWindow;
        presenter.hide();
        if (wasAdded && content != null) {
            content.onHidden();
        }
    }

    /**
     * Both forward to the controller, which rewrites the flags on the view's own window layout
     * params, so the view must already have been added to the window.
     */
    void makeTouchableInWindow() {
        windowViewController.makeTouchable(this);
    }

    void makeUntouchableInWindow() {
        windowViewController.makeUntouchable(this);
    }
}
