/*
 * Pairs an Activity with its ActivityInfo in two public, mutable fields, without any checks.
 */
package tap.unclege.autoclick.autotap.core.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;

public class ActivityInfoHolder {


public Activity activity;
public ActivityInfo info;
}
