/*
 * A full-screen Android overlay drawn entirely in code, shown as a splash and first-run setup
 * screen. The constructor builds the view tree once and keeps references to the status text,
 * progress bar and import panel. Callers then drive it through setStatus, which updates progress
 * and reveals the import card when game data must be chosen, and finally through fadeOutAndHide.
 * Button taps are forwarded to the SetupCallbacks supplied at construction.
 */
package com.torsaria.recomp;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Manually-drawn splash + first-run setup overlay.
 *
 * Renders:
 *   - Optional background art and title/subtitle drawables, looked up by name
 *     (falls back to text titles when the title drawable is missing)
 *   - Progress bar + status line
 *   - PC folder / .ZIP import guidance
 *   - Action buttons for folder import / zip import / recheck
 */
public final class SplashSetupOverlay extends FrameLayout {

    /**
     * Receives the three import-panel button taps; each listener checks for a null callbacks
     * object, so passing null gives buttons that do nothing.
     */
    public interface SetupCallbacks {
        void onPickGameFolder();
        void onPickGameZip();
        void onRetryCheck();
    }

    private final TextView    statusText;
    private final ProgressBar progressBar;
    private final LinearLayout importPanel;
    private final Button      retryBtn;

    public SplashSetupOverlay(Context ctx, SetupCallbacks callbacks) {
        super(ctx);

        // A clickable, focusable overlay consumes touches, so taps do not reach views underneath
        // while the splash is up.
        setClickable(true);
        setFocusable(true);
        setBackgroundColor(0xFF0C1018);

        // --- Background art (best-effort) ---
        int bgRes = ctx.getResources().getIdentifier("dnmp_splash_bg", "drawable", ctx.getPackageName());
        // getIdentifier returns 0 when no drawable of that name exists, so the background image is
        // simply omitted and the solid colour above shows instead.
        if (bgRes != 0) {
            ImageView bg = new ImageView(ctx);
            bg.setImageResource(bgRes);
            bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            bg.setAlpha(0.72f);
            addView(bg, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        // Overlay gradient scrim
        View scrim = new View(ctx);
        // FrameLayout draws children in the order they are added, so this scrim lies over the
        // background art and under the content column.
        scrim.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ 0xD80A0D14, 0x880A0D14, 0xEE090C12 }));
        addView(scrim, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        col.setPadding(dp(ctx, 28), dp(ctx, 20), dp(ctx, 28), dp(ctx, 20));
        LayoutParams clp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(col, clp);

        // --- Duke Nukem logo ---
        int titleRes = ctx.getResources().getIdentifier("dnmp_splash_title", "drawable", ctx.getPackageName());
        int subRes = ctx.getResources().getIdentifier("dnmp_splash_subtitle", "drawable", ctx.getPackageName());
        // The subtitle drawable is only checked when the title drawable exists; otherwise both
        // title lines fall back to styled text.
        if (titleRes != 0) {
            ImageView tv = new ImageView(ctx);
            tv.setImageResource(titleRes);
            tv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(dp(ctx, 380), dp(ctx, 92));
            col.addView(tv, tlp);

            if (subRes != 0) {
                ImageView sv = new ImageView(ctx);
                sv.setImageResource(subRes);
                sv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(dp(ctx, 340), dp(ctx, 44));
                slp.topMargin = dp(ctx, 4);
                col.addView(sv, slp);
            }
        } else {
            TextView title = new TextView(ctx);
            title.setText("DUKE NUKEM");
            title.setTextColor(0xFFFFC125);
            title.setTextSize(38f);
            title.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            title.setGravity(Gravity.CENTER);
            title.setLetterSpacing(0.08f);
            col.addView(title);
            TextView sub = new TextView(ctx);
            sub.setText("MANHATTAN PROJECT  \u2022  ANDROID ARM64");
            sub.setTextColor(0xFFDCE3EE);
            sub.setTextSize(15f);
            sub.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            sub.setGravity(Gravity.CENTER);
            sub.setLetterSpacing(0.14f);
            LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            slp.topMargin = dp(ctx, 4);
            col.addView(sub, slp);
        }

        // --- Edition badge ---
        TextView badge = new TextView(ctx);
        badge.setText("PRISM3D STATIC RECOMPILATION  \u2022  60 FPS EDITION");
        badge.setTextColor(0xFF9FB0C7);
        badge.setTextSize(11.5f);
        badge.setGravity(Gravity.CENTER);
        badge.setLetterSpacing(0.12f);
        LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        elp.topMargin = dp(ctx, 10);
        col.addView(badge, elp);

        // --- Progress bar ---
        progressBar = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setIndeterminate(true);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(dp(ctx, 320), dp(ctx, 10));
        plp.topMargin = dp(ctx, 22);
        col.addView(progressBar, plp);

        // --- Status text ---
        statusText = new TextView(ctx);
        statusText.setText("Initializing runtime...");
        statusText.setTextColor(0xFFE6EDF7);
        statusText.setTextSize(13.5f);
        statusText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams stlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        stlp.topMargin = dp(ctx, 8);
        col.addView(statusText, stlp);

        // --- Import panel ---
        importPanel = new LinearLayout(ctx);
        importPanel.setOrientation(LinearLayout.VERTICAL);
        importPanel.setGravity(Gravity.CENTER);
        importPanel.setPadding(dp(ctx, 20), dp(ctx, 16), dp(ctx, 20), dp(ctx, 16));
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(0xE8161C26);
        cardBg.setCornerRadius(dp(ctx, 12));
        cardBg.setStroke(dp(ctx, 1), 0x88FFB81C);
        importPanel.setBackground(cardBg);
        // Hidden and taking no layout space until setStatus is called with showImport true.
        importPanel.setVisibility(View.GONE);
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(dp(ctx, 480), LinearLayout.LayoutParams.WRAP_CONTENT);
        ilp.topMargin = dp(ctx, 16);
        col.addView(importPanel, ilp);

        TextView guide = new TextView(ctx);
        guide.setText(
            "PC Game Data Required\n" +
            "Select your legally owned PC Duke Nukem: Manhattan Project folder " +
            "(containing prism3d.exe, p3shared.dll, duke/, sys/) or a .zip archive of it."
        );
        guide.setTextColor(0xFFD5DFED);
        guide.setTextSize(12.5f);
        guide.setGravity(Gravity.CENTER);
        importPanel.addView(guide);

        LinearLayout btnRow = new LinearLayout(ctx);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams brlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        brlp.topMargin = dp(ctx, 12);
        importPanel.addView(btnRow, brlp);

        Button folderBtn = makeAccentButton(ctx, "Import PC Folder", 0xFFFFB81C, 0xFF10141C);
        // Callbacks run on the UI thread inside the click listener, so long work in them blocks
        // the overlay.
        folderBtn.setOnClickListener(v -> { if (callbacks != null) callbacks.onPickGameFolder(); });
        btnRow.addView(folderBtn);

        Button zipBtn = makeAccentButton(ctx, "Import .ZIP Archive", 0xFF283446, 0xFFF2F6FC);
        LinearLayout.LayoutParams zlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        zlp.leftMargin = dp(ctx, 10);
        zipBtn.setOnClickListener(v -> { if (callbacks != null) callbacks.onPickGameZip(); });
        btnRow.addView(zipBtn, zlp);

        retryBtn = makeAccentButton(ctx, "Recheck", 0xFF1D2634, 0xFF9EC5F8);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rlp.leftMargin = dp(ctx, 10);
        retryBtn.setOnClickListener(v -> { if (callbacks != null) callbacks.onRetryCheck(); });
        btnRow.addView(retryBtn, rlp);
    }

