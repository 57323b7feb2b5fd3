/*
 * Drives a USB oscilloscope accessory through AndroidOpenAccessory. It sends settings as 3-byte
 * commands and parses the byte packets coming back into samples, measurements and text.
 * onProcessData splits each buffer into commands, fills the static sample arrays and posts
 * Messages to mHandler, so all UI updates run on the main looper. Run state, coupling and the time
 * and volt division indexes are restored in onCreate from the saved bundle or from preferences.
 * They are saved in onSaveInstanceState and onDestroy, and resent to the accessory on resume and
 * on connect.
 */
package nz.ac.talritia.mg7001.oscilloscopeAdv;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.icu.text.DecimalFormat;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import net.li.yao.android.aoa.AndroidOpenAccessory;

public class MainActivity extends AppCompatActivity implements AndroidOpenAccessory.OnRespondListener{

    private static final String TAG = "Yao";

    /**
     * Bundle keys shared by onProcessData, which fills the bundles, and mHandler, which reads them
     * back.
     */
    public static final String PEAK_KEY = "P2P";
    public static final String RESOL_KEY = "Resol";
    public static final String DATA_KEY = "Data";
    public static final String TOTAL_KEY = "TotalPoints";
    /**
     * The screen is this many divisions high, so a full ADC range maps to VOLTAGE_DIVISIONS times
     * 8 volts.
     */
    static final int VOLTAGE_DIVISIONS_TOTAL = 8;
    /**
     * Upper limit on rising edges recorded per measurement; further edges are ignored.
     */
    static final int WAVEFORM_PERIODS_MAX = 10;
    /**
     * Capacity of both sample arrays; onProcessData rejects any block whose indexes would pass it.
     */
    static final int WAVEFORM_TOTAL_POINTS_MAX = 2048;

    /**
     * Seconds per division, indexed by mTimePerDivSelected. The dialog's chosen position indexes
     * both this table and R.array.timePerDiv, so the two must list entries in the same order.
     */
    static final double[] TIME_DIVISIONS = {5, 2, 1, 0.5, 0.2, 0.1, 0.05, 0.02, 0.01, 5e-3, 2e-3, 1e-3, 0.5e-3, 0.2e-3, 0.1e-3, 50e-6, 20e-6, 10e-6};

    /**
     * Volts per division, indexed by mVoltPerDivSelected, in the same order as R.array.voltPerDiv.
     */
    static final double[] VOLTAGE_DIVISIONS = {5, 2, 1, 0.5, 0.2, 0.1, 0.05, 0.02, 0.01, 5e-3, 2e-3, 1e-3};
    /**
     * Samples assembled block by block at index d*p+i by onProcessData; getValuesString reads the
     * first p*blocks entries once the last block arrives.
     */
    static int[] mDataBlockFinal = new int[WAVEFORM_TOTAL_POINTS_MAX];
    /**
     * Samples copied in by the COMMAND_ADC_BLOCK handler and shifted by captureADC.
     */
    static int[] mAdcArray = new int[WAVEFORM_TOTAL_POINTS_MAX];
    static int mAdcNumberOfBits = 8;
    static int mDataReadyToDraw = 0;
    static int mTotalPointsToDraw = 0;
    static int mTimePerDivSelected = 0;
    /**
     * First byte of every command, both in packets sent by sendCommand and in packets parsed by
     * onProcessData.
     */
    public static final byte
            COMMAND_UNKNOWN = -1,
            COMMAND_TIME_DIV = 1,
            COMMAND_START_ADC = 2,
            COMMAND_STOP_ADC = 3,
            COMMAND_ADC_DATA = 4,
            COMMAND_ADC_BLOCK = 5,
            COMMAND_VOLT_DIV = 6,
            COMMAND_COUPLING_AC = 7,
            COMMAND_COUPLING_DC = 8,
            COMMAND_PEAK2PEAK = 9,
            COMMAND_STRING = 12;

