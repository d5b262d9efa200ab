/*
 * Builds a full-screen, four-tab settings panel over the game and keeps it in step with two shared
 * stores: edits write directly into InputConfigStore or GraphicsConfigStore fields, persist with
 * save(), then tell the host through DialogCallbacks. Each tab is rebuilt from scratch by
 * switchTab, so buttons that change several values rebuild their tab to show the new state. While
 * the dialog is showing, a main-looper Handler polls a native gamepad snapshot every 75 ms. On the
 * gamepad tab, a new input sequence number while an action is listening binds that input source to
 * the action. The constructor builds the layout and tab 0, show() sets a baseline sequence and
 * starts polling, and dismissal stops it.
 */
package com.torsaria.recomp;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Owns one Dialog for its whole life. The poll task and all view listeners run on the main looper,
 * so the listening and sequence fields are shared only on that thread as long as show() is also
 * called there.
 */
public final class GameSettingsDialog {

    /**
     * Hooks fired after a value has been written into a store, or after the dialog has dismissed
     * itself to hand over to the layout editor or importer; every call site checks cb for null
     * first.
     */
    public interface DialogCallbacks {
        void onEnterLayoutEditor();
        void onConfigUpdated();
        void onGraphicsConfigUpdated();
        void onOpenImporter();
    }

    /**
     * Context used for every view this class creates and for dp conversion.
     */
    private final Context ctx;
    private final InputConfigStore store;
    private final GraphicsConfigStore graphics;
    private final DialogCallbacks cb;
    private final Dialog dialog;

    /**
     * Read by pollTask so that live gamepad telemetry is refreshed only while tab 1 is built. Any
     * value other than 0, 1 or 2 builds the system tab and highlights no tab button unless it is
     * 3.
     */
    private int activeTab = 0; // 0: Touch, 1: Gamepad, 2: Graphics, 3: System
    /**
     * Length 4 must match the loop bound of 4 used in the constructor and switchTab.
     */
    private Button[] tabBtns = new Button[4];
    private LinearLayout contentContainer;

    private final Handler handler = new Handler(Looper.getMainLooper());

    // Polling state for gui live monitor
    private final int[] pollBuf = new int[6];
    /**
     * Slot 4 value of the last snapshot handled. An input counts as new only when the polled slot
     * differs, so setting this before listening keeps an earlier press from being taken as the
     * binding.
     */
    private int lastSeenInputSeq = -1;
    /**
     * Action index waiting for a controller input, or -1. It also makes the dialog swallow
     * joystick events, and it is reset on tab switch, clear, reset, dismiss and after each
     * binding.
     */
    private int listeningAction = -1;
    private TextView gpStatusView, gpLiveMonitorView;
    /**
     * Filled per action by buildGamepadTab and null until that tab is first built, which
     * updateBindingLabels checks. After a tab switch they point at detached views until the
     * gamepad tab is rebuilt.
     */
    private final TextView[] gpBindViews = new TextView[InputConfigStore.ACT_COUNT];
    private final Button[] gpRemapBtns = new Button[InputConfigStore.ACT_COUNT];

