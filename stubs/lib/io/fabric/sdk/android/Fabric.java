// Stand-in for io.fabric.sdk.android.Fabric (Fabric SDK), which no registry serves. Accepts the kits it
// is given and starts none: no report leaves the device.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static final Fabric INSTANCE = new Fabric();

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return INSTANCE;
    }
}
