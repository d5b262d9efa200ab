/*
 * Tests for the two settings stores. InputConfigStore loads JSON from the "config_v1" key of the
 * "dnmp_m13_input_cfg" preferences and clamps or drops bad values. GraphicsConfigStore loads
 * individual keys of "dnmp_m14_graphics_cfg" and falls back for unknown values. One end-to-end
 * test checks that choices made in the settings dialog reach the engine on the next launch.
 */
package com.torsaria.recomp;

import android.content.Context;
import android.widget.SeekBar;

import dnmp.host.ShadowDnmpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.torsaria.recomp.InputConfigStore.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private static InputConfigStore inputStore(String json) {
        Context ctx = RuntimeEnvironment.getApplication();
        // The given JSON replaces whatever was stored, so each store is built from that text
        // alone.
        ctx.getSharedPreferences("dnmp_m13_input_cfg", Context.MODE_PRIVATE).edit().putString("config_v1", json).commit();
        return new InputConfigStore(ctx, false);
    }

    @Test
    public void settingsChangedInTheAppReachTheEngineOnTheNextStart() throws Exception {
        App app = App.play();
        app.openMenu();
        app.click("Bluetooth Gamepad");
        // The first SeekBar on the gamepad page is moved to 15; the test expects that position to
        // reach the engine as a 25% dead zone.
        app.slide(app.views(SeekBar.class).get(0), 15);
        app.click("Graphics");
        app.click("ENHANCED");
        app.controller.pause().stop().destroy();

        // The engine fields are cleared before the second launch, so the values asserted below can
        // only come from what the store saved.
        ShadowDnmpActivity.resetEngine();
        App.launch();
        assertEquals(25, ShadowDnmpActivity.deadzonePct);
        assertTrue(ShadowDnmpActivity.hdTextures);
        assertEquals(2, ShadowDnmpActivity.msaaSamples);
    }

    @Test
    public void inputStoreClampsWhatItLoads() {
        // Each value lies outside its range: alpha 2.0 becomes 1.0, mode 5 becomes gamepad, dead
        // zone 80 becomes 60 and trigger 4 becomes 10. Fire's x 1.5 becomes 0.97, y -1 becomes
        // 0.05 and scale 3 becomes 1.65. Jump's scale 0.1 becomes 0.60.
        InputConfigStore store = inputStore("{touchAlpha:2.0, touchMode:5, deadzone:80, trigThresh:4,"
                + " widgets:[{id:1, x:1.5, y:-1, s:3}, {id:2, s:0.1}]}");
        assertEquals(1.0f, store.touchAlpha, 0f);
        assertEquals(TOUCH_MODE_GAMEPAD, store.touchMode);
        assertEquals(60, store.gamepadDeadzonePct);
        assertEquals(10, store.gamepadTriggerPct);
        assertEquals(0.97f, store.widgets[TW_FIRE].normX, 0f);
        assertEquals(0.05f, store.widgets[TW_FIRE].normY, 0f);
        assertEquals(1.65f, store.widgets[TW_FIRE].scale, 0f);
        assertEquals(0.60f, store.widgets[TW_JUMP].scale, 0f);
        // The lower alpha bound: 0.01 is raised to 0.15.
        assertEquals(0.15f, inputStore("{touchAlpha:0.01, deadzone:4}").touchAlpha, 0f);
    }

    @Test
    public void inputStoreFallsBackToTheEntryPositionAndSkipsUnknownIds() {
        // The first two entries have no id, so each lands on the widget at its array position (0.3
        // on the dpad, 0.4 on fire). Id 40 matches no widget, so jump stays at 0.760 instead of
        // taking 0.5.
        InputConfigStore store = inputStore("{widgets:[{x:0.3}, {x:0.4}, {id:40, x:0.5}]}");
        assertEquals(0.3f, store.widgets[TW_DPAD].normX, 0f);
        assertEquals(0.4f, store.widgets[TW_FIRE].normX, 0f);
        assertEquals(0.760f, store.widgets[TW_JUMP].normX, 0f);
    }

    @Test
    public void inputStoreReanchorsEscAndOkAndKeepsSaveAndLoadHidden() {
        // Id 9 was saved at the top-left corner (0.1, 0.1) and is moved to (0.450, 0.905) with its
        // scale set to 0.82. The v:true flags on ids 11 and 12 are not honoured.
        InputConfigStore store = inputStore("{widgets:[{id:9, x:0.1, y:0.1, s:1.5}, {id:10, x:0.1, y:0.5},"
                + " {id:11, v:true}, {id:12, v:true}]}");
        assertEquals(0.450f, store.widgets[TW_ESC].normX, 0f);
        assertEquals(0.905f, store.widgets[TW_ESC].normY, 0f);
        assertEquals(0.82f, store.widgets[TW_ESC].scale, 0f);
        // Only the top-left corner is re-anchored.
        assertEquals(0.1f, store.widgets[TW_OK].normX, 0f);
        assertFalse(store.widgets[TW_SAVE].visible);
        assertFalse(store.widgets[TW_LOAD].visible);
    }

    @Test
    public void inputStoreLoadsBindingsOnlyWithBothArrays() {
        // With gpPrimary alone, no bindings are read and ACT_UP keeps GP_LS_UP rather than 5.
        InputConfigStore one = inputStore("{gpPrimary:[5, 5]}");
        assertEquals(GP_LS_UP, one.gpPrimary[ACT_UP]);
        // With both arrays present, ACT_DOWN takes 5 and 6 from them, while ACT_LEFT still holds
        // GP_LS_LEFT.
        InputConfigStore both = inputStore("{gpPrimary:[5, 5, 5], gpSecondary:[6, 6]}");
        assertEquals(5, both.gpPrimary[ACT_DOWN]);
        assertEquals(6, both.gpSecondary[ACT_DOWN]);
        assertEquals(GP_LS_LEFT, both.gpPrimary[ACT_LEFT]);
    }

    @Test
    public void graphicsStoreFallsBackToOriginalAndNormalizesMsaaAndQuality() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Every stored value is invalid: an unknown preset falls back to ORIGINAL and 8 MSAA
        // samples give 0. An out-of-range bloom of 7 becomes HIGH and an SSAO of -2 becomes OFF.
        ctx.getSharedPreferences("dnmp_m14_graphics_cfg", Context.MODE_PRIVATE).edit().putString("preset", "ULTRA")
                .putInt("msaaSamples", 8).putInt("bloomQuality", 7).putInt("ssaoQuality", -2).commit();
        GraphicsConfigStore store = new GraphicsConfigStore(ctx);
        assertEquals(GraphicsConfigStore.PRESET_ORIGINAL, store.preset);
        assertEquals(0, store.msaaSamples);
        assertEquals(GraphicsConfigStore.QUALITY_HIGH, store.bloomQuality);
        assertEquals(GraphicsConfigStore.QUALITY_OFF, store.ssaoQuality);
    }
}
