/*
 * Stand-in for the update service that Entry starts, which is not part of this project and is
 * not rebuilt here.
 */
package io.avm.r7;

import android.app.Activity;
import android.util.Log;

public final class s {
    public static void g(Activity activity) {
        Log.i("AV-DNMP", "No update service present");
    }
}
