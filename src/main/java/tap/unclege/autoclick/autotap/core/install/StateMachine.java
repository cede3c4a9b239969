/*
 * Runs states arranged in a tree on a dedicated thread. sendMessage and start post work to the
 * handler, deliver walks a message up the parent chain, and performTransitions applies whatever
 * destination was set meanwhile. States must be added and the initial state set before start runs.
 * No state is ever exited, only entered.
 */
package tap.unclege.autoclick.autotap.core.install;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

import tap.unclege.autoclick.autotap.core.pkg.AppLog;

/**
 * A hierarchical state machine running on its own HandlerThread, never on the main looper.
 * Messages go to the current state first; one that a state does not handle goes to its parent.
 * A transition requested inside enter or processMessage takes effect when that call returns, so
 * transitions made in enter chain. A transition requested from any other thread, e.g. a binder
 * callback, is posted to the machine's thread.
 */
public class StateMachine {
    private static final String TAG = StateMachine.class.getSimpleName();

    private final String name;
    private final Handler handler;
    /**
     * Maps child to parent. A top-level state maps to null, which ends both the message walk and
     * the parent chain.
     */
    private final Map<State, State> parents = new HashMap<>();
    private State initialState;
    private State currentState;
    /**
     * Written only on the machine's thread, by transitionTo or moveTo, and consumed by
     * performTransitions.
     */
    private State destState;

    protected StateMachine(String name) {
        this.name = name;
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                deliver(message);
            }
        };
    }

    public void addState(State state, State parent) {
        parents.put(state, parent);
    }

    public void setInitialState(State state) {
        initialState = state;
    }

    /**
     * Enters the initial state (and its parents) on the machine's thread.
     */
    public void start() {
        handler.post(() -> moveTo(initialState));
    }

    public void sendMessage(int what) {
        handler.sendEmptyMessage(what);
    }

    public void transitionTo(IState state) {
        // On the machine's thread the request is only recorded, and applied after the running
        // enter or processMessage returns. From any other thread it is posted, so currentState is
        // changed only on the machine's thread.
        if (Looper.myLooper() == handler.getLooper()) {
            destState = (State) state;
        } else {
            handler.post(() -> moveTo((State) state));
        }
    }

    public IState getCurrentState() {
        return currentState;
    }

    private void deliver(Message message) {
        // Before start has entered a state, currentState is null and the message is only logged.
        State state = currentState;
        while (state != null && !state.processMessage(message)) {
            state = parents.get(state);
        }
        if (state == null) {
            AppLog.debug(TAG, "%s: message %d not handled", name, message.what);
        }
        performTransitions();
    }

    private void moveTo(State state) {
        destState = state;
        performTransitions();
    }

    /**
     * The destination is entered again even when it is the current state. Its parents are entered
     * only when they are not parents of the state being left.
     */
    private void performTransitions() {
        // An enter that calls transitionTo sets destState again, so the loop keeps going until a
        // state enters without requesting another.
        while (destState != null) {
            State dest = destState;
            destState = null;
            enterParents(parents.get(dest));
            currentState = dest;
            dest.enter();
        }
    }

    private void enterParents(State parent) {
        if (parent == null) {
            return;
        }
        // Example: with Idle and Busy both under Root and Idle current, moving to Busy finds Root
        // among Idle's ancestors and enters only Busy. At start, with nothing current, Root is
        // entered before the state, since the recursion reaches the outermost parent before any
        // enter runs.
        for (State active = currentState; active != null; active = parents.get(active)) {
            if (active == parent) {
                return;
            }
        }
        enterParents(parents.get(parent));
        parent.enter();
    }
}
