/*
 * Gives a state's name, the one thing a holder of the state can ask of it.
 */
package tap.unclege.autoclick.autotap.core.install;

/**
 * A state of a StateMachine, as the machine hands it out.
 */
public interface IState {
    String getName();
}
