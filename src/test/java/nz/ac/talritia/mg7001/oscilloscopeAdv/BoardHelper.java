package nz.ac.talritia.mg7001.oscilloscopeAdv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import measuringboard.ShadowMeasuringBoard;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/**
 * What the tests and the start share: the stand-in board, a sine wave, broadcasts to the app and
 * waiting on threads.
 */
public final class BoardHelper {

    private BoardHelper() {
    }

    public static ShadowMeasuringBoard board() {
        // Needs @Config(shadows = ShadowMeasuringBoard.class) on the test class; without that
        // shadow, the extracted object is not a ShadowMeasuringBoard and the cast fails.
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));
    }

    /** count samples of a sine wave around middle, with the given amplitude and period. */
    public static int[] sine(int count, int period, int middle, int amplitude) {
        int[] samples = new int[count];
        for (int i = 0; i < count; i++) {
            // Period 25, middle 128 and amplitude 100 give 28 to 228 after rounding, which fits 8
            // bits. Sample i + 25 repeats sample i.
            samples[i] = middle + (int) Math.round(amplitude * Math.sin(2 * Math.PI * i / period));
        }
        return samples;
    }

    /**
     * Plugs the board in, allowed, starts MainActivity and sends it 100 8-bit samples of a sine
     * wave, 4 periods of 25 samples, 200 counts from peak to peak around mid-scale; returns once
     * the values line shows them.
     */
    public static MainActivity startWithSineWave() throws Exception {
        board().plugIn(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        board().sendFixedBlocks(sine(100, 25, 128, 100));
        waitFor(() -> activity.mPeakToPeak.getText().toString().contains("Vpp"));
        return activity;
    }

    /** Sends a broadcast to the app, as the system does for USB and power events, and handles it. */
    public static void broadcast(String action) {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits the broadcast to this app's receivers.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        // Idling runs the receiver before this returns, so callers can assert right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, for at most five seconds. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        // This stops quietly at the deadline, so callers assert the condition again afterwards.
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            // Work that the read thread posts runs only when the main looper is idled here.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
