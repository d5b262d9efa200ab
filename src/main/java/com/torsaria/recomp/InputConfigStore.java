/*
 * Keeps the touch overlay and the gamepad mapping in public fields, persisted as a single JSON
 * string under one preferences key. The constructor first fills every field with its defaults and
 * then lets load() overlay whatever keys the stored JSON contains, so absent keys keep their
 * defaults. load() clamps numeric values into fixed ranges, moves ESC/OK widgets found in the
 * top-left corner back to bottom-center, and forces SAVE/LOAD hidden. Any parse error silently
 * stops loading, keeping whatever was applied before it. save() serializes every field, and the
 * two reset methods can optionally save straight away.
 */
package com.torsaria.recomp;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persists touch-overlay layout and gamepad remapping configuration.
 */
public final class InputConfigStore {

    private static final String PREFS_NAME = "dnmp_m13_input_cfg";
    /**
     * The whole configuration lives as one JSON document under this key. save() replaces it
     * completely each time.
     */
    private static final String KEY_JSON = "config_v1";

    /**
     * Touch widgets available in full-touch mode.
     */
    public static final int TW_DPAD = 0;
    public static final int TW_FIRE = 1;
    public static final int TW_JUMP = 2;
    public static final int TW_KICK = 3;
    public static final int TW_BOMB = 4;
    public static final int TW_PREV_W = 5;
    public static final int TW_NEXT_W = 6;
    public static final int TW_ZOOM = 7;
    public static final int TW_LOOK = 8;
    public static final int TW_ESC = 9;
    public static final int TW_OK = 10;
    public static final int TW_SAVE = 11;
    public static final int TW_LOAD = 12;
    /**
     * Sizes the widgets array and bounds the ids load() accepts. Widget ids double as array
     * indices 0..12.
     */
    public static final int TW_COUNT = 13;

    /**
     * Engine actions that can be remapped on gamepad.
     */
    public static final int ACT_UP = 0;
    public static final int ACT_DOWN = 1;
    public static final int ACT_LEFT = 2;
    public static final int ACT_RIGHT = 3;
    public static final int ACT_FIRE = 4;
    public static final int ACT_JUMP = 5;
    public static final int ACT_KICK = 6;
    public static final int ACT_BOMB = 7;
    public static final int ACT_PREV_WEAP = 8;
    public static final int ACT_NEXT_WEAP = 9;
    public static final int ACT_ZOOM = 10;
    public static final int ACT_LOOK = 11;
    public static final int ACT_OK = 12;
    public static final int ACT_ESC = 13;
    public static final int ACT_SAVE = 14;
    public static final int ACT_LOAD = 15;
    /**
     * Sizes gpPrimary and gpSecondary. Action ids are used directly as indices into both arrays.
     */
    public static final int ACT_COUNT = 16;

    /**
     * Supported gamepad source keys.
     */
    public static final int GP_NONE = -1;
    // GP_SOUTH/EAST/WEST/NORTH: face buttons (A/B/X/Y, Cross/Circle/Square/Triangle).
    public static final int GP_SOUTH = 0;
    public static final int GP_EAST = 1;
    public static final int GP_WEST = 2;
    public static final int GP_NORTH = 3;
    public static final int GP_BACK = 4;
    public static final int GP_GUIDE = 5;
    public static final int GP_START = 6;
    public static final int GP_LSTICK = 7;
    public static final int GP_RSTICK = 8;
    public static final int GP_LB = 9;
    public static final int GP_RB = 10;
    public static final int GP_DPAD_UP = 11;
    public static final int GP_DPAD_DOWN = 12;
    public static final int GP_DPAD_LEFT = 13;
    public static final int GP_DPAD_RIGHT = 14;
    public static final int GP_LS_UP = 15;
    public static final int GP_LS_DOWN = 16;
    public static final int GP_LS_LEFT = 17;
    public static final int GP_LS_RIGHT = 18;
    public static final int GP_RS_UP = 19;
    public static final int GP_RS_DOWN = 20;
    public static final int GP_RS_LEFT = 21;
    public static final int GP_RS_RIGHT = 22;
    public static final int GP_LT = 23;
    /**
     * Source ids run from 0 to 24, with GP_NONE (-1) marking an empty slot. gpSrcName shows any
     * other value as "Input #n".
     */
    public static final int GP_RT = 24;

