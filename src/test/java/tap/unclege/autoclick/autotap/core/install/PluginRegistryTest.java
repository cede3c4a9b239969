/*
 * Checks the process-wide plugin registry against real apks that are built on the fly. Each test
 * points PluginFiles' plugin and host folders at fresh temporary folders, builds a manifest with
 * TestApks, parses it through the registry and then asserts on lookups or on the uids handed out.
 * The registry comes from getInstance, so its state can carry over between tests. To stop that,
 * setup clears its uid list and the first test unregisters what it added in a finally block.
 */
package tap.unclege.autoclick.autotap.core.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tap.unclege.autoclick.autotap.core.b.PluginFiles;
import tap.unclege.autoclick.autotap.core.install.plugin.PluginPackage;

@RunWith(RobolectricTestRunner.class)
public class PluginRegistryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Obtained from getInstance rather than constructed, so whatever it keeps may outlive one
     * test; setUp and the finally block below undo that by hand.
     */
    private final PluginRegistry registry = PluginRegistry.getInstance();

    @Before
    public void setUp() throws Exception {
        // Redirecting both static folders before every test keeps the uid list file and any plugin
        // data inside this test's TemporaryFolder, which JUnit deletes afterwards.
        ReflectionHelpers.setStaticField(PluginFiles.class, "pluginDir", tmp.newFolder("Plugin"));
        ReflectionHelpers.setStaticField(PluginFiles.class, "hostDir", tmp.newFolder("Host"));
        // the uid list of an earlier test lives in its own temp folder
        ReflectionHelpers.setField(registry, "uids", null);
    }

    /**
     * A null sharedUserId yields no attribute at all; otherwise it is quoted onto the manifest
     * element before the apk is built and parsed.
     */
    private PluginPackage parse(String packageName, String sharedUserId) throws Exception {
        String attributes = sharedUserId == null ? "" : "android:sharedUserId=\"" + sharedUserId + "\"";
        // Each call creates a new work folder, so parsing the same package twice, as the uid test
        // does, gives two distinct apk files.
        File apk = TestApks.build(tmp.getRoot(), packageName, attributes, "<application/>");
        return registry.parsePackage(RuntimeEnvironment.getApplication(), apk, true);
    }

    @Test
    public void registeredPackagesAreWhatQueriesSeeUntilUnregistered() throws Exception {
        PluginPackage first = parse("com.example.first", null);
        PluginPackage second = parse("com.example.second", null);
        registry.registerPackage("com.example.first", first);
        registry.registerPackage("com.example.second", second);
        try {
            assertTrue(registry.isRegistered("com.example.first"));
            assertSame(second, registry.getPluginPackage("com.example.second"));
            List<String> names = new ArrayList<>();
            // The loop removes entries while it iterates, so it only completes if getPackageNames
            // hands out a snapshot rather than a live view of the registry.
            for (String name : registry.getPackageNames()) {
                names.add(name);
                registry.unregister(name); // iterating a copy
            }
            assertTrue(names.contains("com.example.first") && names.contains("com.example.second"));
            assertFalse(registry.isRegistered("com.example.first"));
            assertNull(registry.getPluginPackage("com.example.second"));
            assertFalse(registry.getPluginPackages().iterator().hasNext());
        } finally {
            registry.unregister("com.example.first");
            registry.unregister("com.example.second");
        }
    }

    @Test
    public void sharedUserIdSharesTheUidAndUidsSurviveARestart() throws Exception {
        // gms and gsf share a sharedUserId and must get the same uid, while game, with none, must
        // get a different one; allocating them must also write the uid list file.
        int gms = parse("com.example.gms", "com.example.shared").getUid();
        int gsf = parse("com.example.gsf", "com.example.shared").getUid();
        int game = parse("com.example.game", null).getUid();
        assertEquals(gms, gsf);
        assertNotEquals(gms, game);
        assertTrue(PluginFiles.getUidListFile().isFile());

        // Dropping the in-memory list forces the next parse to rebuild it from the file written
        // above, so packages parsed again must get back exactly their earlier uids, and a package
        // never seen before must not reuse any of them.
        ReflectionHelpers.setField(registry, "uids", null); // as after a restart
        assertEquals(game, parse("com.example.game", null).getUid());
        assertEquals(gms, parse("com.example.gsf", "com.example.shared").getUid());
        assertNotEquals(game, parse("com.example.new", null).getUid());
    }
}
