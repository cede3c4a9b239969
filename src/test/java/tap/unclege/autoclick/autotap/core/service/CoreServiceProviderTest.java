/*
 * Checks that setting up CoreServiceProvider boots the core and that its "get_binder" call hands
 * out each core service by name. The first test calls the provider directly. It also checks that
 * the boot created the EventInjector and started CoreService. The second test renames the process
 * to the main package and re-runs ProcessType.initProcessType, then shows that BinderCache's typed
 * getters return the same services.
 */
package tap.unclege.autoclick.autotap.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import tap.unclege.autoclick.autotap.core.account.AccountService;
import tap.unclege.autoclick.autotap.core.activity.Svr;
import tap.unclege.autoclick.autotap.core.activity.VirtualActivityManager;
import tap.unclege.autoclick.autotap.core.b.ProcessType;
import tap.unclege.autoclick.autotap.core.inject.EventInjector;
import tap.unclege.autoclick.autotap.core.install.PluginPackageManager;
import tap.unclege.autoclick.autotap.core.job.JobSchedulerService;

/**
 * The SVR provider boots the core and hands out its binders; BinderCache reads them from other
 * processes (all one JVM process here, so every binder is the local object).
 */
@RunWith(RobolectricTestRunner.class)
public class CoreServiceProviderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The provider boots once per process; every test here is a fresh SVR process.
     */
    @After
    public void stopSvr() throws Exception {
        Svr.stop();
    }

    @Before
    public void newProcess() {
        // Cleared so the provider set up in this test runs its boot instead of treating the boot
        // as already done.
        ReflectionHelpers.setStaticField(CoreServiceProvider.class, "initialized", false);
    }

    @Test
    public void bootStartsTheCoreAndHandsOutItsBinders() throws Exception {
        // Svr.start is given the folder rule, and Svr.stop in @After ends what it started.
        Application app = Svr.start(tmp);
        // Setting up the provider is what runs the boot checked below.
        CoreServiceProvider provider = Robolectric.setupContentProvider(CoreServiceProvider.class, CoreServiceProvider.AUTHORITY);

        assertTrue(EventInjector.getInstance() != null);
        assertEquals(CoreService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        assertSame(PluginPackageManager.getInstance(), binder(provider, "package_service"));
        assertSame(AccountService.getInstance(), binder(provider, "account"));
        assertSame(JobSchedulerService.getInstance(), binder(provider, "jobscheduler"));
        assertSame(VirtualActivityManager.getInstance(), binder(provider, "activity"));
        assertSame(EventInjector.getInstance(), binder(provider, "event_injector_service"));
        // An unknown service name and an unknown method name both give null rather than an
        // exception.
        assertNull(provider.call("get_binder", "clipboard", null));
        assertNull(provider.call("", null, null));
    }

    @Test
    public void binderCacheGivesTheTypedServicesOfOtherProcesses() throws Exception {
        Application app = Svr.start(tmp);
        Robolectric.setupContentProvider(CoreServiceProvider.class, CoreServiceProvider.AUTHORITY);
        // Renaming to the bare package name and re-running initProcessType takes this JVM out of
        // the SVR role before BinderCache is set up.
        Svr.setProcessName(app.getPackageName());
        ProcessType.initProcessType();
        BinderCache.init(app);
        BinderCache cache = BinderCache.getInstance();

        assertSame(PluginPackageManager.getInstance(), cache.getPluginManager(app));
        assertSame(AccountService.getInstance(), cache.getAccountManager(app));
        assertSame(JobSchedulerService.getInstance(), cache.getJobScheduler(app));
        assertSame(VirtualActivityManager.getInstance(), cache.getActivityManager(app));
        assertSame(EventInjector.getInstance(), cache.getEventInjector(app));
    }

    /**
     * Only called with names that exist, because an unknown name returns a null Bundle and
     * getBinder would then throw.
     */
    private static Object binder(CoreServiceProvider provider, String name) {
        Bundle result = provider.call("get_binder", name, null);
        return result.getBinder("binder");
    }
}
