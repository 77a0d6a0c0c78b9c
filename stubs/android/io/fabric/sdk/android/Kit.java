// Stand-in for the Fabric kit base class.
package io.fabric.sdk.android;

public abstract class Kit {
}
