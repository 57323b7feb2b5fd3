package net.li.yao.android.aoa;

import static nz.ac.talritia.mg7001.oscilloscopeAdv.BoardHelper.board;
import static nz.ac.talritia.mg7001.oscilloscopeAdv.BoardHelper.broadcast;
import static nz.ac.talritia.mg7001.oscilloscopeAdv.BoardHelper.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import measuringboard.ShadowMeasuringBoard;
import nz.ac.talritia.mg7001.oscilloscopeAdv.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMeasuringBoard.class)
public class AccessoryTest {

    private static final String OPENED = "Accessory is opened.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowMeasuringBoard board = board();
    private final ShadowNotificationManager notifications =
            shadowOf(app.getSystemService(NotificationManager.class));

    private ActivityController<MainActivity> start() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void opensAtStartWithToastAndNotification() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        board.plugIn(true);
        start();

        assertTrue(board.isOpen());
        assertEquals(OPENED, ShadowToast.getTextOfLatestToast());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("Accessory Opened", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void deniedPermissionShowsTheDeniedText() throws Exception {
        board.plugIn(false);
        start();
        assertFalse(board.isOpen());

        assertTrue(board.answerPermissionRequest(false));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(board.isOpen());
        assertEquals("Permission denied for accessory.", ShadowToast.getTextOfLatestToast());
        // Notifications were not allowed, so only the toast tells.
        assertEquals(0, notifications.size());
    }

    @Test
    public void grantedPermissionOpensTheAccessory() throws Exception {
        board.plugIn(false);
        start();

        assertTrue(board.answerPermissionRequest(true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(board.isOpen());
        assertEquals(OPENED, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detachClosesAndAttachOrPowerConnectedOpensAgain() {
        board.plugIn(true);
        start();

        for (String reopen : new String[] {UsbManager.ACTION_USB_ACCESSORY_ATTACHED, Intent.ACTION_POWER_CONNECTED}) {
            board.setAttachedUsbAccessory(null);
            broadcast(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
            assertFalse(board.isOpen());
            assertEquals("Accessory is closed.\nYou may re-connect the Accessory to open it.",
                    ShadowToast.getTextOfLatestToast());

            board.plugIn(true);
            broadcast(reopen);
            assertTrue(board.isOpen());
            assertEquals(OPENED, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void sentDataReachesTheBoard() throws Exception {
        board.plugIn(true);
        AndroidOpenAccessory aoa = new AndroidOpenAccessory(app);
        aoa.onCreate((AndroidOpenAccessory.OnRespondListener) null, false);

        // A volts-per-division command as text, and one as the first 3 of 8 bytes, sent while a
        // write holds the accessory: they still arrive in the order sent.
        synchronized (aoa) {
            aoa.sendData("\u0006\u0002\u0000");
            aoa.sendData(new byte[] {MainActivity.COMMAND_TIME_DIV, 17, 0, 9, 9, 9, 9, 9}, 3);
            Thread.sleep(100);
        }
        assertArrayEquals(new int[][] {{MainActivity.COMMAND_VOLT_DIV, 2}, {MainActivity.COMMAND_TIME_DIV, 17}},
                board.readCommands(3));
    }

    @Test
    public void writingWithNoAccessoryIsLogged() throws Exception {
        // No board: the settings that the app sends at onResume have nowhere to go.
        start();
        waitFor(() -> ShadowLog.getLogsForTag("AOA").stream()
                .filter(log -> log.msg.contains("NullPointerException")).count() == 4);
        assertEquals(4, ShadowLog.getLogsForTag("AOA").stream()
                .filter(log -> log.msg.contains("NullPointerException")).count());
    }

    @Test
    public void uiThreadListenerGetsDataAndConnectedOnTheMainThread() throws Exception {
        board.plugIn(true);
        Thread main = Thread.currentThread();
        List<String> calls = new ArrayList<>();
        new AndroidOpenAccessory(app).onCreate(new AndroidOpenAccessory.OnRespondOnUiThreadListener() {
            @Override
            public void onProcessData(byte[] data, int len) {
                assertSame(main, Thread.currentThread());
                calls.add(new String(data, 2, len - 2, StandardCharsets.US_ASCII));
            }

            @Override
            public void onConnected() {
                assertSame(main, Thread.currentThread());
                calls.add("connected");
            }
        }, false);

        // The second text is read while the first still waits for the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        board.sendText("hello");
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        board.sendText("world");
        Thread.sleep(200);
        waitFor(() -> calls.size() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(Arrays.asList("hello", "world", "connected"), calls);
    }

    @Test
    public void onDestroyUnregistersClosesAndCancels() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        board.plugIn(true);
        ActivityController<MainActivity> controller = start();
        assertEquals(1, notifications.size());

        controller.pause().stop().destroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(AndroidOpenAccessory.ACTION_USB_PERMISSION)));
        assertFalse(board.isOpen());
        assertEquals(0, notifications.size());
    }
}
