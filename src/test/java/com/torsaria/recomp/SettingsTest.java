/*
 * Exercises each tab of the in-game menu: touch mode and transparency, gamepad sliders and
 * bindings, graphics presets and options, and the system page. Most changes are checked twice: in
 * what ShadowDnmpActivity recorded from the engine calls, and in a freshly loaded InputConfigStore
 * or GraphicsConfigStore, so the test shows they were both applied and saved.
 */
package com.torsaria.recomp;

import android.view.MotionEvent;
import android.widget.SeekBar;

import dnmp.host.ShadowDnmpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Set;

import static com.torsaria.recomp.InputConfigStore.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void touchTabSetsTheModeTransparencyAndRestoresTheLayout() throws Exception {
        App app = App.play();
        app.openMenu();
        app.click("Gamepad Only");
        // Progress 35 on the transparency slider shows 50% and is saved as 0.5, the same mapping
        // the editor uses.
        app.slide(app.views(SeekBar.class).get(0), 35);
        assertNotNull(app.find("Touch Transparency: 50%"));
        InputConfigStore saved = new InputConfigStore(app.activity, false);
        assertEquals(TOUCH_MODE_GAMEPAD, saved.touchMode);
        assertEquals(0.5f, saved.touchAlpha, 0.001f);
        app.click("Resume Game");
        app.fire(MotionEvent.ACTION_DOWN);
        // In Gamepad Only mode, a touch on FIRE's place holds no key.
        assertEquals(Set.of(), ShadowDnmpActivity.heldTouchKeys);
        app.fire(MotionEvent.ACTION_UP);

        app.openMenu();
        // Always Show brings touch back. FIRE is then moved away so that Restore Default Touch
        // Layout has something to put back, which the final touch at the default place confirms.
        app.click("Always Show");
        app.click("Customize Touch Layout");
        app.drag(0.885f, 0.765f, 0.5f, 0.5f);
        app.click("Done");
        app.openMenu();
        app.click("Restore Default Touch Layout");
        app.click("Resume Game");
        app.fire(MotionEvent.ACTION_DOWN);
        assertEquals(Set.of(ACT_FIRE), ShadowDnmpActivity.heldTouchKeys);
    }

    @Test
    public void gamepadTabSlidersClearAndDefaultsReachTheEngine() throws Exception {
        App app = App.play();
        app.openMenu();
        app.click("Bluetooth Gamepad");
        assertNotNull(app.find("No Bluetooth Gamepad Connected"));
        List<SeekBar> bars = app.views(SeekBar.class);
        // Progress 15 and 25 are shown as 25% deadzone and 40% trigger, and those percents are
        // what the engine receives and the store saves.
        app.slide(bars.get(0), 15);
        app.slide(bars.get(1), 25);
        assertNotNull(app.find("Left/Right Stick Deadzone: 25%"));
        assertNotNull(app.find("Analog Trigger Threshold: 40%"));
        assertEquals(25, ShadowDnmpActivity.deadzonePct);
        assertEquals(40, ShadowDnmpActivity.triggerPct);
        assertEquals(25, new InputConfigStore(app.activity, false).gamepadDeadzonePct);

        // Clear on the ACT_FIRE row removes both FIRE bindings, and the row then reads Unbound.
        app.findAll("Clear").get(ACT_FIRE).performClick();
        assertEquals(GP_NONE, ShadowDnmpActivity.gpPrimary[ACT_FIRE]);
        assertEquals(GP_NONE, ShadowDnmpActivity.gpSecondary[ACT_FIRE]);
        assertNotNull(app.find("Unbound"));

        // Restoring defaults gives FIRE RT as primary and WEST as secondary, and resets the
        // deadzone to 28 and the trigger to 32.
        app.click("Restore Default Gamepad Mapping");
        assertEquals(GP_RT, ShadowDnmpActivity.gpPrimary[ACT_FIRE]);
        assertEquals(GP_WEST, ShadowDnmpActivity.gpSecondary[ACT_FIRE]);
        assertEquals(28, ShadowDnmpActivity.deadzonePct);
        assertEquals(32, new InputConfigStore(app.activity, false).gamepadTriggerPct);
    }

    @Test
    public void graphicsTabPresetsAndManualChangesReachTheEngine() throws Exception {
        App app = App.play();
        app.openMenu();
        app.click("Graphics");
        // ENHANCED turns on HD textures and 2x MSAA.
        app.click("ENHANCED");
        assertNotNull(app.find("Preset: ENHANCED"));
        assertTrue(ShadowDnmpActivity.hdTextures);
        assertEquals(2, ShadowDnmpActivity.msaaSamples);

        // Any manual change after a preset switches the preset label to CUSTOM.
        app.click("4x");
        assertNotNull(app.find("Preset: CUSTOM"));
        assertEquals(4, ShadowDnmpActivity.msaaSamples);
        // The "Bloom: " prefix matches the button whatever level it shows. Three clicks reach
        // HIGH, and a fourth wraps around to OFF.
        for (int i = 0; i < 3; i++) app.click("Bloom: ");
        assertNotNull(app.find("Bloom: HIGH"));
        assertEquals(GraphicsConfigStore.QUALITY_HIGH, ShadowDnmpActivity.bloomQuality);
        app.click("Bloom: ");
        assertNotNull(app.find("Bloom: OFF"));
        assertEquals(GraphicsConfigStore.QUALITY_OFF, ShadowDnmpActivity.bloomQuality);
        app.click("Tone Mapping");
        assertTrue(ShadowDnmpActivity.toneMapping);
        GraphicsConfigStore saved = new GraphicsConfigStore(app.activity);
        assertEquals(GraphicsConfigStore.PRESET_CUSTOM, saved.preset);
        assertEquals(4, saved.msaaSamples);
        assertTrue(saved.toneMapping);

        // ORIGINAL turns off HD textures, tone mapping and MSAA.
        app.click("ORIGINAL");
        assertNotNull(app.find("Preset: ORIGINAL"));
        assertFalse(ShadowDnmpActivity.hdTextures || ShadowDnmpActivity.toneMapping);
        assertEquals(0, ShadowDnmpActivity.msaaSamples);
    }

    @Test
    public void systemTabShowsTheGameFolderAndTogglesDiagnostics() throws Exception {
        App app = App.play();
        // Diagnostic logs start enabled, and one click on the toggle turns them off in the engine
        // and in the saved store.
        assertTrue(ShadowDnmpActivity.diagEnabled);
        app.openMenu();
        app.click("System & Info");
        assertNotNull(app.find("Game Data Folder: " + App.gameDir().getAbsolutePath()));
        app.click("Enable Diagnostic Logs");
        assertFalse(ShadowDnmpActivity.diagEnabled);
        assertFalse(new InputConfigStore(app.activity, true).diagLogEnabled);
    }
}
