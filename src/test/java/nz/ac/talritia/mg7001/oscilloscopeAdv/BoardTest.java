package nz.ac.talritia.mg7001.oscilloscopeAdv;

import static nz.ac.talritia.mg7001.oscilloscopeAdv.BoardHelper.board;
import static nz.ac.talritia.mg7001.oscilloscopeAdv.BoardHelper.startWithSineWave;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import measuringboard.ShadowMeasuringBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMeasuringBoard.class)
public class BoardTest {

    @Test
    public void sineWaveReachesTheValuesLineAndTheSettingsReachTheBoard() throws Exception {
        // At 5 V/div, 200 * 5 * 8 / 256 = 31.25 Vpp; with AC coupling the mid-scale average is
        // 0 V; over 10 divisions of 5 s, 100 / (25 * 5 * 10) = 0.08 Hz.
        MainActivity activity = startWithSineWave();
        assertEquals("   31Vpp, DC:    0V, Frequency:  80mHz", activity.mPeakToPeak.getText().toString());

        // The fresh settings (scope off, 5 s/div, 5 V/div, AC coupling) go at onResume and again at
        // onConnected, in the order sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        int[][] settings = {{MainActivity.COMMAND_STOP_ADC, 0}, {MainActivity.COMMAND_TIME_DIV, 0},
                {MainActivity.COMMAND_VOLT_DIV, 0}, {MainActivity.COMMAND_COUPLING_AC, 0},
                {MainActivity.COMMAND_STOP_ADC, 0}, {MainActivity.COMMAND_TIME_DIV, 0},
                {MainActivity.COMMAND_VOLT_DIV, 0}, {MainActivity.COMMAND_COUPLING_AC, 0}};
        // This reads exactly 24 bytes, eight 3-byte commands; anything sent later stays queued for
        // the next read.
        assertArrayEquals(settings, board().readCommands(8));
    }
}
