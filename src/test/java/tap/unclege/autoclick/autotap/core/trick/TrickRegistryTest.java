/*
 * Checks TrickRegistry, which gathers the tricks for the packages it is told about and passes each
 * question on to them. The first test registers packages and checks which Intents and service
 * starts the registry blocks and which it rewrites but lets through. The second test starts the IO
 * hook tricks and checks ProcPathHook's policies for /proc paths of this JVM's own process.
 * Because the registry is static, packages added in one test stay registered for the other.
 */
package tap.unclege.autoclick.autotap.core.trick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Collections;

import tap.unclege.autoclick.autotap.core.hook.natives.IOHook;
import tap.unclege.autoclick.autotap.core.procfs.ProcPathHook;

/**
 * The tricks a plugin process registers for its packages (PluginClient does so), and the answers
 * the registry fans out to them. The registry is static, so it only grows in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TrickRegistryTest {

    /** Like ActivityThread's ServiceArgsData: the tricks read and write its field "args". */
    static class ServiceArgs {
        /**
         * The tricks read and write this field by its name, so it must stay "args".
         */
        Intent args;

        ServiceArgs(Intent args) {
            this.args = args;
        }
    }

    @Test
    public void registryHoldsTheTricksOfKnownPackagesAndFansOut() {
        // Before init, a package with no trick gives false.
        assertFalse(TrickRegistry.addPackage("com.example.plain"));
        TrickRegistry.init(Collections.singleton("com.facebook.katana"));
        assertTrue(TrickRegistry.addPackage("com.badoo.mobile"));
        assertTrue(TrickRegistry.addPackage("com.beetalk"));
        assertTrue(TrickRegistry.addPackage("com.nianticlabs.pokemongo"));
        assertTrue(TrickRegistry.addPackage("com.google.android.gms"));
        Trick registry = TrickRegistry.getInstance();

        // Registered through init, the Facebook trick blocks its refresh-token action but no other
        // Facebook action.
        assertTrue(registry.interceptIntent(new Intent("com.facebook.zero.ACTION_ZERO_REFRESH_TOKEN")));
        assertFalse(registry.interceptIntent(new Intent("com.facebook.other")));

        // Each of these service starts is blocked: a Badoo category, a C2DM receive, a Pokémon GO
        // service component and a Chimera action.
        assertTrue(registry.interceptServiceArgs(new ServiceArgs(new Intent().addCategory("com.badoo.service.repeatingalarm"))));
        assertTrue(registry.interceptServiceArgs(new ServiceArgs(new Intent("com.google.android.c2dm.intent.RECEIVE"))));
        assertTrue(registry.interceptServiceArgs(new ServiceArgs(new Intent().setComponent(new ComponentName(
                "com.nianticlabs.pokemongo", "com.nianticlabs.nia.useractivity.ActivityRecognitionService")))));
        assertTrue(registry.interceptServiceArgs(new ServiceArgs(new Intent("com.google.android.chimera.X"))));

        // Rewriting tricks change the start and still let it through.
        ServiceArgs chatHead = new ServiceArgs(new Intent("com.beetalk.chathead.service")
                .setComponent(new ComponentName("com.beetalk", "com.beetalk.chathead.ChatHeadService")));
        // The trick returns false and sets args to null when both the action and the component
        // match.
        assertFalse(registry.interceptServiceArgs(chatHead));
        assertNull(chatHead.args);
        // With the action alone, the start is still let through.
        assertFalse(registry.interceptServiceArgs(new ServiceArgs(new Intent("com.beetalk.chathead.service"))));
        ServiceArgs account = new ServiceArgs(new Intent("x.AccountStatusCheckerInitializeIntent"));
        assertFalse(registry.interceptServiceArgs(account));
        // The rewrite adds extras to the Intent it lets through.
        assertNotNull(account.args.getExtras());
    }

    @Test
    public void procPathsAreAllowedOnlyForProcessesOfTheSameOwner() throws Exception {
        TrickRegistry.addPackage("com.tencent.android.qqdownloader");
        // Starting the IO hook adds "/proc/" to the path lists of both the fstatat and the
        // faccessat hooks.
        TrickRegistry.getInstance().onStartIOHook();
        assertTrue(IOHook.fstatatHookPaths.contains("/proc/"));
        assertTrue(IOHook.faccessatHookPaths.contains("/proc/"));

        long pid = ProcessHandle.current().pid();
        // Uses the uid that owns this JVM process, so /proc paths of this process count as having
        // the same owner.
        ShadowProcess.setUid(ownerOf("/proc/self/status"));
        ProcPathHook hook = new ProcPathHook();
        // This process's maps read gives 0, a write to a pid that does not exist gives -1,
        // /proc/self/status gives 1, and the registry gives 1 for /data/local/tmp.
        assertEquals(0, hook.getReadPolicy("/proc/" + pid + "/maps"));
        assertEquals(-1, hook.getWritePolicy("/proc/999999999/status"));
        assertEquals(1, hook.getReadPolicy("/proc/self/status"));
        assertEquals(1, TrickRegistry.getInstance().getReadPolicy("/data/local/tmp"));
    }

    private static int ownerOf(String status) throws Exception {
        try (BufferedReader reader = new BufferedReader(new FileReader(status))) {
            String line;
            // Skips lines until the one that starts with "Uid:".
            while (!(line = reader.readLine()).startsWith("Uid:")) {
            }
            // The first number after "Uid:" is the real uid.
            return Integer.parseInt(line.substring(4).trim().split("\\s+")[0]);
        }
    }
}
