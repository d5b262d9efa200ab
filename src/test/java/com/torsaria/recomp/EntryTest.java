/*
 * Checks that Entry's toast and its update-check log line under the AV-DNMP tag each happen once,
 * even though the activity is paused and resumed and a second activity is launched.
 */
package com.torsaria.recomp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorvolin.dnmp.Entry;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class EntryTest {
    @Test
    public void theToastAndTheUpdateCheckRunOncePerProcess() {
        // A new process: Entry's flags are static.
        ReflectionHelpers.setStaticField(Entry.class, "toastShown", false);
        ReflectionHelpers.setStaticField(Entry.class, "bannerStarted", false);
        App app = App.launch();
        // The pause/resume and the second launch are the repeats that must not show a second toast
        // or write a second log line.
        app.controller.pause().resume();
        App.launch();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("REPACKSITE.EXAMPLE", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowLog.getLogsForTag("AV-DNMP").size());
    }
}
