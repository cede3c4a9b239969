/*
 * Lazily created singleton that keeps the set of installed shortcut names, loaded from shared
 * preferences at construction, and owns a background handler thread. It recognizes shortcut
 * install, create and uninstall broadcasts after BroadcastRedirect maps cloned actions back to
 * their normal form. It also renders app icons into bitmaps inside a decorated layout.
 */
package tap.unclege.autoclick.autotap.core.pkg;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.HashSet;
import java.util.Set;

import tap.unclege.autoclick.autotap.core.R;

public class ShortcutHelper {
    /**
     * Set by the first getInstance call; contexts passed to later calls are ignored.
     */
    private static ShortcutHelper instance;
    private Context context;
    /**
     * Bound to the looper of a "shortcut_utils" thread that the constructor starts.
     */
    private final Handler handler;
    private Set<String> installedShortcuts;
    private SharedPreferences prefs;
    private static final String TAG = ShortcutHelper.class.getSimpleName();
    private static final String PREFS_NAME = "shortcut_prefs";
    private static final String PREFS_SHORTCUT_KEY = "installed_shortcuts";

    private ShortcutHelper(Context context) {
        this.context = context;
        // Changes written by other processes are reloaded.
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
        this.installedShortcuts = new HashSet();
        HandlerThread handlerThread = new HandlerThread("shortcut_utils");
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
        // Has to run after prefs and installedShortcuts are assigned, because it reads the first
        // and fills the second.
        loadInstalledShortcuts();
    }

    public static ShortcutHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ShortcutHelper(context);
        }
        return instance;
    }

    public static boolean isShortcutIntent(Intent intent) {
        // The raw action goes through BroadcastRedirect.fromCloneAction first, so a redirected
        // clone action is matched the same way as the plain launcher or intent action.
        String action = BroadcastRedirect.fromCloneAction(intent.getAction());
        return "com.android.launcher.action.INSTALL_SHORTCUT".equals(action) || "android.intent.action.CREATE_SHORTCUT".equals(action) || "com.android.launcher.action.UNINSTALL_SHORTCUT".equals(action);
    }

    // Renders the drawable inside the decorated icon layout; falls back to the plain drawable
    public Bitmap createDecoratedIcon(Drawable drawable) {
        Bitmap bitmap;
        try {
            View view = LayoutInflater.from(this.context).inflate(R.layout.decorated_chooser_icon, null, false);
            // 48dp becomes 144px at density 3.0.
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48.0f, this.context.getResources().getDisplayMetrics());
            view.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
            ((ImageView) view.findViewById(R.id.app_icon)).setImageDrawable(drawable);
            // UNSPECIFIED lets the layout pick its own size.
            int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(measureSpec, measureSpec);
            // The bitmap takes the layout's measured width and height, and the view is laid out at
            // that same size before drawing, so the whole view fits the canvas.
            Bitmap viewBitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(viewBitmap);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            view.draw(canvas);
            bitmap = viewBitmap;
        } catch (Exception e) {
            AppLog.error(TAG, "createDecoratedIcon with exception %s", e, e);
            // Intrinsic sizes are clamped to at least 1, so a drawable that reports no intrinsic
            // size (for example -1) still gives a valid 1x1 bitmap instead of failing in
            // createBitmap.
            bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1), Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }

    private void loadInstalledShortcuts() {
        // A null default means a missing key leaves the set empty. Entries are copied into the
        // helper's own set rather than kept as the returned set.
        Set<String> stringSet = this.prefs.getStringSet(PREFS_SHORTCUT_KEY, null);
        if (null != stringSet) {
            this.installedShortcuts.addAll(stringSet);
        }
    }
}
