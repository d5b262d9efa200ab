/*
 * Tests the path where the game files ship inside the app's assets under dnmp_game/. bundle builds
 * that asset set with the aapt tool and adds it to the running AssetManager. Each test then either
 * launches the app or calls AssetSetupManager.extractBundledAssets directly. Results are read from
 * the files copied into App.gameDir, the marker file, the progress callback and
 * ShadowDnmpActivity.gameDir, the folder recorded as handed to the engine. bundle has to run
 * before App.launch, so that the check started by the launch already finds the bundle.
 */
package com.torsaria.recomp;

import android.content.Context;
import android.content.res.AssetManager;

import dnmp.host.ShadowDnmpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class BundledAssetsTest {
    /**
     * The marker file, which the extraction test expects to appear together with the final "Ready
     * to launch!" report and not before.
     */
    private static File marker() {
        return new File(App.gameDir(), ".dnmp_m13_assets_v2_ok");
    }

    /** Packs the folder's dnmp_game/ into an APK's assets with aapt and adds it to the app's assets. */
    static File bundle(boolean complete) throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bundle");
        File game = new File(folder, "dnmp_game");
        // A complete bundle holds the five checked game files, a key and config.cfg: seven files,
        // the 7 in the progress messages. An incomplete one holds only prism3d.exe and config.cfg.
        if (complete) App.makeGameFiles(game);
        if (complete) write(new File(game, "duke/base/keys/e000.key"), "key");
        else App.sized(new File(game, "prism3d.exe"), 100001);
        write(new File(game, "duke/config.cfg"), "bundled");
        // The APK goes in the cache dir, beside the bundle folder rather than inside it, so the -A
        // folder that aapt packs does not contain its own output.
        File apk = new File(folder.getParentFile(), "assets.apk");
        // aapt has to be on the PATH, and the framework.res system property has to name the
        // platform resource package given with -I. -A packs the folder's contents, so dnmp_game/
        // becomes a top-level asset directory.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res",
                "-A", folder.getPath(), "-I", System.getProperty("framework.res"), "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        // addAssetPath is called through reflection, which makes the app's own getAssets() list
        // the packed dnmp_game/ files.
        ReflectionHelpers.callInstanceMethod(assets, "addAssetPath", ClassParameter.from(String.class, apk.getPath()));
        return game;
    }

    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void bundledAssetsAreExtractedAndHandedToTheEngine() throws Exception {
        bundle(true);
        App app = App.launch();
        assertEquals(App.gameDir().getAbsolutePath(), ShadowDnmpActivity.gameDir);
        // The largest game file has its full length after extraction, so the copy was not cut
        // short.
        assertEquals(1000001, new File(App.gameDir(), "duke/base/db_e01.zipfs").length());
        app.idle(1500);
        assertFalse(app.splashShown());
    }

    @Test
    public void extractionReportsProgressKeepsTheConfigAndWritesTheMarkerLast() throws Exception {
        bundle(true);
        // A user config is written before extraction, so the assert at the end shows that the
        // bundled config.cfg does not overwrite an existing one.
        write(new File(App.gameDir(), "duke/config.cfg"), "mine");
        Context ctx = RuntimeEnvironment.getApplication();
        List<String> messages = new ArrayList<>();
        List<Integer> percents = new ArrayList<>();
        assertTrue(AssetSetupManager.extractBundledAssets(ctx, (msg, pct) -> {
            messages.add(msg);
            percents.add(pct);
            // Checked inside each report: the marker exists exactly when the message is the final
            // one, so it is written after every game file.
            assertEquals(msg.equals("Ready to launch!"), marker().isFile());
        }));
        // Every other file of seven and the last are reported, below 100 until the marker is written.
        assertEquals(List.of("Installing game files (1/7): db_cor.zipfs", "Installing game files (3/7): e000.key",
                "Installing game files (5/7): duke_base.dll", "Installing game files (7/7): prism3d.exe", "Ready to launch!"), messages);
        // The percent is the file count over seven, rounded down: 1/7 gives 14, 3/7 gives 42 and
        // 5/7 gives 71. 7/7 would give 100 but is reported as 99, so 100 appears only with the
        // marker.
        assertEquals(List.of(14, 42, 71, 99, 100), percents);
        assertEquals("mine", new String(Files.readAllBytes(new File(App.gameDir(), "duke/config.cfg").toPath()), StandardCharsets.UTF_8));

        messages.clear();
        // Once the marker exists, a second run reports only the verification and copies nothing.
        assertTrue(AssetSetupManager.extractBundledAssets(ctx, (msg, pct) -> messages.add(msg)));
        assertEquals(List.of("Game files verified."), messages);
    }

    @Test
    public void anIncompleteBundleOffersTheImporterAndRecheckRunsTheCheckAgain() throws Exception {
        bundle(false);
        App app = App.launch();
        // The incomplete bundle ends on the importer, and the engine is not given a folder.
        assertTrue(app.splashTexts().contains("Bundled install incomplete. Import PC folder/.zip:"));
        assertNotNull(app.find("Import PC Folder"));
        assertNull(ShadowDnmpActivity.gameDir);

        // Completing the files by hand and pressing Recheck runs the check again on its worker.
        // awaitCheck joins that worker before the engine's folder is read.
        App.makeGameFiles(App.gameDir());
        app.click("Recheck");
        app.awaitCheck();
        assertEquals(App.gameDir().getAbsolutePath(), ShadowDnmpActivity.gameDir);
    }
}
