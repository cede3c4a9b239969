/*
 * Checks that ProcessType classifies the current process by its name. Each case sets Robolectric's
 * process name, calls initProcessType again and reads back which is* flag holds. The fixtures
 * reset UserIdUtil's cached ActivityThread before each test and restore the main process name
 * afterwards.
 */
package tap.unclege.autoclick.autotap.core.b;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import tap.unclege.autoclick.autotap.core.AppInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MountedStorageShadow.class)
public class ProcessTypeTest {
    // UserIdUtil keeps the ActivityThread of the first test's sandbox.
    @Before
    public void readThisTestsActivityThread() {
        ReflectionHelpers.setStaticField(UserIdUtil.class, "activityThread", null);
    }

    @After
    public void backToMain() {
        // Puts the package's own name back and reclassifies, so tests that run later see a main
        // process.
        ShadowApplication.setProcessName(AppInfo.getPackageName());
        ProcessType.initProcessType();
    }

    /**
     * Only dot-separated names of the package are core processes; a colon name or another
     * package's name counts as main.
     */
    @Test
    public void classifiesTheProcessByItsName() {
        String pkg = AppInfo.getPackageName();
        String[][] cases = {
                {pkg, "main"}, {pkg + ".SVR", "svr"}, {pkg + ".DEX", "dex"}, {pkg + ".P07", "plugin"},
                {pkg + ":SVR", "main"}, {pkg + ".SVR2", "main"}, {"com.fiveamp.pickcrafterapp", "main"}};
        for (String[] c : cases) {
            ShadowApplication.setProcessName(c[0]);
            ProcessType.initProcessType();
            // The checks run in order and the first true one wins. "none" would mean no predicate
            // matched; no case here expects that.
            String kind = ProcessType.isMainProcess() ? "main" : ProcessType.isSvrProcess() ? "svr"
                    : ProcessType.isDexoptProcess() ? "dex" : ProcessType.isPluginProcess() ? "plugin" : "none";
            assertEquals(c[0], c[1], kind);
        }
    }
}
