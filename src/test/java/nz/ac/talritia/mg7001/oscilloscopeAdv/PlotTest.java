package nz.ac.talritia.mg7001.oscilloscopeAdv;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlotTest {

    @Test
    public void drawsTheFrameGridAxesAndTrace() {
        // 100 samples of 100 at 8 bits: 480 * 100 >> 8 = 187 px above the bottom edge.
        Arrays.fill(MainActivity.mAdcArray, 0, 100, 100);
        MainActivity.mAdcNumberOfBits = 8;
        MainActivity.mTotalPointsToDraw = 100;
        MainActivity.mDataReadyToDraw = 0;
        Plot plot = new Plot(RuntimeEnvironment.getApplication());
        // Without a parent, layout alone gives the view its 1000 by 500 size.
        plot.layout(0, 0, 1000, 500);
        Bitmap bitmap = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888);
        plot.draw(new Canvas(bitmap));

        // A 1000 by 500 view: the frame spans x 10..990 and y 10..490, a grid cell is 98 by 60.
        assertEquals(0xFF80FFFF, bitmap.getPixel(10, 100));
        assertEquals(0xFF80FFFF, bitmap.getPixel(600, 490));
        // The 1 px grid lines fall between two pixel rows, so each shows at half strength.
        assertEquals(0x727272, bitmap.getPixel(108, 100) & 0xFFFFFF);
        assertEquals(0x727272, bitmap.getPixel(600, 130) & 0xFFFFFF);
        // The axes cross the middle of the frame: x 10 + 490 = 500 and y 10 + 240 = 250.
        assertEquals(0xFFFFFFFF, bitmap.getPixel(500, 100));
        assertEquals(0xFFFFFFFF, bitmap.getPixel(600, 250));
        assertEquals(0xFFFFFF00, bitmap.getPixel(300, 490 - 187));
        // Away from the grid, axes and trace the view paints nothing, so the pixel stays 0.
        assertEquals(0, bitmap.getPixel(300, 200));
    }

    @Test
    public void redrawOfUpdatedSamplesCoversWhereTheyAreDrawn() {
        MainActivity.mTotalPointsToDraw = 100;
        Rect redrawn = new Rect();
        Plot plot = new Plot(RuntimeEnvironment.getApplication()) {
            @Override
            public void invalidate(int l, int t, int r, int b) {
                // Records the requested region instead of redrawing.
                redrawn.set(l, t, r, b);
            }
        };
        plot.layout(0, 0, 1000, 500);

        // 980 / 99 px a sample from x 10: samples 50 to 60 lie at 505 to 604, and the line to
        // sample 61 ends at 614.
        plot.startDrawing(50, 60);
        // The region reaches past the points and the frame: 500 is 5 px left of 505, 621 is 7 px
        // right of 614, and 6 to 494 is 4 px beyond 10 to 490.
        assertEquals(new Rect(500, 6, 621, 494), redrawn);
    }
}
