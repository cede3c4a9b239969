/*
 * Enum singleton that holds the ad context, the networks created so far and the accumulated test
 * device ids. setContext must come before addNetwork, because each network is initialized with
 * whatever context is stored at that moment.
 */
package tap.unclege.autoclick.autotap.ads;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public enum AdManager {
  INSTANCE;

  private static final String TAG = AdManager.class.getSimpleName();
  private Context context;
  private List<AdNetwork> networks = new ArrayList<AdNetwork>();
  private HashSet<String> testDevices = new HashSet<String>();

  public AdManager setContext(Context ctx) {
    this.context = ctx;
    return this;
  }

  public AdManager addNetwork(String appId) {
    AdMobNetwork network = new AdMobNetwork(appId);
    network.initialize(context);
    networks.add(network);
    return this;
  }

  public AdManager setLogEnabled(boolean enabled) {
    Logger.enabled = enabled;
    return this;
  }

  /**
   * The set drops duplicates, and the full accumulated set is pushed to MobileAds on each call,
   * replacing the previous request configuration.
   */
  public AdManager addTestDevices(HashSet<String> devices) {
    testDevices.addAll(devices);
    MobileAds.setRequestConfiguration(new RequestConfiguration.Builder()
        .setTestDeviceIds(new ArrayList<String>(testDevices)).build());
    return this;
  }

  Context getContext() {
    return context;
  }

  /**
   * Returns a copy, so callers can iterate over it while more networks are added.
   */
  List<AdNetwork> getNetworks() {
    return new ArrayList<AdNetwork>(networks);
  }
}
