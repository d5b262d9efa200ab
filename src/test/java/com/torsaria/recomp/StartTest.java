/*
 * Robolectric tests of how the app starts: with no game data, with native libraries that fail to
 * load, with game data, and across a rotation. Each test reads what reached the engine from the
 * static fields of ShadowDnmpActivity. EngineShadowProvider resets those fields after every test,
 * so no test sees another's values.
 */
package com.torsaria.recomp;

import android.view.MotionEvent;
import android.view.WindowManager;

import dnmp.host.ShadowDnmpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Set;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void withoutGameDataTheSplashOffersTheImporter() {
        // With no stored settings, the launch hands the engine diagnostics on, a 28% dead zone,
        // fire bound to the right trigger and no MSAA.
        App app = App.launch();
        assertTrue(ShadowDnmpActivity.diagEnabled);
        assertEquals(28, ShadowDnmpActivity.deadzonePct);
        assertEquals(InputConfigStore.GP_RT, ShadowDnmpActivity.gpPrimary[InputConfigStore.ACT_FIRE]);
        assertEquals(0, ShadowDnmpActivity.msaaSamples);
        assertTrue(AssetSetupManager.getGraphicsHdTextureDir(app.activity).isDirectory());
        // The window must carry the keep-screen-on flag.
        assertNotEquals(0, app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertNotNull(app.touch());

        assertTrue(app.splashTexts().contains("PC Game Files Not Found"));
        assertNotNull(app.find("Import PC Folder"));
        assertNotNull(app.find("Import .ZIP Archive"));
        // Three seconds later the splash is still up and gameDir is still null, so without game
        // files nativeNotifyAssetsReady is never called.
        app.idle(3000);
        assertTrue(app.splashShown());
        assertNull(ShadowDnmpActivity.gameDir);
    }

    /** An activity whose native libraries fail to load. */
    public static class BrokenLibrariesActivity extends DnmpActivity {
        @Override protected String[] getLibraries() { throw new UnsatisfiedLinkError("libmain.so not found"); }
    }

    @Test
    public void withBrokenLibrariesTheActivityStopsAfterSuperOnCreate() {
        Robolectric.buildActivity(BrokenLibrariesActivity.class).setup();
        // nativeConfigureGamepad would have stored a copy of the bindings and nativeSetDiagEnabled
        // would have set the flag. Both staying at their reset values shows DnmpActivity went no
        // further than super.onCreate.
        assertNull(ShadowDnmpActivity.gpPrimary);
        assertFalse(ShadowDnmpActivity.diagEnabled);
    }

    @Test
    public void withGameDataTheEngineStartsAndTheSplashLeavesAfter1100ms() throws Exception {
        // The game files are written before the launch, so the start-up check finds them and
        // starts the engine on that absolute path.
        App.makeGameFiles(App.gameDir());
        App app = App.launch();
        assertEquals(App.gameDir().getAbsolutePath(), ShadowDnmpActivity.gameDir);
        // The splash still shows at 900 ms and is gone at 1700 ms, which brackets the 1100 ms in
        // the test's name.
        app.idle(900);
        assertTrue(app.splashShown());
        app.idle(800);
        assertFalse(app.splashShown());
    }

    @Test
    public void aRotationKeepsTheActivityAndItsTouchControls() throws Exception {
        App app = App.play();
        RuntimeEnvironment.setQualifiers("w800dp-h400dp-land");
        // assertSame shows the rotation keeps the activity instance. A single "gamepad:" log line
        // shows the gamepad settings were not sent to the engine a second time.
        app.controller.configurationChange();
        app.idle(0);
        assertSame(app.activity, app.controller.get());
        assertEquals(1, ShadowLog.getLogsForTag("DnmpEngine").stream().filter(l -> l.msg.startsWith("gamepad:")).count());

        // The fire control still answers after the rotation.
        app.fire(MotionEvent.ACTION_DOWN);
        assertEquals(Set.of(InputConfigStore.ACT_FIRE), ShadowDnmpActivity.heldTouchKeys);
    }
}