    private AndroidOpenAccessory mAoa;
    /**
     * Together with mOscilloscopeOn this forms the four states cycled by fab1 and mapped by
     * getIndexAcDcOff.
     */
    boolean mDcCouplingOn = true;
    private boolean mOscilloscopeOn = false;
    TextView mPeakToPeak;
    private int mVoltPerDivSelected = 0;
    View mScreen;
    Plot mStartPlot;

    FloatingActionMenu materialDesignFAM ;
    FloatingActionButton fab1 ;
    FloatingActionButton  fab2 ;
    FloatingActionButton  fab3 ;
    FloatingActionButton  fab4 ;

    private boolean mNotificationEnabled;

    /**
     * Bound to the main looper, so the Toasts, text changes and drawing below run on the UI thread
     * whichever thread posts the Message.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()){
        @Override
            public void handleMessage(Message msg){
                Bundle b;
                switch (msg.what){
                    // arg1 is the byte count and arg2 the first byte of the undecoded data, as set
                    // by handleStringMessage.
                    case COMMAND_UNKNOWN:
                        b = msg.getData();
                        Toast.makeText(getApplicationContext(), "unknown cmd:"
                                + msg.arg2 + ", (" + msg.arg1 + " bytes):\n" + b.getString("Text"), Toast.LENGTH_SHORT).show();
                        break;

                    case COMMAND_STRING:
                        b = msg.getData();
                        Toast.makeText(getApplicationContext(), "Messages from Accessory:\n" + b.getString("Text"), Toast.LENGTH_LONG).show();
                        break;

                    case COMMAND_ADC_DATA: // datapoint
                        captureADC(msg.arg1);
                        break;

                    case COMMAND_PEAK2PEAK: // peak to peak
                        b = msg.getData();
                        mPeakToPeak.setText(b.getString(PEAK_KEY));
                        break;

                    // arg1 and arg2 are p*d and p*(d+1), the index range this block covers in
                    // mAdcArray.
                    case COMMAND_ADC_BLOCK: // block of samples, drawn from arg1 to arg2

                        b = msg.getData();
                        mAdcNumberOfBits = b.getByte(RESOL_KEY);
                        mTotalPointsToDraw = b.getInt(TOTAL_KEY);
                        int[] dblock = b.getIntArray(DATA_KEY);

                        // The ready count and the totals are taken from the message even when the
                        // copy below is skipped.
                        mDataReadyToDraw = msg.arg2;

                        // The copy is made only if the range fits both mAdcArray and the received
                        // block; otherwise the old samples stay.
                        if(dblock != null && msg.arg1 >= 0 && msg.arg2 >= msg.arg1
                                && msg.arg2 <= mAdcArray.length
                                && msg.arg2 - msg.arg1 <= dblock.length)
                            System.arraycopy(dblock, 0, mAdcArray, msg.arg1, msg.arg2-msg.arg1);

                        // Redraws even when the copy was skipped.
                        mStartPlot.startDrawing(msg.arg1, msg.arg2);

                        break;

                }
            }
    };

    // Register the permissions callback, which handles the user's response to the
// system permissions dialog. Save the return value.
    private final ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
        @Override
        public void onActivityResult(Boolean isGranted) {
            // The permission result replaces the flag from areNotificationsEnabled and is passed
            // on to the accessory.
            mNotificationEnabled = isGranted;
            mAoa.enableNotification(mNotificationEnabled);
        }
    });

    private void printException(Exception e){
        Log.i(TAG, e.toString());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        // The accessory object must exist before areNotificationsEnabled, because a later
        // permission result calls mAoa.enableNotification.
        mAoa = new AndroidOpenAccessory(this);
        mNotificationEnabled = areNotificationsEnabled();
        mAoa.onCreate(this, mNotificationEnabled);

        // A fresh start reads preferences (defaults: stopped, first index, AC coupling); a
        // recreation reads the bundle written by onSaveInstanceState.
        if(savedInstanceState == null){
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            mOscilloscopeOn = preferences.getBoolean("osc_on",false);
            mTimePerDivSelected = preferences.getInt("t_div",0);
            mVoltPerDivSelected = preferences.getInt("v_div",0);
            mDcCouplingOn = preferences.getBoolean("dc_coupling",false);

        }else{
            mOscilloscopeOn = savedInstanceState.getBoolean("osc_on");
            mTimePerDivSelected = savedInstanceState.getInt("t_div");
            mVoltPerDivSelected = savedInstanceState.getInt("v_div");
            mDcCouplingOn = savedInstanceState.getBoolean("dc_coupling");
        }

        mPeakToPeak = findViewById(R.id.peakToPeak);
        mPeakToPeak.setTypeface(Typeface.MONOSPACE);

        // The plot is added inside the container, and mScreen is that container, so fab4 captures
        // the waveform together with its layout.
        mStartPlot = new Plot(MainActivity.this);
        LinearLayout layout = findViewById(R.id.container);
        layout.addView(mStartPlot);
        mScreen = layout;

        materialDesignFAM = findViewById(R.id.fam);
        fab1 = findViewById(R.id.fab1);
        fab2 = findViewById(R.id.fab2);
        fab3 = findViewById(R.id.fab3);
        fab4 = findViewById(R.id.fab4);

        Resources res = getResources();
        final String[] onOff = res.getStringArray(R.array.on_off);
        // R.array.on_off must hold at least four labels, in the order of the indexes returned by
        // getIndexAcDcOff.
        fab1.setLabelText(onOff[getIndexAcDcOff()]);
        fab1.setOnClickListener(view -> {
            // Cycles 3 (off) to 0 (on, AC), then 1 (off, DC), then 2 (on, DC), then back to 3;
            // index 4 wraps to 0.
            int nextIndex = getIndexAcDcOff()+1;
            setIndexAcDcOff(nextIndex >= 4 ? 0 : nextIndex);

            // set to display
            fab1.setLabelText(onOff[getIndexAcDcOff()]);

            // send command to peripheral
            if (mDcCouplingOn)
                sendCommand(COMMAND_COUPLING_DC, 0);
            else
                sendCommand(COMMAND_COUPLING_AC, 0);

            if (mOscilloscopeOn) {
                mPeakToPeak.setText(res.getString(R.string.detecting));
                sendCommand(COMMAND_START_ADC, 0);
            } else {
                // Only a pending "detecting" text is replaced, so a last measurement stays visible
                // after stopping.
                if (mPeakToPeak.getText().equals(res.getString(R.string.detecting)))
                    mPeakToPeak.setText(res.getString(R.string.no_sig));
                sendCommand(COMMAND_STOP_ADC, 0);
            }

        });

        final String[] timePerDiv = res.getStringArray(R.array.timePerDiv);
        fab2.setLabelText(timePerDiv[mTimePerDivSelected]);
        fab2.setOnClickListener(view -> {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.select_t_div).setSingleChoiceItems(R.array.timePerDiv, mTimePerDivSelected, (dialog, which) -> {

                fab2.setLabelText(timePerDiv[which]);

                // While stopped, the held trace is rescaled instead of being re-acquired. From 1
                // ms/div (index 11) to 2 ms/div (index 10) the ratio is 2, so 100 points become
                // 200; the *= truncates the result to an int.
                if (mOscilloscopeOn)
                    mPeakToPeak.setText(res.getString(R.string.detecting));
                else {
                    double ratio = TIME_DIVISIONS[which] / TIME_DIVISIONS[mTimePerDivSelected];
                    mTotalPointsToDraw *= ratio;
                    mStartPlot.startDrawing();
                }

                // Must follow the ratio above, which needs the old index.
                mTimePerDivSelected = which;
                // The accessory receives the table index, not the time value.
                sendCommand(COMMAND_TIME_DIV, which);
                dialog.dismiss();
            });
            builder.create().show();
        });

        final String[] voltPerDiv = res.getStringArray(R.array.voltPerDiv);
        fab3.setLabelText(voltPerDiv[mVoltPerDivSelected]);
        fab3.setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.select_v_div).setSingleChoiceItems(R.array.voltPerDiv, mVoltPerDivSelected, (dialog, which) -> {

                fab3.setLabelText(voltPerDiv[which]);
                mVoltPerDivSelected = which;
                sendCommand(COMMAND_VOLT_DIV, which);
                dialog.dismiss();
            });
            builder.create().show();
        });

        fab4.setOnClickListener(view -> {
            // The drawing cache is enabled before it is read, so getDrawingCache returns the
            // container's current bitmap.
            mScreen.setDrawingCacheEnabled(true);
            saveImage(mScreen.getDrawingCache());
        });

        // Back ends the task instead of only popping this activity.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finishAndRemoveTask();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle bundle){
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("osc_on", mOscilloscopeOn);
        bundle.putInt("t_div", mTimePerDivSelected);
        bundle.putInt("v_div", mVoltPerDivSelected);
        bundle.putBoolean("dc_coupling", mDcCouplingOn);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("osc_on",mOscilloscopeOn);
        editor.putInt("t_div", mTimePerDivSelected);
        editor.putInt("v_div", mVoltPerDivSelected);
        editor.putBoolean("dc_coupling", mDcCouplingOn);
        editor.apply();
        mAoa.onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();
        sendCurrentSettings();
    }

    /**
     * Maps the two flags to the label index used by fab1; setIndexAcDcOff is its inverse.
     */
    private int getIndexAcDcOff(){
        if (mOscilloscopeOn && mDcCouplingOn)
            return 2; // on, DC coupling
        else if (!mOscilloscopeOn && mDcCouplingOn)
            return 1; // off, DC coupling kept
        else if (mOscilloscopeOn)
            return 0; // on, AC coupling
        else
            return 3; // off
    }

