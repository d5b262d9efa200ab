/*
 * Checks the layout editor's Reset and that drags are saved. FIRE is dragged to the centre, then
 * Reset and Done, and a touch at FIRE's default point (0.885, 0.765) must press and release
 * ACT_FIRE. A second drag must then be saved as FIRE's new normalized position.
 */
package com.torsaria.recomp;

import android.view.MotionEvent;

import dnmp.host.ShadowDnmpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ResetLayoutTest {
    /**
     * Reached through the MENU pill, so the splash must already have left, which App.play waits
     * for.
     */
    static void openEditor(App app) {
        app.openMenu();
        app.click("Customize Touch Layout");
    }

    @Test
    public void afterResetTheControlAnswersAtItsDefaultPlaceAndDragsAreSaved() throws Exception {
        App app = App.play();
        openEditor(app);
        // The drag starts on FIRE's default place, so it selects and moves that control.
        app.drag(0.885f, 0.765f, 0.5f, 0.5f);
        app.click("Reset");
        app.click("Done");

        app.fire(MotionEvent.ACTION_DOWN);
        assertTrue(ShadowDnmpActivity.heldTouchKeys.contains(InputConfigStore.ACT_FIRE));
        app.fire(MotionEvent.ACTION_UP);
        assertFalse(ShadowDnmpActivity.heldTouchKeys.contains(InputConfigStore.ACT_FIRE));

        openEditor(app);
        // This drag runs after Reset, so it starts again from the default place, and the saved
        // centre is its end point within 0.01.
        app.drag(0.885f, 0.765f, 0.3f, 0.4f);
        app.click("Done");
        InputConfigStore.TouchWidgetCfg fire = new InputConfigStore(app.activity, false).widgets[InputConfigStore.TW_FIRE];
        assertEquals(0.3f, fire.normX, 0.01f);
        assertEquals(0.4f, fire.normY, 0.01f);
    }
}
