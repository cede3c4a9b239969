/*
 * Exercises PluginPackage, the parsed form of a plugin apk, through one manifest that declares
 * each kind of component plus permissions, a permission group, instrumentation and meta-data. Each
 * test redirects PluginFiles' folders into a TemporaryFolder, builds the apk with TestApks and
 * parses it via the shared PluginRegistry. It then checks component lists filtered by
 * PackageManager flags, names and process names resolved against the package, sandbox paths and
 * the uid on ApplicationInfo, and intent filters keyed by class name. It also checks per-component
 * enabled overrides, and that an unreadable file parses to null and registers nothing.
 */
package tap.unclege.autoclick.autotap.core.install.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import tap.unclege.autoclick.autotap.core.b.PluginFiles;
import tap.unclege.autoclick.autotap.core.install.PluginRegistry;
import tap.unclege.autoclick.autotap.core.install.TestApks;

@RunWith(RobolectricTestRunner.class)
public class PluginPackageTest {
    private static final String PKG = "com.example.plug";
    /**
     * .Main and the bare Alias resolve against com.example.plug, the service sits in another
     * package and a :remote process, the receiver starts disabled, and the provider has two
     * authorities separated by a semicolon.
     */
    private static final String BODY = "<uses-permission android:name=\"android.permission.INTERNET\"/>"
            + "<permission android:name=\"com.example.plug.PERM\" android:permissionGroup=\"com.example.plug.GROUP\"/>"
            + "<permission-group android:name=\"com.example.plug.GROUP\"/>"
            + "<instrumentation android:name=\".Instr\" android:targetPackage=\"com.example.plug\"/>"
            + "<application><meta-data android:name=\"key\" android:value=\"v\"/>"
            + "<activity android:name=\".Main\"><intent-filter android:priority=\"5\">"
            + "<action android:name=\"android.intent.action.MAIN\"/><category android:name=\"android.intent.category.LAUNCHER\"/>"
            + "</intent-filter></activity>"
            + "<activity-alias android:name=\"Alias\" android:targetActivity=\".Main\"/>"
            + "<service android:name=\"com.example.other.Svc\" android:process=\":remote\"/>"
            + "<receiver android:name=\".Rcv\" android:enabled=\"false\"><intent-filter>"
            + "<action android:name=\"com.example.RCV\"/><data android:mimeType=\"text/plain\"/></intent-filter></receiver>"
            + "<provider android:name=\".Prov\" android:authorities=\"com.example.a;com.example.b\"/>"
            + "</application>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(PluginFiles.class, "pluginDir", tmp.newFolder("Plugin"));
        ReflectionHelpers.setStaticField(PluginFiles.class, "hostDir", tmp.newFolder("Host"));
    }

    private PluginPackage parse(File apk) {
        return PluginRegistry.getInstance().parsePackage(RuntimeEnvironment.getApplication(), apk, true);
    }

    @Test
    public void parsesComponentsFiltersAndSandboxPaths() throws Exception {
        File apk = TestApks.build(tmp.getRoot(), PKG, BODY);
        PluginPackage plugin = parse(apk);

        // Flags for every component list plus permissions; receivers still need
        // MATCH_DISABLED_COMPONENTS to include the disabled one.
        int all = PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS
                | PackageManager.GET_PROVIDERS | PackageManager.GET_INSTRUMENTATION | PackageManager.GET_PERMISSIONS;
        PackageInfo info = plugin.getPackageInfo(all);
        assertEquals(2, info.activities.length);
        // The alias is reported as a second activity after .Main, with its name made fully
        // qualified even though it had no leading dot.
        assertEquals("com.example.plug.Alias", info.activities[1].name);
        // A process name starting with a colon is prefixed with the package name, giving
        // com.example.plug:remote.
        assertEquals("com.example.plug:remote", info.services[0].processName);
        assertEquals(0, info.receivers.length); // disabled in the manifest
        assertEquals(1, plugin.getPackageInfo(all | PackageManager.MATCH_DISABLED_COMPONENTS).receivers.length);
        // The authorities string is kept whole, semicolon included, rather than split.
        assertEquals("com.example.a;com.example.b", info.providers[0].authority);
        assertEquals("com.example.plug.PERM", info.permissions[0].name);
        // With flags 0 the arrays stay null rather than empty, and requested permissions are left
        // out too.
        assertNull(plugin.getPackageInfo(0).activities);
        assertNull(plugin.getPackageInfo(0).requestedPermissions);
        assertTrue(plugin.getPermissionNames().contains("android.permission.INTERNET"));
        assertEquals(PKG, plugin.getInstrumentationInfo(new ComponentName(PKG, PKG + ".Instr"), 0).targetPackage);
        PermissionGroupInfo group = plugin.getPermissionGroups().iterator().next();
        assertEquals("com.example.plug.GROUP", group.name);

        // ApplicationInfo points at the apk as given and at per-plugin data and lib folders from
        // PluginFiles, and it carries the uid the registry assigned; component infos carry the
        // same uid.
        ApplicationInfo app = plugin.getApplicationInfo(0);
        assertEquals(apk.getPath(), app.sourceDir);
        assertEquals(PluginFiles.getPluginDataDir(PKG).getPath(), app.dataDir);
        assertEquals(PluginFiles.getLibDir(PKG).getPath(), app.nativeLibraryDir);
        assertEquals(plugin.getUid(), app.uid);
        assertEquals(plugin.getUid(), info.activities[0].applicationInfo.uid);
        // Meta-data is filled in only when GET_META_DATA is passed.
        assertNull(app.metaData);
        assertEquals("v", plugin.getApplicationInfo(PackageManager.GET_META_DATA).metaData.getString("key"));

        // Filters are keyed by fully qualified class name, and the priority 5 from the manifest
        // survives parsing.
        IntentFilter main = plugin.getIntentFilters().get(PKG + ".Main").get(0);
        assertEquals(5, main.getPriority());
        assertTrue(main.hasCategory("android.intent.category.LAUNCHER"));
        IntentFilter receiver = plugin.getReceiverIntentFilters(new ComponentName(PKG, PKG + ".Rcv")).get(0);
        assertTrue(receiver.hasAction("com.example.RCV"));
        assertTrue(receiver.hasDataType("text/plain"));
        // The provider declared no filter, so it has no entry at all.
        assertFalse(plugin.getIntentFilters().containsKey(PKG + ".Prov"));
    }

    @Test
    public void enabledSettingOverridesTheManifest() throws Exception {
        PluginPackage plugin = parse(TestApks.build(tmp.getRoot(), PKG, BODY));
        ComponentName main = new ComponentName(PKG, PKG + ".Main");
        ComponentName receiver = new ComponentName(PKG, PKG + ".Rcv");

        // The overrides go opposite ways: the enabled activity is turned off and the disabled
        // receiver is turned on.
        plugin.setComponentEnabledSetting(main, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        plugin.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);

        assertFalse(plugin.getActivityInfo(main, 0).enabled);
        // The disabled activity drops out of the list, leaving only the alias, while the receiver
        // now appears without MATCH_DISABLED_COMPONENTS.
        assertEquals(1, plugin.getPackageInfo(PackageManager.GET_ACTIVITIES).activities.length);
        assertTrue(plugin.getReceiverInfo(receiver, 0).enabled);
        assertEquals(1, plugin.getPackageInfo(PackageManager.GET_RECEIVERS).receivers.length);

        // DEFAULT removes the override, so the receiver falls back to enabled="false" from the
        // manifest.
        plugin.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
        assertFalse(plugin.getReceiverInfo(receiver, 0).enabled);
    }

    @Test
    public void anUnparseableFileGivesNullAndIsNotRegistered() throws Exception {
        File bad = tmp.newFile("bad.apk");
        try (FileOutputStream out = new FileOutputStream(bad)) {
            out.write("not an apk".getBytes("UTF-8"));
        }
        // Bytes that are not an apk must give null rather than an exception.
        PluginPackage plugin = parse(bad);
        assertNull(plugin);
        // Registering null under a name must leave that name unregistered.
        PluginRegistry.getInstance().registerPackage("bad", plugin);
        assertFalse(PluginRegistry.getInstance().isRegistered("bad"));
    }
}
