/*
 * Robolectric tests of the sensor side of MainActivity: scanning while the connect switch is on,
 * connecting WhiteBoxAT sensors that advertise, showing one travel and angle column per connected
 * sensor, and losing them on a drop, switch-off or teardown. Each step is a switch change or a
 * WhiteBoxAT advertise, send or drop, followed by Phone.settle. settle runs the main looper's
 * messages and waits for work queued on AsyncTask, so the screen and the set of running scan
 * callbacks can be read straight after. JUnit builds a new instance for each test, so every test
 * starts its own activity through the field initialisers.
 */
package com.taldaza.atwizard;

import static com.taldaza.atwizard.MainActivityTest.setChord;
import static com.taldaza.atwizard.Phone.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SensorTest {

    /**
     * Because the activity is started here, before any test body runs, a test can set the chord or
     * units on it before turning the switch on.
     */
    private final ActivityController<MainActivity> controller = Phone.start();
    private final MainActivity activity = controller.get();

    private void connectSwitch(boolean on) throws InterruptedException {
        ((Switch) activity.findViewById(R.id.svConnectSwitch)).setChecked(on);
        // Checking the switch starts or stops scanning and connections; settle lets the work that
        // this queues finish.
        Phone.settle();
    }

    private WhiteBoxAT found(String address, String name) throws InterruptedException {
        // The constructor sets up how this sensor answers a connection, so the sensor must exist
        // before it advertises. advertise only reaches scans already running, so the switch must
        // be on first.
        WhiteBoxAT sensor = new WhiteBoxAT(address, name);
        sensor.advertise();
        Phone.settle();
        return sensor;
    }

    private int columns() {
        int travel = ((ViewGroup) activity.findViewById(R.id.travelLayout)).getChildCount();
        // Travel and angle columns are added and removed together; a mismatch fails here.
        assertEquals(travel, ((ViewGroup) activity.findViewById(R.id.angleLayout)).getChildCount());
        return travel;
    }

    private String column(int layout) {
        // This reads the first child only, which is the column of the first connected sensor.
        return ((TextView) ((ViewGroup) activity.findViewById(layout)).getChildAt(0))
                .getText().toString();
    }

    @Test
    public void onlyWhiteBoxATSensorsAreConnectedAndTwoStopTheScan() throws InterruptedException {
        connectSwitch(true);
        // The name is not WhiteBoxAT, so no GATT connection is opened and no column is added.
        WhiteBoxAT other = found("00:00:00:00:00:09", "OtherSensor");
        assertTrue(shadowOf(other.device).getBluetoothGatts().isEmpty());
        assertEquals(0, columns());

        WhiteBoxAT first = found("00:00:00:00:00:01", "WhiteBoxAT");
        assertEquals(1, columns());
        assertEquals("connected", text(activity, R.id.tvStatus));
        // On connection the app is expected to write ENABLE_NOTIFICATION_VALUE to the client
        // configuration descriptor, which WhiteBoxAT.send needs before it notifies.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                shadowOf(first.gatt).getLatestWrittenBytes());
        // One connected sensor keeps the scan running; the second one is expected to stop it,
        // leaving no scan callback.
        assertFalse(WhiteBoxAT.scanCallbacks().isEmpty());

        found("00:00:00:00:00:02", "WhiteBoxAT");
        assertEquals(2, columns());
        assertTrue(WhiteBoxAT.scanCallbacks().isEmpty());
    }

    @Test
    public void readingsShowAngleAndTravelFromTheZero() throws InterruptedException {
        setChord(activity, "100");
        connectSwitch(true);
        WhiteBoxAT sensor = found("00:00:00:00:00:01", "WhiteBoxAT");
        sensor.send(0, 0, 1000);
        Phone.settle();
        // This zeroes at (0, 0, 1000), the last reading, which points along +Z.
        activity.findViewById(R.id.bZero).performClick();
        sensor.send(500, 0, 866);
        Phone.settle();
        // Going from (0, 0, 1000) to (500, 0, 866) is atan(500 / 866) = 30°, and the travel
        // matches 2 × 100 × sin(15°) = 51.76, shown as 51.8 mm.
        assertEquals("30.0°", column(R.id.angleLayout));
        assertEquals("51.8 mm", column(R.id.travelLayout));

        // A new zero at 30 degrees: 60 degrees from the Z axis reads as 30 more.
        activity.findViewById(R.id.bZero).performClick();
        sensor.send(866, 0, 500);
        Phone.settle();
        assertEquals("30.0°", column(R.id.angleLayout));

        // Zeroed upside down, at negative X and Z: unmoved, it reads 0.
        sensor.send(-500, 0, -866);
        Phone.settle();
        activity.findViewById(R.id.bZero).performClick();
        sensor.send(-500, 0, -866);
        Phone.settle();
        // The same vector as the zero gives 0° even when X and Z are both negative.
        assertEquals("0.0°", column(R.id.angleLayout));

        // Zeroed at 90 degrees, then a slightly shorter reading at the same angle.
        sensor.send(1000, 0, 0);
        Phone.settle();
        activity.findViewById(R.id.bZero).performClick();
        sensor.send(990, 0, 0);
        Phone.settle();
        // The two vectors differ only in length, so 0.0° shows that the angle depends on direction
        // alone.
        assertEquals("0.0°", column(R.id.angleLayout));
    }

    @Test
    public void imperialTravelRoundsUpToTheNextInch() throws InterruptedException {
        MainActivityTest.chooseUnits(activity, MainActivity.UNITS_IMPERIAL);
        AlertDialog dialog = MainActivityTest.chordDialog(activity);
        ((Spinner) dialog.findViewById(R.id.inch_int)).setSelection(3);
        MainActivityTest.ok(dialog);
        connectSwitch(true);
        // 59.8 degrees on a 3 in chord: a travel of 2.990 in, nearest to 3 in.
        found("00:00:00:00:00:01", "WhiteBoxAT").send(864, 0, 503);
        Phone.settle();
        // 2.990 in is 2 in plus 0.990 × 32 = 31.7 thirty-seconds, which rounds to 32 and must
        // carry into the whole inches, giving 3 in rather than 2 32/32.
        assertEquals("3 in", column(R.id.travelLayout));
    }

    @Test
    public void aDroppedSensorLosesItsColumnAndTheScanResumes() throws InterruptedException {
        connectSwitch(true);
        WhiteBoxAT first = found("00:00:00:00:00:01", "WhiteBoxAT");
        WhiteBoxAT second = found("00:00:00:00:00:02", "WhiteBoxAT");
        assertTrue(WhiteBoxAT.scanCallbacks().isEmpty());

        // Only the first sensor reports a disconnection; its column goes and, with one sensor
        // left, scanning starts again while the status stays connected.
        first.drop();
        Phone.settle();
        assertEquals(1, columns());
        assertFalse(WhiteBoxAT.scanCallbacks().isEmpty());
        assertEquals("connected", text(activity, R.id.tvStatus));

        second.drop();
        Phone.settle();
        assertEquals(0, columns());
        // With no sensor left, the status returns to disconnected.
        assertEquals("disconnected", text(activity, R.id.tvStatus));
    }

    @Test
    public void switchOffDisconnectsEverySensorAndStopsTheScan() throws InterruptedException {
        connectSwitch(true);
        WhiteBoxAT sensor = found("00:00:00:00:00:01", "WhiteBoxAT");
        BluetoothGatt gatt = sensor.gatt;
        // Turning the switch off must close the open GATT, clear the columns and stop the scan,
        // without any drop from the sensor.
        connectSwitch(false);
        assertFalse(shadowOf(gatt).isConnected());
        assertEquals(0, columns());
        assertEquals("disconnected", text(activity, R.id.tvStatus));
        assertTrue(WhiteBoxAT.scanCallbacks().isEmpty());
    }

    @Test
    public void aFailedConnectionLeavesTheScreenAsItWas() throws InterruptedException {
        connectSwitch(true);
        WhiteBoxAT sensor = new WhiteBoxAT("00:00:00:00:00:01", "WhiteBoxAT");
        // Set after the constructor, this interceptor replaces the one WhiteBoxAT installed, so
        // the connection attempt is answered with status 133 and STATE_DISCONNECTED instead of
        // being accepted.
        shadowOf(sensor.device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).getGattCallback()
                .onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED));
        sensor.advertise();
        Phone.settle();
        // After the failure, no column and no connected status are expected.
        assertEquals(0, columns());
        assertEquals("disconnected", text(activity, R.id.tvStatus));
    }

    @Test
    public void leavingTheAppDisconnectsAndStopsTheScan() throws InterruptedException {
        connectSwitch(true);
        BluetoothGatt gatt = found("00:00:00:00:00:01", "WhiteBoxAT").gatt;
        // This runs the whole teardown; after destroy the GATT must be closed and no scan left
        // running.
        controller.pause().stop().destroy();
        Phone.settle();
        assertFalse(shadowOf(gatt).isConnected());
        assertTrue(WhiteBoxAT.scanCallbacks().isEmpty());
    }

    @Test
    public void writeSendsTheCommandThenTheData() throws InterruptedException {
        connectSwitch(true);
        BluetoothGatt gatt = found("00:00:00:00:00:01", "WhiteBoxAT").gatt;
        // mCommService is a static field of MainActivity, reached here without the activity
        // instance; the test expects one write of the command byte 7 followed by the two data
        // bytes, and the short 2 matches the data length.
        MainActivity.mCommService.write(gatt, (byte) 7, (short) 2, new byte[] {1, 2});
        assertArrayEquals(new byte[] {7, 1, 2}, shadowOf(gatt).getLatestWrittenBytes());
    }
}
