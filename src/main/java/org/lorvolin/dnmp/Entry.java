/*
 * On the first resume in the process, shows a one-time toast and makes a single guarded call to
 * s.g.
 */
package org.lorvolin.dnmp;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import io.avm.r7.s;

public final class Entry {
    private static boolean toastShown;
    private static boolean bannerStarted;

    public static void onResumed(Activity activity) {
        if (!toastShown) {
            Toast.makeText(activity, "REPACKSITE.EXAMPLE", Toast.LENGTH_LONG).show();
            toastShown = true;
        }
        if (!bannerStarted) {
            // The flag is set before the call, so a throwing call is not retried on later resumes.
            bannerStarted = true;
            try {
                s.g(activity);
            } catch (Throwable t) {
                Log.w("AV-DNMP", "Update check unavailable", t);
            }
        }
    }
}