    /** Update status text and optionally show/hide the import panel. */
    public void setStatus(String msg, int progress, boolean showImport) {
        statusText.setText(msg);
        // Only 1 to 100 switches to a determinate bar. For example, 45 shows 45 percent, while 0,
        // negative values or 150 all put the bar back into indeterminate mode.
        if (progress > 0 && progress <= 100) {
            progressBar.setIndeterminate(false);
            progressBar.setProgress(progress);
        } else {
            progressBar.setIndeterminate(true);
        }
        // Every call sets the panel's visibility, so a status update that omits showImport hides a
        // panel that was showing.
        importPanel.setVisibility(showImport ? View.VISIBLE : View.GONE);
    }

    /** Fade out the splash, then hide it. */
    public void fadeOutAndHide() {
        // After the 360 ms fade the view is GONE with alpha still 0, so showing it again needs
        // both visibility and alpha reset.
        this.animate()
            .alpha(0f)
            .setDuration(360)
            .withEndAction(() -> this.setVisibility(View.GONE))
            .start();
    }

    // --------------------------- helpers ---------------------------

    private static Button makeAccentButton(Context ctx, String text, int bgColor, int fgColor) {
        // Each button gets its own GradientDrawable, so the colour and 8 dp rounded corners are
        // not shared between buttons.
        Button b = new Button(ctx);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextColor(fgColor);
        b.setTextSize(13f);
        b.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        b.setPadding(dp(ctx, 14), dp(ctx, 8), dp(ctx, 14), dp(ctx, 8));
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(bgColor);
        gd.setCornerRadius(dp(ctx, 8));
        b.setBackground(gd);
        return b;
    }

    /**
     * Converts density-independent pixels to whole pixels; at density 2.75, dp 28 gives 77.0,
     * rounded to 77.
     */
    private static int dp(Context ctx, float dp) {
        float d = ctx.getResources().getDisplayMetrics().density;
        return Math.round(d * dp);
    }
}
