/*
 * Tests gamepad handling with a fake pad registered in Robolectric's InputManager: connecting and
 * removing it, key presses and stick motion. The events carry the pad's device id PAD. The
 * visibility of the touch controls is read from the overlay's private gameplayVisible field.
 * Remapping goes through the menu's Bluetooth Gamepad tab and its capture dialog, and the result
 * is checked both in ShadowDnmpActivity's binding arrays and in a fresh InputConfigStore. The
 * remap tests call connectPad before App.play, and the tab then shows the pad as connected.
 */
package com.torsaria.recomp;

import android.app.Dialog;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import dnmp.host.ShadowDnmpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static com.torsaria.recomp.InputConfigStore.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GamepadTest {
    /**
     * The device id given to the fake pad and to every event built here.
     */
    private static final int PAD = 7;

    private static InputManager inputManager() {
        return RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
    }

    private static void connectPad() {
        InputDevice pad = ShadowInputDevice.makeInputDeviceNamed("Test Pad");
        // mId and mSources have no setters, so they are set by reflection. The device reports both
        // gamepad and joystick sources.
        ReflectionHelpers.setField(pad, "mId", PAD);
        ReflectionHelpers.setField(pad, "mSources", InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
        // These ids show up in hex in the "VID:045E PID:0B13" status line checked below.
        shadowOf(pad).setVendorId(0x045E);
        shadowOf(pad).setProductId(0x0B13);
        shadowOf(inputManager()).addInputDevice(pad);
    }

    private static KeyEvent key(int action, int code) {
        long now = SystemClock.uptimeMillis();
        // Repeat count, meta state and scan code are 0, and the device id is PAD.
        return new KeyEvent(now, now, action, code, 0, 0, PAD, 0);
    }

    /**
     * A single-pointer joystick move with only AXIS_X set, so the x value alone decides the
     * direction.
     */
    private static MotionEvent stick(float x) {
        MotionEvent.PointerProperties props = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, x);
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] { props },
                new MotionEvent.PointerCoords[] { coords }, 0, 0, 1f, 1f, PAD, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    private static boolean controlsShown(App app) {
        return ReflectionHelpers.getField(app.touch(), "gameplayVisible");
    }

    @Test
    public void connectingAPadShowsTheBannerAndHidesTouchControlsUntilATouch() throws Exception {
        App app = App.play();
        assertTrue(controlsShown(app));
        connectPad();
        // Idling lets the device-added callback and the banner it posts run.
        app.idle(250);
        assertNotNull(app.find("Gamepad Connected: Test Pad"));
        assertFalse(controlsShown(app));

        // Any touch on the screen brings the touch controls back.
        app.tap(app.x(0.4f), app.y(0.4f));
        assertTrue(controlsShown(app));
        // Pad use during play hides them again.
        app.activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        app.activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        app.idle(250);
        assertFalse(controlsShown(app));

        // Removing the pad shows the disconnect banner and the controls. The banner is gone after
        // 3.5 seconds more.
        shadowOf(inputManager()).removeInputDevice(PAD);
        app.idle(250);
        assertNotNull(app.find("Gamepad Disconnected"));
        assertTrue(controlsShown(app));
        app.idle(3500);
        assertNull(app.find("Gamepad Disconnected"));
    }

    @Test
    public void remapBindsThePressedButtonAndTakesItFromTheActionThatHadIt() throws Exception {
        connectPad();
        App app = App.play();
        app.openMenu();
        app.click("Bluetooth Gamepad");
        app.idle(100);
        assertNotNull(app.find("Connected: Test Pad (VID:045E PID:0B13)"));

        // The test relies on the Remap buttons appearing in action order, so index ACT_KICK picks
        // the kick row.
        List<View> remap = app.findAll("Remap");
        remap.get(ACT_KICK).performClick();
        assertNotNull(app.find("PRESS GAMEPAD BUTTON..."));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog consumes the key down while it waits for a button.
        assertTrue(dialog.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        dialog.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        app.idle(100);

        assertNotNull(app.find("Live Input Detected: A / Cross"));
        assertNull(app.find("PRESS GAMEPAD BUTTON..."));
        // A becomes kick's primary, and JUMP, which had it before, is left unbound.
        assertEquals(GP_SOUTH, ShadowDnmpActivity.gpPrimary[ACT_KICK]);
        assertEquals(GP_NONE, ShadowDnmpActivity.gpPrimary[ACT_JUMP]);
        assertEquals(GP_SOUTH, new InputConfigStore(app.activity, false).gpPrimary[ACT_KICK]);
    }

    @Test
    public void aStickPastTheDeadzoneBindsThatStickDirection() throws Exception {
        connectPad();
        App app = App.play();
        app.openMenu();
        app.click("Bluetooth Gamepad");
        app.findAll("Remap").get(ACT_FIRE).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // 0.2 stays inside the deadzone, so the dialog keeps waiting.
        dialog.dispatchGenericMotionEvent(stick(0.2f));
        app.idle(100);
        assertNotNull(app.find("PRESS GAMEPAD BUTTON..."));

        // 0.9 is past the deadzone and binds the left stick's right direction to FIRE. RIGHT keeps
        // its d-pad binding.
        dialog.dispatchGenericMotionEvent(stick(0.9f));
        app.idle(100);
        assertEquals(GP_LS_RIGHT, ShadowDnmpActivity.gpPrimary[ACT_FIRE]);
        assertEquals(GP_DPAD_RIGHT, ShadowDnmpActivity.gpPrimary[ACT_RIGHT]);
    }
}
