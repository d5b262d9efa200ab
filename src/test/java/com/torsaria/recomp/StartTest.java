package com.torsaria.recomp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void withoutGameDataTheSplashOffersTheImporter() {
        App app = App.launch();
        assertTrue(app.splashTexts().contains("PC Game Files Not Found"));
        assertNotNull(app.find("Import PC Folder"));
        assertNotNull(app.find("Import .ZIP Archive"));
        app.idle(3000);
        assertTrue(app.splashShown());
        assertNull(ShadowDnmpActivity.gameDir);
    }

    @Test
    public void withGameDataTheEngineStartsAndTheSplashLeavesAfter1100ms() throws Exception {
        App.makeGameFiles(App.gameDir());
        App app = App.launch();
        assertEquals(App.gameDir().getAbsolutePath(), ShadowDnmpActivity.gameDir);
        assertTrue(app.splashShown());
        app.idle(1500);
        assertFalse(app.splashShown());
    }
}
