// Stand-in for io.fabric.sdk.android.Kit (Fabric SDK), which no registry serves. A kit that Fabric.with
// accepts; the stand-in runs none.
package io.fabric.sdk.android;

public abstract class Kit {
}