    /**
     * Any index other than 0, 1 or 2 means stopped with AC coupling.
     */
    private void setIndexAcDcOff(int index){
        switch (index){
            case 0: // on, AC coupling
                mOscilloscopeOn = true;
                mDcCouplingOn = false;
                break;

            case 1: // off, DC coupling kept
                mOscilloscopeOn = false;
                mDcCouplingOn = true;
                break;

            case 2: // on, DC coupling
                mOscilloscopeOn = true;
                mDcCouplingOn = true;
                break;

            default:
                mOscilloscopeOn = false;
                mDcCouplingOn = false;
                break;
        }
    }


    /**
     * Builds the peak-to-peak, DC and frequency text from the first `count` entries of
     * mDataBlockFinal. `resolution` is the ADC bit count. The screen is 8 divisions high, so one
     * full-scale span equals VOLTAGE_DIVISIONS * 8 volts.
     */
    private String getValuesString(int count, int resolution) {
        // Tracks the extremes and their positions in one pass, and counts rising edges across a
        // midline fixed once the swing is known.
        double dcValue = 0;
        int value;
        int maxIndex = 0;
        int minIndex = 0;
        int maxValue = mDataBlockFinal[0];
        int minValue = mDataBlockFinal[0];
        int midValue = mDataBlockFinal[0];
        int lastValue;
        double period;
        double frequency = 0;
        double peakToPeakValue = 0;
        int initialized = 0;
        int m = 0;
        int[] risingEdge = new int[WAVEFORM_PERIODS_MAX];
        double sum = mDataBlockFinal[0];
        double average, span;

        for (int i = 1; i < count; i++) {

            lastValue = mDataBlockFinal[i-1];
            value = mDataBlockFinal[i];

            if (value > maxValue) {
                maxIndex = i;
                maxValue = value;

            }

            if (value < minValue){
                minIndex = i;
                minValue = value;

            }

            if (initialized == 0){
                // The midline is fixed only after the swing exceeds 4 ADC counts, so noise on a
                // flat signal yields no edges.
                if (maxValue - minValue > 4){// peak-to-peak is big enough
                    initialized = 1;
                    midValue = (maxValue + minValue)/2;
                }
            }else{ // find rising edges
                // An edge counts where the previous sample is at or below the midline and the
                // current one is above it.
                if (lastValue <= midValue) {
                    if (value > midValue){ // rising edge found
                        if (m < WAVEFORM_PERIODS_MAX) risingEdge[m++] = i;
                    }
                }
            }

            sum = sum + value;
        }

        span = maxValue - minValue;
        // Example: 8 bits, span 128 and 1 V/div give 128 * 1 * 8 / 256 = 4 Vpp.
        peakToPeakValue = span * VOLTAGE_DIVISIONS[mVoltPerDivSelected] * VOLTAGE_DIVISIONS_TOTAL /(1<<resolution);

        average = sum/count;

        // With AC coupling the samples are centred on half scale, so that code is removed from the
        // mean.
        if (!mDcCouplingOn) {
            // e.g 8 bits, 1<<7 = 128
            average -= 1 << (resolution - 1);
        }
        // A mean within 2 counts of zero is shown as 0 V.
        if (Math.abs(average) < 2)
            average = 0;

        dcValue = average * VOLTAGE_DIVISIONS[mVoltPerDivSelected] * VOLTAGE_DIVISIONS_TOTAL /(1<<resolution);

        // The period is the mean spacing between recorded edges: edges at 10, 35 and 60 give 50 /
        // 2 = 25 samples.
        if (m > 1) {
            double total = 0;
            for (int j = 1; j < m; j++)
                total += risingEdge[j] - risingEdge[j - 1];

            period = total / (m - 1);
        }else
            period = Math.abs(maxIndex - minIndex) * 2;

        if (period != 0) {
            // All `count` samples span 10 time divisions. For example, 250 samples, a period of 25
            // samples and 1 ms/div give 250 / (25 * 0.001 * 10) = 1000 Hz.
            frequency = count / (period * TIME_DIVISIONS[mTimePerDivSelected] * 10.0);
        }

        return getPaddingDigitString(peakToPeakValue) + "Vpp, DC:" +
               getPaddingDigitString(dcValue) +"V, Frequency:" +
               getPaddingDigitString(frequency)+"Hz";

    }

