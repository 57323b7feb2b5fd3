package nz.ac.talritia.mg7001.oscilloscopeAdv;

import static nz.ac.talritia.mg7001.oscilloscopeAdv.BoardHelper.board;
import static nz.ac.talritia.mg7001.oscilloscopeAdv.BoardHelper.sine;
import static nz.ac.talritia.mg7001.oscilloscopeAdv.BoardHelper.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;

import measuringboard.ShadowMeasuringBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMeasuringBoard.class)
public class BoardTest {

    @Test
    public void sineWaveReachesTheValuesLineAndTheSettingsReachTheBoard() throws Exception {
        ShadowMeasuringBoard board = board();
        board.plugIn(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // 8 bits, 200 counts from peak to peak, 4 periods of 25 samples: at 5 V/div that is
        // 200 * 5 * 8 / 256 = 31.25 Vpp; with AC coupling the mid-scale average is 0 V; over
        // 10 divisions of 5 s, 100 / (25 * 5 * 10) = 0.08 Hz.
        board.sendFixedBlocks(sine(100, 25, 128, 100));
        waitFor(() -> activity.mPeakToPeak.getText().toString().contains("Vpp"));
        assertEquals("   31Vpp, DC:    0V, Frequency:  80mHz", activity.mPeakToPeak.getText().toString());

        // The fresh settings (scope off, 5 s/div, 5 V/div, AC coupling) go at onResume and again at
        // onConnected; each command is on its own thread, so their order is not fixed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        int[][] commands = board.readCommands(8);
        Arrays.sort(commands, Comparator.comparingInt(command -> command[0]));
        int[][] settings = {{MainActivity.COMMAND_TIME_DIV, 0}, {MainActivity.COMMAND_TIME_DIV, 0},
                {MainActivity.COMMAND_STOP_ADC, 0}, {MainActivity.COMMAND_STOP_ADC, 0},
                {MainActivity.COMMAND_VOLT_DIV, 0}, {MainActivity.COMMAND_VOLT_DIV, 0},
                {MainActivity.COMMAND_COUPLING_AC, 0}, {MainActivity.COMMAND_COUPLING_AC, 0}};
        assertArrayEquals(settings, commands);
    }
}
