/*
 * A RelativeLayout whose key listener sees each key event dispatched to it before the layout's
 * normal dispatch. setOnKeyListener stores the listener in its own field. dispatchKeyEvent
 * consumes the event when the listener returns true and otherwise passes it on to the usual
 * dispatch, which reaches focused children.
 */
package tap.unclege.autoclick.autotap.process;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

public class WindowRoot extends RelativeLayout {
  private OnKeyListener keyListener;

  public WindowRoot(Context context) {
    super(context);
  }

  public WindowRoot(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public WindowRoot(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public WindowRoot(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    if (keyListener != null) {
      if (keyListener.onKey(this, event.getKeyCode(), event)) {
        return true;
      }
    }
    return super.dispatchKeyEvent(event);
  }

  @Override
  public void setOnKeyListener(OnKeyListener listener) {
    keyListener = listener;
  }
}
