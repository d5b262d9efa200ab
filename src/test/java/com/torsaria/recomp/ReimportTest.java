/*
 * Checks that the Re-import entry in System & Info brings the splash back over a running game at
 * full opacity, keeps it up even after 5 seconds, and hides it again within 700 ms once a .zip
 * import completes.
 */
package com.torsaria.recomp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ReimportTest {
    @Test
    public void theImporterStaysUpUntilAnImportSucceeds() throws Exception {
        App app = App.play();
        assertFalse(app.splashShown());

        app.openMenu();
        app.click("System & Info");
        app.click("Re-import / Verify PC Game Files");
        app.idle(5000);
        assertTrue(app.splashShown());
        assertEquals(1f, app.splash().getAlpha(), 0f);
        assertTrue(app.splashTexts().contains("Select PC Game Folder or .ZIP Archive"));

        app.click("Import .ZIP Archive");
        // An empty top puts the game files at the archive root, with no folder to strip.
        app.pick(App.gameZip(""));
        assertTrue(app.splashTexts().contains("Import complete!"));
        app.idle(700);
        assertFalse(app.splashShown());
    }
}
