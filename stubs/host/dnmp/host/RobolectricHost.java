/*
 * Stand-in for the Android device: starts the app in Robolectric as a launcher would, through
 * the manifest's MAIN / LAUNCHER activity, and prints what the splash shows; the engine
 * stand-in's log lines show what reached the engine. Run with: mvn -B -q test -Dtest=RobolectricHost
 */
package dnmp.host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsaria.recomp.SplashSetupOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RobolectricHost {
    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        View splash = null;
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof SplashSetupOverlay) splash = layout.getChildAt(i);
        }
        // The game-data check runs on a worker thread and posts its result to the main looper.
        for (int i = 0; i < 200 && visibleTexts(splash).contains("Checking game data..."); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        if (splash.getVisibility() != View.VISIBLE) {
            System.out.println("Splash gone: the engine runs.");
            return;
        }
        System.out.println("Splash shows:");
        for (String text : visibleTexts(splash)) System.out.println("  " + text.replace("\n", "\n  "));
    }

    /** The texts of the visible text views below a view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(visibleTexts(group.getChildAt(i)));
        }
        return out;
    }
}
