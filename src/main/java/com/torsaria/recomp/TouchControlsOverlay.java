/*
 * Draws an on-screen gamepad over the game and turns touches on it into key states sent through
 * DnmpActivity.nativeSetTouchKey. Widget configs live in the shared InputConfigStore:
 * RuntimeWidget wraps each one with pixel geometry, which rebuildGeometry derives from the
 * normalized position, the scale and the view height, and with its pressed state. In play mode
 * each event recomputes every direction and button from all pointers still down, then sends only
 * the keys that changed. A MENU pill opens quick settings when released, and a clean tap on empty
 * space pulses ACT_OK. In edit mode the same widgets are drawn over a grid, and dragging one moves
 * it and saves the store.
 */
package com.torsaria.recomp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;
import java.util.Comparator;

import static com.torsaria.recomp.InputConfigStore.*;

/**
 * عنصر التحكم اللمسي المرسوم على Canvas.
 * يدعم وضع اللعب العادي ووضع التعديل (Layout Editor).
 */
public final class TouchControlsOverlay extends View {

    /**
     * Host hooks. The selection call fires on entering edit mode and on each widget picked. The
     * quick-settings call fires when the MENU pill is released. onTouchInteraction runs at the
     * start of every play-mode touch event. host may be null, and each call is guarded.
     */
    public interface HostCallbacks {
        void onEditSelectionChanged(InputConfigStore.TouchWidgetCfg selected);
        void onOpenQuickSettings();
        void onTouchInteraction();
    }

    /**
     * Per-widget runtime state. cfg is not final because refreshFromStore swaps in the store's
     * current object. actionId is -1 for the pad, which sends its four directions as keys 0 to 3
     * instead. cx, cy and r are in pixels, and r stays 0 for pill widgets.
     */
    private static final class RuntimeWidget {
        InputConfigStore.TouchWidgetCfg cfg;
        final boolean isCircle;
        final boolean isDpad;
        final int actionId;
        final int accentColor;
        float cx, cy, r;
        final RectF rect = new RectF();
        boolean pressed = false;

        RuntimeWidget(InputConfigStore.TouchWidgetCfg cfg, boolean isCircle, boolean isDpad, int actionId, int accentColor) {
            this.cfg = cfg;
            this.isCircle = isCircle;
            this.isDpad = isDpad;
            this.actionId = actionId;
            this.accentColor = accentColor;
        }

        /**
         * Circles and the pad accept touches up to 12% past the radius, so r = 100 hits within 112
         * px. Pills accept an 8 px margin on every side of their rect.
         */
        boolean hit(float x, float y) {
            if (isCircle || isDpad) {
                float dx = x - cx, dy = y - cy;
                float hr = r * 1.12f;
                return dx * dx + dy * dy <= hr * hr;
            }
            return x >= rect.left - 8 && x <= rect.right + 8 && y >= rect.top - 8 && y <= rect.bottom + 8;
        }
    }

    private final InputConfigStore store;
    private final HostCallbacks host;
    /**
     * widgets is indexed by widget id. drawOrder holds the same objects sorted by ascending
     * zOrder, so later entries are drawn on top and edit-mode hit tests walk it backwards to find
     * the topmost widget.
     */
    private final RuntimeWidget[] widgets = new RuntimeWidget[TW_COUNT];
    private final RuntimeWidget[] drawOrder = new RuntimeWidget[TW_COUNT];
    /**
     * Held pad directions: 0 up, 1 down, 2 left, 3 right, matching the arm offsets in drawDpadArm.
     * Each index is also the key id sent to native code.
     */
    private final boolean[] dpadDirs = new boolean[4];

    private final RectF gearRect = new RectF();
    private boolean gearPressed = false;
    private boolean editMode = false;
    private boolean gameplayVisible = true;
    private int selectedWidgetId = TW_FIRE;
    /**
     * -1 means no pointer is dragging. Otherwise it holds the MotionEvent pointer id, which stays
     * stable across events, not a pointer index.
     */
    private int dragPointerId = -1;
    private RuntimeWidget draggedWidget = null;
    private float dragOffX = 0f, dragOffY = 0f;
    /**
     * Both stay 0 until the first onSizeChanged, and rebuildGeometry and onDraw do nothing while
     * either is 0.
     */
    private int viewW = 0, viewH = 0;

    private final Paint fillPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint accentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rimPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glowPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Path tempPath = new Path();

    /**
     * Held keys are released before the switch, so nothing stays pressed while editing and no edit
     * touch is treated as gameplay. Any half-finished drag is dropped.
     */
    public void setEditMode(boolean enabled) {
        if (editMode == enabled) return;
        releaseAllInputs();
        editMode = enabled;
        dragPointerId = -1;
        draggedWidget = null;
        if (enabled && host != null) host.onEditSelectionChanged(store.widgets[selectedWidgetId]);
        invalidate();
    }

    public boolean isEditMode() { return editMode; }

    /**
     * Hiding releases every held key. The MENU pill is drawn before the visibility check in
     * onDraw, so it stays usable.
     */
    public void setGameplayControlsVisible(boolean visible) {
        if (gameplayVisible != visible) {
            gameplayVisible = visible;
            if (!visible) releaseAllInputs();
            invalidate();
        }
    }

    public InputConfigStore.TouchWidgetCfg getSelectedWidgetCfg() {
        return store.widgets[selectedWidgetId];
    }

