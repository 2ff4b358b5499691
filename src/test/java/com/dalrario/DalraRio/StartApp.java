/*
 * The start: runs the app as its users run it, with Robolectric as the Android host. Two fan
 * stand-ins come on the air, the firmware server replacement starts (and the JVM's HTTP proxy
 * setting points firmware.example at it), the launcher activity that the manifest names opens,
 * the rows of the fan list are printed and a screenshot is written to target/screen.png.
 * Run it with: mvn test -Dtest=StartApp
 */
package com.dalrario.DalraRio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.FanUnit;
import standin.FirmwareServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String[][] fans = {{"Living Room", "C4:7C:8D:00:00:01", "1.1"}, {"", "C4:7C:8D:00:00:02", "1.0"}};
        for (String[] f : fans) {
            FanUnit fan = new FanUnit(f[0], f[1]);
            fan.set(Globals.statusCharacteristicsUUID, new byte[]{(byte) 0xE4, (byte) 0x84, 75, 0});
            fan.set(Globals.serialNumberCharacteristicsUUID, ("SN-" + f[1].substring(15)).getBytes());
            fan.set(Globals.firmwareRevisionCharacteristicsUUID, f[2].getBytes());
            fan.set(Globals.airflowLast24HoursUUID, new byte[]{10, 40, 25, 60, 35, 80, 50, 20});
            fan.set(Globals.airflowLast7DaysUUID, new byte[]{30, 45, 20, 70, 55, 65, 40});
            fan.comeOn();
        }
        new FirmwareServer(new File("stubs/firmware")).start();

        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.listview_main);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("Fan list row " + i + ": " + ((TextView) row.findViewById(R.id.textview_device_name)).getText());
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }
}
