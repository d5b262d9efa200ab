/*
 * Walks the touch layout editor end to end: selecting JUMP by tapping it, dragging it past the
 * corner, setting its scale and transparency with the two sliders, hiding it, bringing it to the
 * front and leaving with Done. Each value is read back from a freshly built InputConfigStore, so
 * the asserts show that it was saved, not only displayed.
 */
package com.torsaria.recomp;

import android.widget.SeekBar;

import dnmp.host.ShadowDnmpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Set;

import static com.torsaria.recomp.InputConfigStore.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    @Test
    public void selectDragSizeAlphaShowFrontAndDoneAreSaved() throws Exception {
        App app = App.play();
        ResetLayoutTest.openEditor(app);
        assertTrue(app.touch().isEditMode());
        // The tap lands on JUMP's default place, and the editor then shows the selected control's
        // name.
        app.tap(app.x(0.76f), app.y(0.835f));
        assertNotNull(app.find("JUMP"));

        // Dragged past the corner, the centre stays 4% from the sides and 6% from the bottom.
        app.drag(0.76f, 0.835f, 1.2f, 1.3f);
        TouchWidgetCfg jump = new InputConfigStore(app.activity, false).widgets[TW_JUMP];
        assertEquals(0.96f, jump.normX, 0.001f);
        assertEquals(0.94f, jump.normY, 0.001f);

        List<SeekBar> bars = app.views(SeekBar.class);
        // Progress 65 on the first slider and 35 on the second are read back below as scale 1.25
        // and transparency 0.5.
        app.slide(bars.get(0), 65);
        app.slide(bars.get(1), 35);
        app.click("Show");
        app.click("Front");
        InputConfigStore saved = new InputConfigStore(app.activity, false);
        assertEquals(1.25f, saved.widgets[TW_JUMP].scale, 0.001f);
        assertEquals(0.5f, saved.touchAlpha, 0.001f);
        assertFalse(saved.widgets[TW_JUMP].visible);
        // Front gives the control a z-order of 14.
        assertEquals(14, saved.widgets[TW_JUMP].zOrder);

        app.click("Done");
        assertFalse(app.touch().isEditMode());
        assertNull(app.find("Front"));
        // The hidden JUMP no longer answers: the touch is a tap on empty space.
        app.tap(app.x(0.96f), app.y(0.94f));
        assertEquals(Set.of(ACT_OK), ShadowDnmpActivity.heldTouchKeys);
    }
}
