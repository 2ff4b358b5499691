/*
 * Checks the performance screen: the airflow graph for each tab, read back from pixels, and the
 * bulb timer and filter text taken from the status and stored filter settings. Drawing happens on
 * a real bitmap so bar heights can be measured.
 */
package com.dalrario.DalraRio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes draw() put real pixels into the bitmap; barTops depends on that.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PerformanceTest extends AppHarness {

    // The top of the bar drawn in each of the samples' slots of a 240 px square, or -1 for none
    static int[] barTops(ViewDalrarioGraph graph, int samples) {
        graph.measure(View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY));
        graph.layout(0, 0, 240, 240);
        Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        graph.draw(new Canvas(bitmap));
        int[] tops = new int[samples];
        for (int i = 0; i < samples; i++) {
            tops[i] = -1;
            // Each slot is 240 / samples px wide and is read down its middle column: for 3
            // samples, slots are 80 px and columns fall at x = 40, 120 and 200. The scan climbs
            // from the bottom while pixels are non-transparent.
            for (int y = 239; y >= 0 && bitmap.getPixel(240 / samples * i + 120 / samples, y) != 0; y--) {
                tops[i] = y;
            }
        }
        return tops;
    }

    // Bars reach from 20 px below the top (largest sample) to 20 px above the bottom (smallest)
    @Test
    public void eachTabDrawsItsAirflowScaledBetweenTheSmallestAndLargestSample() throws Exception {
        ActivityPerformance performance = openFromControlPage("Performance");
        assertTrue(performance.textViewTab1.isSelected());
        // 24-hour samples 10, 40, 25: the smallest maps to 220 and the largest to 20, so 25,
        // halfway between, maps to 120.
        assertArrayEquals(new int[]{220, 20, 120}, barTops(performance.graphView, 3));

        performance.textViewTab2.performClick();
        idle();
        assertFalse(performance.textViewTab1.isSelected());
        // 7-day samples 30, 20, 70, 55 have a range of 50, so 30 → 220 − 10/50·200 = 180 and 55 →
        // 80.
        assertArrayEquals(new int[]{180, 220, 20, 80}, barTops(performance.graphView, 4));
    }

    @Test
    public void equalSamplesDrawNoBars() throws Exception {
        // Two equal samples (200, negative as a Java byte) give a zero range; the graph draws
        // nothing instead of dividing by it.
        fan.set(Globals.airflowLast24HoursUUID, new byte[]{(byte) 200, (byte) 200});
        ActivityPerformance performance = openFromControlPage("Performance");
        assertArrayEquals(new int[]{-1, -1}, barTops(performance.graphView, 2));
    }

    @Test
    public void showsTheBulbTimerAndTheFilterDaysLeft() throws Exception {
        ActivityPerformance performance = openFromControlPage("Performance");
        assertEquals("75%", performance.textViewBulbTimer.getText().toString());
        assertEquals("Now", performance.textViewCleanFilters.getText().toString());
        // The byte 200 is −56 signed but shows as 200%, so the timer is read unsigned and not
        // capped at 100.
        fan.set(Globals.statusCharacteristicsUUID, new byte[]{0, 0, (byte) 200});
        idle();
        assertEquals("200%", performance.textViewBulbTimer.getText().toString());
    }
}
