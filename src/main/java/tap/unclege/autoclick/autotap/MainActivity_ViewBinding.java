/*
 * Binds MainActivity's views to its fields and click handlers through Butterknife helpers, and
 * undoes that binding on unbind. The constructor looks up one text field and four clickable views
 * in the given source view. It keeps each clickable view so unbind can later detach its listener,
 * which means unbind relies on the views stored by the constructor.
 */
package tap.unclege.autoclick.autotap;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tap.unclege.autoclick.autotap.pickcrafter.R;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  private View accountView;

  private View createEventView;

  private View mainButtonView;

  private View speedupView;

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // The findRequired helpers throw if the id is absent from the layout, so every id used here
    // must exist in the bound layout; the quoted text only names the member in that error.
    target.mPromptStart = Utils.findRequiredViewAsType(source, R.id.promptStart, "field 'mPromptStart'", TextView.class);
    view = Utils.findRequiredView(source, R.id.action_account, "method 'navigateToAccount'");
    accountView = view;
    // DebouncingOnClickListener ignores further clicks until the main loop re-enables it after
    // this one, so a rapid double tap reaches the activity once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.navigateToAccount();
      }
    });
    view = Utils.findRequiredView(source, R.id.action_create_event, "method 'navigateToCreateEvent'");
    createEventView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.navigateToCreateEvent();
      }
    });
    view = Utils.findRequiredView(source, R.id.main_button, "method 'startGame'");
    mainButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.startGame();
      }
    });
    view = Utils.findRequiredView(source, R.id.speedup_button, "method 'speedup'");
    speedupView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.speedup();
      }
    });
  }

  @Override
  public void unbind() {
    // Only the field and the click listeners are cleared; the target reference itself stays in
    // this binding.
    final MainActivity target = this.target;
    target.mPromptStart = null;
    accountView.setOnClickListener(null);
    accountView = null;
    createEventView.setOnClickListener(null);
    createEventView = null;
    mainButtonView.setOnClickListener(null);
    mainButtonView = null;
    speedupView.setOnClickListener(null);
    speedupView = null;
  }
}
