package nz.ac.talritia.mg7001.oscilloscopeAdv;

import static nz.ac.talritia.mg7001.oscilloscopeAdv.BoardHelper.startWithSineWave;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Toast;

import java.io.FileOutputStream;

import measuringboard.ShadowMeasuringBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: MainActivity under Robolectric, the phone's stand-in, with the stand-in board plugged
 * in and allowed. A sine wave goes through the app's read thread to the screen; the values line
 * and the toasts are printed and the screen is written to target/screen.png. Run it with
 * {@code mvn -B test -Dtest=ScopeStart}; its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMeasuringBoard.class, qualifiers = "w640dp-h360dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScopeStart {

    @Test
    public void run() throws Exception {
        MainActivity activity = startWithSineWave();
        System.out.println("Values line: " + activity.mPeakToPeak.getText());
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // The shadow's text is read through its private field named text; getTextOfLatestToast
            // would give only the last toast.
            System.out.println("Toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
        }

        // The decor view holds the toolbar, the plot, the values line and the buttons, so the
        // picture shows the whole screen.
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory; FileOutputStream fails if target does not
        // exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
    }
}