    /**
     * Sets the selected widget's zOrder one above the current maximum. maxZ starts at 0, so the
     * result is at least 1; with zOrders 0 to 5 the widget gets 6. The change is saved, and the
     * re-sort in rebuildGeometry puts the widget last in drawOrder.
     */
    public void bringSelectedToFront() {
        int maxZ = 0;
        for (InputConfigStore.TouchWidgetCfg w : store.widgets) if (w.zOrder > maxZ) maxZ = w.zOrder;
        store.widgets[selectedWidgetId].zOrder = maxZ + 1;
        store.save();
        rebuildGeometry();
        invalidate();
    }

    public void refreshFromStore() {
        // A reset puts new objects in the store's slots, so each widget takes up the current one.
        for (RuntimeWidget rw : widgets) rw.cfg = store.widgets[rw.cfg.id];
        rebuildGeometry();
        invalidate();
    }

    /**
     * Sends a release only for pad directions and widgets that are currently marked held. ACT_OK
     * is released in any case because pulseConfirm can hold it without any widget being pressed.
     * Clearing the menu-tap fields keeps a finger lifted later from firing a pulse.
     */
    public void releaseAllInputs() {
        // Cancels any pending confirm release and clears the ACT_OK key at once, so no delayed
        // callback fires after everything has been let go.
        touchHandler.removeCallbacks(releaseConfirm);
        DnmpActivity.nativeSetTouchKey(ACT_OK, false);
        menuTapPointerId = -1;
        menuTapCandidate = false;
        for (int i = 0; i < 4; i++) {
            if (dpadDirs[i]) {
                dpadDirs[i] = false;
                DnmpActivity.nativeSetTouchKey(i, false);
            }
        }
        for (RuntimeWidget rw : widgets) {
            if (rw != null && rw.pressed) {
                rw.pressed = false;
                if (rw.actionId >= 0) DnmpActivity.nativeSetTouchKey(rw.actionId, false);
            }
        }
        gearPressed = false;
        invalidate();
    }

    /**
     * Each RuntimeWidget holds the store's own config object, so edit-mode moves write straight
     * into the store. The last argument is an ARGB accent colour; only its RGB part is used when
     * drawing.
     */
    public TouchControlsOverlay(Context ctx, InputConfigStore store, HostCallbacks host) {
        super(ctx);
        this.store = store;
        this.host = host;
        
        widgets[TW_DPAD]   = new RuntimeWidget(store.widgets[TW_DPAD],   true,  true,  -1,            0xFF56B4E9);
        widgets[TW_FIRE]   = new RuntimeWidget(store.widgets[TW_FIRE],   true,  false, ACT_FIRE,      0xFFE84A3A);
        widgets[TW_JUMP]   = new RuntimeWidget(store.widgets[TW_JUMP],   true,  false, ACT_JUMP,      0xFF39C16C);
        widgets[TW_KICK]   = new RuntimeWidget(store.widgets[TW_KICK],   true,  false, ACT_KICK,      0xFFFFB81C);
        widgets[TW_BOMB]   = new RuntimeWidget(store.widgets[TW_BOMB],   true,  false, ACT_BOMB,      0xFFFF7A22);
        widgets[TW_PREV_W] = new RuntimeWidget(store.widgets[TW_PREV_W], false, false, ACT_PREV_WEAP, 0xFF8AA4C8);
        widgets[TW_NEXT_W] = new RuntimeWidget(store.widgets[TW_NEXT_W], false, false, ACT_NEXT_WEAP, 0xFF8AA4C8);
        widgets[TW_ZOOM]   = new RuntimeWidget(store.widgets[TW_ZOOM],   false, false, ACT_ZOOM,      0xFF8AA4C8);
        widgets[TW_LOOK]   = new RuntimeWidget(store.widgets[TW_LOOK],   false, false, ACT_LOOK,      0xFF8AA4C8);
        widgets[TW_ESC]    = new RuntimeWidget(store.widgets[TW_ESC],    false, false, ACT_ESC,       0xFFFFB81C);
        widgets[TW_OK]     = new RuntimeWidget(store.widgets[TW_OK],     false, false, ACT_OK,        0xFF39C16C);
        widgets[TW_SAVE]   = new RuntimeWidget(store.widgets[TW_SAVE],   false, false, ACT_SAVE,      0xFF56B4E9);
        widgets[TW_LOAD]   = new RuntimeWidget(store.widgets[TW_LOAD],   false, false, ACT_LOAD,      0xFF70D090);
        
        // Fills drawOrder now because rebuildGeometry returns early until the view has a size.
        // Without this copy, onDraw and handleEditTouch would meet null entries.
        System.arraycopy(widgets, 0, drawOrder, 0, widgets.length);

        rimPaint.setStyle(Paint.Style.STROKE);
        glowPaint.setStyle(Paint.Style.STROKE);
        accentPaint.setStyle(Paint.Style.STROKE);
        accentPaint.setStrokeCap(Paint.Cap.ROUND);
        accentPaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(0x28FFB81C);
        gridPaint.setStrokeWidth(1.5f);
        selPaint.setStyle(Paint.Style.STROKE);
        selPaint.setColor(0xFFFFD24A);
        selPaint.setStrokeWidth(4.0f);
        // Dashed selection outline: 14 px drawn, 8 px gap.
        selPaint.setPathEffect(new DashPathEffect(new float[]{14f, 8f}, 0f));

        // Returns at once while the size is still 0. Real geometry comes from onSizeChanged.
        rebuildGeometry();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewW = w; viewH = h;
        rebuildGeometry();
    }

