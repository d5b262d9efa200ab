/*
 * Hosts a native game engine inside an SDL activity. On creation it loads the input and graphics
 * config stores, pushes their settings to native code and forces immersive fullscreen. It then
 * stacks touch controls, a layout-editor bar, a status banner and a splash screen over SDL's
 * layout. A background thread checks for game data, extracts bundled data or imports a user-picked
 * folder or zip, and then hands the game directory to the engine. A repeating main-thread task
 * polls native state every 220 ms to dismiss the splash, announce gamepad changes and decide
 * whether touch controls show.
 */
package com.torsaria.recomp;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.lorvolin.dnmp.Entry;
import org.libsdl.app.SDLActivity;

/**
 * Host Activity.
 * Manages system immersive UI, SDL initialization, assets staging, and overlay layers.
 */
public class DnmpActivity extends SDLActivity {

    // ── Native JNI Bindings ───────────────────────────────────────────────
    public static native void nativeConfigureGamepad(int deadzone, int trigger, int[] gpPrimary, int[] gpSecondary);
    /**
     * Arguments follow the order used in pushGraphicsConfigToNative, one per GraphicsConfigStore
     * field.
     */
    public static native void nativeConfigureGraphics(boolean hdTextures, int msaaSamples, int bloomQuality, boolean toneMapping, int ssaoQuality, boolean normalMapping, int specularQuality);
    public static native void nativeNotifyAssetsReady( String dir );
    public static native void nativeSendKey( int sc, int vk, boolean down, boolean altHeld );
    public static native void nativeSetTouchKey( int scancode, boolean down );
    public static native void nativeSetDiagEnabled( boolean en );
    public static native boolean nativeIsEngineRunning();
    public static native String nativeGetGamepadName();
    /**
     * Fills the caller's array; this class reads index 0 as the connected flag and index 5 as an
     * activity sequence number, so the buffer needs at least six slots.
     */
    public static native void nativePollGamepadSnapshot( int[] outBuf );

    /**
     * SDLActivity loads these libraries in array order, so SDL3 is loaded before main.
     */
    @Override protected String[] getLibraries(){ return new String[]{"SDL3", "main"}; }

    // ── Core Logic Modules ────────────────────────────────────────────────
    private InputConfigStore configStore;
    private GraphicsConfigStore graphicsStore;
    /**
     * Bound to the main looper so worker threads can post UI updates; it also schedules the
     * monitor loop and the banner hide.
     */
    private final Handler uiHandler = new Handler( Looper.getMainLooper() );

    private TouchControlsOverlay touchOverlay;
    private GameSettingsDialog settingsDialog;
    private TextView       statusBanner;
    private SplashSetupOverlay splashOverlay;

    // Layout Field Editor Interface
    private LinearLayout editorBar;
    private TextView     editorSelLabel;
    private SeekBar      editorSizeBar;
    private SeekBar      editorAlphaBar;
    private CheckBox     editorVisCheck;

    // Polling & Monitoring State
    private final int[] gpPollBuf = new int[6];
    private boolean lastGpConnected   = false;
    /**
     * Set by pad activity or a new connection, and cleared by a touch or a disconnect; together
     * with lastGpConnected it decides auto-mode visibility.
     */
    private boolean gamepadUsedRecently= false;
    /**
     * Starts at -1, so the first snapshot counts as activity unless native code also reports -1.
     */
    private int     lastGpActivitySeq = -1;
    /**
     * Keeps the fade-out to one call per engine start; startEngineOnGameDir clears it again.
     */
    private boolean splashDismissed   = false;
    private long    splashStartMs     = 0;

    /**
     * Request codes that tell the folder picker result apart from the zip picker result in
     * onActivityResult.
     */
    private static final int REQ_OPEN_FOLDER = 4101;
    private static final int REQ_OPEN_ZIP    = 4102;

