package com.torsaria.recomp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import dnmp.host.RobolectricHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.robolectric.Shadows.shadowOf;

/** Drives the app as a user would: launched through the manifest, then touches and clicks. */
final class App {
    final ActivityController<? extends Activity> controller;
    final DnmpActivity activity;
    final ViewGroup layout;

    private App(ActivityController<? extends Activity> controller) {
        this.controller = controller;
        activity = (DnmpActivity) controller.get();
        layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Starts the launcher activity and waits for the game-data check to post its result. */
    static App launch() {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            App app = new App(Robolectric.buildActivity(cls, intent).setup());
            app.awaitCheck();
            return app;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts with the game files in place and waits until the splash has left, so touches reach the controls. */
    static App play() throws IOException {
        makeGameFiles(gameDir());
        App app = launch();
        app.idle(1500);
        return app;
    }

    /** Waits for the game-data check or import worker, then runs what it posted to the main looper. */
    void awaitCheck() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!t.getName().startsWith("DnmpAsset")) continue;
            try { t.join(10000); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        idle(0);
    }

    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Answers the picker that the last click started with the given document. */
    void pick(Uri uri) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
        awaitCheck();
    }

    <T extends View> T child(Class<T> cls) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (cls.isInstance(layout.getChildAt(i))) return cls.cast(layout.getChildAt(i));
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    SplashSetupOverlay splash() { return child(SplashSetupOverlay.class); }
    TouchControlsOverlay touch() { return child(TouchControlsOverlay.class); }
    List<String> splashTexts() { return RobolectricHost.visibleTexts(splash()); }
    boolean splashShown() { return splash().getVisibility() == View.VISIBLE; }

    /** The touch overlay's pixel position of a normalized point. */
    float x(float norm) { return norm * touch().getWidth(); }
    float y(float norm) { return norm * touch().getHeight(); }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
        layout.dispatchTouchEvent(ev);
        ev.recycle();
    }

    /** Touches the fire button at its default place. */
    void fire(int action) {
        touch(action, x(0.885f), y(0.765f));
    }

    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Puts a finger down, moves it and lifts it, all at normalized points. */
    void drag(float fromX, float fromY, float toX, float toY) {
        touch(MotionEvent.ACTION_DOWN, x(fromX), y(fromY));
        touch(MotionEvent.ACTION_MOVE, x(toX), y(toY));
        touch(MotionEvent.ACTION_UP, x(toX), y(toY));
    }

    /** Taps the MENU pill at the top centre. */
    void openMenu() {
        drag(0.5f, 0.046f, 0.5f, 0.046f);
        idle(0);
    }

    /** Clicks the visible view whose text starts with the given text, in the dialog if one shows. */
    void click(String text) {
        View view = find(text);
        if (view == null) throw new AssertionError("no view \"" + text + "\" in " + RobolectricHost.visibleTexts(root()));
        view.performClick();
        idle(0);
    }

    View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : layout;
    }

    View find(String text) {
        List<View> all = findAll(text);
        return all.isEmpty() ? null : all.get(0);
    }

    List<View> findAll(String text) {
        List<View> out = new ArrayList<>();
        collect(root(), v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(text), out);
        return out;
    }

    private static void collect(View view, Predicate<View> match, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (match.test(view)) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), match, out);
        }
    }

    /** The visible views of a class, in the dialog if one shows. */
    <T extends View> List<T> views(Class<T> cls) {
        List<View> out = new ArrayList<>();
        collect(root(), cls::isInstance, out);
        List<T> typed = new ArrayList<>();
        for (View view : out) typed.add(cls.cast(view));
        return typed;
    }

    /** Drags a slider to a progress as a finger would: start, a change from the user, stop. */
    void slide(SeekBar bar, int progress) {
        SeekBar.OnSeekBarChangeListener listener = ReflectionHelpers.getField(bar, "mOnSeekBarChangeListener");
        listener.onStartTrackingTouch(bar);
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, bar, "setProgressInternal", ClassParameter.from(int.class, progress),
                ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
        listener.onStopTrackingTouch(bar);
        idle(0);
    }

    /** Writes the files that areGameAssetsReady checks, each just above its minimum size. */
    static void makeGameFiles(File dir) throws IOException {
        for (int i = 0; i < GAME_FILES.length; i++) sized(new File(dir, GAME_FILES[i]), GAME_SIZES[i]);
    }

    static final String[] GAME_FILES = { "prism3d.exe", "p3shared.dll", "duke/base/db_cor.zipfs", "duke/base/db_e01.zipfs", "duke/sys/duke_base.dll" };
    static final long[] GAME_SIZES = { 100001, 50001, 50001, 1000001, 1 };

    /** A .zip of the game files under the folder top ("" for none, null for no game files); extra names get one byte each. */
    static Uri gameZip(String top, String... extra) throws IOException {
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "game.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; top != null && i < GAME_FILES.length; i++) {
                out.putNextEntry(new ZipEntry(top + GAME_FILES[i]));
                out.write(new byte[(int) GAME_SIZES[i]]);
            }
            for (String name : extra) {
                out.putNextEntry(new ZipEntry(name));
                out.write(1);
            }
        }
        return Uri.fromFile(zip);
    }

    static void sized(File file, long length) throws IOException {
        file.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) { raf.setLength(length); }
    }

    static File gameDir() { return AssetSetupManager.getGameDir(RuntimeEnvironment.getApplication()); }
}
