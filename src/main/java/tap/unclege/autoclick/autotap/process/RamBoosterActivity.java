/*
 * Shows a full-screen rocket animation while background apps are measured and killed, then reveals
 * the device's available memory. onResume waits 50 ms and starts RocketAnimator. When the animator
 * reports onFinished, updateRunnable runs 50 ms later on the same Handler. It reads
 * ActivityManager memory info, fills the result texts and fades in the content, completion and ad
 * views. The close and completion buttons, the ad outcome and onPause all end through the
 * overridden finish. onDestroy cancels pending Handler work and stops the animator.
 */
package tap.unclege.autoclick.autotap.process;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import java.util.Locale;

import tap.unclege.autoclick.autotap.ads.AdManager2;
import tap.unclege.autoclick.autotap.pickcrafter.R;

public class RamBoosterActivity extends Activity {
    private static final String TAG = RamBoosterActivity.class.getSimpleName();
    /**
     * Created in onCreate on the main thread, so both the delayed start and updateRunnable run on
     * the UI thread.
     */
    private Handler handler;
    private RocketAnimator rocketAnimator;
    private View contentView;
    private View completeView;
    private View seeAdView;

    public static void start(Context context) {
        context.startActivity(createIntent(context));
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start this screen, and
     * EXCLUDE_FROM_RECENTS keeps its task out of the recents list.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, RamBoosterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        return intent;
    }

    @SuppressWarnings("SameParameterValue")
    private void applyImmersiveFlags(Activity activity, int extraFlags) {
        // Before Lollipop the window uses translucent status and navigation bars. From Lollipop
        // the translucent flags are cleared and the window draws its own bar backgrounds, made
        // transparent. In both cases FLAG_LAYOUT_NO_LIMITS lets content extend under the bars,
        // which is why onCreate pads the content container.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = activity.getWindow();
            int flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | extraFlags;
            window.setFlags(flags, flags);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                window.setStatusBarColor(Color.TRANSPARENT);
                window.setNavigationBarColor(Color.TRANSPARENT);
            }
        }
    }

    private int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name and falls back to 0 when
        // that resource is absent.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private int getNavigationBarHeight(Context context) {
        // A device with a permanent menu key is treated as having no on-screen navigation bar, so
        // it gets 0.
        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0 && !hasMenuKey) {
            return context.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    private void showAdThenFinish(){
        // Show an ad, then close the window whatever the ad's outcome

        AdManager2.INSTANCE.showInterstitialWhenReady(this, new AdManager2.InterstitialAdListener() {
            // Finishing on load as well closes the activity as soon as onAdLoaded is reported, not
            // only after the ad is dismissed.
            @Override public void onAdLoaded() {
                finish();
            }

            @Override public void onAdFailedToLoad() {
                finish();
            }

            @Override public void onAdClosed() {
                finish();
            }
        });


    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Replaces the opening transition with a fade; the same pair is applied again in finish
        // for closing.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        applyImmersiveFlags(this, 0);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ram_booster);

        contentView = findViewById(R.id.content);
        completeView = findViewById(R.id.completeSP);
        seeAdView = findViewById(R.id.seeADto);

        completeView.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View view){
                finish();
            }
        });

        seeAdView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                showAdThenFinish();
            }
        });

        handler = new Handler();
        rocketAnimator = new RocketAnimator(RamBoosterActivity.this, findViewById(R.id.window_root));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Padding by the bar heights keeps the content clear of the bars that the no-limits
            // layout draws under. It uses the same KITKAT threshold as applyImmersiveFlags.
            findViewById(R.id.content_container).setPadding(0, getStatusBarHeight(this), 0, getNavigationBarHeight(this));
        }
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (getIntent() == null) {
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posting the start lets onResume return first. RocketAnimator skips the start if its
        // context or root view has already been collected.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rocketAnimator.start(new RocketAnimator.AnimationDoneListener() {
                    @Override
                    public void onFinished(long result) {
                        // updateRunnable reads current system memory after the kills have run,
                        // rather than using the measured figure.
                        handler.postDelayed(updateRunnable, 50);
                    }

                    @Override
                    public void onAborted() {

                    }
                });
            }
        }, 50);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen for any reason ends the activity, so the boost screen is not kept in
        // the background.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a queued start or result update so it can't run after destroy. stop() reports
        // onAborted if the measurement or the animations are unfinished.
        handler.removeCallbacksAndMessages(null);
        rocketAnimator.stop();
    }

    @Override
    public void finish() {
        // finishAndRemoveTask also removes the task that FLAG_ACTIVITY_NEW_TASK created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else {
            super.finish();
        }
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // The percentage shown is available memory as a share of total memory, not the amount
            // freed.
            ActivityManager.MemoryInfo memInfo = new ProcessManager(RamBoosterActivity.this).getMemoryInfo();
            ((TextView) findViewById(R.id.optimize_result)).setText(String.format(Locale.US, "%d", computePercent(memInfo.availMem, memInfo.totalMem)));
            ((TextView) findViewById(R.id.available_ram)).setText(getString(R.string.available_ram) + ": " + formatSize(memInfo.availMem));

            // One Animation instance is shared by the three views, so they fade in together.
            Animation fadeIn = AnimationUtils.loadAnimation(RamBoosterActivity.this, android.R.anim.fade_in);
            contentView.setVisibility(View.VISIBLE);
            contentView.startAnimation(fadeIn);

            completeView.setVisibility(View.VISIBLE);
            completeView.startAnimation(fadeIn);

            seeAdView.setVisibility(View.VISIBLE);
            seeAdView.startAnimation(fadeIn);
        }
    };

    private int computePercent(long available, long total) {
        // Float division keeps the fraction before scaling, and the cast truncates. For example,
        // 1.5 GB available of 4 GB total gives 0.375 × 100 = 37.5, shown as 37.
        return (int) (100.0f * ((float) available / total));
    }

    private String formatSize(long bytes) {
        // The thresholds are 1024, 1 MiB (0x100000) and 1 GiB (0x40000000). KB uses integer
        // division, so 1536 bytes shows as "1 KB". MB and GB keep one decimal, so 1,572,864 bytes
        // shows as "1.5 MB".
        return bytes < 1024L ? bytes + " bytes" : (bytes < 0x100000L ? bytes / 1024L + " KB" : (bytes < 0x40000000L
                ? String.format(Locale.US, "%.1f", (float) bytes / 1048576.0f) + " MB" : String.format(Locale.US, "%.1f",
                (float) bytes / 1073741824.0f) + " GB"));
    }
}