    /**
     * Reposts itself every 75 ms. The isShowing check ends the chain without reposting, and the
     * dismiss listener also removes any pending post.
     */
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // Once the dialog is hidden, the task returns before reposting, so polling stops until
            // show() posts it again.
            if (!dialog.isShowing()) return;
            if (activeTab == 1) {
                refreshGamepadLive();
            }
            handler.postDelayed(this, 75); // ~13.3 Hz telemetry refresh
        }
    };

    /**
     * Layout must be built in this order: tabBtns and contentContainer have to exist before the
     * closing switchTab(0), which styles the buttons and fills the container.
     */
    public GameSettingsDialog(Context ctx, InputConfigStore store, GraphicsConfigStore graphics, DialogCallbacks cb) {
        this.ctx = ctx;
        this.store = store;
        this.graphics = graphics;
        this.cb = cb;

        // Subclassed so controller input reaches the native side while this window holds focus,
        // rather than depending on the Activity to route it.
        dialog = new Dialog(ctx, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
            @Override
            public boolean dispatchKeyEvent(android.view.KeyEvent ev) {
                // Forward Joystick Key Events to SDL so polled state query and listening is active without Activity routing overlaps
                if (org.libsdl.app.SDLControllerManager.isDeviceSDLJoystick(ev.getDeviceId())) {
                    // Down and up are both forwarded so the native snapshot sees each press and
                    // its release; other actions such as repeats are only passed on to normal
                    // handling.
                    if (ev.getAction() == android.view.KeyEvent.ACTION_DOWN) {
                        org.libsdl.app.SDLControllerManager.onNativePadDown(ev.getDeviceId(), ev.getKeyCode(), ev.getScanCode());
                    } else if (ev.getAction() == android.view.KeyEvent.ACTION_UP) {
                        org.libsdl.app.SDLControllerManager.onNativePadUp(ev.getDeviceId(), ev.getKeyCode(), ev.getScanCode());
                    }
                    // While listening, the event is consumed so that the press chosen for a
                    // binding is not also handled by the dialog's normal key processing; otherwise
                    // it falls through.
                    if (listeningAction >= 0) return true;
                }
                return super.dispatchKeyEvent(ev);
            }

            @Override
            public boolean dispatchGenericMotionEvent(android.view.MotionEvent ev) {
                // Analog sticks/Triggers joystick motion handling
                if ((ev.getSource() & android.view.InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
                    org.libsdl.app.SDLControllerManager.handleJoystickMotionEvent(ev);
                    if (listeningAction >= 0) return true;
                }
                return super.dispatchGenericMotionEvent(ev);
            }
        };

        // Window features must be requested before setContentView, otherwise Android throws, so
        // this precedes the content setup below.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xCC070A10)); // Deep dim background
        }

        // Dialog Overlay Container
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(dp(20), dp(14), dp(20), dp(14));

        // Dialog Main panel (Polished Card!)
        int screenW = ctx.getResources().getDisplayMetrics().widthPixels;
        int screenH = ctx.getResources().getDisplayMetrics().heightPixels;
        int cardW = Math.min(dp(640), (int) (screenW * 0.88f));
        int cardH = Math.min(dp(340), (int) (screenH * 0.88f));

        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(12), dp(16), dp(12));
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(0xF5121721);
        cardBg.setCornerRadius(dp(14));
        cardBg.setStroke(dp(1.5f), 0xAAFFB81C);
        card.setBackground(cardBg);

        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(cardW, cardH);
        root.addView(card, cardLp);

        // Header Row: "CONTROLS & GAME SETTINGS" + Close Button
        LinearLayout topBar = new LinearLayout(ctx);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        card.addView(topBar, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        TextView hdr = new TextView(ctx);
        hdr.setText("CONTROLS & GAME SETTINGS");
        hdr.setTextColor(0xFFFFC125);
        hdr.setTextSize(16f);
        hdr.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        hdr.setLetterSpacing(0.08f);
        // Zero width with weight 1 lets the title take all remaining width, pushing the close
        // button to the right edge.
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        topBar.addView(hdr, hlp);

        Button closeBtn = makeBtn("Resume Game", 0xFFFFB81C, 0xFF10141C);
        // Dismissing runs the dismiss listener, which cancels listening and stops polling.
        closeBtn.setOnClickListener(v -> dialog.dismiss());
        topBar.addView(closeBtn);

        // Tab Row
        LinearLayout tabRow = new LinearLayout(ctx);
        tabRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams trlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        trlp.topMargin = dp(8);
        card.addView(tabRow, trlp);

        String[] names = { "Touch HUD", "Bluetooth Gamepad", "Graphics", "System & Info" };
        for (int i = 0; i < 4; i++) {
            int idx = i;
            Button tb = makeBtn(names[i], 0xFF1E2635, 0xFFD0DCEB);
            // Equal weights split the row four ways; only buttons after the first get a left gap.
            LinearLayout.LayoutParams tblp = new LinearLayout.LayoutParams(0, dp(36), 1f);
            if (i > 0) tblp.leftMargin = dp(6);
            tb.setOnClickListener(v -> switchTab(idx));
            tabBtns[i] = tb;
            tabRow.addView(tb, tblp);
        }

        // Scrollable Content Pane
        ScrollView sv = new ScrollView(ctx);
        // Zero height with weight 1 gives the scroll pane whatever height the fixed-size card has
        // left under the header and tabs, so long tabs scroll instead of stretching the card.
        LinearLayout.LayoutParams svlp = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f);
        svlp.topMargin = dp(10);
        card.addView(sv, svlp);

        contentContainer = new LinearLayout(ctx);
        contentContainer.setOrientation(LinearLayout.VERTICAL);
        sv.addView(contentContainer, new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        dialog.setContentView(root);
        // Covers every way the dialog closes, including the back key and the buttons that dismiss
        // before handing over to the host.
        dialog.setOnDismissListener(d -> {
            listeningAction = -1;
            handler.removeCallbacks(pollTask);
        });

        // Init first tab
        switchTab(0);
    }

    /**
     * Snapshot first so the baseline matches the current native sequence, then build the tab,
     * show, apply immersive mode and start the 75 ms polling chain.
     */
    public void show(int initialTab) {
        // Clear and baseline monitor values
        DnmpActivity.nativePollGamepadSnapshot(pollBuf);
        lastSeenInputSeq = pollBuf[4];
        listeningAction = -1;
        
        switchTab(initialTab);
        dialog.show();
        // Applied after show() so the window's decor view and insets controller exist.
        applyImmersive(dialog.getWindow());
        handler.postDelayed(pollTask, 75);
    }

    /**
     * Hides system bars on the given window; a null window is ignored.
     */
    private static void applyImmersive(Window w) {
        if (w == null) return;

        WindowManager.LayoutParams lp = w.getAttributes();
        // Short-edges mode lets the dialog draw into a display cutout area instead of leaving it
        // letterboxed.
        lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        w.setAttributes(lp);

        // API 30 and later use the insets controller; older releases fall back to the legacy
        // system UI visibility flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            w.setDecorFitsSystemWindows(false);
            WindowInsetsController ctrl = w.getInsetsController();
            if (ctrl != null) {
                ctrl.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                // Bars can be revealed by a swipe, then hide again on their own.
                ctrl.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            w.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * Rebuilds the content from current store values each time, so other handlers call it to
     * refresh a tab after changing several values.
     */
    private void switchTab(int tab) {
        activeTab = tab;
        // A pending remap cannot survive a tab switch, so no later input binds while its row is
        // not on screen.
        listeningAction = -1; // Cancel remapping on tab switch
        for (int i = 0; i < 4; i++) {
            boolean sel = (i == tab);
            styleBtn(tabBtns[i], sel ? 0xFFFFB81C : 0xFF1D2636, sel ? 0xFF10141C : 0xFFBCCAE0);
        }

        // Old tab views are dropped; arrays such as gpBindViews keep pointing at them until
        // rebuilt.
        contentContainer.removeAllViews();
        if (tab == 0) {
            buildTouchTab();
        } else if (tab == 1) {
            buildGamepadTab();
        } else if (tab == 2) {
            buildGraphicsTab();
        } else {
            buildSystemTab();
        }
    }

    // ── Tab 0: Touch Overlay ──────────────────────────────────────────────────

    private void buildTouchTab() {
        Button editBtn = makeBtn("Customize Touch Layout (Drag, Resize & Order)", 0xFFFFB81C, 0xFF10141C);
        // Dismissed before the callback so the editor opens with the settings panel already
        // closed.
        editBtn.setOnClickListener(v -> {
            dialog.dismiss();
            if (cb != null) cb.onEnterLayoutEditor();
        });
        contentContainer.addView(editBtn, new LinearLayout.LayoutParams(MATCH_PARENT, dp(42)));

        addSectionLabel("Touch Overlay Visibility Mode");
        LinearLayout modeRow = new LinearLayout(ctx);
        modeRow.setOrientation(LinearLayout.HORIZONTAL);
        contentContainer.addView(modeRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        String[] modes = { "Auto (Hide w/ Gamepad)", "Always Show", "Gamepad Only" };
        // Captured by every click lambda. It is fully filled by the loop before any click can run,
        // so the restyle loop never sees a null.
        final Button[] mBtns = new Button[3];
        for (int i = 0; i < 3; i++) {
            int m = i;
            Button mb = makeBtn(modes[i], 0xFF1D2636, 0xFFDAE4F2);
            mb.setTextSize(11.5f);
            LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(0, dp(36), 1f);
            if (i > 0) mlp.leftMargin = dp(6);
            // Writes the mode, saves, notifies the host, then restyles all three from
            // store.touchMode so exactly the chosen one is highlighted.
            mb.setOnClickListener(v -> {
                store.touchMode = m;
                store.save();
                if (cb != null) cb.onConfigUpdated();
                for (int k = 0; k < 3; k++) {
                    styleBtn(mBtns[k], store.touchMode == k ? 0xFF39C16C : 0xFF1D2636,
                            store.touchMode == k ? 0xFF0A120D : 0xFFCBD8EB);
                }
            });
            mBtns[i] = mb;
            styleBtn(mb, store.touchMode == i ? 0xFF39C16C : 0xFF1D2636, store.touchMode == i ? 0xFF0A120D : 0xFFCBD8EB);
            modeRow.addView(mb, mlp);
        }

        // Returned label is kept so the slider can rewrite its text as it moves.
        final TextView alphaLbl = addSectionLabel("Touch Transparency: " + Math.round(store.touchAlpha * 100) + "%");
        SeekBar alphaBar = new SeekBar(ctx);
        alphaBar.setMax(85); // range 15% to 100%
        // Store value maps to progress by subtracting 15 and clamping to 0..85; e.g. touchAlpha
        // 0.40 gives 40-15=25, and 0.10 gives -5, clamped to 0.
        alphaBar.setProgress(Math.max(0, Math.min(85, Math.round(store.touchAlpha * 100) - 15)));
        alphaBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean f) {
                // Inverse mapping: progress 0..85 becomes 0.15..1.00, e.g. 25 gives 40/100=0.40.
                // It is applied and announced live on each move.
                store.touchAlpha = (p + 15) / 100f;
                alphaLbl.setText("Touch Transparency: " + (p + 15) + "%");
                if (cb != null) cb.onConfigUpdated();
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            // Persisted only when a drag ends, so dragging doesn't write the store on every step.
            @Override public void onStopTrackingTouch(SeekBar s) { store.save(); }
        });
        contentContainer.addView(alphaBar);

        Button resetTouch = makeBtn("Restore Default Touch Layout", 0xFF2B2022, 0xFFFF9A8B);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(36));
        rlp.topMargin = dp(12);
        // Restores defaults, notifies, then rebuilds tab 0 so the mode buttons and slider show the
        // restored values.
        resetTouch.setOnClickListener(v -> {
            store.resetTouchDefaults(true);
            if (cb != null) cb.onConfigUpdated();
            switchTab(0); // refresh
        });
        contentContainer.addView(resetTouch, rlp);
    }

    // ── Tab 1: Bluetooth Gamepad ──────────────────────────────────────────────

    private void buildGamepadTab() {
        // Live Polled Snapshot Dashboard
        LinearLayout devCard = new LinearLayout(ctx);
        // Telemetry card whose two text views are rewritten by refreshGamepadLive on every poll.
        devCard.setOrientation(LinearLayout.VERTICAL);
        devCard.setPadding(dp(12), dp(8), dp(12), dp(8));
        GradientDrawable dbg = new GradientDrawable();
        dbg.setColor(0xFF18202E); // Dark telemetry pane
        dbg.setCornerRadius(dp(8));
        dbg.setStroke(dp(1), 0x5588A4CC);
        devCard.setBackground(dbg);
        contentContainer.addView(devCard, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        gpStatusView = new TextView(ctx);
        gpStatusView.setTextSize(13f);
        gpStatusView.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        devCard.addView(gpStatusView);

        gpLiveMonitorView = new TextView(ctx);
        gpLiveMonitorView.setTextSize(11.5f);
        gpLiveMonitorView.setTextColor(0xFFFFD566);
        // Placeholder shown until the first new input is seen after the tab is built.
        gpLiveMonitorView.setText("Live Input Monitor: press any button or stick...");
        devCard.addView(gpLiveMonitorView);

        // Deadzone & Trigger slider controls
        final TextView dzLbl = addSectionLabel("Left/Right Stick Deadzone: " + store.gamepadDeadzonePct + "%");
        SeekBar dzBar = new SeekBar(ctx);
        dzBar.setMax(50); // range 10% to 60%
        // Stored percent minus 10, clamped to 0..50; e.g. a deadzone of 25 gives progress 15.
        dzBar.setProgress(Math.max(0, Math.min(50, store.gamepadDeadzonePct - 10)));
        dzBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean f) {
                // Progress 0..50 maps back to 10..60 percent, e.g. 15 gives 25.
                store.gamepadDeadzonePct = p + 10;
                dzLbl.setText("Left/Right Stick Deadzone: " + store.gamepadDeadzonePct + "%");
                if (cb != null) cb.onConfigUpdated();
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) { store.save(); }
        });
        contentContainer.addView(dzBar);

        final TextView trLbl = addSectionLabel("Analog Trigger Threshold: " + store.gamepadTriggerPct + "%");
        SeekBar trBar = new SeekBar(ctx);
        trBar.setMax(60); // range 15% to 75%
        // Stored percent minus 15, clamped to 0..60; e.g. 30 gives progress 15, and moving maps
        // 0..60 back to 15..75.
        trBar.setProgress(Math.max(0, Math.min(60, store.gamepadTriggerPct - 15)));
        trBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean f) {
                store.gamepadTriggerPct = p + 15;
                trLbl.setText("Analog Trigger Threshold: " + store.gamepadTriggerPct + "%");
                if (cb != null) cb.onConfigUpdated();
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) { store.save(); }
        });
        contentContainer.addView(trBar);

        // Mapping list rows
        addSectionLabel("Button & Axis Mapping (Tap Remap, then press controller input)");
        // One row per action index from 0 to ACT_COUNT-1, each with a name, its current binding
        // text, Remap and Clear.
        for (int act = 0; act < InputConfigStore.ACT_COUNT; act++) {
            int actId = act;
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(8), dp(5), dp(8), dp(5));
            GradientDrawable rbg = new GradientDrawable();
            // Even and odd rows alternate background so adjacent rows stay distinguishable.
            rbg.setColor(act % 2 == 0 ? 0xFF161D28 : 0xFF121822);
            rbg.setCornerRadius(dp(6));
            row.setBackground(rbg);
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            rowLp.topMargin = dp(3);
            contentContainer.addView(row, rowLp);

            TextView actTv = new TextView(ctx);
            actTv.setText(InputConfigStore.actionName(act));
            actTv.setTextColor(0xFFE6EDF7);
            actTv.setTextSize(12.5f);
            row.addView(actTv, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.1f));

            TextView bindTv = new TextView(ctx);
            bindTv.setTextSize(12f);
            bindTv.setTextColor(0xFF9AC5F4);
            // View kept by action index so updateBindingLabels can repaint it without rebuilding
            // the tab.
            gpBindViews[act] = bindTv;
            row.addView(bindTv, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.1f));

            Button remapBtn = makeBtn("Remap", 0xFF263348, 0xFFFFD566);
            remapBtn.setTextSize(11f);
            gpRemapBtns[act] = remapBtn;
            // Tapping the row that is already listening cancels; tapping any other row moves
            // listening to it, so only one action listens at a time.
            remapBtn.setOnClickListener(v -> {
                if (listeningAction == actId) {
                    listeningAction = -1; // cancel
                } else {
                    // Fresh snapshot sets the baseline, so only an input arriving after this tap
                    // can bind.
                    DnmpActivity.nativePollGamepadSnapshot(pollBuf);
                    lastSeenInputSeq = pollBuf[4];
                    listeningAction = actId;
                }
                updateBindingLabels();
            });
            row.addView(remapBtn, new LinearLayout.LayoutParams(dp(86), dp(30)));

            Button clrBtn = makeBtn("Clear", 0xFF282026, 0xFFCC9999);
            clrBtn.setTextSize(11f);
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(dp(58), dp(30));
            clp.leftMargin = dp(4);
            // Clearing also cancels listening so a pending remap can't write into a different row
            // afterwards.
            clrBtn.setOnClickListener(v -> {
                listeningAction = -1;
                store.gpPrimary[actId] = InputConfigStore.GP_NONE;
                store.gpSecondary[actId] = InputConfigStore.GP_NONE;
                store.save();
                if (cb != null) cb.onConfigUpdated();
                updateBindingLabels();
            });
            row.addView(clrBtn, clp);
        }

        Button resetGp = makeBtn("Restore Default Gamepad Mapping", 0xFF2B2022, 0xFFFF9A8B);
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(36));
        glp.topMargin = dp(10);
        resetGp.setOnClickListener(v -> {
            listeningAction = -1;
            // After restoring defaults the tab is rebuilt so every binding label and slider shows
            // the new values.
            store.resetGamepadDefaults(true);
            if (cb != null) cb.onConfigUpdated();
            switchTab(1);
        });
        contentContainer.addView(resetGp, glp);

        // Fills labels and status right away instead of waiting up to 75 ms for the first poll.
        updateBindingLabels();
        refreshGamepadLive();
    }

    /**
     * Repaints every built row: the listening row shows a prompt and a Cancel button, and all
     * others show their binding and Remap.
     */
    private void updateBindingLabels() {
        for (int i = 0; i < InputConfigStore.ACT_COUNT; i++) {
            if (gpBindViews[i] == null) continue;
            if (listeningAction == i) {
                gpBindViews[i].setText("PRESS GAMEPAD BUTTON...");
                gpBindViews[i].setTextColor(0xFFFFB81C);
                styleBtn(gpRemapBtns[i], 0xFFFFB81C, 0xFF10141C);
                gpRemapBtns[i].setText("Cancel");
            } else {
                // Primary is always named; the secondary is appended after a slash only when its
                // value is non-negative.
                String p = InputConfigStore.gpSrcName(store.gpPrimary[i]);
                String s = store.gpSecondary[i] >= 0 ? " / " + InputConfigStore.gpSrcName(store.gpSecondary[i]) : "";
                gpBindViews[i].setText(p + s);
                gpBindViews[i].setTextColor(0xFF9AC5F4);
                styleBtn(gpRemapBtns[i], 0xFF263348, 0xFFFFD566);
                gpRemapBtns[i].setText("Remap");
            }
        }
    }

    /**
     * Reads the native snapshot. Slot 0 is connected, slots 1 and 2 are the IDs, slot 3 is the
     * last input source and slot 4 is the sequence. It then updates the status and, on a new
     * sequence, the monitor and any pending binding.
     */
    private void refreshGamepadLive() {
        DnmpActivity.nativePollGamepadSnapshot(pollBuf);
        boolean connected = pollBuf[0] != 0;
        int vid = pollBuf[1];
        int pid = pollBuf[2];
        int lastSrc = pollBuf[3];
        int seq = pollBuf[4];

        if (gpStatusView != null) {
            if (connected) {
                // %04X pads IDs to four upper-case hex digits, e.g. 255 prints as 00FF.
                gpStatusView.setText(String.format("Connected: %s (VID:%04X PID:%04X)", DnmpActivity.nativeGetGamepadName(), vid, pid));
                gpStatusView.setTextColor(0xFF4ADE80);
            } else {
                gpStatusView.setText("No Bluetooth Gamepad Connected — Pair controller in Android Bluetooth settings");
                gpStatusView.setTextColor(0xFFFBBF24);
            }
        }

        // Detect live button presses for learning mode
        if (seq != lastSeenInputSeq) {
            lastSeenInputSeq = seq;
            // A negative source still updates the baseline above but neither shows on the monitor
            // nor binds.
            if (lastSrc >= 0) {
                if (gpLiveMonitorView != null) gpLiveMonitorView.setText("Live Input Detected: " + InputConfigStore.gpSrcName(lastSrc));
                // Binding moves the source to this action alone: any other action holding it as
                // primary promotes its secondary (possibly GP_NONE), and one holding it as secondary
                // loses it. Only the target's primary is written, so its existing secondary stays.
                if (listeningAction >= 0 && listeningAction < InputConfigStore.ACT_COUNT) {
                    // Bind this input to the action, strip from other actions
                    for (int a = 0; a < InputConfigStore.ACT_COUNT; a++) {
                        // The listening action is skipped so that its own secondary survives the
                        // sweep.
                        if (a == listeningAction) continue;
                        if (store.gpPrimary[a] == lastSrc) {
                            // Shift secondary to primary if overwriting
                            store.gpPrimary[a] = store.gpSecondary[a];
                            store.gpSecondary[a] = InputConfigStore.GP_NONE;
                        } else if (store.gpSecondary[a] == lastSrc) {
                            store.gpSecondary[a] = InputConfigStore.GP_NONE;
                        }
                    }
                    // Saved and announced once after the sweep, so the host sees all moved
                    // bindings in one update.
                    store.gpPrimary[listeningAction] = lastSrc;
                    store.save();
                    if (cb != null) cb.onConfigUpdated();
                    // Listening ends after one binding; the labels then show the new text and
                    // Remap again.
                    listeningAction = -1;
                    updateBindingLabels();
                }
            }
        }
    }

    // ── Tab 2: Graphics ──────────────────────────────────────────────────────

    private void buildGraphicsTab() {
        // The preset name is read only when the tab is built, so after a checkbox toggle it stays
        // stale until the next rebuild.
        addInfoLine("Preset: " + graphics.preset + "  •  Changes persist independently from controls.");

        LinearLayout presetRow = new LinearLayout(ctx);
        presetRow.setOrientation(LinearLayout.HORIZONTAL);
        contentContainer.addView(presetRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        Button original = makeBtn("ORIGINAL", 0xFF263348, 0xFFE6EDF7);
        Button enhanced = makeBtn("ENHANCED", 0xFF2C4A38, 0xFFC5F7D6);
        // Each preset is applied, saved, announced and the tab rebuilt so every control below
        // reflects the preset's values.
        original.setOnClickListener(v -> { graphics.applyOriginal(); graphics.save(); notifyGraphicsChanged(); switchTab(2); });
        enhanced.setOnClickListener(v -> { graphics.applyEnhanced(); graphics.save(); notifyGraphicsChanged(); switchTab(2); });
        presetRow.addView(original, new LinearLayout.LayoutParams(0, dp(38), 1f));
        LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(0, dp(38), 1f);
        elp.leftMargin = dp(6);
        presetRow.addView(enhanced, elp);

        addSectionLabel("ACTIVE M14 PATH (restart required for MSAA)");
        CheckBox hd = new CheckBox(ctx);
        hd.setText("HD Texture Replacement — PNG pack / hash lookup (experimental)");
        hd.setTextColor(0xFFE6EDF7);
        // Checked state is set before the listener is attached, so building the tab doesn't
        // trigger a save or callback.
        hd.setChecked(graphics.hdTextures);
        hd.setOnCheckedChangeListener((button, checked) -> {
            graphics.hdTextures = checked;
            graphics.markCustom();
            graphics.save();
            notifyGraphicsChanged();
        });
        contentContainer.addView(hd);
        TextView hdPath = new TextView(ctx);
        hdPath.setText("Pack folder: " + AssetSetupManager.getGraphicsHdTextureDir(ctx).getAbsolutePath()
                + "\nName each replacement <16-digit-source-hash>.png. Missing or invalid files always fall back to the original texture.");
        hdPath.setTextSize(11f);
        hdPath.setTextColor(0xFFAAB8CC);
        contentContainer.addView(hdPath);

        addSectionLabel("MSAA: applied when the SDL/EGL context is created");
        LinearLayout msaaRow = new LinearLayout(ctx);
        msaaRow.setOrientation(LinearLayout.HORIZONTAL);
        contentContainer.addView(msaaRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Parallel arrays: samples[i] is stored and labels[i] shown. Only an exact match with
        // msaaSamples is highlighted, so any other stored count highlights none.
        int[] samples = { 0, 2, 4 }; String[] labels = { "OFF", "2x", "4x" };
        for (int i = 0; i < samples.length; i++) {
            int value = samples[i];
            Button option = makeBtn(labels[i], graphics.msaaSamples == value ? 0xFF39C16C : 0xFF263348,
                    graphics.msaaSamples == value ? 0xFF07150C : 0xFFE6EDF7);
            // Rebuilds the tab so the highlight moves to the chosen option.
            option.setOnClickListener(v -> { graphics.msaaSamples = value; graphics.markCustom(); graphics.save(); notifyGraphicsChanged(); switchTab(2); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(36), 1f);
            if (i > 0) lp.leftMargin = dp(5);
            msaaRow.addView(option, lp);
        }

        addSectionLabel("EXPERIMENTAL REQUESTS — stored individually; renderer pass remains disabled");
        TextView warning = new TextView(ctx);
        warning.setText("Bloom, tone mapping, SSAO, normal maps and per-pixel specular need a separate FBO/shader path. M14 records these requests and probes capabilities, but does not activate a visual pass until device validation prevents corruption or frame-time regressions.");
        warning.setTextColor(0xFFFFD566); warning.setTextSize(11.5f);
        contentContainer.addView(warning);
        // Getter and setter lambdas let one helper cycle any int quality field and one helper
        // toggle any boolean field.
        addQualityButton("Bloom", () -> graphics.bloomQuality, value -> graphics.bloomQuality = value);
        CheckBox tone = makeExperimentalCheck("Tone Mapping", graphics.toneMapping, value -> graphics.toneMapping = value);
        contentContainer.addView(tone);
        addQualityButton("SSAO", () -> graphics.ssaoQuality, value -> graphics.ssaoQuality = value);
        CheckBox normal = makeExperimentalCheck("Normal Mapping", graphics.normalMapping, value -> graphics.normalMapping = value);
        contentContainer.addView(normal);
        addQualityButton("Per-Pixel Specular", () -> graphics.specularQuality, value -> graphics.specularQuality = value);
    }

    /**
     * Small functional interfaces so the helpers can read and write a GraphicsConfigStore field
     * passed as a lambda.
     */
    private interface QualityGetter { int get(); }
    private interface QualitySetter { void set(int value); }
    private interface BoolSetter { void set(boolean value); }

    /**
     * Label shows the current level from the getter at build time; each tap advances the level and
     * rebuilds.
     */
    private void addQualityButton(String name, QualityGetter getter, QualitySetter setter) {
        Button button = makeBtn(name + ": " + GraphicsConfigStore.qualityLabel(getter.get()) + " (experimental)", 0xFF263348, 0xFFFFD566);
        button.setOnClickListener(v -> {
            // Current value is read at tap time, stepped by nextQuality and written back through
            // the setter.
            setter.set(GraphicsConfigStore.nextQuality(getter.get()));
            graphics.markCustom();
            graphics.save();
            notifyGraphicsChanged();
            // Rebuild is needed because the button text is fixed when the button is created.
            switchTab(2);
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(36));
        lp.topMargin = dp(5);
        contentContainer.addView(button, lp);
    }

    /**
     * Unlike the quality buttons, toggles don't rebuild the tab, since the checkbox already shows
     * its own state.
     */
    private CheckBox makeExperimentalCheck(String name, boolean checked, BoolSetter setter) {
        CheckBox box = new CheckBox(ctx);
        box.setText(name + " (experimental request only)");
        box.setTextColor(0xFFE6EDF7);
        box.setChecked(checked);
        box.setOnCheckedChangeListener((button, value) -> {
            setter.set(value);
            graphics.markCustom();
            graphics.save();
            notifyGraphicsChanged();
        });
        return box;
    }

    private void notifyGraphicsChanged() {
        if (cb != null) cb.onGraphicsConfigUpdated();
    }

    // ── Tab 3: System & Importer ──────────────────────────────────────────────

    private void buildSystemTab() {
        addInfoLine("Application: Duke Nukem: Manhattan Project Android Port");
        addInfoLine("Version: 0.10.0-m14-graphics-poc (Build 8 • personal)");
        addInfoLine("Engine: Prism3D ARM64 Static Recompilation + gl4es + SDL3 + Ogg/Vorbis AAudio");
        // Folder path is resolved when the tab is built, so it reflects AssetSetupManager at that
        // moment.
        addInfoLine("Game Data Folder: " + AssetSetupManager.getGameDir(ctx).getAbsolutePath());

        final CheckBox diagBox = new CheckBox(ctx);
        diagBox.setText("Enable Diagnostic Logs & Frame CSV Telemetry");
        diagBox.setTextColor(0xFFE6EDF7);
        diagBox.setChecked(store.diagLogEnabled);
        // Saves and pushes the flag to native code at once; no DialogCallbacks method is called
        // for this setting.
        diagBox.setOnCheckedChangeListener((b, isChecked) -> {
            store.diagLogEnabled = isChecked;
            store.save();
            DnmpActivity.nativeSetDiagEnabled(isChecked);
        });
        LinearLayout.LayoutParams dblp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        dblp.topMargin = dp(8);
        contentContainer.addView(diagBox, dblp);

        Button impBtn = makeBtn("Re-import / Verify PC Game Files", 0xFF263348, 0xFFFFD566);
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(36));
        ilp.topMargin = dp(8);
        // Dismissed first so the importer opens with polling already stopped.
        impBtn.setOnClickListener(v -> {
            dialog.dismiss();
            if (cb != null) cb.onOpenImporter();
        });
        contentContainer.addView(impBtn, ilp);

        addSectionLabel("Licensing & Open-Source Attributions");
        TextView lic = new TextView(ctx);
        lic.setText("• Runtime libraries: SDL3 (zlib License), gl4es (MIT License), libogg & libvorbis (BSD-3-Clause).\n" +
                "• Original game assets (models, textures, levels, sounds, music) and Prism3D PE32 binaries belong " +
                "to their respective copyright holders and require a legally obtained copy of Duke Nukem: Manhattan Project (PC, 2002).\n" +
                "• Keep proprietary assets private; never redistribute copyrighted game files without authorization.");
        lic.setTextColor(0xFFAAB8CC);
        lic.setTextSize(11.5f);
        contentContainer.addView(lic);
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private TextView addSectionLabel(String txt) {
        // Returns the label so callers such as the sliders can keep rewriting its text.
        TextView tv = new TextView(ctx);
        tv.setText(txt);
        tv.setTextColor(0xFFFFD566);
        tv.setTextSize(12.5f);
        tv.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = dp(10);
        lp.bottomMargin = dp(4);
        contentContainer.addView(tv, lp);
        return tv;
    }

    /**
     * Plain one-line text in the content area with a small top gap, used for read-only facts.
     */
    private void addInfoLine(String txt) {
        TextView tv = new TextView(ctx);
        tv.setText(txt);
        tv.setTextColor(0xFFDCE5F2);
        tv.setTextSize(12f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = dp(3);
        contentContainer.addView(tv, lp);
    }

    /**
     * All-caps is turned off so labels keep the case given; sizing, typeface and padding are
     * shared by every button here.
     */
    private Button makeBtn(String text, int bg, int fg) {
        Button b = new Button(ctx);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(12.5f);
        b.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        b.setPadding(dp(12), dp(4), dp(12), dp(4));
        styleBtn(b, bg, fg);
        return b;
    }

    /**
     * A new GradientDrawable is made on each call, so restyling never changes a drawable shared
     * with another button.
     */
    private void styleBtn(Button b, int bg, int fg) {
        b.setTextColor(fg);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(bg);
        gd.setCornerRadius(dp(7));
        b.setBackground(gd);
    }

    /**
     * Rounds dp times density to whole pixels; e.g. at density 2.75, dp(20)=55 and dp(1.5f)=4.125,
     * rounded to 4.
     */
    private int dp(float dp) {
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }
}
