/*
 * Base class for the states of StateMachine, whose hooks do nothing by default.
 */
package tap.unclege.autoclick.autotap.core.install;

import android.os.Message;

/**
 * A state of a StateMachine. enter runs each time the machine transitions into the state;
 * processMessage returns false for a message the state does not handle, which then goes to the
 * parent state.
 */
public class State implements IState {
    public void enter() {
    }

    public boolean processMessage(Message message) {
        return false;
    }

    /**
     * The simple class name, e.g. "DisconnectedState" for InstallStateMachine$DisconnectedState.
     */
    @Override
    public String getName() {
        // A class with no '$' in its name gives lastIndexOf -1, so the full name with its package
        // is returned.
        String name = getClass().getName();
        return name.substring(name.lastIndexOf('$') + 1);
    }
}