    private final Runnable monitorTask = new Runnable(){ @Override public void run(){
        // Hide the splash screen once the engine runs and the minimum display time has passed
        if( !splashDismissed ){
            // The splash stays for at least 1100 ms after splashStartMs, even if the engine is
            // already running. For example, if the engine runs at 700 ms, the fade waits for the
            // first poll at or after 1100 ms.
            if( nativeIsEngineRunning() && (System.currentTimeMillis() - splashStartMs) >= 1100 ){
                splashDismissed = true;
                splashOverlay.fadeOutAndHide();
            }
        }

        // Poll gamepad state and track recent activity
        nativePollGamepadSnapshot( gpPollBuf );
        // A non-zero slot 0 means a pad is present; slot 5 changes whenever the pad produces
        // input.
        boolean gpConn = gpPollBuf[0] != 0;
        int actSeq     = gpPollBuf[5];
        // A changed sequence means pad input since the last poll, but it only marks the pad as
        // used while a pad is connected.
        if( actSeq != lastGpActivitySeq ){
            lastGpActivitySeq = actSeq;
            if( gpConn ) gamepadUsedRecently = true;
        }

        // Show a banner when the gamepad connection state changes
        if( gpConn != lastGpConnected ){
            lastGpConnected = gpConn;
            if( gpConn ){
                gamepadUsedRecently = true;
                showBanner( "Gamepad Connected: " + nativeGetGamepadName() );
            }else{
                gamepadUsedRecently = false;
                showBanner( "Gamepad Disconnected — Touch Controls Restored" );
            }
        }
        updateTouchVisibility();
        // Reschedules itself, so the loop runs until onDestroy removes all handler callbacks.
        uiHandler.postDelayed( this, 220 );
    }};

    private final Runnable hideBannerRunnable = new Runnable(){ @Override public void run(){
        // Fades over 300 ms and then sets GONE, so the hidden banner takes no layout space.
        if( statusBanner!=null ) statusBanner.animate().alpha(0f).setDuration(300).withEndAction(() -> statusBanner.setVisibility(View.GONE)).start();
    }};

    // ── Android Lifecycle Hooks ───────────────────────────────────────────
    @Override protected void onCreate( Bundle state ){
        configStore = new InputConfigStore( this, BuildConfig.DEBUG );
        graphicsStore = new GraphicsConfigStore( this );
        super.onCreate( state );
        // SDLActivity sets mBrokenLibraries when the native libraries failed to load; returning
        // here avoids calling native methods that are not bound.
        if( mBrokenLibraries ) return;

        // Native diagnostics and the stored gamepad and graphics settings are applied before the
        // engine is given a game directory.
        nativeSetDiagEnabled( configStore.diagLogEnabled );
        pushGamepadConfigToNative();
        pushGraphicsConfigToNative();
        // Creates the HD texture directory if it is missing; the result of mkdirs is not checked.
        AssetSetupManager.getGraphicsHdTextureDir( this ).mkdirs();

        getWindow().addFlags( android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        applyImmersiveFullscreen();

        // Override API 30+ window insets handling to force padding to 0 pixels
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ) {
            // Consumes the insets and zeroes the decor padding on API 30+, so content is not
            // pushed inward by the system bars or cutout.
            getWindow().getDecorView().setOnApplyWindowInsetsListener((v, insets) -> {
                v.setPadding( 0, 0, 0, 0 );
                return android.view.WindowInsets.CONSUMED;
            });
        }

        // The overlays, the splash timer, asset verification and the monitor loop all depend on
        // SDL's layout existing; without it none of them start.
        if( mLayout!=null ){
            setupOverlays();
            splashStartMs = System.currentTimeMillis();
            startAssetVerification();
            // The first poll runs 200 ms after start, and later polls run every 220 ms.
            uiHandler.postDelayed( monitorTask, 200 );
        }
    }
    @Override protected void onResume(){ super.onResume(); applyImmersiveFullscreen(); Entry.onResumed(this); }
    /**
     * Regaining focus re-applies immersive mode, which the system can drop. Losing focus releases
     * every touch input so no on-screen button stays held.
     */
    @Override public void onWindowFocusChanged( boolean hasFocus ){ super.onWindowFocusChanged( hasFocus );
        if( hasFocus ) applyImmersiveFullscreen();
        else if( touchOverlay!=null ) touchOverlay.releaseAllInputs();
    }
    /**
     * Clears the monitor loop and any pending banner hide before the activity is torn down.
     */
    @Override protected void onDestroy(){ uiHandler.removeCallbacksAndMessages(null); super.onDestroy(); }
    /**
     * The refresh is posted to the overlay so it runs after the view has been laid out with the
     * new configuration.
     */
    @Override public void onConfigurationChanged( Configuration nc ){ super.onConfigurationChanged( nc ); applyImmersiveFullscreen(); if( touchOverlay!=null ) touchOverlay.post( () -> touchOverlay.refreshFromStore() ); }

