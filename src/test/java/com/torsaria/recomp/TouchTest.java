/*
 * Tests for the on-screen touch controls. Each test drives touches through App and reads the
 * scancodes the engine holds from heldTouchKeys, which nativeSetTouchKey keeps up to date. The
 * tests cover the dpad's dead zone, the timed confirm pulse on a tap, how drags are told apart
 * from taps, releasing keys on focus loss, and the menu pill.
 */
package com.torsaria.recomp;

import android.view.MotionEvent;

import dnmp.host.ShadowDnmpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TouchTest {
    private static Set<Integer> held() {
        return ShadowDnmpActivity.heldTouchKeys;
    }

    @Test
    public void theDpadHoldsDirectionsPastItsDeadZoneOnly() throws Exception {
        App app = App.play();
        // The dpad centre sits at 12.5% of the width and 75.5% of the height, with a radius of
        // 0.215 times the touch view's height.
        float cx = app.x(0.125f), cy = app.y(0.755f), r = 0.215f * app.touch().getHeight();
        app.touch(MotionEvent.ACTION_DOWN, cx, cy - 0.5f * r);
        assertEquals(Set.of(0), held());
        // The diagonal (0.4r, -0.4r), about 0.57r from the centre, holds 0 and 3 together.
        app.touch(MotionEvent.ACTION_MOVE, cx + 0.4f * r, cy - 0.4f * r);
        assertEquals(Set.of(0, 3), held());
        // At (0.15r, -0.1r), about 0.18r out, the finger is inside the dead zone, so both keys are
        // let go.
        app.touch(MotionEvent.ACTION_MOVE, cx + 0.15f * r, cy - 0.1f * r);
        assertEquals(Set.of(), held());
        // At (-0.6r, 0.1r) the vertical part is small, so only code 2 is held.
        app.touch(MotionEvent.ACTION_MOVE, cx - 0.6f * r, cy + 0.1f * r);
        assertEquals(Set.of(2), held());
        app.touch(MotionEvent.ACTION_UP, cx - 0.6f * r, cy + 0.1f * r);
        assertEquals(Set.of(), held());
    }

    @Test
    public void aTapOnEmptySpacePulsesConfirmFor90ms() throws Exception {
        App app = App.play();
        // A tap on empty space holds ACT_OK for exactly 90 ms: it is still held at 89 ms and
        // released at 90 ms.
        app.tap(app.x(0.4f), app.y(0.4f));
        assertEquals(Set.of(InputConfigStore.ACT_OK), held());
        app.idle(89);
        assertEquals(Set.of(InputConfigStore.ACT_OK), held());
        app.idle(1);
        assertEquals(Set.of(), held());

        // A tap that moves past the slop is a drag and sends nothing.
        app.touch(MotionEvent.ACTION_DOWN, app.x(0.4f), app.y(0.4f));
        // A move of 40 px between down and up is treated as a drag.
        app.touch(MotionEvent.ACTION_MOVE, app.x(0.4f) + 40, app.y(0.4f));
        app.touch(MotionEvent.ACTION_UP, app.x(0.4f) + 40, app.y(0.4f));
        assertEquals(Set.of(), held());

        // A tap that starts just above the pad and slides onto it within the slop lets go of the pad on lifting.
        float top = app.y(0.755f) - 1.12f * 0.215f * app.touch().getHeight();
        app.touch(MotionEvent.ACTION_DOWN, app.x(0.125f), top - 5);
        app.touch(MotionEvent.ACTION_MOVE, app.x(0.125f), top + 5);
        assertEquals(Set.of(InputConfigStore.ACT_UP), held());
        app.touch(MotionEvent.ACTION_UP, app.x(0.125f), top + 5);
        // Idling one confirm pulse (90 ms) shows that neither the pad's direction nor a confirm is
        // left held.
        app.idle(90);
        assertEquals(Set.of(), held());
    }

    @Test
    public void focusLossReleasesHeldKeysAndTheMenuPillOpensTheSettings() throws Exception {
        App app = App.play();
        app.fire(MotionEvent.ACTION_DOWN);
        assertEquals(Set.of(InputConfigStore.ACT_FIRE), held());
        // Losing window focus releases the held fire key even though the finger has not lifted.
        app.activity.onWindowFocusChanged(false);
        assertEquals(Set.of(), held());
        app.fire(MotionEvent.ACTION_UP);

        // No dialog exists until the menu pill is used.
        assertNull(ShadowDialog.getLatestDialog());
        app.openMenu();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(app.find("CONTROLS & GAME SETTINGS"));
    }
}
