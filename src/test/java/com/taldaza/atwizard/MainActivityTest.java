/*
 * Robolectric tests that drive MainActivity only through its screen, options menu, dialogs and
 * shared preferences, then read the labels back as text. The static helpers are shared with
 * SensorTest. chordDialog touches the chord label and takes the newest AlertDialog. ok clicks the
 * dialog's positive button and idles the main looper so the label is redrawn before it is read.
 * chooseUnits builds the options menu on a RoboMenu and clicks one radio button. Each test sets
 * its Bluetooth, permission, locale or preference state before starting the activity, because the
 * assertions are about what that start does.
 */
package com.taldaza.atwizard;

import static com.taldaza.atwizard.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Touches the chord label and returns the dialog that opens. */
    static AlertDialog chordDialog(MainActivity activity) {
        // Only an ACTION_DOWN is sent, with no ACTION_UP, so the dialog opens only if the label
        // reacts to the press itself rather than to a completed click.
        activity.findViewById(R.id.tvChord).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // This is the newest dialog shown in this test; if the touch opened none, it is null and
        // the caller fails on its first use.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click may post its effects to the main thread; idling runs them so the chord label
        // holds the new value when the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void setChord(MainActivity activity, String millimetres) {
        AlertDialog dialog = chordDialog(activity);
        ((EditText) dialog.findViewById(R.id.vChord)).setText(millimetres);
        ok(dialog);
    }

    /** Picks the units in the options dialog that the menu item opens. */
    static void chooseUnits(MainActivity activity, int units) {
        RoboMenu menu = new RoboMenu(activity);
        // The menu must be built first, or findItem has no menu_options item to hand to
        // onOptionsItemSelected.
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_options));
        RadioGroup group = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rgUnits);
        // The units constant is used as a child index, so the radio buttons must stand in the same
        // order as the UNITS_ values; no OK is pressed, since the tests read the new units
        // straight after this click.
        group.getChildAt(units).performClick();
    }

    @Test
    public void startShowsDisconnectedAndTheChord() {
        // A fresh start is expected to show no sensor columns, a disconnected status and a zero
        // chord in the one-decimal metric form.
        MainActivity activity = Phone.start().get();
        assertEquals("disconnected", text(activity, R.id.tvStatus));
        assertEquals("0.0 mm", text(activity, R.id.tvChord));
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.travelLayout)).getChildCount());
    }

    @Test
    public void withoutBluetoothLeTheAppLeaves() {
        // This activity is built without Phone.start, so FEATURE_BLUETOOTH_LE is never declared;
        // the activity is expected to toast and finish during setup.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(activity.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutAnAdapterTheAppLeaves() {
        // Phone.start still declares the LE feature here, but the adapter itself is reported as
        // unsupported, which leads to a different message.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Activity activity = Phone.start().get();
        assertEquals(activity.getString(R.string.ble_not_available), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLocationPermissionRefusedBeforeIsAskedForAgain() {
        // With a rationale due for fine location, a start is expected to explain with a toast and
        // then request the permission with request code 1.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        MainActivity activity = Phone.start().get();
        assertEquals("The permission to get BLE location data is required", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void bluetoothOffAsksToEnableItAndARefusalLeaves() {
        // Location is granted so that the start gets past the permission step and reaches the
        // disabled adapter.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Phone.start().get();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertFalse(activity.isFinishing());

        // receiveResult hands the cancelled enable request back to the activity as its activity
        // result, which is expected to toast and finish.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void chordIsTypedInMillimetresAndTextThatDoesNotParseGivesZero() {
        // The German locale writes a decimal comma, so 100 is shown as 100,0 mm.
        Locale.setDefault(Locale.GERMANY);
        MainActivity activity = Phone.start().get();
        setChord(activity, "100");
        assertEquals("100,0 mm", text(activity, R.id.tvChord));
        // The dialog opens with the chord in a form that it reads back.
        ok(chordDialog(activity));
        assertEquals("100,0 mm", text(activity, R.id.tvChord));
        // "ten" does not parse as a number and is expected to become 0.
        setChord(activity, "ten");
        assertEquals("0,0 mm", text(activity, R.id.tvChord));

        setChord(activity, "-100");
        chooseUnits(activity, MainActivity.UNITS_IMPERIAL);
        // 100 mm is 100 / 25.4 = 3.937 in; 0.937 × 32 = 29.98 rounds to 30 thirty-seconds, shown
        // reduced as 15/16 with the sign kept in front.
        assertEquals("-3 15/16 in", text(activity, R.id.tvChord));
    }

    @Test
    public void imperialChordIsChosenInInchesAndThirtySeconds() {
        // The preference is written before the start so the first chord dialog is already the
        // imperial one; commit makes the write synchronous.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREF_FILE, Context.MODE_PRIVATE)
                .edit().putInt("units", MainActivity.UNITS_IMPERIAL).commit();
        MainActivity activity = Phone.start().get();
        AlertDialog dialog = chordDialog(activity);
        Spinner fractions = dialog.findViewById(R.id.inch_frac);
        // There are 32 entries, one per thirty-second from 0/32 to 31/32.
        assertEquals(32, fractions.getCount());
        ((Spinner) dialog.findViewById(R.id.inch_int)).setSelection(3);
        // Whole inches at position 3 and fractions at position 8 (8/32) give 3 in and 1/4, so the
        // label reads 3 1/4 in.
        fractions.setSelection(8);
        ok(dialog);
        assertEquals("3 1/4 in", text(activity, R.id.tvChord));
    }

    @Test
    public void unitsAreStoredRedrawnAndKeptAfterANewStart() {
        MainActivity activity = Phone.start().get();
        chooseUnits(activity, MainActivity.UNITS_METRIC_H);
        assertEquals(MainActivity.UNITS_METRIC_H, activity.getSharedPreferences(MainActivity.PREF_FILE,
                Context.MODE_PRIVATE).getInt("units", -1));
        // UNITS_METRIC_H shows the chord with two decimals, and the label is redrawn at once
        // without an OK.
        assertEquals("0.00 mm", text(activity, R.id.tvChord));

        // A second activity, started with the preferences the first one left, shows the same
        // two-decimal form.
        assertEquals("0.00 mm", text(Phone.start().get(), R.id.tvChord));
    }

    @Test
    public void recreateKeepsChordAndUnits() {
        ActivityController<MainActivity> controller = Phone.start();
        setChord(controller.get(), "100");
        chooseUnits(controller.get(), MainActivity.UNITS_IMPERIAL);
        // recreate destroys and rebuilds the activity; the 100 mm chord is still 3.937 in, shown
        // as 3 15/16 in.
        controller.recreate();
        assertEquals("3 15/16 in", text(controller.get(), R.id.tvChord));
    }
}