    // ── Immersive Fullscreen ──────────────────────────────────────────────
    @SuppressWarnings( "deprecation" )
    private void applyImmersiveFullscreen(){
        // Let content extend into the display cutout area
        android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
        // ALWAYS mode is used from API 30, and SHORT_EDGES is used on older versions.
        lp.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                : android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(lp);

        // API 30+ hides bars through WindowInsetsController; older versions use the deprecated
        // visibility flags, hence the warning suppression. With the swipe behavior, bars show
        // briefly on a swipe and then hide again.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ){
            getWindow().setDecorFitsSystemWindows( false );
            android.view.WindowInsetsController ctrl = getWindow().getInsetsController();
            if( ctrl!=null ){
                ctrl.hide( android.view.WindowInsets.Type.statusBars() | android.view.WindowInsets.Type.navigationBars() );
                ctrl.setSystemBarsBehavior( android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE );
            }
        }else{
            // IMMERSIVE_STICKY with the LAYOUT flags keeps content laid out full-screen while the
            // bars are hidden.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            );
        }
    }

    // ── GUI Elements Construction & Closures ──────────────────────────────
    private void setupOverlays(){
        // Quick settings opens tab 0, and selection changes refill the editor bar. A touch after
        // pad use clears pad usage so auto mode shows the controls again.
        touchOverlay = new TouchControlsOverlay( this, configStore, new TouchControlsOverlay.HostCallbacks(){
            @Override public void onOpenQuickSettings(){ openSettingsDialog( 0 ); }
            @Override public void onEditSelectionChanged( InputConfigStore.TouchWidgetCfg s ){ syncEditorBarWithSelection(s); }
            @Override public void onTouchInteraction(){ if( gamepadUsedRecently ){ gamepadUsedRecently=false; updateTouchVisibility(); } }
        });
        RelativeLayout.LayoutParams tlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Views are added in z-order: touch overlay, editor bar, banner, then the splash on top.
        mLayout.addView( touchOverlay, tlp );

        editorBar = buildEditorBar();
        editorBar.setVisibility( View.GONE );
        RelativeLayout.LayoutParams elp = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        // The editor bar sits centered along the bottom edge, 10 dp above it.
        elp.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM ); elp.addRule( RelativeLayout.CENTER_HORIZONTAL ); elp.bottomMargin = dp(10);
        mLayout.addView( editorBar, elp );

        statusBanner = new TextView( this );
        statusBanner.setTextColor( 0xFFFFE082 ); statusBanner.setTextSize( 12.5f );
        statusBanner.setTypeface( Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD) );
        statusBanner.setPadding( dp(14), dp(6), dp(14), dp(6) );
        GradientDrawable bbg = new GradientDrawable(); bbg.setColor( 0xE0141A24 ); bbg.setCornerRadius( dp(16) ); bbg.setStroke( dp(1), 0xAAFFB81C );
        statusBanner.setBackground( bbg ); statusBanner.setVisibility( View.GONE );
        RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        // The banner sits centered near the top, 48 dp down.
        blp.addRule( RelativeLayout.ALIGN_PARENT_TOP ); blp.addRule( RelativeLayout.CENTER_HORIZONTAL ); blp.topMargin = dp(48);
        mLayout.addView( statusBanner, blp );

        // Initialize Splash Layer with Intent binding
        splashOverlay = new SplashSetupOverlay( this, new SplashSetupOverlay.SetupCallbacks(){
            @Override public void onPickGameFolder(){
                // Opens the system folder picker with read permission; the chosen tree returns
                // through onActivityResult with REQ_OPEN_FOLDER.
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE); i.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
                startActivityForResult( i, REQ_OPEN_FOLDER );
            }
            @Override public void onPickGameZip(){
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT); i.addCategory( Intent.CATEGORY_OPENABLE ); i.setType("application/zip");
                // Lists both zip MIME types plus a wildcard, so archives reported under other
                // types can still be picked.
                i.putExtra( Intent.EXTRA_MIME_TYPES, new String[]{"application/zip", "application/x-zip-compressed", "*/*"} );
                startActivityForResult( i, REQ_OPEN_ZIP );
            }
            @Override public void onRetryCheck(){ startAssetVerification(); }
        });
        RelativeLayout.LayoutParams slp = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
        // bringToFront keeps the splash above the touch overlay, editor bar and banner while setup
        // runs.
        mLayout.addView( splashOverlay, slp ); splashOverlay.bringToFront();
    }

    private LinearLayout buildEditorBar(){
        LinearLayout bar = new LinearLayout(this); bar.setOrientation(LinearLayout.HORIZONTAL); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding( dp(12), dp(8), dp(12), dp(8) );
        GradientDrawable bg = new GradientDrawable(); bg.setColor( 0xEB131822 ); bg.setCornerRadius( dp(12) ); bg.setStroke( dp(1.5f), 0xCCFFB81C );
        bar.setBackground( bg );

        editorSelLabel = new TextView(this); editorSelLabel.setTextColor( 0xFFFFD566 ); editorSelLabel.setTextSize( 12f ); editorSelLabel.setTypeface( Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD) );
        editorSelLabel.setMinWidth( dp(74) ); bar.addView( editorSelLabel );
        TextView szTxt = new TextView(this); szTxt.setText("Size"); szTxt.setTextColor( 0xFFC8D6EA ); szTxt.setTextSize( 11.5f ); bar.addView( szTxt );
        // Progress 0..105 maps to scale (p+60)/100, which is 0.60 to 1.65; for example, progress
        // 40 gives 1.00. The fromUser check skips setProgress calls made by
        // syncEditorBarWithSelection.
        editorSizeBar = new SeekBar(this); editorSizeBar.setMax(105); editorSizeBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener(){
            @Override public void onProgressChanged(SeekBar s, int p, boolean fu){ if( !fu || touchOverlay==null) return; InputConfigStore.TouchWidgetCfg cfg = touchOverlay.getSelectedWidgetCfg(); cfg.scale = (p+60)/100f; touchOverlay.refreshFromStore(); }
            // Saves once when the drag ends, not on every progress step.
            @Override public void onStartTrackingTouch(SeekBar s){} @Override public void onStopTrackingTouch(SeekBar s){ configStore.save(); }
        });
        bar.addView( editorSizeBar, new LinearLayout.LayoutParams( dp(105), ViewGroup.LayoutParams.WRAP_CONTENT ) );

        TextView opTxt = new TextView(this); opTxt.setText("Alpha"); opTxt.setTextColor( 0xFFC8D6EA ); opTxt.setTextSize( 11.5f );
        LinearLayout.LayoutParams oalp = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ); oalp.leftMargin = dp(8);
        bar.addView( opTxt, oalp );
        // Progress 0..85 maps to alpha (p+15)/100, which is 0.15 to 1.00; the starting value is
        // the inverse, so a touchAlpha of 0.60 gives progress 45.
        editorAlphaBar = new SeekBar(this); editorAlphaBar.setMax(85); editorAlphaBar.setProgress( Math.round(configStore.touchAlpha*100) - 15 );
        editorAlphaBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener(){
            // Alpha is one value for the whole overlay, so a redraw is enough and no per-widget
            // refresh is needed.
            @Override public void onProgressChanged(SeekBar s, int p, boolean fu){ if( !fu || touchOverlay==null) return; configStore.touchAlpha = (p+15)/100f; touchOverlay.invalidate(); }
            @Override public void onStartTrackingTouch(SeekBar s){} @Override public void onStopTrackingTouch(SeekBar s){ configStore.save(); }
        });
        bar.addView( editorAlphaBar, new LinearLayout.LayoutParams( dp(95), ViewGroup.LayoutParams.WRAP_CONTENT ) );

        editorVisCheck = new CheckBox(this); editorVisCheck.setText("Show"); editorVisCheck.setTextColor( 0xFFE8EEF8 ); editorVisCheck.setTextSize( 11.5f );
        // Toggles the selected widget's visibility. The listener also runs when
        // syncEditorBarWithSelection calls setChecked, so it saves and refreshes then too.
        editorVisCheck.setOnCheckedChangeListener( (b, chk) -> { if( touchOverlay==null) return; touchOverlay.getSelectedWidgetCfg().visible = chk; configStore.save(); touchOverlay.refreshFromStore(); } );
        bar.addView( editorVisCheck );

        Button frontBtn = makeEditorBtn( "Front", 0xFF263348, 0xFFE6EDF7 ); frontBtn.setOnClickListener(v -> touchOverlay.bringSelectedToFront());
        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, dp(32) ); flp.leftMargin = dp(6); bar.addView( frontBtn, flp );

        // After the store resets, the overlay is refreshed and the bar is refilled so its sliders
        // match the reset values of the current selection.
        Button rstBtn = makeEditorBtn( "Reset", 0xFF332024, 0xFFFF9A8B ); rstBtn.setOnClickListener(v -> { configStore.resetTouchDefaults(true); touchOverlay.refreshFromStore(); syncEditorBarWithSelection(touchOverlay.getSelectedWidgetCfg()); });
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, dp(32) ); rlp.leftMargin = dp(6); bar.addView( rstBtn, rlp );

        Button doneBtn = makeEditorBtn( "Done", 0xFFFFB81C, 0xFF10141C ); doneBtn.setOnClickListener(v -> exitLayoutEditor());
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, dp(32) ); dlp.leftMargin = dp(8); bar.addView( doneBtn, dlp );
        return bar;
    }

    /**
     * Builds a compact button with a rounded, flat background in the given colors and keeps
     * mixed-case text.
     */
    private Button makeEditorBtn( String txt, int bg, int fg ){
        Button b = new Button(this); b.setText(txt); b.setAllCaps(false); b.setTextSize(11.5f); b.setTextColor(fg); b.setTypeface( Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD) );
        b.setPadding( dp(10), 0, dp(10), 0 ); GradientDrawable gd = new GradientDrawable(); gd.setColor(bg); gd.setCornerRadius( dp(6) ); b.setBackground( gd ); return b;
    }

    private void syncEditorBarWithSelection( InputConfigStore.TouchWidgetCfg cfg ){
        // A null selection leaves the bar showing its previous values.
        if( cfg==null) return; editorSelLabel.setText( cfg.label );
        // Inverse of the size mapping, clamped to the bar's range; a scale of 2.0 gives 140 and
        // becomes 105, and a scale of 0.5 gives -10 and becomes 0.
        editorSizeBar.setProgress( Math.max(0, Math.min(105, Math.round(cfg.scale*100) - 60)) );
        editorAlphaBar.setProgress( Math.max(0, Math.min(85, Math.round(configStore.touchAlpha*100) - 15)) );
        editorVisCheck.setChecked( cfg.visible );
    }

    /**
     * Edit mode turns on before the bar is filled from the selection; the bar is then raised above
     * the touch overlay.
     */
    private void enterLayoutEditor(){ touchOverlay.setEditMode(true); syncEditorBarWithSelection( touchOverlay.getSelectedWidgetCfg() ); editorBar.setVisibility( View.VISIBLE ); editorBar.bringToFront(); }
    /**
     * Saves the edited layout, then re-applies the gameplay visibility rules that edit mode
     * bypassed.
     */
    private void exitLayoutEditor(){ configStore.save(); touchOverlay.setEditMode(false); editorBar.setVisibility( View.GONE ); updateTouchVisibility(); }

    private void openSettingsDialog( int tab ){
        // The dialog and its callbacks are created on first use and reused for every later
        // opening.
        if( settingsDialog == null ){
            settingsDialog = new GameSettingsDialog( this, configStore, graphicsStore,
                    new GameSettingsDialog.DialogCallbacks(){
                        @Override public void onEnterLayoutEditor(){ enterLayoutEditor(); }
                        // After input settings change, new gamepad values go to native code and
                        // the overlay and its visibility are rebuilt from the store.
                        @Override public void onConfigUpdated(){
                            pushGamepadConfigToNative();
                            touchOverlay.refreshFromStore();
                            updateTouchVisibility();
                        }
                        @Override public void onGraphicsConfigUpdated(){
                            pushGraphicsConfigToNative();
                        }
                        @Override public void onOpenImporter(){
                            // Opens splash overlay over running viewports to trigger game importer
                            splashOverlay.setAlpha( 1.0f );
                            splashOverlay.setVisibility( View.VISIBLE );
                            splashOverlay.bringToFront();
                            splashOverlay.setStatus("Select PC Game Folder or .ZIP Archive", 0, true);
                        }
                    } );
        }
        settingsDialog.show( tab );
    }

    private void pushGamepadConfigToNative(){
        // Sends the deadzone and trigger percentages along with both gamepad arrays from the
        // store.
        nativeConfigureGamepad( configStore.gamepadDeadzonePct, configStore.gamepadTriggerPct, configStore.gpPrimary, configStore.gpSecondary );
    }

    private void pushGraphicsConfigToNative(){
        nativeConfigureGraphics(
            graphicsStore.hdTextures, graphicsStore.msaaSamples, graphicsStore.bloomQuality,
            graphicsStore.toneMapping, graphicsStore.ssaoQuality, graphicsStore.normalMapping,
            graphicsStore.specularQuality
        );
    }

    /**
     * Returns early before overlays exist, because the monitor loop and dialogs can call it at any
     * time.
     */
    private void updateTouchVisibility(){
        if( touchOverlay==null ) return;
        boolean vis = true;
        // ALWAYS_SHOW always shows the controls and GAMEPAD always hides them. Any other value is
        // auto: hidden only while a pad is connected and has been used since the last touch.
        if( configStore.touchMode==InputConfigStore.TOUCH_MODE_ALWAYS_SHOW ) vis = true;
        else if( configStore.touchMode==InputConfigStore.TOUCH_MODE_GAMEPAD ) vis = false;
        else vis = !(lastGpConnected && gamepadUsedRecently);
        // In auto mode, a connected pad that was used since the last touch hides the controls; any
        // touch shows them again.
        touchOverlay.setGameplayControlsVisible( vis );
    }

    private void showBanner( String msg ){
        // Cancels a running fade first, so its end action cannot hide the new message; alpha is
        // reset because a fade may have lowered it.
        if( statusBanner==null ) return; statusBanner.animate().cancel(); statusBanner.setText( msg ); statusBanner.setAlpha(1f); statusBanner.setVisibility( View.VISIBLE );
        // Restarts the 2800 ms hide timer, so a new banner gets its full display time.
        statusBanner.bringToFront(); uiHandler.removeCallbacks( hideBannerRunnable ); uiHandler.postDelayed( hideBannerRunnable, 2800 );
    }

    // ── Game Asset Verification & Import ──────────────────────────────────
    private void startAssetVerification(){
        // Shown before the worker starts, so the splash shows progress at once.
        splashOverlay.setStatus("Checking game data...", 15, false);
        new Thread( () -> {
            // Checks ready game data first, then bundled data to extract; only when neither exists
            // does it ask the user to import.
            if( AssetSetupManager.areGameAssetsReady(this) ){
                uiHandler.post( () -> { splashOverlay.setStatus("Starting Prism3D Engine...", 100, false);
                    startEngineOnGameDir();
                });
            }else if( AssetSetupManager.hasBundledAssets(this) ){
                // Extraction blocks the worker thread; each progress report is posted to the main
                // thread before it touches the splash.
                boolean ok = AssetSetupManager.extractBundledAssets( this, (msg, pct) -> uiHandler.post(() -> splashOverlay.setStatus(msg, pct, false)) );
                uiHandler.post(() -> { if(ok) startEngineOnGameDir();
                else splashOverlay.setStatus("Bundled install incomplete. Import PC folder/.zip:", 0, true); });
            }else{
                uiHandler.post(() -> splashOverlay.setStatus("PC Game Files Not Found", 0, true));
            }
        }, "DnmpAssetInit").start();
    }

    /**
     * Hands the game folder to the engine and lets the monitor task hide the splash once it runs.
     */
    private void startEngineOnGameDir(){ splashDismissed = false; nativeNotifyAssetsReady( AssetSetupManager.getGameDir(this).getAbsolutePath() ); }

    @Override protected void onActivityResult( int requestCode, int resultCode, Intent data ){
        super.onActivityResult( requestCode, resultCode, data );
        // Cancelled pickers and results without a URI are ignored, and the splash keeps its
        // current prompt.
        if( resultCode != RESULT_OK || data==null || data.getData()==null ) return;
        Uri uri = data.getData();
        if( requestCode == REQ_OPEN_FOLDER || requestCode == REQ_OPEN_ZIP ){
            // Held in a local so the worker lambda can choose the importer.
            boolean isZip = (requestCode == REQ_OPEN_ZIP);
            splashOverlay.setStatus(isZip ? "Reading .ZIP archive..." : "Scanning selected folder...", 5, false);
            new Thread( () -> {
                // Both importers run on the worker thread and report progress through the
                // main-thread handler.
                boolean ok = isZip ? AssetSetupManager.importFromZipUri(this, uri, (m, p) -> uiHandler.post(() -> splashOverlay.setStatus(m, p, false)))
                                   : AssetSetupManager.importFromTreeUri(this, uri, (m, p) -> uiHandler.post(() -> splashOverlay.setStatus(m, p, false)));
                // Success hands the game directory to the engine; failure brings back the import
                // prompt.
                uiHandler.post(() -> { if(ok) startEngineOnGameDir();
                else splashOverlay.setStatus("Import failed or incomplete. Please check PC files:", 0, true); });
            }, "DnmpAssetImport").start();
        }
    }

    /**
     * Converts dp to pixels and rounds; at a density of 2.75, dp(10) gives 27.5, which rounds to
     * 28.
     */
    private int dp( float v ){ return Math.round(getResources().getDisplayMetrics().density * v); }
}
