/*
 * Tests IntentResolver's matching of intents against a registered plugin's parsed manifest. setUp
 * points PluginFiles at temp folders, empties the shared PluginRegistry and registers one package
 * built from BODY, so every query sees only that package's components. The tests cover action,
 * category, scheme, host, path prefix and mime-type matching, priority order, explicit components,
 * package restriction and the empty or null cases.
 */
package tap.unclege.autoclick.autotap.core.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import tap.unclege.autoclick.autotap.core.b.PluginFiles;

@RunWith(RobolectricTestRunner.class)
public class IntentResolverTest {
    private static final String PKG = "com.example.resolve";
    /**
     * One activity has a launcher filter and an http view filter limited to host example.com and
     * path prefix /p. Another views image types, two receivers share one action with priorities 1
     * and 9, and the service has no filter.
     */
    private static final String BODY = "<application>"
            + "<activity android:name=\".Main\"><intent-filter>"
            + "<action android:name=\"android.intent.action.MAIN\"/><category android:name=\"android.intent.category.LAUNCHER\"/>"
            + "</intent-filter><intent-filter>"
            + "<action android:name=\"android.intent.action.VIEW\"/><category android:name=\"android.intent.category.DEFAULT\"/>"
            + "<data android:scheme=\"http\" android:host=\"example.com\" android:pathPrefix=\"/p\"/>"
            + "</intent-filter></activity>"
            + "<activity android:name=\".Viewer\"><intent-filter>"
            + "<action android:name=\"android.intent.action.VIEW\"/><category android:name=\"android.intent.category.DEFAULT\"/>"
            + "<data android:mimeType=\"image/*\"/></intent-filter></activity>"
            + "<receiver android:name=\".Low\"><intent-filter android:priority=\"1\"><action android:name=\"com.example.PING\"/>"
            + "</intent-filter></receiver>"
            + "<receiver android:name=\".High\"><intent-filter android:priority=\"9\"><action android:name=\"com.example.PING\"/>"
            + "</intent-filter></receiver>"
            + "<service android:name=\".Svc\"/>"
            + "</application>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;

    @Before
    public void setUp() throws Exception {
        // Redirecting these static dirs keeps the parse's files inside the temp folder.
        ReflectionHelpers.setStaticField(PluginFiles.class, "pluginDir", tmp.newFolder("Plugin"));
        ReflectionHelpers.setStaticField(PluginFiles.class, "hostDir", tmp.newFolder("Host"));
        context = RuntimeEnvironment.getApplication();
        PluginRegistry registry = PluginRegistry.getInstance();
        // The registry outlives other tests: only this test's plugin is to be matched.
        for (String pkg : registry.getPackageNames()) {
            registry.unregister(pkg);
        }
        registry.registerPackage(PKG, registry.parsePackage(context, TestApks.build(tmp.getRoot(), PKG, BODY), true));
    }

    @After
    public void tearDown() {
        // The registry is a singleton, so the package is removed for tests that run later.
        PluginRegistry.getInstance().unregister(PKG);
    }

    private List<String> activities(Intent intent, String type, int flags) {
        return names(IntentResolver.queryActivities(context, intent, type, flags));
    }

    /**
     * Receivers also come back in activityInfo, and services in serviceInfo. Stripping the package
     * name leaves short names such as ".Main".
     */
    private static List<String> names(List<ResolveInfo> infos) {
        List<String> names = new ArrayList<>();
        for (ResolveInfo info : infos) {
            names.add((info.activityInfo != null ? info.activityInfo.name : info.serviceInfo.name).replace(PKG, ""));
        }
        return names;
    }

    @Test
    public void matchesActionCategoriesAndData() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // "" and null both mean no type.
        assertEquals("[.Main]", activities(launcher, "", 0).toString()); // empty type is no type
        assertEquals("[.Main]", activities(launcher, null, 0).toString());
        // A type on the intent fails a filter that declares no data.
        assertEquals("[]", activities(launcher, "text/plain", 0).toString());
        // The launcher filter lacks CATEGORY_DEFAULT, so MATCH_DEFAULT_ONLY drops .Main.
        assertEquals("[]", activities(launcher, null, PackageManager.MATCH_DEFAULT_ONLY).toString());
        // Every category of the intent must appear in the filter; HOME does not.
        assertEquals("[]", activities(new Intent(launcher).addCategory(Intent.CATEGORY_HOME), null, 0).toString());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/page"));
        // http, example.com and "/page" starting with "/p" all match, and this filter carries
        // DEFAULT, so it survives MATCH_DEFAULT_ONLY.
        assertEquals("[.Main]", activities(view, null, PackageManager.MATCH_DEFAULT_ONLY).toString());
        // setData changes view in place. Each line changes one part: https fails the scheme,
        // other.com fails the host, and /other fails the /p prefix.
        assertEquals("[]", activities(view.setData(Uri.parse("https://example.com/page")), null, 0).toString());
        assertEquals("[]", activities(view.setData(Uri.parse("http://other.com/page")), null, 0).toString());
        assertEquals("[]", activities(view.setData(Uri.parse("http://example.com/other")), null, 0).toString());

        Intent image = new Intent(Intent.ACTION_VIEW);
        assertEquals("[.Viewer]", activities(image, "image/png", 0).toString());
        assertEquals("[]", activities(image, "text/plain", 0).toString());
        // Receiver actions are not returned by an activity query.
        assertEquals("[]", activities(new Intent("com.example.PING"), null, 0).toString());
    }

    @Test
    public void ordersByPriorityAndHonoursComponentAndPackage() {
        // GET_RESOLVED_FILTER makes each result carry its priority and the filter that matched.
        List<ResolveInfo> receivers = IntentResolver.queryReceivers(context, new Intent("com.example.PING"), null,
                PackageManager.GET_RESOLVED_FILTER);
        // Priority 9 sorts before priority 1, against manifest order.
        assertEquals("[.High, .Low]", names(receivers).toString());
        assertEquals(9, receivers.get(0).priority);
        assertTrue(receivers.get(0).filter.hasAction("com.example.PING"));

        Intent explicit = new Intent().setComponent(new ComponentName(PKG, PKG + ".Svc"));
        // An explicit component resolves without any filter, but only in the query for its own
        // kind.
        assertEquals("[.Svc]", names(IntentResolver.queryServices(context, explicit, null, 0)).toString());
        assertTrue(IntentResolver.queryActivities(context, explicit, null, 0).isEmpty());
        Intent elsewhere = new Intent("com.example.PING").setPackage("com.example.other");
        // setPackage to another package excludes this plugin's receivers.
        assertTrue(IntentResolver.queryReceivers(context, elsewhere, null, 0).isEmpty());

        // queryAll searches every kind of component. The first entry is the highest-priority
        // match, and firstResolved returns it.
        List<ResolveInfo> all = IntentResolver.queryAll(context, new Intent("com.example.PING"), null, 0);
        assertEquals(".High", names(all).get(0));
        assertEquals(PKG + ".High", IntentResolver.firstResolved(all).activityInfo.name);
    }

    @Test
    public void neverThrowsAndNeverReturnsNull() {
        // A null intent yields an empty list rather than an exception.
        assertTrue(IntentResolver.queryActivities(context, null, "", 0).isEmpty());
        assertTrue(IntentResolver.queryAll(context, null, null, 0).isEmpty());
        // An empty list gives null.
        assertNull(IntentResolver.firstResolved(new ArrayList<ResolveInfo>()));
    }
}
