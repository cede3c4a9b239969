/*
 * Common activity base; its onResume only defers to the superclass.
 */
package tap.unclege.autoclick.autotap;

import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
  @Override
  protected void onResume() {
    super.onResume();
  }
}
