/*
 * Full-screen activity that loads a native ad from the builder passed in its Intent and shows it
 * in a container, and it finishes at once if no builder was passed. The reload button stays hidden
 * and disabled while a load runs, and comes back after a success. A failed load shows a toast and
 * closes the screen. Only the first ad shown is animated in.
 */
package tap.unclege.autoclick.autotap.ads;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

public class LoopAdsActivity extends AppCompatActivity {
  private FrameLayout adContainer;
  private ImageButton closeButton, reloadButton;
  private NativeAdPlacementChain adLoader;
  private boolean autoAnimate = true;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_loopads);

    closeButton = findViewById(R.id.button_close);
    reloadButton = findViewById(R.id.button_reload);
    adContainer = findViewById(R.id.ad_container);

    // The builder arrives as a Serializable extra under the key "builder", and a missing extra
    // yields null.
    AdPlacement.AdPlacementBuilder builder =
        (AdPlacement.AdPlacementBuilder) getIntent().getSerializableExtra("builder");
    if (builder == null) {
      finish();
      return;
    }
    // Test mode is forced off regardless of what the sender set.
    adLoader = new NativeAdPlacementChain(builder.setTestMode(false));

    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });

    reloadButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        loadAd();
      }
    });

    loadAd();
  }

  private void loadAd() {
    // Hiding and disabling reload keeps repeated taps from starting overlapping loads.
    reloadButton.setVisibility(View.INVISIBLE);
    reloadButton.setEnabled(false);
    adLoader.load(new AdNetwork.AdListener() {
      @Override
      public void onOpened() {}

      @Override
      public void onFailed() {
        // A failure during a reload also closes the activity, not only a failure on the first
        // load.
        Toast.makeText(LoopAdsActivity.this, R.string.ad_no_fill, Toast.LENGTH_SHORT).show();
        finish();
      }

      @Override
      public void onLoaded(NativeAd nativeAd) {
        showAd(nativeAd);
        reloadButton.setVisibility(View.VISIBLE);
        reloadButton.setEnabled(true);
      }
    });
  }

  private void showAd(NativeAd nativeAd) {
    // Clearing the container first leaves exactly one ad view in it.
    adContainer.removeAllViews();
    View adView = nativeAd.getAdView();
    adContainer.addView(adView);
    if (autoAnimate) {
      // Scales from 10% to full size around the view's centre over 500 ms with deceleration, and
      // keeps the final state.
      ScaleAnimation scaleAnimation =
          new ScaleAnimation(0.1F, 1.0F, 0.1F, 1.0F,
              Animation.RELATIVE_TO_SELF, 0.5f,
              Animation.RELATIVE_TO_SELF, 0.5f);
      scaleAnimation.setInterpolator(new DecelerateInterpolator());
      scaleAnimation.setFillAfter(true);
      scaleAnimation.setDuration(500);
      adView.startAnimation(scaleAnimation);
    }
    autoAnimate = false;
  }
}