    /** Touch display modes (saved in the config JSON). */
    public static final int TOUCH_MODE_AUTO = 0;
    public static final int TOUCH_MODE_ALWAYS_SHOW = 1;
    /**
     * load() clamps the stored mode into 0..2, so 5 becomes TOUCH_MODE_GAMEPAD.
     */
    public static final int TOUCH_MODE_GAMEPAD = 2;

    /** Widget configuration payload stored per touch control. */
    public static final class TouchWidgetCfg {
        /**
         * Identity and label are fixed at creation, while the fields below are the editable
         * layout.
         */
        public final int id;
        public final String label;
        /**
         * These are normalized anchor coordinates. load() clamps x to 0.03..0.97, y to 0.05..0.95
         * and scale to 0.60..1.65.
         */
        public float normX;
        public float normY;
        public float scale;
        public boolean visible;
        /**
         * Defaults are 1..13 in widget order. load() copies a stored value without clamping it.
         */
        public int zOrder;

        public TouchWidgetCfg(int id, String label, float normX, float normY, float scale, boolean visible, int zOrder) {
            this.id = id;
            this.label = label;
            this.normX = normX;
            this.normY = normY;
            this.scale = scale;
            this.visible = visible;
            this.zOrder = zOrder;
        }
    }

    /**
     * Indexed by TW_* id. The constructor fills every slot before load(), which lets load() and
     * save() dereference entries directly.
     */
    public final TouchWidgetCfg[] widgets = new TouchWidgetCfg[TW_COUNT];
    /**
     * On load this is clamped into 0.15..1.0.
     */
    public float touchAlpha = 0.80f;
    public int touchMode = TOUCH_MODE_AUTO;
    public boolean diagLogEnabled;

    // Gamepad map: primary[] and secondary[] source arrays.
    public final int[] gpPrimary = new int[ACT_COUNT];
    public final int[] gpSecondary = new int[ACT_COUNT];
    /**
     * Percentages clamped on load: the deadzone into 10..60 and the trigger threshold into 10..75.
     */
    public int gamepadDeadzonePct = 28;
    public int gamepadTriggerPct = 32;

    private final SharedPreferences prefs;

    /**
     * @param ctx          Android context used to resolve preference storage.
     * @param defaultDiag  Initial diagnostics-logging state. Kept when the
     *                     persisted config has no "diagLog" entry; otherwise
     *                     the saved choice overrides it.
     */
    public InputConfigStore(Context ctx, boolean defaultDiag) {
        prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        diagLogEnabled = defaultDiag;
        // The resets are called with persist=false so that construction alone never writes
        // preferences. They only provide the baseline that load() overlays.
        resetTouchDefaults(false);
        resetGamepadDefaults(false);
        load();
    }

    public static String actionName(int act) {
        switch (act) {
            case ACT_UP: return "Move Up / Climb";
            case ACT_DOWN: return "Move Down / Crouch";
            case ACT_LEFT: return "Move Left";
            case ACT_RIGHT: return "Move Right";
            case ACT_FIRE: return "Fire Weapon";
            case ACT_JUMP: return "Jump / Double Jump";
            case ACT_KICK: return "Mighty Foot Kick";
            case ACT_BOMB: return "Throw Pipebomb";
            case ACT_PREV_WEAP: return "Previous Weapon";
            case ACT_NEXT_WEAP: return "Next Weapon";
            case ACT_ZOOM: return "Camera Zoom";
            case ACT_LOOK: return "Free Look / Aim";
            case ACT_OK: return "Menu Confirm (OK)";
            case ACT_ESC: return "Pause / Menu (ESC)";
            case ACT_SAVE: return "Quicksave (F5)";
            case ACT_LOAD: return "Quickload (F9)";
            // Unknown ids fall back to a generic label, for example 16 gives "Action #16".
            default: return "Action #" + act;
        }
    }

