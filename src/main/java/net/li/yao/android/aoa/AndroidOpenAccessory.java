/*
 * Keeps one USB accessory connection open for the app and exchanges raw bytes with it. The
 * constructor registers a receiver for permission results, attach, detach and power-connected
 * broadcasts. onCreate picks a listener and tries to open the first attached accessory, asking for
 * permission when needed so the receiver can finish the open later. Opening starts a reader thread
 * that hands each chunk to an OnRespondListener on that thread, or through a main-looper Handler
 * to an OnRespondOnUiThreadListener. Writes run on one executor thread; open, close, enumeration
 * and the write share this object's lock, and onDestroy tears all of it down.
 */
package net.li.yao.android.aoa;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AndroidOpenAccessory {

    private static final String TAG = "AOA";
    /**
     * Used both as the action of the permission PendingIntent and as a filter action, so the
     * system's permission answer comes back to mUsbReceiver.
     */
    public static final String ACTION_USB_PERMISSION = "net.li.yao.android.aoa.action.USB_PERMISSION";
    private static final String MESSAGE_KEY = "message-key";
    private static final String CHANNEL_NAME = "AOA Status";
    private static final String CHANNEL_DESCRIPTION = "To show the status of connection";
    private static final String TITLE_AOA_OPENED = "Accessory Opened";
    private static final String TEXT_AOA_OPENED = "Accessory is opened.";
    private static final String TITLE_AOA_CLOSED = "Accessory Closed";
    private static final String TEXT_AOA_CLOSED = "Accessory is closed.\nYou may re-connect the Accessory to open it.";
    private static final String TITLE_OPEN_FAILED = "Accessory Failed to Open";
    private static final String TEXT_OPEN_FAILED = "Fail to open Accessory.\nTry to close the app and then re-connect the Accessory.";
    private static final String TITLE_DENIED = "Permission Denied";
    private static final String TEXT_DENIED = "Permission denied for accessory.";
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "my-channel-id";
    /**
     * Handler message codes: DATA carries a chunk for the UI-thread listener, EMPTY signals that
     * an open has just succeeded.
     */
    private static final int MESSAGE_ID_DATA = 1;
    private static final int MESSAGE_ID_EMPTY = 2;

    private final Context context;
    private final UsbManager mUsbManager;
    private final PendingIntent mPermissionIntent;

    /**
     * Bound to the main looper, so both onConnected and the UI-thread onProcessData run on the
     * main thread.
     */
    private final Handler mHandler;

    /**
     * The accessory, its descriptor and both streams are set together by openAccessory and cleared
     * together by closeAccessory, under this object's lock.
     */
    private ParcelFileDescriptor mFileDescriptor;
    private UsbAccessory mAccessory;

    private FileOutputStream mOutputStream;
    private FileInputStream mInputStream;

    private ReadThread mReadThread;
    // At most one writing thread, which takes the writes in turn and ends when idle, so nothing
    // has to stop it and a write that comes after onDestroy is still only logged.
    private final ExecutorService mWriteExecutor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>());

    /**
     * Read on every notifyStatus and cancelNotification, so changing it affects only later
     * notifications.
     */
    private boolean mNotificationEnabled;

    /**
     * Each onCreate overload sets one of these and clears the other, so at most one listener is
     * active.
     */
    private OnRespondListener mListener;
    private OnRespondOnUiThreadListener mOnUiThreadListener;

    /**
     * Pulls bytes from the accessory until it is closed, forwarding each non-empty read to
     * whichever listener onCreate chose.
     */
    private class ReadThread extends Thread {
        @Override
        public void run() {
            int ret;
            // One 16 KiB buffer is reused for every read, so a chunk passed directly to
            // OnRespondListener is only valid until that callback returns.
            byte[] buffer = new byte[16384];

            while (true) {
                // The loop ends when the streams are cleared or the thread is interrupted by
                // closeAccessory; reads block, so interruption is usually seen only after a read
                // returns. The stream is read once, as closeAccessory may clear it meanwhile.
                FileInputStream inputStream = mInputStream;
                if (inputStream == null || Thread.interrupted()) {
                    break;
                }
                try {
                    ret = inputStream.read(buffer);
                } catch (IOException e) {
                    printException(e);
                    break;
                }

                // check buffer if io was interrupted/disconnected
                if (Thread.interrupted() || ret < 0) {
                    break;
                }
                // Nothing was read; wait a while before reading again
                if (ret == 0) {
                    try {
                        sleep(500);
                    } catch (InterruptedException e) {
                        printException(e);
                        break;
                    }
                    continue;
                }
                try {
                    // This runs on the reader thread, so a slow OnRespondListener delays the next
                    // read.
                    if (mListener != null) {
                        mListener.onProcessData(buffer, ret);
                    } else {
                        // sync the UI with the data
                        Bundle b = new Bundle();
                        // The next read reuses the buffer, so a queued message gets its own copy
                        // of the arg1 bytes read.
                        b.putByteArray(MESSAGE_KEY, Arrays.copyOf(buffer, ret));
                        // arg1 carries the byte count, e.g. a 12-byte read sends arg1 = 12 with a
                        // 12-byte copied array.
                        Message m = Message.obtain(mHandler, MESSAGE_ID_DATA, ret, 0);
                        m.setData(b);
                        mHandler.sendMessage(m);
                    }
                } catch (Exception ex) {
                    // A listener exception is only logged; the loop keeps reading.
                    printException(ex);
                }
            }
        }
    }

    /**
     * Carries one write to the executor thread; the array is kept as passed, not copied, and
     * written when the task runs.
     */
    private class WriteTask implements Runnable {
        private final byte[] data;
        private final int len;

        WriteTask(byte[] data, int len) {
            this.data = data;
            this.len = len;
        }

        @Override
        public void run() {
            try {
                writeData(data, len);
            } catch (Exception ex) {
                printException(ex);
            }
        }
    }

    /**
     * A BroadcastReceiver to detect USB permission user choices.
     * Whenever a related event was detected, close or open the accessory according to the physical environment.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        // Registered without a Handler, so this runs on the main thread.
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "BroadcastReceiver#onReceive()");
            String action = intent.getAction();

            if (ACTION_USB_PERMISSION.equals(action)) {
                // Enumerate again to check whether permission was granted
                UsbAccessory accessory = tryEnumeration(false);
                if (accessory != null) {
                    openAccessory(accessory);
                } else {
                    notifyStatus(android.R.drawable.stat_notify_error, TITLE_DENIED, TEXT_DENIED);
                }
            } else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
                // Closing first stops the reader and drops the streams, so a later attach or power
                // event can open the accessory afresh.
                closeAccessory();
                notifyStatus(android.R.drawable.ic_menu_close_clear_cancel, TITLE_AOA_CLOSED, TEXT_AOA_CLOSED);
            } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                // Waits one second on the receiver's thread before enumerating and opening.
                SystemClock.sleep(1000);
                openAccessory(tryEnumeration());
            } else if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action)) {
                openAccessory(tryEnumeration());
            }
        }
    };

    public interface OnRespondListener {
        void onProcessData(byte[] data, int len);

        void onConnected();
    }

    public interface OnRespondOnUiThreadListener {
        void onProcessData(byte[] data, int len);

        void onConnected();
    }

    /**
     * Order matters: context is stored before buildNotificationChannel uses it, and the handler
     * exists before any open can post to it.
     */
    public AndroidOpenAccessory(Context appCtx) {
        this.context = appCtx;
        buildNotificationChannel();

        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // DATA is sent only while mListener is null, so mOnUiThreadListener is the one
                // set; EMPTY goes to whichever listener is active.
                switch (msg.what) {
                    case MESSAGE_ID_DATA:
                        Bundle b = msg.getData();
                        byte[] data = b.getByteArray(MESSAGE_KEY);
                        mOnUiThreadListener.onProcessData(data, msg.arg1);
                        break;
                    case MESSAGE_ID_EMPTY:
                        if (mListener != null) {
                            mListener.onConnected();
                        } else {
                            mOnUiThreadListener.onConnected();
                        }
                        break;
                }
            }
        };

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 a runtime receiver must declare whether it is exported; not exported
            // keeps it to this app's own broadcasts.
            appCtx.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appCtx.registerReceiver(mUsbReceiver, filter);
        }

        mUsbManager = (UsbManager) appCtx.getSystemService(Context.USB_SERVICE);
        // The PendingIntent carries no accessory-specific data; the receiver re-enumerates instead
        // of reading extras.
        mPermissionIntent = PendingIntent.getBroadcast(appCtx, 0, new Intent(ACTION_USB_PERMISSION),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * If the accessory lacks permission, a request is sent and the open finishes later in
     * mUsbReceiver; with none attached nothing happens until an attach broadcast.
     */
    public void onCreate(OnRespondListener listener, boolean notificationEnabled) {
        Log.i(TAG, "AoA#onCreate()");
        mListener = listener;
        mOnUiThreadListener = null;
        mNotificationEnabled = notificationEnabled;
        openAccessory(tryEnumeration());
    }

    public void onCreate(OnRespondOnUiThreadListener listener, boolean notificationEnabled) {
        Log.i(TAG, "AoA#onCreate()");
        mOnUiThreadListener = listener;
        mListener = null;
        mNotificationEnabled = notificationEnabled;
        openAccessory(tryEnumeration());
    }

    /**
     * Unregistering first means no later broadcast can reopen the accessory after it is closed.
     */
    public void onDestroy() {
        Log.i(TAG, "AoA#onDestroy()");
        context.unregisterReceiver(mUsbReceiver);
        closeAccessory();
        cancelNotification();
    }

    /**
     * Only changes the flag; a notification already shown stays until cancelNotification or the
     * next notify replaces it.
     */
    public void enableNotification(boolean enabled) {
        mNotificationEnabled = enabled;
    }

    private void printException(Exception e) {
        Log.i(TAG, e.toString());
    }

    private UsbAccessory tryEnumeration() {
        return tryEnumeration(true);
    }

    /**
     * Find the first attached accessory and return it if permission is already granted.
     * If permission is not granted, a request may be sent and the result will be directed to BroadcastReceiver.
     *
     * @param sendRequest
     *            True: Send a permission request if necessary.
     *            False: Just try to obtain the accessory.
     */
    private synchronized UsbAccessory tryEnumeration(boolean sendRequest) {
        // UsbManager returns null when no accessory is attached.
        UsbAccessory[] accessories = mUsbManager.getAccessoryList();
        if (accessories != null) {
            // Only the first listed accessory is considered.
            UsbAccessory accessory = accessories[0];
            if (accessory != null) {
                if (mUsbManager.hasPermission(accessory)) {
                    return accessory;
                } else if (sendRequest) {
                    mUsbManager.requestPermission(accessory, mPermissionIntent);
                }
            }
        }

        return null;
    }

    /**
     * True only when all four connection fields are set, which holds between a successful
     * openAccessory and the next closeAccessory.
     */
    private boolean isAccessoryAlive() {
        if (mAccessory == null) {
            return false;
        }

        if (mFileDescriptor == null) {
            return false;
        }

        if (mInputStream == null) {
            return false;
        }

        if (mOutputStream == null) {
            return false;
        }

        return true;
    }

    /**
     * Synchronized with closeAccessory and tryEnumeration, so an attach broadcast and onCreate
     * cannot open twice at once. A null argument (nothing attached or no permission yet) returns
     * quietly.
     */
    private synchronized void openAccessory(UsbAccessory accessory) {
        if (accessory == null) {
            return;
        }

        // Already open: only the notice is repeated, so no second descriptor or reader thread is
        // created.
        if (isAccessoryAlive()) {
            notifyStatus(android.R.drawable.ic_popup_sync, TITLE_AOA_OPENED, TEXT_AOA_OPENED);
            return;
        }

        // Returns null when the accessory cannot be opened, which leads to the failure notice and
        // leaves the fields unset.
        mFileDescriptor = mUsbManager.openAccessory(accessory);
        if (mFileDescriptor != null) {
            mAccessory = accessory;
            FileDescriptor fd = mFileDescriptor.getFileDescriptor();
            mInputStream = new FileInputStream(fd);
            mOutputStream = new FileOutputStream(fd);

            mReadThread = new ReadThread();
            mReadThread.start();

            // The 50 ms delay posts onConnected to the main thread after the reader has been
            // started.
            mHandler.sendEmptyMessageDelayed(MESSAGE_ID_EMPTY, 50);

            notifyStatus(android.R.drawable.ic_popup_sync, TITLE_AOA_OPENED, TEXT_AOA_OPENED);
        } else {
            notifyStatus(android.R.drawable.stat_notify_error, TITLE_OPEN_FAILED, TEXT_OPEN_FAILED);
        }
    }

    /**
     * With nothing open every step is skipped, so detach and onDestroy can both call it. The
     * finally blocks null each field even when close throws, so isAccessoryAlive turns false and a
     * later open starts fresh.
     */
    private synchronized void closeAccessory() {
        if (mReadThread != null && !mReadThread.isInterrupted()) {
            // The interrupt alone does not unblock a pending read; closing the stream below makes
            // the read throw or return, and the reader then exits on the interrupt or on finding
            // mInputStream null.
            mReadThread.interrupt();
        }
        mReadThread = null;

        try {
            if (mInputStream != null) {
                mInputStream.close();
            }
        } catch (IOException e) {
            printException(e);
        } finally {
            mInputStream = null;
        }

        try {
            if (mOutputStream != null) {
                mOutputStream.close();
            }
        } catch (IOException e) {
            printException(e);
        } finally {
            mOutputStream = null;
        }

        try {
            if (mFileDescriptor != null) {
                // The streams share this descriptor, so it is closed last.
                mFileDescriptor.close();
            }
        } catch (IOException e) {
            printException(e);
        } finally {
            mFileDescriptor = null;
        }

        mAccessory = null;
    }

    /**
     * Throws NullPointerException when no accessory is open; WriteTask catches and logs it.
     * Synchronized so concurrent writes do not interleave.
     */
    private synchronized void writeData(byte[] data, int len) throws Exception {
        // Holding this object's lock means a write never overlaps closeAccessory or openAccessory.
        mOutputStream.write(data, 0, len);
    }

    /**
     * Writes the data on one writing thread, in the order sent, so the caller isn't blocked.
     */
    public void sendData(byte[] data, int len) {
        // Returns at once; the one executor thread drains its FIFO queue, so writes reach the
        // accessory in call order. len must not exceed data.length, or the write throws and is
        // logged.
        mWriteExecutor.execute(new WriteTask(data, len));
    }

    public void sendData(String str) {
        // Encodes with the platform default charset, UTF-8 on Android.
        byte[] data = str.getBytes();
        sendData(data, data.length);
    }

    private void buildNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0; on earlier versions nothing is
        // created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
            notificationChannel.setDescription(CHANNEL_DESCRIPTION);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    /**
     * Build a notification to indicate the status of the accessory, and show the text as a Toast.
     */
    private void notifyStatus(int icon, String title, String text) {
        // Reusing NOTIFICATION_ID means each status replaces the previous one; ongoing keeps it
        // from being swiped away.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(icon)
                .setWhen(System.currentTimeMillis())
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null && mNotificationEnabled) {
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }

        // The Toast is shown even when notifications are disabled.
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Cancels under the same id notifyStatus posts with, but only while notifications are enabled.
     */
    private void cancelNotification() {
        if (mNotificationEnabled) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }
}
