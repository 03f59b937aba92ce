// Stand-in for com.crashlytics.android.Crashlytics (Fabric Crashlytics kit), which no registry serves.
// Reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    public Crashlytics() {
    }
}
