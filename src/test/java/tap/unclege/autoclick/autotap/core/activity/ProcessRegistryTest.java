/*
 * Exercises ProcessRegistry directly, without an activity manager, using hand-built ProcessRecord
 * and ServiceRecord objects. It covers process lookup by uid and name, by pid and by package,
 * replacement on a repeated key, the foreground check, and the service index by package and by
 * owning process.
 */
package tap.unclege.autoclick.autotap.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

/**
 * A plain Application keeps the app's own startup out of these registry-only tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProcessRegistryTest {
    private final ProcessRegistry registry = new ProcessRegistry();

    /**
     * Builds a record holding only its process and its service's package name; every other field
     * keeps its default.
     */
    private static ServiceRecord service(ProcessRecord process, String packageName) {
        ServiceRecord r = new ServiceRecord();
        r.processRecord = process;
        r.serviceInfo = new ServiceInfo();
        r.serviceInfo.packageName = packageName;
        return r;
    }

    @Test
    public void processesAreFoundByTheUidAndNameTheyWereAddedWith() {
        ProcessRecord main = new ProcessRecord("com.example", "com.example", 10123, 3);
        main.pid = 42;
        registry.addProcess(main);

        assertSame(main, registry.findProcess(10123, "com.example"));
        // Lookup needs both parts of the key: uid 0 with the same name finds nothing.
        assertNull(registry.findProcess(0, "com.example"));
        assertSame(main, registry.getProcessByPid(42));
        // A Set equals only another Set, so this also requires getProcessesByPackage to return a
        // Set.
        assertEquals(Collections.singleton(main), registry.getProcessesByPackage("com.example"));

        // the same uid and name replace the record
        ProcessRecord restarted = new ProcessRecord("com.example", "com.example", 10123, 4);
        registry.addProcess(restarted);
        // The restarted record replaces the first one rather than sitting beside it, so the count
        // stays at 1.
        assertEquals(1, registry.processCount());
        assertSame(restarted, registry.findProcess(10123, "com.example"));

        registry.removeProcess(10123, "com.example");
        // Removal uses the same uid and name key and leaves the registry empty.
        assertEquals(0, registry.processCount());
    }

    @Test
    public void anActiveProcessIsInFront() {
        ProcessRecord process = new ProcessRecord("com.example", "com.example", 10123, 3);
        registry.addProcess(process);
        assertFalse(registry.hasForegroundProcess());
        // active is read when the check runs, so setting it on the record already added is enough;
        // it need not be added again.
        process.active = true;
        assertTrue(registry.hasForegroundProcess());
    }

    @Test
    public void servicesAreFoundByPackageAndDroppedWithTheirProcess() {
        ProcessRecord main = new ProcessRecord("com.example", "com.example", 10123, 3);
        ProcessRecord remote = new ProcessRecord("com.example", "com.example:remote", 10123, 4);
        ServiceRecord inMain = service(main, "com.example");
        ServiceRecord inRemote = service(remote, "com.example");
        registry.addService(inMain);
        registry.addService(inRemote);
        // This service of another package lives in the remote process, so it counts neither under
        // com.example nor after that process is removed.
        registry.addService(service(remote, "com.other"));

        assertEquals(2, registry.getServicesByPackage("com.example").size());
        // Removal goes by owning process: both remote services go, whatever their package, and
        // only the main one remains.
        registry.removeServicesForProcess(remote);
        assertEquals(Collections.singleton(inMain), registry.getServices());
    }
}
