/*
 * Stand-in for SDL3's Java activity (org.libsdl.app.SDLActivity), which is not part of this
 * project. It loads the native libraries, gives the app its layout and hands pad input to
 * SDLControllerManager; it has only the members that the app uses.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {
    protected static ViewGroup mLayout;
    public static boolean mBrokenLibraries;

    protected String[] getLibraries() {
        return new String[] { "SDL3", "main" };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBrokenLibraries = false;
        mLayout = null;
        try {
            for (String lib : getLibraries()) System.loadLibrary(lib);
        } catch (UnsatisfiedLinkError e) {
            mBrokenLibraries = true;
            return;
        }
        mLayout = new RelativeLayout(this);
        setContentView(mLayout);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (SDLControllerManager.isDeviceSDLJoystick(event.getDeviceId())) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                SDLControllerManager.onNativePadDown(event.getDeviceId(), event.getKeyCode(), event.getScanCode());
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                SDLControllerManager.onNativePadUp(event.getDeviceId(), event.getKeyCode(), event.getScanCode());
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
            SDLControllerManager.handleJoystickMotionEvent(event);
            return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }
}
