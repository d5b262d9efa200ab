/*
 * Stand-in for the native engine (libmain) behind DnmpActivity's native methods, which is not
 * part of this project: a Robolectric shadow that keeps what the app hands the engine, starts on
 * the game folder it is given and reads pad input from SDL's stand-in. Each call but the queries
 * logs one line.
 */
package dnmp.host;

import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.torsaria.recomp.DnmpActivity;

import org.libsdl.app.SDLControllerManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import static com.torsaria.recomp.InputConfigStore.*;

@Implements(value = DnmpActivity.class, isInAndroidSdk = false)
public class ShadowDnmpActivity extends ShadowActivity {
    private static final String TAG = "DnmpEngine";

    public static int deadzonePct, triggerPct;
    public static int[] gpPrimary, gpSecondary;
    public static boolean hdTextures, toneMapping, normalMapping, diagEnabled;
    public static int msaaSamples, bloomQuality, ssaoQuality, specularQuality;
    /** The folder the engine was started on, or null while it is not running. */
    public static String gameDir;
    public static final Set<Integer> heldTouchKeys = new TreeSet<>();

    private static final boolean[] heldPad = new boolean[GP_RT + 1];
    private static int lastSrc = GP_NONE, inputSeq, activitySeq;

    @Resetter
    public static void resetEngine() {
        deadzonePct = triggerPct = 0;
        gpPrimary = gpSecondary = null;
        hdTextures = toneMapping = normalMapping = diagEnabled = false;
        msaaSamples = bloomQuality = ssaoQuality = specularQuality = 0;
        gameDir = null;
        heldTouchKeys.clear();
        Arrays.fill(heldPad, false);
        lastSrc = GP_NONE;
        inputSeq = activitySeq = 0;
        while (SDLControllerManager.pollEvent() != null) { }
    }

    @Implementation
    protected static void nativeConfigureGamepad(int deadzone, int trigger, int[] primary, int[] secondary) {
        deadzonePct = deadzone;
        triggerPct = trigger;
        gpPrimary = primary.clone();
        gpSecondary = secondary.clone();
        Log.i(TAG, "gamepad: deadzone " + deadzone + "% trigger " + trigger + "% primary " + Arrays.toString(primary)
                + " secondary " + Arrays.toString(secondary));
    }

    @Implementation
    protected static void nativeConfigureGraphics(boolean hd, int msaa, int bloom, boolean tone, int ssao, boolean normal, int specular) {
        hdTextures = hd;
        msaaSamples = msaa;
        bloomQuality = bloom;
        toneMapping = tone;
        ssaoQuality = ssao;
        normalMapping = normal;
        specularQuality = specular;
        Log.i(TAG, "graphics: hd " + hd + " msaa " + msaa + " bloom " + bloom + " tone " + tone + " ssao " + ssao
                + " normal " + normal + " specular " + specular);
    }

    @Implementation
    protected static void nativeNotifyAssetsReady(String dir) {
        gameDir = dir;
        Log.i(TAG, "started on " + dir);
    }

    @Implementation
    protected static boolean nativeIsEngineRunning() {
        return gameDir != null;
    }

    @Implementation
    protected static void nativeSetTouchKey(int scancode, boolean down) {
        if (down) heldTouchKeys.add(scancode);
        else heldTouchKeys.remove(scancode);
        Log.i(TAG, "touch key " + scancode + (down ? " down" : " up"));
    }

    @Implementation
    protected static void nativeSetDiagEnabled(boolean en) {
        diagEnabled = en;
        Log.i(TAG, "diagnostics " + (en ? "on" : "off"));
    }

    @Implementation
    protected static String nativeGetGamepadName() {
        InputDevice pad = SDLControllerManager.getConnectedPad();
        return pad != null ? pad.getName() : "";
    }

    /** Fills {connected, vendor id, product id, GP_ code of the latest input, input seq, activity seq}. */
    @Implementation
    protected static void nativePollGamepadSnapshot(int[] out) {
        for (Object e; (e = SDLControllerManager.pollEvent()) != null; ) {
            if (e instanceof int[]) {
                int[] key = (int[]) e;
                int code = padCodeOfKey(key[0]);
                if (code != GP_NONE) setPad(code, key[1] == 1);
                continue;
            }
            float[] v = (float[]) e;
            float dz = deadzonePct / 100f, trig = triggerPct / 100f;
            setPad(GP_LS_LEFT, v[0] < -dz);
            setPad(GP_LS_RIGHT, v[0] > dz);
            setPad(GP_LS_UP, v[1] < -dz);
            setPad(GP_LS_DOWN, v[1] > dz);
            setPad(GP_RS_LEFT, v[2] < -dz);
            setPad(GP_RS_RIGHT, v[2] > dz);
            setPad(GP_RS_UP, v[3] < -dz);
            setPad(GP_RS_DOWN, v[3] > dz);
            setPad(GP_LT, v[4] > trig);
            setPad(GP_RT, v[5] > trig);
            setPad(GP_DPAD_LEFT, v[6] < -0.5f);
            setPad(GP_DPAD_RIGHT, v[6] > 0.5f);
            setPad(GP_DPAD_UP, v[7] < -0.5f);
            setPad(GP_DPAD_DOWN, v[7] > 0.5f);
        }
        InputDevice pad = SDLControllerManager.getConnectedPad();
        out[0] = pad != null ? 1 : 0;
        out[1] = pad != null ? pad.getVendorId() : 0;
        out[2] = pad != null ? pad.getProductId() : 0;
        out[3] = lastSrc;
        out[4] = inputSeq;
        out[5] = activitySeq;
    }

    private static void setPad(int code, boolean down) {
        if (heldPad[code] == down) return;
        heldPad[code] = down;
        activitySeq++;
        if (down) {
            lastSrc = code;
            inputSeq++;
        }
    }

    private static int padCodeOfKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A: return GP_SOUTH;
            case KeyEvent.KEYCODE_BUTTON_B: return GP_EAST;
            case KeyEvent.KEYCODE_BUTTON_X: return GP_WEST;
            case KeyEvent.KEYCODE_BUTTON_Y: return GP_NORTH;
            case KeyEvent.KEYCODE_BUTTON_SELECT: return GP_BACK;
            case KeyEvent.KEYCODE_BUTTON_MODE: return GP_GUIDE;
            case KeyEvent.KEYCODE_BUTTON_START: return GP_START;
            case KeyEvent.KEYCODE_BUTTON_THUMBL: return GP_LSTICK;
            case KeyEvent.KEYCODE_BUTTON_THUMBR: return GP_RSTICK;
            case KeyEvent.KEYCODE_BUTTON_L1: return GP_LB;
            case KeyEvent.KEYCODE_BUTTON_R1: return GP_RB;
            case KeyEvent.KEYCODE_DPAD_UP: return GP_DPAD_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN: return GP_DPAD_DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT: return GP_DPAD_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return GP_DPAD_RIGHT;
            default: return GP_NONE;
        }
    }
}
