/*
 * Robolectric tests of MainActivity: its start from saved preferences, how onProcessData parses
 * transfers, the four floating buttons and the commands they send to the board, saving captures,
 * the notification permission, back handling and the generated view bindings. Tests that need the
 * board plug in the shadow board first and take commands off it with readCommands, which consumes
 * 3-byte commands in the order sent, so a test must drain whatever the start sent before it checks
 * its own. The sample buffer and counters are static fields of MainActivity, so tests set or clear
 * them before asserting on them.
 */
package nz.ac.talritia.mg7001.oscilloscopeAdv;

import static nz.ac.talritia.mg7001.oscilloscopeAdv.BoardHelper.board;
import static nz.ac.talritia.mg7001.oscilloscopeAdv.BoardHelper.broadcast;
import static nz.ac.talritia.mg7001.oscilloscopeAdv.BoardHelper.sine;
import static nz.ac.talritia.mg7001.oscilloscopeAdv.BoardHelper.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.github.clans.fab.FloatingActionButton;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import measuringboard.ShadowMeasuringBoard;
import nz.ac.talritia.mg7001.oscilloscopeAdv.databinding.ActivityMainBinding;
import nz.ac.talritia.mg7001.oscilloscopeAdv.databinding.ContentMainBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMeasuringBoard.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow holds one static connection, so this reaches the same board that the activity's
     * UsbManager opens.
     */
    private final ShadowMeasuringBoard board = board();

    private MainActivity start() {
        // setup() drives the activity through create, start and resume, so the settings sent at
        // onResume have already gone out.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Starts with the board plugged in, past the settings sent at onResume and onConnected. */
    private MainActivity startWithBoard() throws Exception {
        board.plugIn(true);
        MainActivity activity = start();
        // Runs the main looper for 50 ms so the settings sent at onConnected go out too;
        // readCommands(8) then drains the four sent at onResume and the four sent at onConnected,
        // leaving only the test's own commands for later reads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        board.readCommands(8);
        return activity;
    }

    private static void process(MainActivity activity, byte[] transfer) {
        // Calls onProcessData on the test thread, bypassing the read thread; idle() then runs what
        // it posted to the main looper, such as toasts and the values line.
        activity.onProcessData(transfer, transfer.length);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A fixed-layout block: command, block index, then 25 samples of the same value. */
    private static byte[] fixedBlock(int index, int value) {
        // 52 bytes are 2 header bytes plus 25 little-endian 16-bit samples; only the low byte at
        // each even offset is set, so each sample is the low 8 bits of value and its high byte
        // stays 0.
        byte[] block = new byte[52];
        block[0] = MainActivity.COMMAND_ADC_BLOCK;
        block[1] = (byte) index;
        for (int i = 2; i < 52; i += 2) {
            block[i] = (byte) value;
        }
        return block;
    }

    private static void choose(FloatingActionButton fab, int which) {
        fab.performClick();
        // The click opens a list dialog; performItemClick picks the entry at position which, as a
        // user tap would.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(MainActivity activity) {
        return activity.mPeakToPeak.getText().toString();
    }

    @Test
    public void startsShowingTheScopeWithTheSavedSettings() {
        // commit() writes synchronously, so start() reads these values; osc_on with dc_coupling
        // maps to on_off entry 2, the on-with-DC state in the fab1 test's order.
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putBoolean("osc_on", true).putBoolean("dc_coupling", true)
                .putInt("t_div", 11).putInt("v_div", 2).commit();
        MainActivity activity = start();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Setting the title through the support action bar and reading it off the toolbar shows
        // that the toolbar is installed as the action bar.
        activity.getSupportActionBar().setTitle("Scope");
        assertEquals("Scope", toolbar.getTitle());
        LinearLayout container = activity.findViewById(R.id.container);
        assertSame(activity.mStartPlot, container.getChildAt(0));
        assertTrue(activity.mPeakToPeak.isShown());
        Resources res = activity.getResources();
        assertEquals(res.getStringArray(R.array.on_off)[2], activity.fab1.getLabelText());
        assertEquals(res.getStringArray(R.array.timePerDiv)[11], activity.fab2.getLabelText());
        assertEquals(res.getStringArray(R.array.voltPerDiv)[2], activity.fab3.getLabelText());
    }

    @Test
    public void headerBlocksFillThePlotAndTheValuesLineWithDcCoupling() throws Exception {
        // DC coupling keeps the mid-scale level in the DC figure; with AC coupling it reads 0 V.
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putBoolean("dc_coupling", true).putInt("t_div", 11).putInt("v_div", 2).commit();
        board.plugIn(true);
        MainActivity activity = start();

        // 10 bits, 4 blocks of 50 samples, 4 periods, 798 counts from peak to peak around 512:
        // 798 * 1 V * 8 / 1024 = 6.23 Vpp; DC 512 * 8 / 1024 = 4 V; 200 / (50 * 1 ms * 10) = 400 Hz.
        int[] wave = sine(200, 50, 512, 400);
        // Four 50-sample blocks behind 8-byte headers declaring 10-bit resolution, sent through
        // the socket to the app's read thread.
        board.sendHeaderBlocks(wave, 10, 50);
        // The samples arrive on another thread, so the looper is run until the values line fills
        // in, for at most five seconds.
        waitFor(() -> text(activity).contains("Vpp"));
        assertEquals("  6.2Vpp, DC:  4.0V, Frequency:  400Hz", text(activity));
        assertArrayEquals(wave, Arrays.copyOf(MainActivity.mAdcArray, 200));
        assertEquals(200, MainActivity.mTotalPointsToDraw);
        assertEquals(10, MainActivity.mAdcNumberOfBits);
    }

    @Test
    public void blocksGiveValuesAtTheLastOneAndBadBlocksDropTheRest() {
        MainActivity activity = start();
        // The buffer is static and can hold samples from an earlier test, so it is cleared before
        // checking which slots a block writes.
        Arrays.fill(MainActivity.mAdcArray, 0);

        // Block 0 of the fixed layout fills slots 0 to 24 only; the total is set to 100, four
        // blocks of 25, even though only one block has arrived.
        process(activity, fixedBlock(0, 200));
        assertEquals(200, MainActivity.mAdcArray[24]);
        assertEquals(0, MainActivity.mAdcArray[25]);
        assertEquals(100, MainActivity.mTotalPointsToDraw);
        // The values line stays at no signal until block 3, the last of the four, arrives.
        assertEquals(activity.getString(R.string.no_sig), text(activity));
        process(activity, fixedBlock(3, 100));
        assertTrue(text(activity).contains("Vpp"));

        // A header whose block 20 of 100 samples would end past the 2048-entry buffers: the text
        // frame behind it in the same transfer is dropped too.
        ShadowToast.reset();
        // Channel byte 4 selects the header layout: 100 samples per block, 8 bits, 21 blocks,
        // block index 20 as little-endian pairs; block 20 would start at 20 * 100 = 2000 and end
        // at 2100, past 2048.
        byte[] overrun = {MainActivity.COMMAND_ADC_BLOCK, 4, 100, 8, 21, 0, 20, 0};
        byte[] hi = {MainActivity.COMMAND_STRING, 4, 'h', 'i'};
        // copyOf pads to 12 bytes and the 4-byte text frame goes at offset 8, straight after the
        // header.
        byte[] transfer = Arrays.copyOf(overrun, 12);
        System.arraycopy(hi, 0, transfer, 8, 4);
        process(activity, transfer);
        assertNull(ShadowToast.getLatestToast());
        // A block cut short by the end of the transfer is not kept.
        process(activity, Arrays.copyOf(fixedBlock(1, 50), 30));
        assertEquals(0, MainActivity.mAdcArray[25]);
    }

    @Test
    public void textUnknownCommandAndSingleSample() {
        MainActivity activity = start();

        // The length byte 7 counts the command and length bytes too: 2 + 5 letters.
        process(activity, new byte[] {MainActivity.COMMAND_STRING, 7, 'H', 'e', 'l', 'l', 'o'});
        assertEquals("Messages from Accessory:\nHello", ShadowToast.getTextOfLatestToast());
        // An unknown command byte is reported with its code and the transfer length, then the
        // whole transfer as text, command byte included.
        process(activity, new byte[] {42, 'x'});
        assertEquals("unknown cmd:42, (2 bytes):\n*x", ShadowToast.getTextOfLatestToast());

        MainActivity.mAdcArray[2047] = 7;
        // A single sample is a 16-bit little-endian value, here 0x34 then 0x12 making 0x1234; the
        // buffer shifts left by one so it lands in slot 2047 and the old 7 moves to 2046.
        process(activity, new byte[] {MainActivity.COMMAND_ADC_DATA, 0x34, 0x12});
        assertEquals(7, MainActivity.mAdcArray[2046]);
        assertEquals(0x1234, MainActivity.mAdcArray[2047]);
    }

    @Test
    public void fab1StepsThroughTheFourStates() throws Exception {
        MainActivity activity = startWithBoard();
        String[] onOff = activity.getResources().getStringArray(R.array.on_off);
        String[] texts = {activity.getString(R.string.detecting), activity.getString(R.string.no_sig)};

        // From off with AC (3) to on with AC (0), off with DC (1), on with DC (2), and back:
        // label, text and the two commands, in the order sent.
        int[][] steps = {{0, 0, MainActivity.COMMAND_START_ADC, MainActivity.COMMAND_COUPLING_AC},
                {1, 1, MainActivity.COMMAND_STOP_ADC, MainActivity.COMMAND_COUPLING_DC},
                {2, 0, MainActivity.COMMAND_START_ADC, MainActivity.COMMAND_COUPLING_DC},
                {3, 1, MainActivity.COMMAND_STOP_ADC, MainActivity.COMMAND_COUPLING_AC}};
        // Each click sends the coupling command first, then start or stop, so each readCommands(2)
        // sees them in that order with value 0.
        for (int[] step : steps) {
            activity.fab1.performClick();
            assertEquals(onOff[step[0]], activity.fab1.getLabelText());
            assertEquals(texts[step[1]], text(activity));
            assertArrayEquals(new int[][] {{step[3], 0}, {step[2], 0}}, board.readCommands(2));
        }
    }

    @Test
    public void fab2SetsTheTimeBaseAndRescalesWhenStopped() throws Exception {
        MainActivity activity = startWithBoard();
        String[] timePerDiv = activity.getResources().getStringArray(R.array.timePerDiv);
        MainActivity.mTotalPointsToDraw = 100;
        // Clearing the flag means wasInvalidated below reports only the redraw caused by the
        // rescale.
        shadowOf(activity.mStartPlot).clearWasInvalidated();

        // Stopped, from 5 s to 2 s: the same points take 0.4 of the screen's count.
        choose(activity.fab2, 1);
        assertEquals(timePerDiv[1], activity.fab2.getLabelText());
        assertArrayEquals(new int[][] {{MainActivity.COMMAND_TIME_DIV, 1}}, board.readCommands(1));
        assertEquals(40, MainActivity.mTotalPointsToDraw);
        assertTrue(shadowOf(activity.mStartPlot).wasInvalidated());

        // Running: the values line waits for new data and the points stay.
        activity.fab1.performClick();
        // Turning the scope on sends two commands, drained so the next read sees only the time
        // command.
        board.readCommands(2);
        // While running nothing is rescaled: the count stays 40 and the values line falls back to
        // detecting until new data comes.
        choose(activity.fab2, 17);
        assertEquals(timePerDiv[17], activity.fab2.getLabelText());
        assertArrayEquals(new int[][] {{MainActivity.COMMAND_TIME_DIV, 17}}, board.readCommands(1));
        assertEquals(40, MainActivity.mTotalPointsToDraw);
        assertEquals(activity.getString(R.string.detecting), text(activity));
    }

    @Test
    public void fab3SetsVoltsPerDivision() throws Exception {
        MainActivity activity = startWithBoard();

        choose(activity.fab3, 11);
        assertEquals(activity.getResources().getStringArray(R.array.voltPerDiv)[11],
                activity.fab3.getLabelText());
        // The chosen list position goes to the board as the command's 16-bit value.
        assertArrayEquals(new int[][] {{MainActivity.COMMAND_VOLT_DIV, 11}}, board.readCommands(1));
    }

    @Test
    public void fab4SavesNumberedCapturesOrSaysItFailed() throws Exception {
        MainActivity activity = start();
        File directory = new File(Environment.getExternalStorageDirectory(), "Oscilloscope");

        // Each click writes the next numbered capture, so two clicks give Capture1 and Capture2.
        activity.fab4.performClick();
        activity.fab4.performClick();
        assertTrue(new File(directory, "Capture1.png").length() > 0);
        assertTrue(new File(directory, "Capture2.png").length() > 0);
        assertEquals(activity.getString(R.string.captured), ShadowToast.getTextOfLatestToast());

        // A file where the folder should be: nothing can be written under it.
        new File(directory, "Capture1.png").delete();
        new File(directory, "Capture2.png").delete();
        // A plain file in place of the folder makes the next capture fail; && checks both the
        // delete and the create succeeded.
        assertTrue(directory.delete() && directory.createNewFile());
        activity.fab4.performClick();
        assertEquals(activity.getString(R.string.capture_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsSurviveRecreationAndAFreshStart() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // One click from off with AC turns the scope on with AC, on_off entry 0.
        activity.fab1.performClick();
        choose(activity.fab2, 5);
        choose(activity.fab3, 4);
        Resources res = activity.getResources();
        String[] labels = {res.getStringArray(R.array.on_off)[0],
                res.getStringArray(R.array.timePerDiv)[5], res.getStringArray(R.array.voltPerDiv)[4]};

        // recreate() rebuilds the activity; the labels must come back from the saved state or
        // preferences.
        controller.recreate();
        MainActivity recreated = controller.get();
        assertArrayEquals(labels, new String[] {recreated.fab1.getLabelText(),
                recreated.fab2.getLabelText(), recreated.fab3.getLabelText()});

        // After a full destroy a new activity has only the saved preferences to go on.
        controller.pause().stop().destroy();
        MainActivity fresh = start();
        assertArrayEquals(labels, new String[] {fresh.fab1.getLabelText(),
                fresh.fab2.getLabelText(), fresh.fab3.getLabelText()});
    }

    @Test
    public void notificationPermissionResultSwitchesTheAccessoryNotifications() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        board.plugIn(true);
        MainActivity activity = start();
        // Without the permission granted, opening the accessory posts no notification, and the
        // activity asks for POST_NOTIFICATIONS.
        assertEquals(0, shadowOf(notifications).size());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // An event for the open accessory tells its status again.
        broadcast(Intent.ACTION_POWER_CONNECTED);
        assertEquals(1, shadowOf(notifications).size());

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // Cancelling the earlier notification means the count reflects only what the second
        // broadcast posts after the denial.
        notifications.cancelAll();
        broadcast(Intent.ACTION_POWER_CONNECTED);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void rationaleDialogAsksBeforeTheRequest() {
        // With a rationale due, the activity shows a dialog first and requests nothing until its
        // positive button is pressed.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.POST_NOTIFICATIONS, true);
        MainActivity activity = start();
        assertNull(shadowOf(activity).getLastRequestedPermission());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void backFinishesTheActivity() {
        MainActivity activity = start();
        // A back callback is registered, and dispatching back finishes the activity.
        assertTrue(activity.getOnBackPressedDispatcher().hasEnabledCallbacks());

        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bindingsInflateTheirLayoutsAndNameAMissingView() {
        MainActivity activity = start();
        ActivityMainBinding main = ActivityMainBinding.inflate(activity.getLayoutInflater());
        assertSame(main.fab4, main.getRoot().findViewById(R.id.fab4));
        assertSame(main.fam, main.fab1.getParent());
        assertSame(main.toolbar, main.getRoot().findViewById(R.id.toolbar));
        ContentMainBinding content = ContentMainBinding.inflate(activity.getLayoutInflater());
        assertSame(content.Text, content.peakToPeak.getParent());
        assertSame(content.container, content.getRoot().findViewById(R.id.container));

        ViewGroup root = content.getRoot();
        root.removeView(content.container);
        // Removing a required view makes bind throw a NullPointerException naming the missing
        // resource id.
        Exception missing = assertThrows(NullPointerException.class, () -> ContentMainBinding.bind(root));
        assertEquals("Missing required view with ID: nz.ac.talritia.mg7001.oscilloscopeAdv:id/container",
                missing.getMessage());
    }
}
