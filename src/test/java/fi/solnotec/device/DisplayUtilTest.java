/*
 * Checks DisplayUtil on a Robolectric screen of 360 by 640 dp at xhdpi, which is 720 by 1280
 * pixels at 320 dpi, so the display is 2.25 by 4 inches.
 */
package fi.solnotec.device;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * L18: DisplayUtil measures the display and gives the VR viewport corrections.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DisplayUtilTest {

    @Test
    public void displaySizeInPixelsInchesAndMillimetresAndVrOffsets() {
        DisplayUtil display = new DisplayUtil(RuntimeEnvironment.getApplication());

        assertEquals(720, display.getDisplayWidthInPixels());
        assertEquals(1280, display.getDisplayHeightInPixels());
        assertEquals(320f, display.getDisplayHorizontalDpi(), 0f);
        assertEquals(2.25f, display.getDisplayWidthInInches(), 1e-4f);
        assertEquals(Math.sqrt(2.25 * 2.25 + 4 * 4), display.getDisplayDiagonalInInches(), 1e-4);
        // 4 inches times 25.4 gives 101.6 mm; the same factor makes the width 57.15 mm.
        assertEquals(101.6f, display.getDisplayHeightInMm(), 1e-3f);

        // Half the 57.15 mm width is the uncalibrated eye distance.
        assertEquals(0f, display.getVrIpdOffset(28.575f), 1e-5f);
        // For 60 mm the offset is (28.575 - 60) / 2 / 28.575, about -0.55.
        assertEquals((28.575f - 60f) / 2 / 28.575f, display.getVrIpdOffset(60f), 1e-5f);
        // Half the height (50.8 mm) plus 4 is compared with 35 and divided by the full height: (35
        // - 54.8) / 101.6, about -0.195.
        assertEquals((35f - (50.8f + 4f)) / 101.6f, display.getVrEdgeOffset(35f, 4f), 1e-5f);
    }
}
