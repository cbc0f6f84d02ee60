package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Fabric, a crash-report service not served for this build: with() records the kits
 * it is given and logs them; nothing is sent anywhere.
 */
public class Fabric {
    private static final String TAG = "Fabric";
    private static final List<Kit> kits = new ArrayList<Kit>();

    public static void with(Context context, Kit... newKits) {
        kits.addAll(Arrays.asList(newKits));
        for (Kit kit : newKits) {
            Log.i(TAG, "Initializing " + kit.getIdentifier());
        }
    }
}
