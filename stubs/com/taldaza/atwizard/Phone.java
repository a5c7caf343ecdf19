/*
 * Stand-in for a person at a phone, the start command of the README: runs ATWizard's MainActivity
 * under Robolectric (which plays a phone with Bluetooth LE), turns the switch on, lets the
 * stand-in WhiteBoxAT sensor be found and connected, then sends each X,Y,Z reading of the system
 * property "readings" (space-separated) in turn and prints the screen after each.
 */
package com.taldaza.atwizard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Phone {

    @Test
    public void run() throws InterruptedException {
        MainActivity activity = start().get();
        WhiteBoxAT sensor = new WhiteBoxAT("00:11:22:33:44:55");
        ((Switch) activity.findViewById(R.id.svConnectSwitch)).setChecked(true);
        settle();
        sensor.advertise();
        settle();
        System.out.println(screen(activity));
        for (String reading : System.getProperty("readings", "").trim().split("\\s+")) {
            if (reading.isEmpty()) continue;
            String[] xyz = reading.split(",");
            sensor.send(Integer.parseInt(xyz[0].trim()), Integer.parseInt(xyz[1].trim()),
                    Integer.parseInt(xyz[2].trim()));
            settle();
            System.out.println("X,Y,Z " + reading + "\n" + screen(activity));
        }
    }

    /** Starts MainActivity as the launcher does, on a phone with Bluetooth LE. */
    public static ActivityController<MainActivity> start() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs the handler's messages, then waits for the scan starts and stops queued on AsyncTask. */
    public static void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
    }

    /** What the screen shows: the status, the chord label and each column's travel and angle. */
    public static String screen(MainActivity activity) {
        StringBuilder text = new StringBuilder()
                .append("status: ").append(text(activity, R.id.tvStatus))
                .append("\nchord: ").append(text(activity, R.id.tvChord));
        LinearLayout travel = activity.findViewById(R.id.travelLayout);
        LinearLayout angle = activity.findViewById(R.id.angleLayout);
        for (int i = 0; i < travel.getChildCount(); i++) {
            text.append("\nsensor ").append(i + 1).append(": travel ")
                    .append(((TextView) travel.getChildAt(i)).getText())
                    .append(", angle ").append(((TextView) angle.getChildAt(i)).getText());
        }
        return text.toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
