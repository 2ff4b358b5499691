/*
 * Tests the settings screen: the rename, bulb-code and filter-reset dialogs, what each writes to
 * the fan or to the "FILTER_DAY" preferences, and disconnecting to pick another fan. The last test
 * checks that the days left on the filter agree on the control, settings and performance screens.
 * These dialogs are support-library AlertDialogs, so the helpers here read them apart from
 * AppHarness's.
 */
package com.dalrario.DalraRio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppHarness {

    /**
     * The listener sits on the value's parent row, so the row is clicked rather than the value
     * view.
     */
    static void tapRowOf(View value) {
        ((View) value.getParent()).performClick();
        idle();
    }

    /**
     * Returns the first EditText depth-first, or null if there is none.
     */
    static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // Types into the latest dialog and presses one of its buttons
    static void answer(String text, int button) {
        // Cast to the support-library AlertDialog, which the platform-only ShadowAlertDialog
        // helpers don't cover.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(button).performClick();
        idle();
    }

    static String dialogMessage() {
        // Reads the message through the platform id, which also finds it in these dialogs.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void showsTheNameTheBulbTimerAndTheFilterTimer() throws Exception {
        ActivitySettings settings = openFromControlPage("Settings");
        assertEquals("Fan One", settings.textViewDeviceName.getText().toString());
        assertEquals("75%", settings.textViewBulbTimer.getText().toString());
        assertEquals("Now", settings.textViewFilterTimer.getText().toString());
    }

    @Test
    public void renameWritesAtMostTwentyCharactersAsUtf8() throws Exception {
        ActivitySettings settings = openFromControlPage("Settings");
        tapRowOf(settings.textViewDeviceName);
        // The 23-character name is cut to 20 characters, "Küche fan by the win". That is 21 bytes
        // in UTF-8 because ü takes two, so the limit counts characters, not bytes.
        answer("Küche fan by the window", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Küche fan by the win", settings.textViewDeviceName.getText().toString());
        assertArrayEquals("Küche fan by the win".getBytes("UTF-8"), fan.get(Globals.unitNameCharacteristicsUUID));
    }

    @Test
    public void aBulbCodeOfExactlyThreeCharactersIsWritten() throws Exception {
        ActivitySettings settings = openFromControlPage("Settings");
        tapRowOf(settings.textViewBulbTimer);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edtBulb)).setText("999");
        ShadowDialog.getLatestDialog().findViewById(R.id.tvCancel).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Only length is checked: the empty code closes silently, "12" and "1234" warn, and "A1b",
        // letters included, is written.
        for (String code : new String[]{"", "12", "1234", "A1b"}) {
            tapRowOf(settings.textViewBulbTimer);
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.edtBulb)).setText(code);
            dialog.findViewById(R.id.tvOK).performClick();
            idle();
            assertFalse(dialog.isShowing());
            android.app.AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            // A warning must be showing now, and earlier warnings were dismissed, so a stale one
            // can't pass this check.
            assertEquals(code.length() == 2 || code.length() == 4, shown != null && shown.isShowing());
            if (shown != null) {
                assertEquals("Bulb valid code has only 3 digits", message());
                shown.dismiss();
            }
            // Written as command 0x11 followed by the three characters. Since "A1b" is last, an
            // empty control value on the earlier rounds shows that nothing was written.
            assertArrayEquals(code.length() == 3 ? new byte[]{0x11, 'A', '1', 'b'} : new byte[0],
                    fan.get(Globals.controlCharacteristicsUUID));
        }
    }

    @Test
    public void filterResetStoresOneToNinetyNineDays() throws Exception {
        ActivitySettings settings = openFromControlPage("Settings");
        // The reset stores a day count under "number" and the reset time, as Date.toString text,
        // under "date".
        SharedPreferences prefs = settings.getSharedPreferences("FILTER_DAY", 0);
        tapRowOf(settings.textViewFilterTimer);
        // An empty entry confirmed with the negative button resets to the default 30 days, dated
        // now.
        answer("", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("30 days", settings.textViewFilterTimer.getText().toString());
        assertEquals(30, prefs.getInt("number", 0));
        assertTrue(Math.abs(new Date(prefs.getString("date", "")).getTime() - new Date().getTime()) < 2000);

        for (String days : new String[]{"0", "1", "99", "100"}) {
            tapRowOf(settings.textViewFilterTimer);
            answer(days, DialogInterface.BUTTON_NEGATIVE);
            // "0" and "100" are rejected with the range message left in the dialog, while 1 and 99
            // are stored.
            boolean valid = days.length() < 3 && !days.equals("0");
            assertEquals(valid ? days + " days" : "Please enter reset days within 1 ~ 99",
                    valid ? settings.textViewFilterTimer.getText().toString() : dialogMessage());
        }
    }

    // Berlin's zone name "CET" is one that the Date(String) parser doesn't know
    @Test
    public void aResetIsReadBackInAnyTimeZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is JVM-wide, so it is restored in finally for the other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            ActivitySettings settings = openFromControlPage("Settings");
            tapRowOf(settings.textViewFilterTimer);
            answer("", DialogInterface.BUTTON_NEGATIVE);
            // A new settings screen must parse the stored date back; with an unparsed date it
            // would not show 30 days.
            ActivitySettings reopened = open(new Intent(RuntimeEnvironment.getApplication(), ActivitySettings.class));
            assertEquals("30 days", reopened.textViewFilterTimer.getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void selectingAnotherFanWithNoFanStays() throws Exception {
        ActivitySettings settings = open(new Intent(RuntimeEnvironment.getApplication(), ActivitySettings.class));
        click(settings, "Select a different fan");
        // With no current fan, confirming leaves the screen open.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(settings.isFinishing());
    }

    @Test
    public void selectingAnotherFanDisconnectsAndAFailureWhileDisconnectedCloses() throws Exception {
        ActivitySettings settings = openFromControlPage("Settings");
        click(settings, "Select a different fan");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Bluetooth is disconnected.", message());

        // Taking the fan off the air and connecting again makes the connection fail; since the
        // user already disconnected, the screen finishes.
        fan.goOff();
        Globals.currentFanDevice.connect(null);
        idle();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aFailureWhileConnectedAsksToRetry() throws Exception {
        ActivitySettings settings = openFromControlPage("Settings");
        // The same failure while still connected only shows a toast and keeps the screen.
        fan.goOff();
        Globals.currentFanDevice.connect(null);
        idle();
        assertFalse(settings.isFinishing());
        assertEquals("Can not disconnect this fan. Please retry.", ShadowToast.getTextOfLatestToast());
    }

    // Whole days since the stored reset date count down the stored number; no date counts as today
    @Test
    public void filterDaysLeftOnEveryScreen() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("FILTER_DAY", 0);
        long hour = 3600 * 1000;
        // 245 hours is 10 days and 5 hours, so 10 whole days, and 30 − 10 leaves 20. 31 days past
        // a 30-day reset shows "Now", not a negative count. An empty date counts as today, leaving
        // all 5 days.
        Object[][] cases = {{30, new Date(new Date().getTime() - 245 * hour).toString(), "20 days", "Clean Filters in 20 days, Bulb timer 0%"},
                {30, new Date(new Date().getTime() - 31 * 24 * hour).toString(), "Now", "Clean Filters Now, Bulb timer 0%"},
                {5, "", "5 days", "Clean Filters in 5 days, Bulb timer 0%"}};
        for (Object[] c : cases) {
            prefs.edit().putInt("number", (Integer) c[0]).putString("date", (String) c[1]).commit();
            ActivityControlPage control = connect();
            assertEquals(c[3], control.textViewCleanFilters.getText().toString());
            click(control, "Settings");
            assertEquals(c[2], ((ActivitySettings) follow(control)).textViewFilterTimer.getText().toString());
            click(control, "Performance");
            assertEquals(c[2], ((ActivityPerformance) follow(control)).textViewCleanFilters.getText().toString());
            // Disconnects so the next case connects afresh.
            Globals.currentFanDevice.disconnect();
            idle();
        }
    }
}
