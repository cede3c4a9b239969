/*
 * Builds one floating control panel per process from the control_panel layout and hands it to a
 * HoverView, which adds it through the WindowManager of the application context. The first
 * getInstance call inflates the layout and creates the HoverView, so later show and hide calls
 * only toggle that one view. showControlPanel checks the overlay permission before it reaches the
 * HoverView. ControlPanel only wraps the inflated view for HoverView, and its shown and hidden
 * callbacks do nothing but log.
 */
package tap.unclege.autoclick.autotap.event;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import io.eldavik.hover.HoverContent;
import io.eldavik.hover.HoverView;
import io.eldavik.hover.WindowViewController;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;
import tap.unclege.autoclick.autotap.pickcrafter.R;

/**
 * The control panel floating over the game in its plugin process, one per process. It lets
 * touches through to the game and is shown while a game activity is in front.
 */
public class PluginEventController {
  private static final String TAG = PluginEventController.class.getSimpleName();

  /**
   * Created lazily under the class lock and never cleared here; ProcessStartTest resets it by
   * reflection so that it gets a fresh panel.
   */
  private static PluginEventController instance = null;
  private Context context;
  private HoverView hoverView;

  /**
   * The first caller's application context is kept.
   */
  public synchronized static PluginEventController getInstance(Context context) {
    if (instance == null) {
      instance = new PluginEventController(context.getApplicationContext());
    }
    return instance;
  }

  private PluginEventController(Context context) {
    this.context = context;
    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    // The panel is a window the WindowViewController adds, not a view in any activity's hierarchy,
    // so it stays up across activity changes until it is hidden.
    hoverView = new HoverView(context, new WindowViewController(windowManager));
    // Inflated with a null parent, so layout attributes on the layout's root are ignored until
    // HoverView gives the view its window parameters.
    hoverView.setContent(new ControlPanel(LayoutInflater.from(context).inflate(R.layout.control_panel, null)));
  }

  /**
   * An overlay over another app's window needs the user's permission; without it nothing shows.
   */
  public void showControlPanel() {
    // Settings.canDrawOverlays exists only from API 23, so below that the check is skipped and
    // show is always attempted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
      AppLog.warn(TAG, "showControlPanel but overlay not permitted");
      return;
    }
    hoverView.show();
  }

  public void hideControlPanel() {
    hoverView.hide();
  }

  /**
   * Adapts the inflated view to HoverContent; isFullscreen always returns false.
   */
  private static class ControlPanel implements HoverContent {
    private View view;

    ControlPanel(View view) {
      this.view = view;
    }

    @Override
    public View getView() {
      return view;
    }

    @Override
    public boolean isFullscreen() {
      return false;
    }

    @Override
    public void onHidden() {
      AppLog.debug(TAG, "control panel hidden");
    }

    @Override
    public void onShown() {
      AppLog.debug(TAG, "control panel shown");
    }
  }
}
