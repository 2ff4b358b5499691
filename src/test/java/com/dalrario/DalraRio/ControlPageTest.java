package com.dalrario.DalraRio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ControlPageTest extends AppHarness {

    /**
     * Tells colours apart by the drawable resource the icon was created from, not by pixels.
     */
    static int colour(ImageView icon) {
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /**
     * Order: power, fan, bulb, filter, auto-away, sleep, speed dots 1 to 4, matching every
     * expected array below.
     */
    static int[] icons(ActivityControlPage c) {
        return new int[]{colour(c.imageViewPowerOnOff), colour(c.imageViewFanOnOff), colour(c.imageViewBulbOnOff),
                colour(c.imageViewFilterOnOff), colour(c.imageViewAutoawayIcon), colour(c.imageViewSleepIcon),
                colour(c.imageViewFanSpeed1), colour(c.imageViewFanSpeed2), colour(c.imageViewFanSpeed3), colour(c.imageViewFanSpeed4)};
    }

    static final int W = R.drawable.icon_circle_white, B = R.drawable.icon_circle_blue, Y = R.drawable.icon_circle_yellow,
            RED = R.drawable.icon_circle_red, G = R.drawable.icon_circle_green;

    @Test
    public void showsTheStatusAndFollowsItsNotifications() throws Exception {
        ActivityControlPage control = connect();
        // With the bits of each pair swapped, STATUS gives power 11 → 3 green, fan 10 → 01 blue,
        // and bulb and filter 01 → 10 red.
        assertArrayEquals(new int[]{G, B, RED, RED, W, W, B, B, W, W}, icons(control));
        assertEquals("Unit Name : Fan One", control.textViewUnitName.getText().toString());
        assertArrayEquals(AIRFLOW_24H, Globals.dataFor24h);
        assertArrayEquals(AIRFLOW_7D, Globals.dataFor7Day);

        // The first byte 0 turns all four pair icons white. 0x3E sets bits 1 to 5 of the second
        // byte, which the expected row shows as auto-away blue and all four speed dots blue.
        fan.set(Globals.statusCharacteristicsUUID, new byte[]{0, 0x3E, 20});
        idle();
        assertArrayEquals(new int[]{W, W, W, W, B, W, B, B, B, B}, icons(control));
        // The text is read only after a pause and resume, so the assertion covers what the page
        // shows when it returns to the front.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(control);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(control);
        assertEquals("Clean Filters Now, Bulb timer 20%", control.textViewCleanFilters.getText().toString());
    }

    // Codes after the bit swap: 0 white, 1 blue (yellow for bulb and filter), 2 red, 3 green; signed bytes too
    @Test
    public void decodesEachColourTable() throws Exception {
        ActivityControlPage control = connect();
        // 0xAA and 0xC0 are negative as Java bytes. 0xAA's pairs read 10 → 01 (blue, yellow for
        // bulb and filter). 0x55's read 01 → 10 (red). 0xC0 sets only the bulb pair, 11 → green.
        byte[][] statuses = {{(byte) 0xAA, 0x02}, {0x55, 0x01}, {(byte) 0xC0, (byte) 0xC3}};
        int[][] expected = {{B, B, Y, Y, B, W, W, W, W, W}, {RED, RED, RED, RED, RED, W, W, W, W, W}, {W, W, G, W, G, B, W, W, W, W}};
        for (int i = 0; i < statuses.length; i++) {
            fan.set(Globals.statusCharacteristicsUUID, statuses[i]);
            idle();
            assertArrayEquals(expected[i], icons(control));
        }
    }

    @Test
    public void opensWithNoFanSelected() throws Exception {
        // Opened straight from an intent after setUp cleared the current fan, so no connect took
        // place and the bulb timer reads 0%.
        ActivityControlPage control = open(new Intent(RuntimeEnvironment.getApplication(), ActivityControlPage.class));
        assertEquals("Clean Filters Now, Bulb timer 0%", control.textViewCleanFilters.getText().toString());
    }

    @Test
    public void powerOnWritesAtOnceAndPowerOffAsksFirst() throws Exception {
        ActivityControlPage control = connect();
        click(control, "Power");
        assertArrayEquals(new byte[]{0x01}, fan.get(Globals.controlCharacteristicsUUID));

        // After this status, Power asks before writing. Emptying the control characteristic lets
        // the assertion after No show that nothing was written.
        fan.set(Globals.statusCharacteristicsUUID, new byte[]{0, (byte) 0x80});
        fan.set(Globals.controlCharacteristicsUUID, new byte[0]);
        idle();
        click(control, "Power");
        assertEquals("Confirm Turn Power Off?", message());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertArrayEquals(new byte[0], fan.get(Globals.controlCharacteristicsUUID));
        click(control, "Power");
        press(DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new byte[]{0x02}, fan.get(Globals.controlCharacteristicsUUID));
    }

    @Test
    public void speedButtonsWriteTheirCommands() throws Exception {
        ActivityControlPage control = connect();
        click(control, "Speed Up");
        // Speed Up writes 0x03 and Speed Down 0x04, each as a single byte replacing the last
        // command.
        assertArrayEquals(new byte[]{0x03}, fan.get(Globals.controlCharacteristicsUUID));
        click(control, "Speed Down");
        assertArrayEquals(new byte[]{0x04}, fan.get(Globals.controlCharacteristicsUUID));
    }

    @Test
    public void autoAwayAndSleepWriteTheirCommands() throws Exception {
        ActivityControlPage control = connect();
        click(control, "Auto Away");
        assertArrayEquals(new byte[]{0x05}, fan.get(Globals.controlCharacteristicsUUID));
        click(control, "Sleep");
        assertArrayEquals(new byte[]{0x06}, fan.get(Globals.controlCharacteristicsUUID));
    }

    @Test
    public void opensEachScreenAndBackReturns() throws Exception {
        ActivityControlPage control = connect();
        for (String screen : new String[]{"Info", "Settings", "Performance"}) {
            click(control, screen);
            Activity opened = follow(control);
            // Each button label maps to a class named "Activity" plus the label, and Back starts
            // the control page explicitly rather than only finishing.
            assertEquals("Activity" + screen, opened.getClass().getSimpleName());
            click(opened, "Back");
            assertEquals(ActivityControlPage.class.getName(), shadowOf(opened).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aDroppedLinkLeadsBackToFanSelection() throws Exception {
        // Null stands for the control page itself. Each round connects anew because the dropped
        // link and the OK press clear the current fan.
        for (String screen : new String[]{null, "Info", "Settings", "Performance"}) {
            ActivityControlPage control = connect();
            Activity shown = control;
            if (screen != null) {
                click(control, screen);
                shown = follow(control);
            }
            fan.dropLink();
            idle();
            assertEquals("Bluetooth is disconnected.", message());
            press(DialogInterface.BUTTON_POSITIVE);
            assertNull(Globals.currentFanDevice);
            // The selection screen is started by whichever screen was in front when the link
            // dropped.
            assertEquals(ActivitySelectFan.class.getName(), shadowOf(shown).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
