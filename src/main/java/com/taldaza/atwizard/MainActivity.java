/*
 * Shows, for up to two BLE tilt sensors, each sensor's angle from a zeroed reference and the
 * straight-line distance that a point at a chosen length (the chord) from the pivot moves through
 * that angle. A switch starts a BLE scan, and the scan callback asks BLEService to connect to each
 * device with a matching name. BLEService reports back through mHandler, which tracks connected
 * device indices, adds or removes one travel column and one angle column per device, and calls
 * updateFields on each new reading. updateFields pulls raw X/Y/Z values from the service by index
 * and formats them with the unit mode. The unit mode is chosen in an options dialog and stored in
 * SharedPreferences, while the chord is kept in millimetres and entered through a dialog.
 */
package com.taldaza.atwizard;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Hashtable;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    /**
     * Log lines from this activity use BLEService's simple class name as their tag, so they mix
     * with that class's output under one tag.
     */
    private static final String TAG = BLEService.class.getSimpleName();
    /**
     * SharedPreferences file that holds the "units" key, written by the options dialog and read in
     * onCreate.
     */
    public static final String PREF_FILE = "ATWMOptions";
    /**
     * The unit codes double as child positions in the rgUnits radio group
     * (rbg.getChildAt(mUnits)), so their values must match the order of the radio buttons in the
     * options layout.
     */
    public static final int UNITS_METRIC = 0;
    public static final int UNITS_METRIC_H = 1;
    public static final int UNITS_IMPERIAL = 2;
    public static final int UNITS_IMPERIAL_H = 3;

    /**
     * Scanning stops once this many devices are connected, and restarts when a disconnect leaves
     * fewer while the switch is on.
     */
    public static final int DEVICE_MAX = 2;

    private Integer nSensorCount = 0;
    private static final int REQUEST_ENABLE_BT = 3;
    private DisplayMetrics dMetrics;

    /**
     * Created in onCreate with mHandler. Readings are pulled from it by device index, and connect
     * and disconnect go through it.
     */
    public static BLEService mCommService ;
    /**
     * Set true on both connecting and connected, and false only when the last connected device
     * disconnects.
     */
    public static boolean mConnected = false;
    private BluetoothLeScanner mBLEScanner;
    /**
     * Used as a set of device indices taken from arg2 of state messages, with each value equal to
     * its key. Its key iteration order sets which column each device fills in updateFields.
     */
    private Hashtable<Integer, Integer> nConnectedDevices = new Hashtable<>();
    private String mDeviceAddress;
    private String mConnectedDeviceName = null;
    private BluetoothAdapter mBtAdapter;
    /**
     * Always held in millimetres, whatever the display unit. The imperial dialog converts inches
     * before storing, and the value survives recreation through the instance state.
     */
    private double mChord = 0.0;
    private int mUnits;
    /**
     * One tenth of the screen height in pixels, shared out among the columns by setColumnFontSize.
     */
    private int tvFontHeigh;

    final Context context = this;

    private TextView tvChord;
    private TextView tvStatus;
    private Switch svConnSwitch;
    private TextView tvTravel1;
    private TextView tvTravel2;
    private TextView tvAngle;

    private View vgMain;

    /**
     * Raw X and Z readings captured by the Zero button, keyed by device index. They are set to 0
     * on connect and removed on disconnect, and updateFields turns them into the reference angle.
     */
    private Hashtable<Integer,Integer> valueXZ = new Hashtable<>();
    private Hashtable<Integer,Integer> valueZZ = new Hashtable<>();

    private static SharedPreferences mSettings;
    /**
     * Unit suffix appended to lengths, set by setUnitsVars.
     */
    private static String slUnits;
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * MESSAGE_STATE_CHANGE carries connection events, with the state in arg1 and the device index
     * in arg2. MESSAGE_DEVICE_NAME and MESSAGE_TOAST show toasts built from the data bundle.
     */
    private final Handler mHandler = new Handler() {

        // Runs on the thread that created the activity, the UI thread, so view changes here need
        // no posting. Every new reading from any device redraws all columns.
        @Override
        public void handleMessage(Message msg) {

            // This local shadows the activity's context field and is used only for the toasts
            // below.
            Context context = getApplicationContext();

            // State changes are not logged
            if (msg.what != C.MESSAGE_STATE_CHANGE)
                Log.i(MainActivity.TAG, String.format("Comm status notification %d" , msg.what));

            switch (msg.what) {
                case C.MESSAGE_STATE_CHANGE:

                    switch (msg.arg1) {

                        // Drops the device from the connection set and forgets its zero
                        // references, so a reconnect starts again from 0.
                        case BLEService.STATE_DISCONNECTED:
                            nConnectedDevices.remove(msg.arg2);
                            valueXZ.remove(msg.arg2);
                            valueZZ.remove(msg.arg2);
                            if (svConnSwitch.isChecked() && nConnectedDevices.size() < DEVICE_MAX) {
                                Log.i(MainActivity.TAG, "BLE Scanning restarted");
                                // startScan is handed to AsyncTask's executor so the UI thread
                                // does not wait on it. It reuses the scanner obtained when the
                                // switch was turned on.
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        mBLEScanner.startScan(leScanCallback);
                                    }
                                });
                            }
                            // The status line changes only when no device is left. With one of two
                            // devices still connected, it keeps showing connected.
                            if (nConnectedDevices.size() == 0) {
                                mConnected = false;
                                updateStatus(msg.arg1);
                            }
                            // Removes the last column of each row rather than one tied to arg2.
                            // updateFields then refills the remaining columns in key order.
                            removeColumnToView(msg.arg2);
                            // Font size depends on the column count, so it is recomputed after
                            // every add or remove.
                            setColumnFontSize();
                           break;

                        // A device that is still connecting already counts as connected for
                        // mConnected. The options menu is rebuilt.
                        case BLEService.STATE_CONNECTING:
                            mConnected = true;
                            updateStatus(msg.arg1);
                            supportInvalidateOptionsMenu();
                           break;

                        // Registers the index and sets its zero references to 0. With a stored X
                        // of 0 and Z of 0, the reference angle is 0, so the angle shows absolute
                        // tilt until Zero is pressed.
                        case BLEService.STATE_CONNECTED:
                            mConnected = true;
                            updateStatus(msg.arg1);
                            nConnectedDevices.put( msg.arg2 , msg.arg2);
                            Log.i(MainActivity.TAG, String.format("New connection index %d", msg.arg2));
                            valueXZ.put(msg.arg2 , 0);
                            valueZZ.put(msg.arg2 , 0);
                            // Scanning stops on reaching DEVICE_MAX, so no further matching device
                            // is connected.
                            if (nConnectedDevices.size() == DEVICE_MAX)
                            {
                                Log.i(MainActivity.TAG, "BLE Scanning stop");
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        mBLEScanner.stopScan(leScanCallback);                                    }
                                });
                            }
                            // The new column is appended at the end of each row, in both
                            // travelLayout and angleLayout.
                            addColumnToView(msg.arg2);
                            setColumnFontSize();
                            break;

                        case BLEService.STATE_NEW_VALUE:
                            updateFields();
                        break;
                    }
                    break;
                case C.MESSAGE_WRITE:
                    byte[] writeBuf = (byte[]) msg.obj;
                    // construct a string from the buffer
                    String writeMessage = new String(writeBuf);
                    break;
                case C.MESSAGE_READ:
                    byte[] readBuf = (byte[]) msg.obj;

                    break;
                case C.MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString(C.DEVICE_NAME);
                    // Shows a toast with the name read from the message bundle under
                    // C.DEVICE_NAME.
                    if (null != context) {
                        Toast.makeText(context, "Connected to "
                                + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case C.MESSAGE_TOAST:
                    if (null != context) {
                        Toast.makeText(context, msg.getData().getString(C.TOAST),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        /* Cargar las opciones de particulares de configuracion del entorno de la aplicacion*/

        mSettings = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        // The stored unit mode, or metric if none is stored. setUnitsVars then picks the suffix
        // from it.
        mUnits = mSettings.getInt("units",UNITS_METRIC);
        setUnitsVars();


        /* Asegurarse de que BLE está disponible en el sistema */
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }

        // Restaurar estados relacionados con el entorno propio de la aplicacion.
        // Esto no usa el almacen de las preferencias de usuario local, donde el guardado se da
        // al cambiar las opciones (configuracion del sistema - real
        if( savedInstanceState != null ){
            // A recreated activity takes the chord and unit mode from its saved state, not from
            // the preferences.
            mChord = savedInstanceState.getDouble("chord",0.0);
            mUnits = savedInstanceState.getInt("units",UNITS_METRIC);
        }

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.ble_not_available, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Asks the user to turn Bluetooth on. onActivityResult closes the activity if the user
        // declines.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

        // Lanza el servicio
        mCommService = new BLEService(this, mHandler);

        // The service must initialize before any scan or connect. On failure the activity is
        // finished.
        if (!mCommService.initialize()) {
            Toast.makeText(this, R.string.ble_manager_fail, Toast.LENGTH_LONG).show();
            finish();
        }

        // Inflates the layout and wires the controls. This must happen before any message reaches
        // mHandler, because the handler reads svConnSwitch.
        setLayoutPortrait();

        // Requests location permissions, which Android requires before it delivers BLE scan
        // results. The rationale toast appears only when the system reports that it should.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                Toast.makeText(this, "The permission to get BLE location data is required", Toast.LENGTH_SHORT).show();
            }
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }

 // Example: a screen 1920 px tall gives 192 px, and with two columns each TextView gets 96 px.
 getWindowManager().getDefaultDisplay().getMetrics(dMetrics = new DisplayMetrics());
        tvFontHeigh = dMetrics.heightPixels /10;
    }

    protected void onDestroy(){
        // Turning the switch off stops the scan and disconnects the devices. The switch's saved
        // state turns them on again in a recreated activity.
        if (svConnSwitch != null) svConnSwitch.setChecked(false);
        super.onDestroy();
    }

    /**
     * Only the chord and unit mode are saved. Connections and zero references are rebuilt after
     * recreation.
     */
    public void onSaveInstanceState(Bundle savedInstanceState){

        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putDouble("chord", mChord);
        savedInstanceState.putInt("units", mUnits);
    }

    public boolean onCreateOptionsMenu(Menu menu){

        getMenuInflater().inflate(R.menu.main,menu);
        return true;
    }

    /**
     * The options item opens a units dialog. The result of the superclass handler is returned for
     * every item.
     */
    public boolean onOptionsItemSelected(MenuItem item){

        switch (item.getItemId()){

            case R.id.menu_options:

                /* Generar la ventana de dialogo para fijar el tipo de unidades */

                LayoutInflater inflate = LayoutInflater.from(context);
                View optionsView = inflate.inflate(R.layout.options,null);

                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setView(optionsView);
                alertDialog.setTitle(getResources().getText(R.string.set_units).toString());

                final AlertDialog oDiag = alertDialog.create();
                RadioGroup rbg = (RadioGroup) optionsView.findViewById(R.id.rgUnits);
                // Pre-selects the radio button whose position equals the current unit code.
                rbg.check(rbg.getChildAt(mUnits).getId());


                /* boton checkbox para salida en unidades métricas */

                RadioButton rb0 = (RadioButton) rbg.getChildAt(UNITS_METRIC);
                RadioButton rb2 = (RadioButton) rbg.getChildAt(UNITS_IMPERIAL);
                RadioButton rb1 = (RadioButton) rbg.getChildAt(UNITS_METRIC_H);
                RadioButton rb3 = (RadioButton) rbg.getChildAt(UNITS_IMPERIAL_H);

                // Each unit button works the same way. It commits the choice to the preferences
                // synchronously, reads it back into mUnits, refreshes the suffix and redraws the
                // values in the new units. The same steps follow for the other three buttons.
                rb0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        if(isChecked){

                            mUnits = UNITS_METRIC;
                            SharedPreferences.Editor oEdit = mSettings.edit();
                            oEdit.putInt("units",mUnits);
                            oEdit.commit();

                            mUnits = mSettings.getInt("units",mUnits);

                            setUnitsVars();
                            updateFields();
                        }
                    }
                });

                rb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        if(isChecked){

                            mUnits = UNITS_METRIC_H;
                            SharedPreferences.Editor oEdit = mSettings.edit();
                            oEdit.putInt("units",mUnits);
                            oEdit.commit();
                            mUnits = mSettings.getInt("units",mUnits);
                            setUnitsVars();
                            updateFields();
                        }

                    }
                });

                rb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        if(isChecked){

                            mUnits = UNITS_IMPERIAL;
                            SharedPreferences.Editor oEdit = mSettings.edit();
                            oEdit.putInt("units",mUnits);
                            oEdit.commit();
                            mUnits = mSettings.getInt("units",mUnits);

                            setUnitsVars();
                            updateFields();
                        }
                    }
                });

                rb3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        if(isChecked){

                            mUnits = UNITS_IMPERIAL_H;
                            SharedPreferences.Editor oEdit = mSettings.edit();
                            oEdit.putInt("units",mUnits);
                            oEdit.commit();
                            mUnits = mSettings.getInt("units",mUnits);

                            setUnitsVars();
                            updateFields();
                        }
                    }
                });

                oDiag.setCanceledOnTouchOutside(false);
                alertDialog.show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the Bluetooth enable request is handled here. Any result other than RESULT_OK finishes
     * the activity.
     */
    public void onActivityResult(int requestCode,int resultCode,Intent data){

        switch (requestCode){

            case REQUEST_ENABLE_BT:
                if( resultCode != RESULT_OK ){
                    Toast.makeText(this,R.string.bt_not_enabled_leaving,Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads the portrait layout, then wires its controls. initFields needs the inflated views, so
     * the order matters.
     */
    private void setLayoutPortrait(){

        setContentView(R.layout.activity_main_portrait);
        initFields();
    }

    private void updateFields(){

        double t1,t2;
        double tt;
        double delta;
        double tz;

        LinearLayout travelLayout = findViewById(R.id.travelLayout);
        LinearLayout angleLayout = findViewById(R.id.angleLayout);

        // Column position for the next device. It advances only for devices whose reading has a
        // nonzero length.
        int nColIdx = 0;

        for( Integer nIndex : nConnectedDevices.keySet() ){

            int vX = mCommService.getAXvalue(nIndex) ;
            int vY = mCommService.getAYvalue(nIndex) ;
            int vZ = mCommService.getAZvalue(nIndex) ;

            tz = Math.sqrt(Math.pow(vX , 2) +  Math.pow(vY , 2) + Math.pow(vZ , 2));
            // A zero vector has no direction and would divide by zero below, so such a reading is
            // skipped.
            if( tz > 0 ) {

                /* Calculo del desvio angular respecto al eje Z real */

                t2 = Math.asin(vY / tz);
                // asin(vY/tz) is the vector's elevation out of the XZ plane, and tz·cos of it is
                // the length of its projection onto that plane, sqrt(vX²+vZ²). t1 is then the
                // in-plane angle from the Z axis, from -π/2 to π/2. Example: X=0, Y=0, Z=1000
                // gives a projection of 1000 and t1 = 0.
                t2 = (tz * Math.cos(t2));
                t1 = Math.asin(vX / t2);

                // When Z is negative, the angle is folded out to the full range of -π to π.
                // Example: X=500, Z=-866 gives asin(0.5) = π/6, which becomes 5π/6, or 150°.
                if( (vZ < 0 ) && (t1 > 0)) t1 = Math.PI - t1;
                // The negative side mirrors it: t1 = -π/6 with a negative Z becomes π/6 - π =
                // -5π/6.
                if( (vZ < 0 ) && (t1 < 0)) t1 = - t1 - Math.PI;

                // Reference angle from the readings stored when zeroing
                t2 = Math.asin(Math.max(-1, Math.min(1, valueXZ.get(nIndex) / t2)));
                // This is the same mirroring as for t1, driven by the Z stored at zeroing. The
                // asin above divides the stored X by the current projection length, so that ratio
                // is held within -1..1: a reading shorter than the one zeroed at 90 degrees would
                // give NaN.
                if ((valueZZ.get(nIndex) < 0) && (t2 > 0)) t2 = Math.PI - t2;
                if ((valueZZ.get(nIndex) < 0) && (t2 < 0)) t2 = - t2 - Math.PI;
                // tt is the tilt since zeroing, in radians.
                tt = t1 - t2;

                /* Calculo de la distancia a partir de las componentes x & z */

                double x1 = mChord * Math.sin(t1);
                double x2 = mChord * Math.sin(t2);
                double z1 = mChord * Math.cos(t1);
                double z2 = mChord * Math.cos(t2);

                // x1,z1 and x2,z2 are points on a circle of radius mChord at angles t1 and t2.
                // delta is their straight-line distance, 2·mChord·|sin(tt/2)|. Example: a chord of
                // 100 mm and tt = 60° give a travel of 100 mm.
                delta = Math.sqrt(Math.pow( x2 - x1, 2) + Math.pow( z2 - z1, 2));

                // radians to degrees
                tt =  tt * 57.296f;

                // Columns are addressed by position. The null check covers a position with no
                // column in the row.
                TextView tvTravel = (TextView) travelLayout.getChildAt(nColIdx);
                if(tvTravel != null) tvTravel.setText(toLengthUnits(delta));

                // The _H modes use formatAngleH and the others formatAngle. tt is already in
                // degrees, since 57.296 approximates 180/π, so π/6 shows as 30.0.
                String formatString;
                switch (mUnits) {
                    case UNITS_METRIC:
                        formatString = getResources().getText(R.string.formatAngle).toString();
                        break;
                    case UNITS_IMPERIAL:
                        formatString = getResources().getText(R.string.formatAngle).toString();
                        break;
                    case UNITS_IMPERIAL_H:
                        formatString = getResources().getText(R.string.formatAngleH).toString();
                        break;
                    case UNITS_METRIC_H:
                        formatString = getResources().getText(R.string.formatAngleH).toString();
                        break;
                    default:
                        formatString = getResources().getText(R.string.formatAngle).toString();
                        break;
                }
                // The default locale sets the decimal separator shown.
                formatString = String.format(Locale.getDefault(), formatString, tt);

                TextView tvAngleCol = (TextView) angleLayout.getChildAt(nColIdx);
                if(tvAngleCol != null) tvAngleCol.setText(formatString);

                nColIdx++;
            }
        }
        // The chord label is refreshed on every update, so a unit change shows there too.
        vgMain = findViewById(R.id.mainLayout);
        tvChord = (TextView) findViewById(R.id.tvChord);
        tvChord.setText(toLengthUnits(mChord));
        vgMain.invalidate();
    }

    private void initFields(){

        vgMain = findViewById(R.id.mainLayout);

        // Zero stores each connected device's current raw X and Z. updateFields turns them into
        // the reference angle that it subtracts.
        final Button bZero = (Button) findViewById(R.id.bZero);
        bZero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                for( Integer nIndex : nConnectedDevices.keySet() ){
                    valueXZ.put( nIndex , mCommService.getAXvalue(nIndex));
                    valueZZ.put( nIndex , mCommService.getAZvalue(nIndex));
                }
            }
        });

    tvChord = (TextView) findViewById(R.id.tvChord);
    tvChord.setText(toLengthUnits(mChord));

        tvStatus = (TextView) findViewById(R.id.tvStatus);
        tvStatus.setText(getResources().getText(R.string.disconnected).toString());


        // Turning the switch on gets the LE scanner and starts scanning off the UI thread. The
        // handler's later scan restarts and stops use that same scanner. Turning it off asks the
        // service to disconnect each device and stops the scan.
        svConnSwitch = (Switch) findViewById(R.id.svConnectSwitch);
        svConnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    mBtAdapter = BluetoothAdapter.getDefaultAdapter();
                    mBLEScanner =  mBtAdapter.getBluetoothLeScanner();
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            mBLEScanner.startScan(leScanCallback);
                        }
                    });

                } else {
                    // Entries leave nConnectedDevices only when mHandler later receives
                    // STATE_DISCONNECTED for them.
                    for( Integer nIndex : nConnectedDevices.keySet() ){
                    mCommService.disconnect(nIndex);
                    }
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            mBLEScanner.stopScan(leScanCallback);                                    }
                    });
                }

            }
        });

        /* Fijar la longitud de acordar mediante ventana de diálogo (click en etiqueta) */

        tvChord.setOnTouchListener(new View.OnTouchListener() {

            // Opens a chord dialog that fits the unit mode when the label is pressed. It returns
            // false, so the touch is not consumed.
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction()== MotionEvent.ACTION_DOWN){

                    switch (mUnits) {

                        case UNITS_IMPERIAL: {

                            LayoutInflater inflate = LayoutInflater.from(context);
                            View chordView = inflate.inflate(R.layout.chord_edit_imperial, null);

                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                            alertDialog.setView(chordView);
                            alertDialog.setTitle(getResources().getText(R.string.labelChord).toString());

                            // Spinner positions are used directly as values: position n is n
                            // inches, or n/32 of an inch. Example: positions 3 and 8 give (3 +
                            // 8/32) · 25.4 = 82.55 mm.
                            final Spinner spInches = (Spinner) chordView.findViewById(R.id.inch_int);
                            final Spinner spFracts = (Spinner) chordView.findViewById(R.id.inch_frac);

                            alertDialog.setPositiveButton(getResources().getText(R.string.ok).toString(), new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {

                                    try {

                                        // whole inches plus 1/32 fractions, kept in millimetres
                                        mChord = (spInches.getSelectedItemPosition()
                                                + spFracts.getSelectedItemPosition() / 32.0) * 25.4;
                                    } catch (NumberFormatException e) {

                                        mChord = 0.0;
                                    }
                                    // The label is rewritten here only in portrait. Elsewhere the
                                    // new chord shows at the next updateFields.
                                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

                                        tvChord = (TextView) findViewById(R.id.tvChord);
                                        tvChord.setText(toLengthUnits(mChord));
                                    }
                                }
                            });

                            alertDialog.setNegativeButton(getResources().getText(R.string.cancel).toString(), new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                            // Created after the buttons are set, so the dialog that appears has
                            // them and its settings.
                            final AlertDialog oDiag = alertDialog.create();
                            // The dialog cannot be dismissed by tapping outside it, so only OK or
                            // Cancel closes it.
                            oDiag.setCanceledOnTouchOutside(false);
                            oDiag.show();
                            break;
                        }
                        // Every mode except UNITS_IMPERIAL enters the chord as a plain millimetre
                        // number.
                        case UNITS_IMPERIAL_H:
                        case UNITS_METRIC:
                        case UNITS_METRIC_H:

                            LayoutInflater inflate = LayoutInflater.from(context);
                            View chordView = inflate.inflate(R.layout.chord_edit_metric, null);

                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                            alertDialog.setView(chordView);
                            alertDialog.setTitle(getResources().getText(R.string.labelChord).toString());

                            final EditText etChord = (EditText) chordView.findViewById(R.id.vChord);

                            // Prefilled with two decimals in the US locale, so the separator is
                            // '.', which parseDouble accepts. Example: 82.55 stays "82.55". Text
                            // that cannot be parsed sets the chord to 0.
                            etChord.setText(String.format(Locale.US, "%.2f", mChord));
                            etChord.setSelectAllOnFocus(true);
                            alertDialog.setPositiveButton(getResources().getText(R.string.ok).toString(), new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {

                                    try {

                                        mChord = Double.parseDouble(etChord.getText().toString());
                                    } catch (NumberFormatException e) {

                                        mChord = 0.0;
                                    }
                                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

                                        tvChord = (TextView) findViewById(R.id.tvChord);
                                        tvChord.setText(toLengthUnits(mChord));
                                    }
                                }
                            });

                            alertDialog.setNegativeButton(getResources().getText(R.string.cancel).toString(), new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                            final AlertDialog oDiag = alertDialog.create();
                            oDiag.setCanceledOnTouchOutside(false);
                            // Asks for the soft keyboard as soon as the dialog appears.
                            oDiag.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                            oDiag.show();
                            break;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        vgMain.invalidate();
    }


    /**
     * Matches devices only by the exact advertised name "WhiteBoxAT" and skips devices without a
     * name. Each match passes its address to the service's connect.
     */
    private ScanCallback leScanCallback = new ScanCallback() {
        public void onScanResult(int callbackType, ScanResult result) {
            if ( (result.getDevice().getName() != null) && result.getDevice().getName().equals("WhiteBoxAT")) {
                Log.i(MainActivity.TAG, String.format("Device %s discovered", result.getDevice().getAddress()));
                mDeviceAddress = result.getDevice().getAddress();
                mConnectedDeviceName = "ATWizard";
                mCommService.connect(mDeviceAddress);
            }
        }
    };

    /**
     * Maps a connection state to its status string. Any other code leaves the status text empty.
     */
    private void updateStatus( int nConnStatus){

        String sStatus;

        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){

            vgMain = findViewById(R.id.mainLayout);
        }
        else {

            vgMain = findViewById(R.id.mainLayout);
        }

        tvStatus = (TextView) findViewById(R.id.tvStatus);
        sStatus = "";

        switch (nConnStatus){

            case BLEService.STATE_DISCONNECTED:
                sStatus = getResources().getText(R.string.disconnected).toString();
                break;
            case BLEService.STATE_CONNECTING:
                sStatus = getResources().getText(R.string.connecting).toString();
                break;

            case BLEService.STATE_CONNECTED:
                sStatus = getResources().getText(R.string.connected).toString();
                break;
            default:
                break;
        }
        tvStatus.setText(sStatus);
        vgMain.invalidate();
    }

    /**
     * Only UNITS_IMPERIAL gets " in". Every other code, including both _H modes, falls to the "
     * mm" default.
     */
    private void setUnitsVars(){

        switch (mUnits) {
            case UNITS_METRIC:
            default:
                slUnits = " mm";
                break;
            case UNITS_IMPERIAL:
                slUnits = " in";
                break;
        }
    }
    /**
     * fLength arrives already in display units, since toLengthUnits converts first. Imperial shows
     * whole inches plus the nearest 32nd; the other modes use format resources.
     */
    private Spanned toUnits(double fLength, String sUnit){

        String sTravelVal;
        Spanned oResult;

        // Index n holds n/32 reduced to lowest terms. Index 0 is empty, so whole values show no
        // fraction.
        final String[] vFracts = { "","1/32","1/16","3/32","1/8","5/32","3/16","7/32","1/4","9/32",
                "5/16","11/32","3/8","13/32","7/16","15/32","1/2","17/32",
                "9/16","19/32","5/8","21/32","11/16","23/32","3/4","25/32",
                "13/16","27/32","7/8","29/32","15/16","31/32"};

        switch (mUnits){
            case UNITS_IMPERIAL:

                // Whole inches after rounding to the nearest 32nd, so 2.99 in shows as 3 in. A
                // negative value is shown as its size after a minus sign.
                int nInches = (int) (Math.round(Math.abs(fLength) * 32) / 32);
                // fDecimals can be slightly negative after rounding up. Example: 2.99 gives
                // nInches 3 and fDecimals -0.01, and round(-0.32) = 0, so the fraction is empty.
                double fDecimals = Math.abs(fLength) - nInches;

                // % 32 keeps the index within the 32 entries of vFracts. Example: 2.4 in gives 2
                // and round(12.8) = 13, shown as 2 13/32 in.
                int nFracts = (int) (Math.round(fDecimals*32) % 32);
                // The minus sign depends on the rounded value, so -0.01 rounds to 0 and shows no
                // sign. The <small> tag renders the fraction smaller through Html.fromHtml.
                sTravelVal = String.format("%s <small>%s</small> %s",                                String.format("%s%d", Math.round(fLength * 32) < 0 ? "-" : "", nInches),
                        vFracts[nFracts],sUnit);
                oResult = Html.fromHtml(sTravelVal);
                break;

            // toLengthUnits passes the millimetre value through unchanged for this mode, and it
            // shares the format resource of UNITS_METRIC_H.
            case UNITS_IMPERIAL_H:
                sTravelVal = getResources().getText(R.string.formatTravelMetricH).toString();
                oResult = Html.fromHtml(String.format(Locale.getDefault(),sTravelVal,fLength));
                break;
            case UNITS_METRIC:

                sTravelVal = getResources().getText(R.string.formatTravelMetric).toString();
                oResult = Html.fromHtml(String.format(Locale.getDefault(),sTravelVal,fLength));
                break;

            case UNITS_METRIC_H:
                sTravelVal = getResources().getText(R.string.formatTravelMetricH).toString();
                oResult = Html.fromHtml(String.format(Locale.getDefault(),sTravelVal,fLength));
                break;

            // Reached only by a unit code outside 0 to 3.
            default:
                oResult = Html.fromHtml("no conversion");
                break;
        }
        return oResult;
    }

    /**
     * Converts millimetres to the display unit, then formats the result. Only UNITS_IMPERIAL
     * divides by 25.4. Example: 82.55 mm becomes 3.25 in and shows as 3 and 1/4 in, since 3.25·32
     * = 104 gives 3 whole inches and a remainder of 8/32.
     */
    private Spanned toLengthUnits( double fLength ){

        double fUnitsLength=0;

        switch (mUnits){
            case UNITS_IMPERIAL:
                fUnitsLength = fLength / 25.4;
                break;
            case UNITS_METRIC:
            default:
                fUnitsLength = fLength;
                break;
        }
        return toUnits(fUnitsLength, slUnits);
    }

    /**
     * Adds one TextView to each row, each with a weight of 1 so the columns split the width
     * equally. Both views take the device index as their id.
     */
    private void addColumnToView( int nNewIndex ){

        LinearLayout travelLayout = (LinearLayout) findViewById(R.id.travelLayout);
        LinearLayout.LayoutParams lp;
        TextView tvTravel;

        tvTravel  = new TextView(getApplicationContext());
        tvTravel.setId( nNewIndex);
        lp =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        travelLayout.addView(tvTravel,lp);
        tvTravel.setTextColor(getResources().getColor(R.color.travelTextColor));
        tvTravel.setGravity(Gravity.CENTER);

        travelLayout = (LinearLayout) findViewById(R.id.angleLayout);
        tvTravel  = new TextView(getApplicationContext());
        tvTravel.setId( nNewIndex);
        lp =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        travelLayout.addView(tvTravel,lp);
        tvTravel.setTextColor(getResources().getColor(R.color.angleTextColor));
        tvTravel.setGravity(Gravity.CENTER);

        Log.i(MainActivity.TAG,"TextView created");
    }

    /**
     * Removes the last child of each row. nIndex is not used to pick the view, and an empty row is
     * left as it is.
     */
    private void removeColumnToView( int nIndex ){

        LinearLayout travelLayout = (LinearLayout) findViewById(R.id.travelLayout);

        int nChildren = travelLayout.getChildCount();
        if( nChildren > 0 ) travelLayout.removeViewAt(nChildren - 1 );

        travelLayout = (LinearLayout) findViewById(R.id.angleLayout);
        nChildren = travelLayout.getChildCount();
        if( nChildren > 0 ) travelLayout.removeViewAt(nChildren - 1 );
        Log.i(MainActivity.TAG,"TextView deleted");
    }

    /**
     * Divides the font budget by the column count using integer division. Example: 192 px across 2
     * columns gives 96 px each. With no columns the loops do not run, so no division by zero
     * happens.
     */
    private void setColumnFontSize(){

        LinearLayout travelLayout = (LinearLayout) findViewById(R.id.travelLayout);
        TextView tvTravel;

        int nChildren = travelLayout.getChildCount();
        for(int nIdx = 0 ; nIdx < nChildren ; nIdx++) {
            tvTravel = (TextView) travelLayout.getChildAt(nIdx);
            tvTravel.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvFontHeigh / nChildren);
        }
        travelLayout = (LinearLayout) findViewById(R.id.angleLayout);

        nChildren = travelLayout.getChildCount();
        for(int nIdx = 0 ; nIdx < nChildren ; nIdx++) {
            tvTravel = (TextView) travelLayout.getChildAt(nIdx);
            tvTravel.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvFontHeigh / nChildren);
        }
        Log.i(MainActivity.TAG,"TextView font size set");
    }
}
