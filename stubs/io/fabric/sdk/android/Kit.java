package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's Kit (io.fabric.sdk.android, discontinued, cannot be had): a component that
 * Fabric.with starts.
 */
public abstract class Kit {
}
