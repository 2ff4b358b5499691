/*
 * Exercises the info screen's firmware flow: version text, a check against the firmware server,
 * the install prompt, flashing driven by flash-status notifications, and the failure paths of
 * silence, bad statuses, no server and no fan. The last test reads the analytics client's state
 * around start and stop. Screens opened straight from an intent skip connect but keep whatever fan
 * is current.
 */
package com.dalrario.DalraRio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.FirmwareServer;

public class InfoTest extends AppHarness {

    /**
     * Taps the check link, waits for the prompt naming this version and answers Yes; the flash
     * starts from that answer.
     */
    void offerUpdate(ActivityInfo info, String version) throws Exception {
        info.tvCheckNewFirm.performClick();
        waitFor(() -> message().equals("There is new firmware available " + version + " Would you like to install it?"));
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void showsTheVersionsOrDashes() throws Exception {
        ActivityInfo info = openFromControlPage("Info");
        assertEquals("Android App Ver 1.0", info.textViewAppVersion.getText().toString());
        assertEquals("Serial Number SN-1", info.textViewSerialNumber.getText().toString());
        assertEquals("Firmware Revision 1.0", info.textViewFirmwareRevision.getText().toString());

        // A second info screen opened straight from an intent shows dashes for both fan values.
        info = open(new Intent(RuntimeEnvironment.getApplication(), ActivityInfo.class));
        assertEquals("Serial Number ---", info.textViewSerialNumber.getText().toString());
        assertEquals("Firmware Revision ---", info.textViewFirmwareRevision.getText().toString());
    }

    @Test
    public void checkOffersTheNewestFirmwareAndNoBringsTheLinkBack() throws Exception {
        ActivityInfo info = openFromControlPage("Info");
        info.tvCheckNewFirm.performClick();
        // The link hides while the check runs, and answering No shows it again.
        assertEquals(View.GONE, info.tvCheckNewFirm.getVisibility());
        waitFor(() -> message().equals("There is new firmware available 1.2 Would you like to install it?"));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, info.tvCheckNewFirm.getVisibility());
    }

    @Test
    public void anEmptyAnswerMeansUpToDateAndNoAnswerIsAFailure() throws Exception {
        // The fan already reports 1.2, the newest the server offers, so by this test's name the
        // server answers empty and the app reports up to date.
        fan.set(Globals.firmwareRevisionCharacteristicsUUID, "1.2".getBytes());
        ActivityInfo info = openFromControlPage("Info");
        info.tvCheckNewFirm.performClick();
        waitFor(() -> message().equals("Firmware is up to date"));

        // With the server stopped the check gets no answer; the failure message shows and the link
        // comes back for a retry.
        server.stop();
        ActivityInfo unanswered = open(new Intent(RuntimeEnvironment.getApplication(), ActivityInfo.class));
        unanswered.tvCheckNewFirm.performClick();
        waitFor(() -> message().equals("Can not check for new firmware. Please retry."));
        assertEquals(View.VISIBLE, unanswered.tvCheckNewFirm.getVisibility());
    }

    @Test
    public void yesFlashesTheFirmwareLineByLine() throws Exception {
        ActivityInfo info = openFromControlPage("Info");
        offerUpdate(info, "1.2");
        waitFor(() -> message().equals("Update successful. Restart fan"));
        assertEquals(4, info.progressDownload.getMax());
        assertEquals(3, info.progressDownload.getProgress());
        assertArrayEquals(new byte[]{(byte) 0x80, 4, 0}, fan.get(Globals.flashStatusUUID));
    }

    // The fan never completes the first line here, so only the injected status or silence answers
    @Test
    public void silenceAWrongCountAnotherStatusOrNoFanFailsTheUpdate() throws Exception {
        File folder = Files.createTempDirectory("firmware").toFile();
        Files.write(new File(folder, "9.0.hex").toPath(), ":0A0000\r\n:00000001FF\r\n".getBytes());
        server.stop();
        server = new FirmwareServer(folder);
        server.start();
        ActivityInfo info = openFromControlPage("Info");
        // In the order of the test's name: null is silence, then a wrong count, then another
        // status. The same screen is reused for all three.
        for (byte[] status : new byte[][]{null, {0x01, 7, 0}, {0x02, 1, 0}}) {
            offerUpdate(info, "9.0");
            waitFor(() -> message().equals("Upgrade in progress"));
            if (status == null) {
                // Five seconds of looper time are not enough to fail, but seven are, so the
                // silence timeout ends between the two.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
                assertEquals("Upgrade in progress", message());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            } else {
                fan.set(Globals.flashStatusUUID, status);
                idle();
            }
            assertEquals("Update failed", message());
        }

        // With no current fan the flash also times out after seven seconds of looper time.
        Globals.currentFanDevice = null;
        info = open(new Intent(RuntimeEnvironment.getApplication(), ActivityInfo.class));
        offerUpdate(info, "9.0");
        waitFor(() -> message().equals("Upgrade in progress"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals("Update failed", message());
    }

    @Test
    public void reportsThePageViewWhileStarted() throws Exception {
        ActivityInfo info = openFromControlPage("Info");
        // The client field is private, so reflection reads it. Start connects it and records the
        // page view; stop disconnects it and clears the view.
        Field field = ActivityInfo.class.getDeclaredField("client");
        field.setAccessible(true);
        GoogleApiClient client = (GoogleApiClient) field.get(info);
        assertTrue(client.isConnected());
        assertEquals(Action.TYPE_VIEW, client.currentView.type);
        assertEquals("ActivityInfo Page", client.currentView.object.name);

        InstrumentationRegistry.getInstrumentation().callActivityOnStop(info);
        assertFalse(client.isConnected());
        assertNull(client.currentView);
    }
}
