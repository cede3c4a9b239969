/*
 * Drives a small hierarchical state machine, with two sibling states under one root, to check
 * three behaviours in one run. A transition asked for inside enter() chains into the next state. A
 * message the current state does not handle falls through to its parent. A transition requested
 * from another thread is carried out on the machine's own thread. Every step is recorded in a
 * thread-safe log, and a latch signals when the final enter has happened.
 */
package tap.unclege.autoclick.autotap.core.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StateMachineTest {
    /**
     * Copy-on-write because entries are added on the machine's thread and read on the test thread.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final CountDownLatch idle = new CountDownLatch(1);

    private class Machine extends StateMachine {
        State root = new State() {
            @Override
            public boolean processMessage(Message message) {
                log.add("root " + message.what);
                return true;
            }
        };
        State a = new State() {
            @Override
            public void enter() {
                log.add("enter a");
                // Only the very first entry into a moves on to b; the size check keeps a from
                // transitioning again if it were ever re-entered.
                if (log.size() == 1) {
                    transitionTo(b);
                }
            }
        };
        State b = new State() {
            @Override
            public void enter() {
                log.add("enter b on " + Thread.currentThread().getName());
                // b's first entry leaves the log at size 2, so the latch is released only on the
                // later entry caused by the off-thread transition, when the log has grown to 6.
                if (log.size() > 3) {
                    idle.countDown();
                }
            }

            @Override
            public boolean processMessage(Message message) {
                log.add("b " + message.what);
                // Returning false for anything but 1 makes message 2 fall through to root, which
                // is why the expected log has "b 2" followed by "root 2".
                return message.what == 1;
            }
        };

        Machine() {
            super("machine");
            addState(a, root);
            addState(b, root);
            setInitialState(a);
        }
    }

    /**
     * Enter chains, a message b leaves goes to its parent, and a transition asked for on another
     * thread (as from a binder callback) takes effect on the machine's thread.
     */
    @Test
    public void chainsFallsBackToParentAndTakesOffThreadTransitions() throws Exception {
        Machine machine = new Machine();
        machine.start();
        machine.sendMessage(1);
        machine.sendMessage(2);
        // The caller thread is named "binder", so the log would show that name if enter() ran on
        // the caller; the expected string requires "machine" both times.
        Thread binder = new Thread(() -> machine.transitionTo(machine.b), "binder");
        binder.start();
        binder.join();
        assertTrue(idle.await(5, TimeUnit.SECONDS));
        // Expected order: a's entry, the chained entry of b, message 1 handled by b, message 2
        // offered to b and then handled by root, and finally b re-entered by the off-thread
        // request.
        assertEquals("[enter a, enter b on machine, b 1, b 2, root 2, enter b on machine]", log.toString());
        assertEquals(machine.b, machine.getCurrentState());
    }
}
