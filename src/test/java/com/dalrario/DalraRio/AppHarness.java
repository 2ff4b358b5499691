/*
 * Helpers for the tests: a fan stand-in on the air and the firmware server replacement, the
 * launcher activity started as the manifest names it, and each screen that the app starts
 * opened in turn, as Robolectric leaves that to its host.
 */
package com.dalrario.DalraRio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.FanUnit;
import standin.FirmwareServer;

/**
 * Base of every test class here. setUp leaves one default fan, "Fan One", on the air and a
 * firmware server running, and tearDown stops the server, so each test starts from that state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    // Power 11, filter 01, fan 10, bulb 01; speed dots 1 and 2; bulb timer 75%
    static final byte[] STATUS = {0x67, 0x0C, 75, 0};
    /**
     * Samples for the 24-hour tab (three) and the 7-day tab (four); PerformanceTest traces the
     * bars they give.
     */
    static final byte[] AIRFLOW_24H = {10, 40, 25};
    static final byte[] AIRFLOW_7D = {30, 20, 70, 55};

    FanUnit fan;
    FirmwareServer server;

    @Before
    public void setUp() throws Exception {
        FanUnit.onAir.clear();
        Globals.currentFanDevice = null;
        Globals.dataFor24h = Globals.dataFor7Day = null;
        // Added first, this fan becomes row 0 of the selection list that connect taps.
        fan = fan("Fan One", "C4:7C:8D:00:00:01");
        server = new FirmwareServer(new File("stubs/firmware"));
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static FanUnit fan(String name, String mac, UUID... services) {
        FanUnit fan = new FanUnit(name, mac, services);
        fan.set(Globals.statusCharacteristicsUUID, STATUS);
        fan.set(Globals.serialNumberCharacteristicsUUID, "SN-1".getBytes());
        fan.set(Globals.firmwareRevisionCharacteristicsUUID, "1.0".getBytes());
        fan.set(Globals.airflowLast24HoursUUID, AIRFLOW_24H);
        fan.set(Globals.airflowLast7DaysUUID, AIRFLOW_7D);
        fan.comeOn();
        return fan;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1000 times, 10 ms apart (about ten seconds), running the main looper each
        // round so results posted from other threads get delivered. The final assert fails if the
        // condition never held.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static <T extends Activity> T open(Intent intent) throws Exception {
        // setup() drives the new activity through its start-up callbacks. The class comes from the
        // intent's component, and the cast to T is unchecked, so a wrong expected type fails only
        // where the caller uses the result.
        T activity = (T) Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        idle();
        return activity;
    }

    static ActivitySelectFan launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Takes the intent the package manager resolves as the launcher, so the test follows the
        // manifest rather than naming the screen.
        return open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /**
     * Opens the screen that the given one started last.
     */
    static <T extends Activity> T follow(Activity from) throws Exception {
        // getNextStartedActivity takes the intent off the shadow's queue, so a second call returns
        // the one started after it.
        return open(shadowOf(from).getNextStartedActivity());
    }

    static void tapRow(ListView list, int position) {
        // Builds a fresh row view for the click; the item-click listener receives this position
        // and an id of 0.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        idle();
    }

    static ActivityControlPage connect() throws Exception {
        ActivitySelectFan select = launch();
        tapRow(select.listViewMain, 0);
        return follow(select);
    }

    /**
     * Connects and opens the screen that this control page button leads to.
     */
    static <T extends Activity> T openFromControlPage(String button) throws Exception {
        ActivityControlPage control = connect();
        click(control, button);
        return follow(control);
    }

    /**
     * Taps the control that shows this text, as a user would.
     */
    static void click(Activity activity, String text) {
        assertTrue(text, click(activity.getWindow().getDecorView(), text));
        idle();
    }

    private static boolean click(View view, String text) {
        // Searches depth-first and the first match wins. A view counts only if it is a TextView
        // (buttons included), has a click listener and shows exactly this text.
        if (view instanceof TextView && view.hasOnClickListeners() && ((TextView) view).getText().toString().equals(text)) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (click(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    static String message() {
        // Reads the latest platform AlertDialog, whether or not it is still showing.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }
}