    public static String gpSrcName(int src) {
        switch (src) {
            case GP_NONE: return "Unbound";
            case GP_SOUTH: return "A / Cross";
            case GP_EAST: return "B / Circle";
            case GP_WEST: return "X / Square";
            case GP_NORTH: return "Y / Triangle";
            case GP_BACK: return "View / Select";
            case GP_GUIDE: return "Home / Guide";
            case GP_START: return "Menu / Start";
            case GP_LSTICK: return "L3 (Left Stick)";
            case GP_RSTICK: return "R3 (Right Stick)";
            case GP_LB: return "LB / L1";
            case GP_RB: return "RB / R1";
            case GP_DPAD_UP: return "D-Pad Up";
            case GP_DPAD_DOWN: return "D-Pad Down";
            case GP_DPAD_LEFT: return "D-Pad Left";
            case GP_DPAD_RIGHT: return "D-Pad Right";
            case GP_LS_UP: return "Left Stick Up";
            case GP_LS_DOWN: return "Left Stick Down";
            case GP_LS_LEFT: return "Left Stick Left";
            case GP_LS_RIGHT: return "Left Stick Right";
            case GP_RS_UP: return "Right Stick Up";
            case GP_RS_DOWN: return "Right Stick Down";
            case GP_RS_LEFT: return "Right Stick Left";
            case GP_RS_RIGHT: return "Right Stick Right";
            case GP_LT: return "LT / L2";
            case GP_RT: return "RT / R2";
            default: return "Input #" + src;
        }
    }

    /**
     * Creates new TouchWidgetCfg objects rather than editing the existing ones, so any reference
     * held to an old widget stops reflecting the store. touchMode and diagLogEnabled are left
     * untouched.
     */
    public void resetTouchDefaults(boolean persist) {
        // Default layout (normalized x/y anchors).
        widgets[TW_DPAD] = new TouchWidgetCfg(TW_DPAD, "MOVE", 0.125f, 0.755f, 1.00f, true, 1);
        widgets[TW_FIRE] = new TouchWidgetCfg(TW_FIRE, "FIRE", 0.885f, 0.765f, 1.08f, true, 2);
        widgets[TW_JUMP] = new TouchWidgetCfg(TW_JUMP, "JUMP", 0.760f, 0.835f, 0.94f, true, 3);
        widgets[TW_KICK] = new TouchWidgetCfg(TW_KICK, "KICK", 0.770f, 0.620f, 0.88f, true, 4);
        widgets[TW_BOMB] = new TouchWidgetCfg(TW_BOMB, "BOMB", 0.900f, 0.555f, 0.88f, true, 5);

        widgets[TW_PREV_W] = new TouchWidgetCfg(TW_PREV_W, "PREV", 0.735f, 0.115f, 0.92f, true, 6);
        widgets[TW_NEXT_W] = new TouchWidgetCfg(TW_NEXT_W, "NEXT", 0.825f, 0.115f, 0.92f, true, 7);
        widgets[TW_ZOOM] = new TouchWidgetCfg(TW_ZOOM, "ZOOM", 0.920f, 0.115f, 0.92f, true, 8);
        widgets[TW_LOOK] = new TouchWidgetCfg(TW_LOOK, "AIM", 0.920f, 0.225f, 0.92f, true, 9);

        // Menu/system widgets (bottom-center; visible by default).
        widgets[TW_ESC] = new TouchWidgetCfg(TW_ESC, "BACK", 0.450f, 0.905f, 0.82f, true, 10);
        widgets[TW_OK] = new TouchWidgetCfg(TW_OK, "SELECT", 0.550f, 0.905f, 0.82f, true, 11);

        // Save/Load are hidden by default.
        widgets[TW_SAVE] = new TouchWidgetCfg(TW_SAVE, "SAVE", 0.070f, 0.220f, 1.00f, false, 12);
        widgets[TW_LOAD] = new TouchWidgetCfg(TW_LOAD, "LOAD", 0.138f, 0.220f, 1.00f, false, 13);

        touchAlpha = 0.80f;
        // With persist=true, save() writes the whole configuration, including the unchanged
        // gamepad settings.
        if (persist) save();
    }

