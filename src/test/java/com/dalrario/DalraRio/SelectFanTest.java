/*
 * Covers the launcher's fan list: scanning with Bluetooth turned on by the screen, filtering and
 * naming of found devices, the placeholder row while nothing is found, and how tapping a fan
 * selects it and moves on to the control page. Scan time passes as main looper time.
 */
package com.dalrario.DalraRio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.UUID;

import org.junit.Test;

import standin.FanUnit;

public class SelectFanTest extends AppHarness {

    static String row(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.textview_device_name)).getText().toString();
    }

    @Test
    public void listsEachFanOnceUnderItsNativeName() throws Exception {
        // A nameless fan and a "Lamp" advertising an unrelated service join "Fan One". Only the
        // nameless one is listed, under the app's default name asserted below.
        fan("", "C4:7C:8D:00:00:02");
        fan("Lamp", "C4:7C:8D:00:00:03", UUID.randomUUID());
        // Bluetooth starts off; launching the screen turns it back on.
        BluetoothAdapter.getDefaultAdapter().disable();
        ActivitySelectFan select = launch();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(2, select.listViewMain.getAdapter().getCount());
        assertEquals("Fan One", row(select.listViewMain, 0));
        assertEquals("Air Sniper", row(select.listViewMain, 1));
    }

    @Test
    public void showsOnePlaceholderRowUntilAFanIsFound() throws Exception {
        // Takes the default fan off the air, so only the placeholder shows; tapping it leaves the
        // screen open.
        FanUnit.onAir.clear();
        ActivitySelectFan select = launch();
        assertEquals(1, select.listViewMain.getAdapter().getCount());
        View row = select.listViewMain.getAdapter().getView(0, null, select.listViewMain);
        assertEquals("Searching for fans...", ((TextView) row.findViewById(R.id.textview_device_name)).getText());
        tapRow(select.listViewMain, 0);
        assertFalse(select.isFinishing());

        // The fan returns, and within one second of scanning its row replaces the placeholder.
        fan.comeOn();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Fan One", row(select.listViewMain, 0));
    }

    @Test
    public void tappingAFanConnectsAndOpensTheControlPage() throws Exception {
        ActivitySelectFan select = launch();
        // Back on this screen does not finish it.
        select.onBackPressed();
        assertFalse(select.isFinishing());

        tapRow(select.listViewMain, 0);
        fan("Fan Two", "C4:7C:8D:00:00:02");
        // A fan coming on air after the tap is not added, and the screen has finished with "Fan
        // One" selected.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, select.listViewMain.getAdapter().getCount());
        assertTrue(select.isFinishing());
        assertSame(fan.macAddress, Globals.currentFanDevice.getMacAddress());
        assertEquals(ActivityControlPage.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
    }
}
