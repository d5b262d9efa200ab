/*
 * Stand-in for SDL3's controller layer (org.libsdl.app.SDLControllerManager), which is not part
 * of this project. It queues the pad input it is handed, in arrival order, for the engine
 * stand-in to read, as SDL's native side would.
 */
package org.libsdl.app;

import android.view.InputDevice;
import android.view.MotionEvent;

import java.util.ArrayDeque;

public class SDLControllerManager {
    /** The axes that a motion event is queued with, in this order. */
    public static final int[] AXES = {
        MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
        MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y
    };

    /** A key is queued as {keyCode, 1 down or 0 up}, a motion as its values of AXES. */
    private static final ArrayDeque<Object> events = new ArrayDeque<>();

    public static boolean isDeviceSDLJoystick(int deviceId) {
        return isPad(InputDevice.getDevice(deviceId));
    }

    public static synchronized void onNativePadDown(int deviceId, int keyCode, int scanCode) {
        events.add(new int[] { keyCode, 1 });
    }

    public static synchronized void onNativePadUp(int deviceId, int keyCode, int scanCode) {
        events.add(new int[] { keyCode, 0 });
    }

    public static synchronized void handleJoystickMotionEvent(MotionEvent event) {
        float[] values = new float[AXES.length];
        for (int i = 0; i < AXES.length; i++) values[i] = event.getAxisValue(AXES[i]);
        events.add(values);
    }

    /** The oldest queued input, or null. */
    public static synchronized Object pollEvent() {
        return events.poll();
    }

    /** The first connected input device with a gamepad or joystick source, or null. */
    public static InputDevice getConnectedPad() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (isPad(device)) return device;
        }
        return null;
    }

    private static boolean isPad(InputDevice device) {
        return device != null && (device.supportsSource(InputDevice.SOURCE_GAMEPAD)
                || device.supportsSource(InputDevice.SOURCE_JOYSTICK));
    }
}
