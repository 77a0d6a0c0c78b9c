// Stand-in for the Fabric crash-reporting entry point: takes the kits it is given, reports nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Kit... kits) {
    }
}