    /**
     * Picks a scale suffix by magnitude and left-pads to 5 characters. For example 0.0045 becomes
     * "4.5m" and then " 4.5m", 2500 becomes "2.5k", and values below 0.00009 become "0" padded to
     * 5. Strings longer than 5 get no padding.
     */
    private String getPaddingDigitString(double data) {
        String formatString;
        if (Math.abs(data) < 0.00009)
            formatString = "   0";
        else if (Math.abs(data) < 0.010)
            formatString = new DecimalFormat("#.0m").format(data*1000);
        else if (Math.abs(data) < 1)
            formatString = new DecimalFormat("###m").format(data*1000);
        else if (Math.abs(data) < 10)
            formatString = new DecimalFormat("##.0").format(data);
        else if (Math.abs(data) < 1000)
            formatString = new DecimalFormat("####").format(data);
        else if (Math.abs(data) < 10000)
            formatString = new DecimalFormat("#.0k").format(data/1000);
        else if (Math.abs(data) < 1000000)
            formatString = new DecimalFormat("###k").format(data/1000);
        else
            formatString = new DecimalFormat("###M").format(data/1000000);

        // left-pad to a width of 5 characters
        int stringLength = formatString.length();
        String finalString = "";
        for (int i = 0; i < 5-stringLength; i++) {
            finalString = finalString + " ";
        }

        return finalString + formatString;
    }

