/*
 * Keeps the graphics settings as public fields. The constructor fills them from the
 * SharedPreferences file, and save() writes them back. applyOriginal and applyEnhanced overwrite
 * every field with a fixed preset, while markCustom only changes the preset label. None of these
 * three calls persists anything by itself, so callers must call save() afterwards. load()
 * sanitizes what it reads: an unknown preset falls back to ORIGINAL, MSAA collapses to 0, 2 or 4,
 * and each quality level is clamped into OFF..HIGH.
 */
package com.torsaria.recomp;

import android.content.Context;
import android.content.SharedPreferences;

public final class GraphicsConfigStore {
    public static final String PRESET_ORIGINAL = "ORIGINAL";
    public static final String PRESET_ENHANCED = "ENHANCED";
    public static final String PRESET_CUSTOM = "CUSTOM";

    public static final int QUALITY_OFF = 0;
    public static final int QUALITY_LOW = 1;
    public static final int QUALITY_MEDIUM = 2;
    public static final int QUALITY_HIGH = 3;

    private static final String PREFS_NAME = "dnmp_m14_graphics_cfg";

    private final SharedPreferences prefs;

    public String preset = PRESET_ORIGINAL;
    public boolean hdTextures = false;
    /**
     * Only 0, 2 and 4 survive load(). Any other stored count, such as 8, is read back as 0.
     */
    public int msaaSamples = 0; // 0, 2, 4
    public int bloomQuality = QUALITY_OFF;
    public boolean toneMapping = false;
    public int ssaoQuality = QUALITY_OFF;
    public boolean normalMapping = false;
    public int specularQuality = QUALITY_OFF;

    public GraphicsConfigStore(Context ctx) {
        prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Loading here means a new instance already reflects the last saved state, not the field
        // initializers.
        load();
    }

    public void applyOriginal() {
        preset = PRESET_ORIGINAL;
        hdTextures = false;
        msaaSamples = 0;
        bloomQuality = QUALITY_OFF;
        toneMapping = false;
        ssaoQuality = QUALITY_OFF;
        normalMapping = false;
        specularQuality = QUALITY_OFF;
    }

    public void applyEnhanced() {
        preset = PRESET_ENHANCED;
        hdTextures = true;
        // The enhanced preset differs from the original one only in HD textures and 2x MSAA.
        // Bloom, tone mapping, SSAO, normal mapping and specular all stay off.
        msaaSamples = 2;
        bloomQuality = QUALITY_OFF;
        toneMapping = false;
        ssaoQuality = QUALITY_OFF;
        normalMapping = false;
        specularQuality = QUALITY_OFF;
    }

    public void markCustom() {
        // Only the label changes. The caller is expected to set the individual fields itself.
        preset = PRESET_CUSTOM;
    }

    public void load() {
        preset = prefs.getString("preset", PRESET_ORIGINAL);
        // Only the label falls back here. The fields below are still read as stored, so the preset
        // name may not match the actual settings.
        if (!PRESET_ORIGINAL.equals(preset) && !PRESET_ENHANCED.equals(preset) && !PRESET_CUSTOM.equals(preset)) {
            preset = PRESET_ORIGINAL;
        }
        hdTextures = prefs.getBoolean("hdTextures", false);
        msaaSamples = normalizeMsaa(prefs.getInt("msaaSamples", 0));
        bloomQuality = normalizeQuality(prefs.getInt("bloomQuality", QUALITY_OFF));
        toneMapping = prefs.getBoolean("toneMapping", false);
        ssaoQuality = normalizeQuality(prefs.getInt("ssaoQuality", QUALITY_OFF));
        normalMapping = prefs.getBoolean("normalMapping", false);
        specularQuality = normalizeQuality(prefs.getInt("specularQuality", QUALITY_OFF));
    }

    public void save() {
        // apply() commits asynchronously. Values are not normalized on the way out, so an
        // out-of-range field is stored as-is and only corrected by the next load().
        prefs.edit()
            .putString("preset", preset)
            .putBoolean("hdTextures", hdTextures)
            .putInt("msaaSamples", msaaSamples)
            .putInt("bloomQuality", bloomQuality)
            .putBoolean("toneMapping", toneMapping)
            .putInt("ssaoQuality", ssaoQuality)
            .putBoolean("normalMapping", normalMapping)
            .putInt("specularQuality", specularQuality)
            .apply();
    }

    public static String qualityLabel(int quality) {
        switch (normalizeQuality(quality)) {
            case QUALITY_LOW: return "LOW";
            case QUALITY_MEDIUM: return "MEDIUM";
            case QUALITY_HIGH: return "HIGH";
            default: return "OFF";
        }
    }

    public static int nextQuality(int current) {
        int c = normalizeQuality(current);
        // Wraps HIGH back to OFF: 3 gives (3+1)%4 = 0. Out-of-range input is clamped first, so 7
        // becomes 3 and then 0.
        return (c + 1) % 4;
    }

    private static int normalizeMsaa(int samples) {
        if (samples == 2 || samples == 4) return samples;
        return 0;
    }

    private static int normalizeQuality(int value) {
        // Clamps into 0..3, for example -2 becomes 0 and 5 becomes 3.
        return Math.max(QUALITY_OFF, Math.min(QUALITY_HIGH, value));
    }
}
