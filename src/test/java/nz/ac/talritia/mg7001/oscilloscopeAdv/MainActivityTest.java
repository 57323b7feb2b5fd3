package nz.ac.talritia.mg7001.oscilloscopeAdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsShowingTheScopeWithTheSavedSettings() {
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .edit().putBoolean("osc_on", true).putBoolean("dc_coupling", true)
                .putInt("t_div", 11).putInt("v_div", 2).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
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
}