    /**
     * Keeps a rolling window of the newest 2048 single samples: the oldest drops off the front and
     * the new one is appended at the end.
     */
    public static void captureADC(int data){
        System.arraycopy(mAdcArray, 1, mAdcArray, 0, mAdcArray.length - 1);
        mAdcArray[mAdcArray.length - 1] = data;
    }

    /**
     * Only 3 bytes are sent: the command, then the value low byte first. For example
     * COMMAND_TIME_DIV with index 11 sends 1, 11, 0.
     */
    private void sendCommand(byte command, int value) {
        byte[] msg = new byte[8];
        msg[0] = command;
        msg[1] = (byte)value;
        msg[2] = (byte)(value >> 8);
        mAoa.sendData(msg,3);
    }

    /**
     * Sends run state, time division, volt division and coupling, in that order.
     */
    private void sendCurrentSettings(){
        if (mOscilloscopeOn)
            sendCommand(COMMAND_START_ADC, 0);
        else
            sendCommand(COMMAND_STOP_ADC, 0);
        sendCommand(COMMAND_TIME_DIV, mTimePerDivSelected);
        sendCommand(COMMAND_VOLT_DIV, mVoltPerDivSelected);
        if (mDcCouplingOn)
            sendCommand(COMMAND_COUPLING_DC, 0);
        else
            sendCommand(COMMAND_COUPLING_AC, 0);
    }