    /**
     * Must run again after any change to size, position, scale or zOrder, because drawing and
     * every hit test read the cached pixel values.
     */
    public void rebuildGeometry() {
        if (viewW <= 0 || viewH <= 0) return;
        float h = viewH, w = viewW;
        for (RuntimeWidget rw : widgets) {
            if (rw == null) continue;
            float cx = rw.cfg.normX * w;
            float cy = rw.cfg.normY * h;
            float sc = rw.cfg.scale;
            
            if (rw.isDpad) {
                rw.cx = cx; rw.cy = cy;
                // All sizes scale with view height, not width, so controls keep their size across
                // aspect ratios. Example at h = 1080 and scale 1: pad radius 232.2, FIRE and JUMP
                // radius 103.7, other circles 82.1, pills 127.4 by 92.9.
                rw.r = 0.215f * h * sc;
                rw.rect.set(cx - rw.r, cy - rw.r, cx + rw.r, cy + rw.r);
            } else if (rw.isCircle) {
                // FIRE and JUMP get the larger base radius of 9.6% of the height, and the other
                // circles get 7.6%.
                float baseR = (rw.cfg.id == TW_FIRE || rw.cfg.id == TW_JUMP) ? 0.096f * h : 0.076f * h;
                rw.cx = cx; rw.cy = cy;
                rw.r = baseR * sc;
                rw.rect.set(cx - rw.r, cy - rw.r, cx + rw.r, cy + rw.r);
            } else {
                float pw = 0.118f * h * sc;
                float ph = 0.086f * h * sc;
                rw.cx = cx; rw.cy = cy;
                rw.rect.set(cx - pw * 0.5f, cy - ph * 0.5f, cx + pw * 0.5f, cy + ph * 0.5f);
            }
        }
        // The MENU pill sits at the top centre and is 1.7 by 0.88 times gs, where gs is at least
        // 40 px. At h = 1080, gs is 66.96, so the pill is about 113.8 by 58.9 px centred at y
        // 49.7.
        float gs = Math.max(40f, 0.062f * h);
        float gx = w * 0.5f, gy = h * 0.046f;
        gearRect.set(gx - gs * 0.85f, gy - gs * 0.44f, gx + gs * 0.85f, gy + gs * 0.44f);
        
        System.arraycopy(widgets, 0, drawOrder, 0, widgets.length);
        // Arrays.sort on objects is stable, so widgets with equal zOrder keep their id order.
        Arrays.sort(drawOrder, new Comparator<RuntimeWidget>() {
            @Override public int compare(RuntimeWidget w1, RuntimeWidget w2) {
                return Integer.compare(w1.cfg.zOrder, w2.cfg.zOrder);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewW <= 0 || viewH <= 0) return;

        // Edit mode dims the scene and draws grid lines every h/12 px, with a 36 px minimum. A
        // banner width of 62% of the width, capped at 1.15 times the height, keeps it narrow on
        // wide screens.
        if (editMode) {
            canvas.drawColor(0x660B0E14);
            float step = Math.max(36f, viewH / 12f);
            for (float gx = step; gx < viewW; gx += step) canvas.drawLine(gx, 0, gx, viewH, gridPaint);
            for (float gy = step; gy < viewH; gy += step) canvas.drawLine(0, gy, viewW, gy, gridPaint);

            float bw = Math.min(viewW * 0.62f, viewH * 1.15f);
            float bh = viewH * 0.072f;
            RectF banner = new RectF((viewW - bw) * 0.5f, viewH * 0.024f, (viewW + bw) * 0.5f, viewH * 0.024f + bh);
            
            fillPaint.setShader(null);
            fillPaint.setColor(0xDC141821);
            canvas.drawRoundRect(banner, bh * 0.35f, bh * 0.35f, fillPaint);
            
            rimPaint.setColor(0xFFFFB81C);
            rimPaint.setStrokeWidth(2.5f);
            canvas.drawRoundRect(banner, bh * 0.35f, bh * 0.35f, rimPaint);

            textPaint.setColor(0xFFFFD566);
            textPaint.setTextSize(bh * 0.44f);
            drawCenteredText(canvas, "LAYOUT EDITOR  \u2022  DRAG TO MOVE  \u2022  TAP TO RESIZE", banner.centerX(), banner.centerY());
        } else {
            drawGearPill(canvas);
        }

        // With controls hidden in play mode, only the MENU pill is drawn.
        if (!gameplayVisible && !editMode) return;

        float globalAlpha = editMode ? 0.92f : store.touchAlpha;

        for (RuntimeWidget rw : drawOrder) {
            // SAVE and LOAD are never drawn, hit or pressed, but they stay in the arrays so
            // indexes keep matching ids.
            if (isLegacyPcWidget(rw.cfg.id)) continue;
            // Hidden widgets are still drawn in edit mode at 30% alpha, so they can be found,
            // selected and moved.
            if (!rw.cfg.visible && !editMode) continue;

            float itemAlpha = rw.cfg.visible ? globalAlpha : 0.30f;

            if (rw.isDpad) {
                drawDpad(canvas, rw, itemAlpha);
            } else {
                drawButton(canvas, rw, itemAlpha);
            }

            // The selected widget gets a dashed outline 10 px outside its rect.
            if (editMode && rw.cfg.id == selectedWidgetId) {
                RectF sr = new RectF(rw.rect);
                sr.inset(-10f, -10f);
                canvas.drawRoundRect(sr, 16f, 16f, selPaint);
            }
        }
    }

    /**
     * Puts a pressed or idle alpha byte into the top of the dark fill. A corner radius of half the
     * height gives fully round ends.
     */
    private void drawGearPill(Canvas canvas) {
        int a = gearPressed ? 0xDD : 0x7A;
        fillPaint.setShader(null);
        fillPaint.setColor(a << 24 | 0x181e29);
        float rad = gearRect.height() * 0.5f;
        canvas.drawRoundRect(gearRect, rad, rad, fillPaint);
        
        rimPaint.setColor(gearPressed ? 0xFFFFB81C : 0x70FFB81C);
        rimPaint.setStrokeWidth(Math.max(2f, viewH * 0.0028f));
        canvas.drawRoundRect(gearRect, rad, rad, rimPaint);
        
        textPaint.setColor(gearPressed ? 0xFFFFE082 : 0xDDF2F4F8);
        textPaint.setTextSize(gearRect.height() * 0.46f);
        drawCenteredText(canvas, "\u2699 MENU", gearRect.centerX(), gearRect.centerY());
    }

    /**
     * The fill alpha has a floor of 0.12 × 200 = 24, so the pad stays faintly visible even at very
     * low transparency settings. At alphaMul 0.5 it is 100. The radial gradient is solid out to
     * 35% of the radius and then darkens to the edge.
     */
    private void drawDpad(Canvas canvas, RuntimeWidget rw, float alphaMul) {
        int baseAlpha = (int)(Math.max(0.12f, alphaMul) * 200);
        float cx = rw.cx, cy = rw.cy, r = rw.r;
        
        RadialGradient rg = new RadialGradient(cx, cy, r,
                new int[] { (baseAlpha << 24 | 0x263040), (baseAlpha << 24 | 0x10141C) },
                new float[] { 0.35f, 1.0f }, Shader.TileMode.CLAMP);
        fillPaint.setShader(rg);
        canvas.drawCircle(cx, cy, r, fillPaint);
        fillPaint.setShader(null);

        rimPaint.setColor(((int)(185 * alphaMul) << 24) | 0xA8B8CC);
        rimPaint.setStrokeWidth(Math.max(2.5f, 0.025f * r));
        canvas.drawCircle(cx, cy, r * 0.98f, rimPaint);
        
        rimPaint.setColor(((int)(80 * alphaMul) << 24) | 0xFFB81C);
        rimPaint.setStrokeWidth(Math.max(1.5f, 0.015f * r));
        canvas.drawCircle(cx, cy, r * 0.34f, rimPaint);

        drawDpadArm(canvas, cx, cy, r, 0, dpadDirs[0], alphaMul);
        drawDpadArm(canvas, cx, cy, r, 1, dpadDirs[1], alphaMul);
        drawDpadArm(canvas, cx, cy, r, 2, dpadDirs[2], alphaMul);
        drawDpadArm(canvas, cx, cy, r, 3, dpadDirs[3], alphaMul);

        // The hub lights up while any direction is held.
        int hubCol = (dpadDirs[0] || dpadDirs[1] || dpadDirs[2] || dpadDirs[3]) ? 0xFFB81C : 0x354255;
        fillPaint.setColor(((int)(220 * alphaMul) << 24) | hubCol);
        canvas.drawCircle(cx, cy, r * 0.16f, fillPaint);
    }

    /**
     * Each arm's centre sits at 63% of the pad radius in its direction. When held, it gets a glow
     * disc of 25% of the radius and a bright chevron of size 0.13 r pointing outward.
     */
    private void drawDpadArm(Canvas canvas, float cx, float cy, float r, int dir, boolean active, float alphaMul) {
        float ox = 0, oy = 0;
        float dist = r * 0.63f;
        if (dir == 0) oy = -dist;
        else if (dir == 1) oy = dist;
        else if (dir == 2) ox = -dist;
        else ox = dist;
        
        float bx = cx + ox, by = cy + oy;

        if (active) {
            fillPaint.setColor(((int)(140 * Math.min(1.0f, alphaMul + 0.15f)) << 24) | 0xFFB81C);
            canvas.drawCircle(bx, by, r * 0.25f, fillPaint);
        }

        accentPaint.setColor(active ? 0xFFFFEB99 : (((int)(225 * alphaMul) << 24) | 0xDCE6F2));
        accentPaint.setStrokeWidth(Math.max(3f, 0.042f * r));
        float sz = r * 0.13f;
        
        tempPath.reset();
        if (dir == 0) { 
            tempPath.moveTo(bx - sz, by + sz * 0.55f);
            tempPath.lineTo(bx, by - sz * 0.55f);
            tempPath.lineTo(bx + sz, by + sz * 0.55f);
        } else if (dir == 1) { 
            tempPath.moveTo(bx - sz, by - sz * 0.55f);
            tempPath.lineTo(bx, by + sz * 0.55f);
            tempPath.lineTo(bx + sz, by - sz * 0.55f);
        } else if (dir == 2) { 
            tempPath.moveTo(bx + sz * 0.55f, by - sz);
            tempPath.lineTo(bx - sz * 0.55f, by);
            tempPath.lineTo(bx + sz * 0.55f, by + sz);
        } else { 
            tempPath.moveTo(bx - sz * 0.55f, by - sz);
            tempPath.lineTo(bx + sz * 0.55f, by);
            tempPath.lineTo(bx - sz * 0.55f, by + sz);
        }
        canvas.drawPath(tempPath, accentPaint);
    }

    /**
     * A pressed button shrinks to 93% around its own centre. The canvas save and restore keep that
     * scale from reaching later widgets.
     */
    private void drawButton(Canvas canvas, RuntimeWidget rw, float alphaMul) {
        boolean down = rw.pressed;
        float pressScale = down ? 0.93f : 1.0f;
        
        canvas.save();
        if (pressScale != 1.0f) {
            canvas.scale(pressScale, pressScale, rw.cx, rw.cy);
        }

        int rgbAccent = rw.accentColor & 0x00FFFFFF;
        // Pressing raises the fill opacity by 0.18, capped at 1, and then scales it to 215. At
        // alphaMul 0.6 the idle alpha is 129 and the pressed alpha 167.
        int fillAlpha = (int)((down ? Math.min(1.0f, alphaMul + 0.18f) : alphaMul) * 215);

        if (rw.isCircle) {
            // When pressed, the gradient ends are tinted toward the accent with mixColor. The
            // alpha byte is added here because mixColor returns RGB only.
            int topCol = (fillAlpha << 24) | (down ? mixColor(0x283244, rgbAccent, 0.45f) : 0x242D3C);
            int botCol = (fillAlpha << 24) | (down ? mixColor(0x141922, rgbAccent, 0.35f) : 0x121720);
            fillPaint.setShader(new LinearGradient(rw.cx, rw.cy - rw.r, rw.cx, rw.cy + rw.r, topCol, botCol, Shader.TileMode.CLAMP));
            canvas.drawCircle(rw.cx, rw.cy, rw.r, fillPaint);
            fillPaint.setShader(null);

            int rimCol = down ? 0xFFFFE082 : (((int)(225 * alphaMul) << 24) | rgbAccent);
            rimPaint.setColor(rimCol);
            rimPaint.setStrokeWidth(Math.max(2.5f, rw.r * (down ? 0.07f : 0.048f)));
            canvas.drawCircle(rw.cx, rw.cy, rw.r * 0.96f, rimPaint);

            int iconColor = down ? 0xFFFFFFFF : (((int)(240 * alphaMul) << 24) | rgbAccent);
            drawActionGlyph(canvas, rw, rw.cx, rw.cy - rw.r * 0.14f, rw.r * 0.34f, iconColor);

            textPaint.setColor(down ? 0xFFFFFFFF : (((int)(245 * alphaMul) << 24) | 0xF0F4FA));
            textPaint.setTextSize(rw.r * 0.36f);
            drawCenteredText(canvas, rw.cfg.label, rw.cx, rw.cy + rw.r * 0.42f);
        } else {
            // Pills use a corner radius of 28% of their height, and the glyph and label sit above
            // and below the centre.
            float rad = rw.rect.height() * 0.28f;
            int topCol = (fillAlpha << 24) | (down ? mixColor(0x2A3446, rgbAccent, 0.42f) : 0x202836);
            int botCol = (fillAlpha << 24) | 0x111620;
            fillPaint.setShader(new LinearGradient(rw.rect.centerX(), rw.rect.top, rw.rect.centerX(), rw.rect.bottom, topCol, botCol, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(rw.rect, rad, rad, fillPaint);
            fillPaint.setShader(null);

            int rimCol = down ? 0xFFFFE082 : (((int)(205 * alphaMul) << 24) | rgbAccent);
            rimPaint.setColor(rimCol);
            rimPaint.setStrokeWidth(Math.max(2f, rw.rect.height() * 0.045f));
            canvas.drawRoundRect(rw.rect, rad, rad, rimPaint);

            int iconColor = down ? 0xFFFFFFFF : (((int)(240 * alphaMul) << 24) | rgbAccent);
            drawRectActionGlyph(canvas, rw, rw.rect.centerX(), rw.rect.centerY() - rw.rect.height() * 0.16f, rw.rect.height() * 0.22f, iconColor);

            textPaint.setColor(down ? 0xFFFFFFFF : (((int)(245 * alphaMul) << 24) | 0xEEF3FA));
            // The OK label uses a smaller text size than the other pills.
            textPaint.setTextSize(rw.cfg.id == TW_OK ? rw.rect.height() * 0.22f : rw.rect.height() * 0.27f);
            drawCenteredText(canvas, rw.cfg.label, rw.rect.centerX(), rw.rect.centerY() + rw.rect.height() * 0.28f);
        }

        canvas.restore();
    }

    /**
     * Stroked icons for the four circle buttons, each sized from sz. An id with no case here draws
     * no glyph.
     */
    private void drawActionGlyph(Canvas canvas, RuntimeWidget rw, float cx, float cy, float sz, int color) {
        accentPaint.setColor(color);
        accentPaint.setStrokeWidth(Math.max(2.5f, sz * 0.17f));
        
        switch (rw.cfg.id) {
            case TW_FIRE:
                canvas.drawCircle(cx, cy, sz * 0.72f, accentPaint);
                canvas.drawLine(cx - sz, cy, cx - sz * 0.35f, cy, accentPaint);
                canvas.drawLine(cx + sz * 0.35f, cy, cx + sz, cy, accentPaint);
                canvas.drawLine(cx, cy - sz, cx, cy - sz * 0.35f, accentPaint);
                canvas.drawLine(cx, cy + sz * 0.35f, cx, cy + sz, accentPaint);
                break;
            case TW_JUMP:
                tempPath.reset();
                tempPath.moveTo(cx - sz * 0.72f, cy + sz * 0.15f);
                tempPath.lineTo(cx, cy - sz * 0.55f);
                tempPath.lineTo(cx + sz * 0.72f, cy + sz * 0.15f);
                tempPath.moveTo(cx - sz * 0.52f, cy + sz * 0.65f);
                tempPath.lineTo(cx, cy + sz * 0.12f);
                tempPath.lineTo(cx + sz * 0.52f, cy + sz * 0.65f);
                canvas.drawPath(tempPath, accentPaint);
                break;
            case TW_KICK:
                tempPath.reset();
                tempPath.moveTo(cx - sz * 0.65f, cy - sz * 0.50f);
                tempPath.lineTo(cx + sz * 0.40f, cy);
                tempPath.lineTo(cx - sz * 0.35f, cy + sz * 0.60f);
                canvas.drawPath(tempPath, accentPaint);
                canvas.drawLine(cx + sz * 0.45f, cy - sz * 0.45f, cx + sz * 0.85f, cy - sz * 0.15f, accentPaint);
                canvas.drawLine(cx + sz * 0.45f, cy + sz * 0.35f, cx + sz * 0.85f, cy + sz * 0.15f, accentPaint);
                break;
            case TW_BOMB:
                canvas.drawCircle(cx - sz * 0.10f, cy + sz * 0.15f, sz * 0.58f, accentPaint);
                canvas.drawLine(cx + sz * 0.32f, cy - sz * 0.32f, cx + sz * 0.72f, cy - sz * 0.72f, accentPaint);
                canvas.drawCircle(cx + sz * 0.76f, cy - sz * 0.76f, sz * 0.14f, accentPaint);
                break;
        }
    }

    /**
     * Stroked icons for pill buttons: chevrons for the weapon pair, a circle with a handle for
     * ZOOM, an eye shape for LOOK, a left arrowhead for ESC and a tick for OK.
     */
    private void drawRectActionGlyph(Canvas canvas, RuntimeWidget rw, float cx, float cy, float sz, int color) {
        accentPaint.setColor(color);
        accentPaint.setStrokeWidth(Math.max(2.5f, sz * 0.22f));
        
        switch (rw.cfg.id) {
            case TW_PREV_W: drawChevron(canvas, cx, cy, sz, false); break;
            case TW_NEXT_W: drawChevron(canvas, cx, cy, sz, true); break;
            case TW_ZOOM:
                canvas.drawCircle(cx - sz * 0.13f, cy - sz * 0.08f, sz * 0.46f, accentPaint);
                canvas.drawLine(cx + sz * 0.22f, cy + sz * 0.25f, cx + sz * 0.62f, cy + sz * 0.62f, accentPaint);
                break;
            case TW_LOOK:
                tempPath.reset();
                tempPath.moveTo(cx - sz * 0.78f, cy);
                tempPath.quadTo(cx, cy - sz * 0.62f, cx + sz * 0.78f, cy);
                tempPath.quadTo(cx, cy + sz * 0.62f, cx - sz * 0.78f, cy);
                canvas.drawPath(tempPath, accentPaint);
                canvas.drawCircle(cx, cy, sz * 0.22f, accentPaint);
                break;
            case TW_ESC:
                tempPath.reset();
                tempPath.moveTo(cx + sz * 0.70f, cy - sz * 0.65f);
                tempPath.lineTo(cx - sz * 0.18f, cy);
                tempPath.lineTo(cx + sz * 0.70f, cy + sz * 0.65f);
                canvas.drawPath(tempPath, accentPaint);
                break;
            case TW_OK:
                tempPath.reset();
                tempPath.moveTo(cx - sz * 0.70f, cy);
                tempPath.lineTo(cx - sz * 0.18f, cy + sz * 0.55f);
                tempPath.lineTo(cx + sz * 0.78f, cy - sz * 0.60f);
                canvas.drawPath(tempPath, accentPaint);
                break;
        }
    }

    private void drawChevron(Canvas canvas, float cx, float cy, float sz, boolean right) {
        tempPath.reset();
        if (right) {
            tempPath.moveTo(cx - sz * 0.40f, cy - sz * 0.72f);
            tempPath.lineTo(cx + sz * 0.38f, cy);
            tempPath.lineTo(cx - sz * 0.40f, cy + sz * 0.72f);
        } else {
            tempPath.moveTo(cx + sz * 0.40f, cy - sz * 0.72f);
            tempPath.lineTo(cx - sz * 0.38f, cy);
            tempPath.lineTo(cx + sz * 0.40f, cy + sz * 0.72f);
        }
        canvas.drawPath(tempPath, accentPaint);
    }

    /**
     * SAVE and LOAD are filtered out by this check in drawing and in every hit test.
     */
    private static boolean isLegacyPcWidget(int id) {
        return id == TW_SAVE || id == TW_LOAD;
    }

    /**
     * ascent is negative and descent positive, so shifting the baseline by half their sum centres
     * the text box on cy. With ascent −30 and descent 8, the baseline lands at cy + 11.
     */
    private void drawCenteredText(Canvas canvas, String text, float cx, float cy) {
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float y = cy - (fm.ascent + fm.descent) * 0.5f;
        canvas.drawText(text, cx, y, textPaint);
    }

    /**
     * Linear blend per RGB channel, with t = 0 giving c1 and t = 1 giving c2. Casting truncates,
     * and alpha is dropped. Mixing 0x283244 with 0xE84A3A at 0.45 gives red 126, green 60 and blue
     * 63, which is 0x7E3C3F.
     */
    private static int mixColor(int c1, int c2, float t) {
        int r1 = (c1 >> 16) & 0xFF, g1 = (c1 >> 8) & 0xFF, b1 = c1 & 0xFF;
        int r2 = (c2 >> 16) & 0xFF, g2 = (c2 >> 8) & 0xFF, b2 = c2 & 0xFF;
        int r = (int)(r1 + (r2 - r1) * t);
        int g = (int)(g1 + (g2 - g1) * t);
        int b = (int)(b1 + (b2 - b1) * t);
        return (r << 16) | (g << 8) | b;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (editMode) return handleEditTouch(ev);
        return handlePlayTouch(ev);
    }

    /**
     * Only the first pointer of a gesture can start a drag. Every branch returns true, so the view
     * keeps receiving the rest of the gesture even when the touch missed all widgets.
     */
    private boolean handleEditTouch(MotionEvent ev) {
        int action = ev.getActionMasked();
        float x = ev.getX(), y = ev.getY();

        if (action == MotionEvent.ACTION_DOWN) {
            draggedWidget = null;
            // Walks from the top of drawOrder down, so the widget drawn on top wins where several
            // overlap. The visible flag is not checked, which lets hidden widgets be dragged.
            for (int i = drawOrder.length - 1; i >= 0; i--) {
                RuntimeWidget rw = drawOrder[i];
                if (isLegacyPcWidget(rw.cfg.id) || !rw.hit(x, y)) continue;
                selectedWidgetId = rw.cfg.id;
                draggedWidget = rw;
                dragPointerId = ev.getPointerId(0);
                // Keeps the point where the finger grabbed the widget under the finger, so the
                // widget does not jump to centre on it.
                dragOffX = x - rw.cx;
                dragOffY = y - rw.cy;
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                if (host != null) host.onEditSelectionChanged(rw.cfg);
                invalidate();
                return true;
            }
            return true;
        }

        if (action == MotionEvent.ACTION_MOVE && draggedWidget != null) {
            // Follows the drag pointer by its id, because its index can shift when other fingers
            // touch or lift.
            int idx = ev.findPointerIndex(dragPointerId);
            if (idx >= 0 && viewW > 0 && viewH > 0) {
                // The grab offset is removed and the result normalized. With viewW 2000, the
                // finger at 1500 and dragOffX 20, nx is 0.74. The clamp keeps the centre at least
                // 4% of the width and 6% of the height from each edge.
                float nx = (ev.getX(idx) - dragOffX) / viewW;
                float ny = (ev.getY(idx) - dragOffY) / viewH;
                draggedWidget.cfg.normX = Math.max(0.04f, Math.min(0.96f, nx));
                draggedWidget.cfg.normY = Math.max(0.06f, Math.min(0.94f, ny));
                rebuildGeometry();
                invalidate();
            }
            return true;
        }

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (draggedWidget != null) {
                // Saves once when the drag ends instead of on every move.
                store.save();
                draggedWidget = null;
            }
            dragPointerId = -1;
            return true;
        }
        return true;
    }

    /**
     * Tracks one possible tap on empty space: the pointer id, its down position and whether it
     * still qualifies.
     */
    private int menuTapPointerId = -1;
    private float menuTapDownX;
    private float menuTapDownY;
    private boolean menuTapCandidate;

    /**
     * Button and pad state is rebuilt from scratch on every event from the pointers still down.
     * Lifting, sliding off or a cancel therefore releases a control on the same event that causes
     * it.
     */
    private boolean handlePlayTouch(MotionEvent ev) {
        if (host != null) host.onTouchInteraction();

        final int action = ev.getActionMasked();
        // Only the pointer being lifted is excluded from the scan. On down and move, actionIndex
        // is -1, so every pointer counts.
        final int actionIndex = (action == MotionEvent.ACTION_POINTER_UP
                || action == MotionEvent.ACTION_UP) ? ev.getActionIndex() : -1;
        final boolean cancel = action == MotionEvent.ACTION_CANCEL;

        // A tap on empty space (not on the gear or a control) sends a short confirm pulse
        if (action == MotionEvent.ACTION_DOWN) {
            menuTapPointerId = ev.getPointerId(0);
            menuTapDownX = ev.getX(0);
            menuTapDownY = ev.getY(0);
            // A tap qualifies only if it starts outside the MENU pill and outside every visible
            // control.
            menuTapCandidate = !isInsideGear(menuTapDownX, menuTapDownY) && !isTouchControlAt(menuTapDownX, menuTapDownY);
        } else if (action == MotionEvent.ACTION_MOVE && menuTapCandidate) {
            int idx = ev.findPointerIndex(menuTapPointerId);
            if (idx >= 0) {
                float dx = ev.getX(idx) - menuTapDownX;
                float dy = ev.getY(idx) - menuTapDownY;
                // Moving farther than the slop cancels the tap. The slop is 18 px or 1.8% of the
                // height, whichever is larger, which is 19.44 px at h = 1080.
                float slop = Math.max(18f, viewH * 0.018f);
                if (dx * dx + dy * dy > slop * slop) menuTapCandidate = false;
            }
        }

        // The pill shows pressed while any non-lifting pointer is over it. The menu opens when the
        // lifting pointer is over the pill and it was shown pressed, so a release over the pill
        // opens it. A cancel opens nothing and clears the pressed look.
        boolean nextGearPressed = false;
        boolean openMenu = false;
        if (!cancel) {
            int count = ev.getPointerCount();
            for (int p = 0; p < count; p++) {
                float px = ev.getX(p), py = ev.getY(p);
                if (!isInsideGear(px, py)) continue;
                if (p == actionIndex && gearPressed) openMenu = true;
                else if (p != actionIndex) nextGearPressed = true;
            }
        }
        if (gearPressed != nextGearPressed) {
            gearPressed = nextGearPressed;
            invalidate();
        }
        // Returns before the button scan, since releaseAllInputs has already let every key go.
        if (openMenu) {
            releaseAllInputs();
            if (host != null) host.onOpenQuickSettings();
            return true;
        }

        // The pulse fires only when the last finger is lifted and it is the pointer that started
        // the tap.
        if (action == MotionEvent.ACTION_UP && menuTapCandidate && actionIndex >= 0 && ev.getPointerId(actionIndex) == menuTapPointerId) {
            pulseConfirm();
            menuTapCandidate = false;
            menuTapPointerId = -1;
        }
        if (cancel) {
            menuTapCandidate = false;
            menuTapPointerId = -1;
        }

        // While controls are hidden, only the pill matters. Returning false on a down outside the
        // pill means this view receives no more events from that gesture.
        if (!gameplayVisible) return gearPressed;

        boolean[] nextBtns = new boolean[widgets.length];
        boolean[] nextDirs = new boolean[4];

        if (!cancel) {
            RuntimeWidget dpad = widgets[TW_DPAD];
            // The pad's dead zone is 20% of its radius, or 18 px if the pad is absent. At r =
            // 232.2 it is about 46.4 px.
            float dz = dpad != null ? dpad.r * 0.20f : 18f;
            int count = ev.getPointerCount();
            for (int p = 0; p < count; p++) {
                if (p == actionIndex) continue;
                float x = ev.getX(p), y = ev.getY(p);

                if (dpad != null && dpad.cfg.visible && dpad.hit(x, y)) {
                    float dx = x - dpad.cx, dy = y - dpad.cy;
                    if (Math.abs(dx) > dz || Math.abs(dy) > dz) {
                        // Each axis counts once it passes the dead zone and the other axis is at
                        // most 1.85 times as large, so corners press two directions. With dx 100
                        // and dy −80, both up and right are pressed; with dy −40, only right is.
                        if (dy < -dz && Math.abs(dx) <= Math.abs(dy) * 1.85f) nextDirs[0] = true;
                        if (dy >  dz && Math.abs(dx) <= Math.abs(dy) * 1.85f) nextDirs[1] = true;
                        if (dx < -dz && Math.abs(dy) <= Math.abs(dx) * 1.85f) nextDirs[2] = true;
                        if (dx >  dz && Math.abs(dy) <= Math.abs(dx) * 1.85f) nextDirs[3] = true;
                    }
                }

                // No break is taken, so one finger over overlapping hit areas presses every
                // control it touches, and slot 0 is never treated as a button.
                for (int i = 1; i < widgets.length; i++) {
                    RuntimeWidget rw = widgets[i];
                    if (rw != null && !isLegacyPcWidget(rw.cfg.id) && rw.cfg.visible && rw.hit(x, y)) {
                        nextBtns[i] = true;
                    }
                }
            }
        }

        // Only changes are sent to native code. A haptic tick plays on each new press but not on
        // release.
        boolean changed = false;
        for (int i = 0; i < 4; i++) {
            if (nextDirs[i] != dpadDirs[i]) {
                dpadDirs[i] = nextDirs[i];
                changed = true;
                DnmpActivity.nativeSetTouchKey(i, nextDirs[i]);
            }
        }
        for (int i = 1; i < widgets.length; i++) {
            RuntimeWidget rw = widgets[i];
            if (rw == null) continue;
            if (nextBtns[i] != rw.pressed) {
                rw.pressed = nextBtns[i];
                changed = true;
                if (rw.pressed) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                if (rw.actionId >= 0) DnmpActivity.nativeSetTouchKey(rw.actionId, rw.pressed);
            }
        }
        if (changed) invalidate();
        return true;
    }

    /**
     * The pill's hit area extends 14 px beyond its drawn rect on every side.
     */
    private boolean isInsideGear(float x, float y) {
        return x >= gearRect.left - 14 && x <= gearRect.right + 14
            && y >= gearRect.top - 14 && y <= gearRect.bottom + 14;
    }

    /**
     * Uses the same visibility and SAVE/LOAD filters as the play-mode scan, with the pad included,
     * so a tap starting on any active control never counts as an empty-space tap.
     */
    private boolean isTouchControlAt(float x, float y) {
        for (RuntimeWidget rw : widgets) {
            if (rw != null && !isLegacyPcWidget(rw.cfg.id) && rw.cfg.visible && rw.hit(x, y)) return true;
        }
        return false;
    }

    /**
     * Runs releaseConfirm on the main thread, where the touch handlers also run.
     */
    private final Handler touchHandler = new Handler(Looper.getMainLooper());
    private final Runnable releaseConfirm = new Runnable() {
        @Override public void run() {
            DnmpActivity.nativeSetTouchKey(ACT_OK, false);
        }
    };

    /**
     * A 90 ms press of ACT_OK with a haptic tick.
     */
    private void pulseConfirm() {
        touchHandler.removeCallbacks(releaseConfirm);
        // ACT_OK is also the actionId of widgets[TW_OK], so this pulse, its delayed release and
        // releaseAllInputs all act on the key that widget drives. The pending release is removed
        // first so a second tap restarts the full 90 ms hold.
        DnmpActivity.nativeSetTouchKey(ACT_OK, true);
        touchHandler.postDelayed(releaseConfirm, 90);
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }
}
