/*
 * Plays the rocket, cloud and launcher animations while a background task measures the memory of
 * killable processes and then kills them. It reports to a listener once both sides are done. The
 * measured byte count is kept in result, where -1 means not yet known. The listener's map of
 * running animations empties as each animation ends. Whichever side finishes last calls stop(),
 * which delivers onFinished and clears the callback. A stop() that comes before both sides are
 * done reports onAborted instead.
 */
package tap.unclege.autoclick.autotap.process;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import tap.unclege.autoclick.autotap.pickcrafter.R;

class RocketAnimator {
  private static final String TAG = RocketAnimator.class.getSimpleName();
  /**
   * Weak references keep neither the context nor the views alive. start() returns silently once
   * either one is gone.
   */
  private WeakReference<Context> contextRef;
  private WeakReference<View> viewRef;
  private AnimationDoneListener callback;
  private AnimationVisibilityListener visibilityListener = new AnimationVisibilityListener(this);
  private long result = -1L;

  RocketAnimator(Context context, View rootView) {
    contextRef = new WeakReference<>(context);
    viewRef = new WeakReference<>(rootView);
  }

  void start(AnimationDoneListener callback) {
    Context context = contextRef.get();
    if (context == null) {
      return;
    }
    View rootView = viewRef.get();
    if (rootView == null) {
      return;
    }

    // Stored before the task starts, so stop() finds a callback whichever side completes first.
    this.callback = callback;
    startAnimations(context, rootView);
    // onPostExecute runs on the main thread, the same thread as the animation callbacks, so both
    // completion checks happen there.
    new MemoryMeasureTask().execute(this);
  }

  // Reports success only when the memory result is known and all animations have ended
  void stop() {
    if (callback != null) {
      if (result >= 0 && visibilityListener.hasNoPendingViews()) {
        callback.onFinished(result);
      } else {
        callback.onAborted();
      }
      callback = null;
    }
    // Clearing the map and resetting result to -1 leaves the animator ready for another start().
    visibilityListener.clearViews();
    if (viewRef != null && viewRef.get() != null) {
      viewRef.get().clearAnimation();
    }
    result = -1L;
  }

  private void startAnimations(Context context, View rootView) {
    View rocket = rootView.findViewById(R.id.rocket);
    View cloud = rootView.findViewById(R.id.cloud);
    View launcher = rootView.findViewById(R.id.launcher);

    // Clears any animation still attached before the new ones begin.
    rocket.clearAnimation();
    cloud.clearAnimation();
    launcher.clearAnimation();

    Animation rocketAnim = AnimationUtils.loadAnimation(context, R.anim.rocket);
    Animation cloudAnim = AnimationUtils.loadAnimation(context, R.anim.cloud);
    Animation launcherAnim = AnimationUtils.loadAnimation(context, R.anim.launcher);

    rocketAnim.setAnimationListener(visibilityListener);
    cloudAnim.setAnimationListener(visibilityListener);
    launcherAnim.setAnimationListener(visibilityListener);
    // Registered before startAnimation, so onAnimationStart can already find each view in the map.
    visibilityListener.registerView(rocketAnim, rocket);
    visibilityListener.registerView(cloudAnim, cloud);
    visibilityListener.registerView(launcherAnim, launcher);

    rocket.startAnimation(rocketAnim);
    cloud.startAnimation(cloudAnim);
    launcher.startAnimation(launcherAnim);
  }

  private static class MemoryMeasureTask extends AsyncTask<RocketAnimator, Void, Long> {
    private RocketAnimator owner;

    @SuppressWarnings("unchecked")
    @Override
    protected Long doInBackground(RocketAnimator... params) {
      return computeFreedMemory(params);
    }

    @Override
    protected void onPostExecute(Long result) {
      deliverResult(result);
    }

    /**
     * Runs on the worker thread. Memory is summed before killAllUserProcesses, so the figure
     * describes the processes about to be killed. If the context is gone the result is 0, which
     * still counts as a known result.
     */
    protected Long computeFreedMemory(RocketAnimator... params) {
      long result = 0L;
      owner = params[0];
      if (owner.contextRef != null && owner.contextRef.get() != null) {
        ProcessManager pm = new ProcessManager(owner.contextRef.get());
        result = pm.getAppMemoryBytes();
        pm.killAllUserProcesses();
      }
      return result;
    }

    protected void deliverResult(Long result) {
      owner.result = result;
      // If animations are still running, the last onAnimationEnd calls stop() instead.
      if (owner.visibilityListener.hasNoPendingViews()) {
        owner.stop();
      }
    }
  }

  private static class AnimationVisibilityListener implements Animation.AnimationListener {
    private RocketAnimator owner;
    private Map<Animation, View> viewMap = new HashMap<>();

    private AnimationVisibilityListener(RocketAnimator owner) {
      this.owner = owner;
    }

    private synchronized void registerView(Animation anim, View targetView) {
      viewMap.put(anim, targetView);
    }

    private synchronized void clearViews() {
      viewMap.clear();
    }

    private synchronized boolean hasNoPendingViews() {
      return viewMap.isEmpty();
    }

    @Override
    public synchronized void onAnimationStart(Animation animation) {
      View targetView = viewMap.get(animation);
      if (targetView != null) {
        targetView.setVisibility(View.VISIBLE);
      }
    }

    @Override
    public synchronized void onAnimationEnd(Animation animation) {
      // Each ending animation hides its view and leaves the map. stop() runs only when this was
      // the last pending animation and the task has already stored its result.
      View targetView = viewMap.remove(animation);
      if (targetView != null) {
        targetView.setVisibility(View.GONE);
      }

      if (viewMap.isEmpty() && owner.result >= 0) {
        owner.stop();
      }
    }

    @Override
    public synchronized void onAnimationRepeat(Animation animation) {
    }
  }

  interface AnimationDoneListener {
    void onFinished(long result);

    void onAborted();
  }
}