    /**
     * Writes the bitmap as the first unused CaptureN.png, counting up from 1, in an Oscilloscope
     * folder on external storage. It returns silently if the folder cannot be created, and shows a
     * Toast on success or failure.
     */
    protected void saveImage(Bitmap bmp){
        File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Oscilloscope/");
        if(!directory.exists() && !directory.mkdirs()) return;

        String filename = "Capture1.png";
        File file = new File(directory, filename);
        int n = 1;
        while (file.exists()){
            n++;
            filename = "Capture" + n + ".png";
            file = new File(directory, filename);
        }
        try{
            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            Toast.makeText(this, R.string.captured, Toast.LENGTH_SHORT).show();
        } catch(Exception e){
            e.printStackTrace();
            Toast.makeText(this, R.string.capture_failed, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onProcessData(byte[] buffer, int msg_len){
        int pos = 0;
        int len;
        int bytesTotal;

        while (pos < msg_len-1){

            len = msg_len - pos;
            switch (buffer[pos]){
                case COMMAND_STRING:
                    // String packet layout: command, total length including these 2 header bytes,
                    // then text. It needs more than 3 bytes available and a length between 2 and
                    // what remains.
                    if (len <= 3) {
                        pos += len;
                        break;
                    }

                    bytesTotal = buffer[pos+1] & 0xFF;
                    if (bytesTotal < 2 || bytesTotal > len) {
                        pos += len;
                        break;
                    }
                    handleStringMessage(COMMAND_STRING, buffer, pos+2, bytesTotal-2);
                    pos += bytesTotal;

                    break;

                case COMMAND_ADC_DATA:
                    if (len >= 3) {
                        // Little-endian 16-bit sample; the high byte is not masked, so it keeps
                        // its sign. For example 0x34, 0x12 gives 4660.
                        int data = (buffer[pos+1] & 0xFF) | (buffer[pos+2] << 8);
                        Message dataMsg = Message.obtain(mHandler, COMMAND_ADC_DATA, data, 0);
                        mHandler.sendMessage(dataMsg);
                    }
                    // Advances 3 even when fewer bytes remain, which ends the loop.
                    pos += 3;

                    break;

                case COMMAND_ADC_BLOCK:
                    // Both block layouts need 8 bytes before the header is read.
                    if (len < 8) {
                        pos = msg_len;
                        break;
                    }

                    int p, d, resol, blocks;
                    byte channel = buffer[pos+1];
                    int payloadBytes, offset;
                    // Channel 0 to 3 selects the fixed layout: a 2-byte header and 25 samples of 2
                    // bytes (52 bytes), with the channel used as block index. Any other value
                    // selects an 8-byte header giving p, resolution, block count and block index,
                    // the last two as 16-bit little-endian values.
                    if (channel>=0 && channel <=3) {
                        // fixed-size block: 25 samples, 8 bits, 4 blocks in total
                        payloadBytes = 52;
                        p = 25;
                        d = channel;
                        resol = 8;
                        blocks = 4;
                        offset = 2;
                    }else{
                        p = buffer[pos+2];
                        resol = buffer[pos+3];
                        blocks = (buffer[pos+4] & 0xFF) | (buffer[pos+5] << 8);
                        d = (buffer[pos+6] & 0xFF) | (buffer[pos+7] << 8);
                        payloadBytes = p*2+8;
                        offset = 8;
                    }

                    // These limits keep d*p+i and the handler's p*(d+1) range inside both
                    // 2048-entry arrays.
                    if (p < 0 || d < 0 || blocks < 0
                            || p * (d + 1) > mDataBlockFinal.length
                            || p * (d + 1) > mAdcArray.length
                            || p * blocks > mDataBlockFinal.length) {
                        pos = msg_len;
                        break;
                    }

                    // A block cut short by the buffer end is discarded along with the remaining
                    // bytes.
                    if (len < payloadBytes ) {
                        pos += len;
                        break;
                    }

                    // At least 25 entries, so the bundle always carries a full fixed-layout block
                    // size.
                    int[] samples = new int[Math.max(p, 25)];

                    for (int i = 0; i < p; i++){
                        int x = i * 2 + pos + offset;
                        int sample = (buffer[x] & 0xFF) | (buffer[x+1] << 8);
                        samples[i] = sample;
                        // Example: p=25 and d=2 fill indexes 50 to 74.
                        mDataBlockFinal[d*p + i] = sample;
                    }

                    Bundle waveData = new Bundle();

                    waveData.putIntArray(DATA_KEY, samples);
                    waveData.putByte(RESOL_KEY, (byte) resol);
                    waveData.putInt(TOTAL_KEY, p * blocks);

                    // arg1 and arg2 give the handler the index range this block covers.
                    Message msg = Message.obtain(mHandler, COMMAND_ADC_BLOCK, p*d, p*(d+1));
                    msg.setData(waveData);
                    mHandler.sendMessage(msg);

                    // The measurement is computed on the calling thread over all p*blocks samples,
                    // and only the result string is posted.
                    if (d >= blocks-1) { // final data block received
                        Bundle valuesData = new Bundle();
                        valuesData.putString(PEAK_KEY, getValuesString(p * blocks, resol));
                        msg = Message.obtain(mHandler, COMMAND_PEAK2PEAK, len, 0);
                        msg.setData(valuesData);
                        mHandler.sendMessage(msg);
                    }

                    pos += payloadBytes;

                    break;

                default:
                    // An unrecognised command shows the whole rest of the buffer as text and stops
                    // parsing.
                    handleStringMessage(COMMAND_UNKNOWN, buffer, pos, len);
                    pos += len;
                    break;
            }
        }// while
    }

    @Override
    public void onConnected() {
        sendCurrentSettings();
    }

    /**
     * Decodes the bytes as US-ASCII into "Text"; if decoding throws, the Message is still sent
     * without text. arg1 carries the length and arg2 the first byte.
     */
    private void handleStringMessage(int messageType, byte[] src, int offset, int length){
        Bundle bundle = new Bundle();
        try {
            bundle.putString("Text", new String(src, offset, length, StandardCharsets.US_ASCII));
        }catch (Exception e){
            e.printStackTrace();
        }
        Message msg = Message.obtain(mHandler, messageType, length, src[offset]);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it starts a request,
     * first behind an explanation dialog if the system asks for one, and returns false; the answer
     * then arrives through requestPermissionLauncher.
     */
    private boolean areNotificationsEnabled() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED){
            return true;

        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.permission_title)
                        .setMessage(R.string.permission_explanation)
                        .setNegativeButton(R.string.no_thanks,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                })
                        .setPositiveButton(R.string.yes_please,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                                    }
                                });
                builder.create().show();

            } else {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
        return false;
    }

}