    /**
     * Resets thresholds and both mapping slots for every action, leaving touch settings alone.
     * GP_NONE marks a slot with no binding.
     */
    public void resetGamepadDefaults(boolean persist) {
        gamepadDeadzonePct = 28;
        gamepadTriggerPct = 32;

        // Primary defaults
        gpPrimary[ACT_UP] = GP_LS_UP;
        gpSecondary[ACT_UP] = GP_DPAD_UP;
        gpPrimary[ACT_DOWN] = GP_LS_DOWN;
        gpSecondary[ACT_DOWN] = GP_DPAD_DOWN;
        gpPrimary[ACT_LEFT] = GP_LS_LEFT;
        gpSecondary[ACT_LEFT] = GP_DPAD_LEFT;
        gpPrimary[ACT_RIGHT] = GP_LS_RIGHT;
        gpSecondary[ACT_RIGHT] = GP_DPAD_RIGHT;

        gpPrimary[ACT_FIRE] = GP_RT;
        gpSecondary[ACT_FIRE] = GP_WEST;
        gpPrimary[ACT_JUMP] = GP_SOUTH;
        gpSecondary[ACT_JUMP] = GP_NONE;
        gpPrimary[ACT_KICK] = GP_EAST;
        gpSecondary[ACT_KICK] = GP_NONE;
        gpPrimary[ACT_BOMB] = GP_LT;
        gpSecondary[ACT_BOMB] = GP_NORTH;

        gpPrimary[ACT_PREV_WEAP] = GP_LB;
        gpSecondary[ACT_PREV_WEAP] = GP_RS_LEFT;
        gpPrimary[ACT_NEXT_WEAP] = GP_RB;
        gpSecondary[ACT_NEXT_WEAP] = GP_RS_RIGHT;
        gpPrimary[ACT_ZOOM] = GP_RS_UP;
        gpSecondary[ACT_ZOOM] = GP_NONE;
        gpPrimary[ACT_LOOK] = GP_RS_DOWN;
        gpSecondary[ACT_LOOK] = GP_LSTICK;

        gpPrimary[ACT_OK] = GP_RSTICK;
        gpSecondary[ACT_OK] = GP_NONE;
        gpPrimary[ACT_ESC] = GP_START;
        gpSecondary[ACT_ESC] = GP_NONE;
        gpPrimary[ACT_SAVE] = GP_BACK;
        gpSecondary[ACT_SAVE] = GP_NONE;
        // Quickload has no default binding in either slot.
        gpPrimary[ACT_LOAD] = GP_NONE;
        gpSecondary[ACT_LOAD] = GP_NONE;

        if (persist) save();
    }

