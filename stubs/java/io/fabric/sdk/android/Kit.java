package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's Kit, which is not served for this build: a service started with
 * Fabric.with.
 */
public abstract class Kit {
    public abstract String getIdentifier();
}