    public void load() {
        String raw = prefs.getString(KEY_JSON, null);
        // With nothing stored, the defaults set by the constructor remain in place.
        if (raw == null || raw.isEmpty()) return;
        try {
            JSONObject root = new JSONObject(raw);
            if (root.has("touchAlpha")) {
                // Out-of-range opacity is pulled back into range, so 0.05 becomes 0.15.
                touchAlpha = clamp((float) root.getDouble("touchAlpha"), 0.15f, 1.0f);
            }
            if (root.has("touchMode")) {
                touchMode = Math.max(TOUCH_MODE_AUTO,
                        Math.min(TOUCH_MODE_GAMEPAD, root.getInt("touchMode")));
            }
            if (root.has("deadzone")) {
                gamepadDeadzonePct = Math.max(10, Math.min(60, root.getInt("deadzone")));
            }
            if (root.has("trigThresh")) {
                gamepadTriggerPct = Math.max(10, Math.min(75, root.getInt("trigThresh")));
            }
            if (root.has("diagLog")) {
                diagLogEnabled = root.getBoolean("diagLog");
            }
            JSONArray wArr = root.optJSONArray("widgets");
            if (wArr != null) {
                // At most TW_COUNT entries are read. The "id" field falls back to the entry's
                // position, and ids outside 0..12 are skipped. Any missing x, y, s, v or z keeps
                // the widget's current value.
                for (int i = 0; i < wArr.length() && i < TW_COUNT; i++) {
                    // If an element is not an object this throws, ending load() before the
                    // mappings, re-anchoring and SAVE/LOAD hiding below.
                    JSONObject wo = wArr.getJSONObject(i);
                    int id = wo.optInt("id", i);
                    if (id < 0 || id >= TW_COUNT || widgets[id] == null) continue;
                    widgets[id].normX = clamp((float) wo.optDouble("x", widgets[id].normX), 0.03f, 0.97f);
                    widgets[id].normY = clamp((float) wo.optDouble("y", widgets[id].normY), 0.05f, 0.95f);
                    widgets[id].scale = clamp((float) wo.optDouble("s", widgets[id].scale), 0.60f, 1.65f);
                    widgets[id].visible = wo.optBoolean("v", widgets[id].visible);
                    widgets[id].zOrder = wo.optInt("z", widgets[id].zOrder);
                }
            }
            JSONArray gpP = root.optJSONArray("gpPrimary");
            JSONArray gpS = root.optJSONArray("gpSecondary");
            // Mappings are applied only when both arrays exist. They are copied pairwise up to the
            // shortest length, so a stored array of 10 entries leaves actions 10..15 at their
            // current bindings.
            if (gpP != null && gpS != null) {
                for (int i = 0; i < ACT_COUNT && i < gpP.length() && i < gpS.length(); i++) {
                    gpPrimary[i] = gpP.getInt(i);
                    gpSecondary[i] = gpS.getInt(i);
                }
            }

            // Re-anchor ESC/OK widgets saved in the top-left corner to the
            // default bottom-center position.
            if (widgets[TW_ESC].normX < 0.20f && widgets[TW_ESC].normY < 0.30f) {
                widgets[TW_ESC].normX = 0.450f;
                widgets[TW_ESC].normY = 0.905f;
                widgets[TW_ESC].scale = 0.82f;
            }
            if (widgets[TW_OK].normX < 0.20f && widgets[TW_OK].normY < 0.30f) {
                widgets[TW_OK].normX = 0.550f;
                widgets[TW_OK].normY = 0.905f;
                widgets[TW_OK].scale = 0.82f;
            }
            // SAVE/LOAD stay hidden regardless of saved state.
            widgets[TW_SAVE].visible = false;
            widgets[TW_LOAD].visible = false;
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes current values without clamping. If building the JSON throws, nothing is written and
     * the previous stored config stays.
     */
    public void save() {
        try {
            JSONObject root = new JSONObject();
            root.put("touchAlpha", touchAlpha);
            root.put("touchMode", touchMode);
            root.put("deadzone", gamepadDeadzonePct);
            root.put("trigThresh", gamepadTriggerPct);
            root.put("diagLog", diagLogEnabled);
            JSONArray wArr = new JSONArray();
            for (int i = 0; i < TW_COUNT; i++) {
                // Relies on every slot being non-null, which the constructor guarantees through
                // resetTouchDefaults.
                TouchWidgetCfg w = widgets[i];
                JSONObject wo = new JSONObject();
                wo.put("id", w.id);
                wo.put("x", w.normX);
                wo.put("y", w.normY);
                wo.put("s", w.scale);
                wo.put("v", w.visible);
                wo.put("z", w.zOrder);
                wArr.put(wo);
            }
            root.put("widgets", wArr);

            JSONArray gpP = new JSONArray();
            JSONArray gpS = new JSONArray();
            for (int i = 0; i < ACT_COUNT; i++) {
                gpP.put(gpPrimary[i]);
                gpS.put(gpSecondary[i]);
            }
            root.put("gpPrimary", gpP);
            root.put("gpSecondary", gpS);
            // apply() commits in the background. Because one string holds everything, a later
            // load() sees either the full new config or the old one.
            prefs.edit().putString(KEY_JSON, root.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    private static float clamp(float v, float lo, float hi) {
        // Clamps into [lo, hi], for example clamp(1.8, 0.60, 1.65) gives 1.65.
        return Math.max(lo, Math.min(hi, v));
    }
}
