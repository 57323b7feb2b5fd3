package measuringboard;

import android.app.PendingIntent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import nz.ac.talritia.mg7001.oscilloscopeAdv.MainActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stand-in for the measuring board, the USB accessory that these machines lack: a Robolectric
 * shadow of UsbManager. Its openAccessory hands the app one end of a local socket, so the app's
 * read thread reads the frames that this board sends and the app's commands reach the board.
 * Frames follow the layouts that MainActivity.onProcessData reads. There is one board, so its
 * connection is static: every UsbManager of the app, whatever its context, reaches the same one.
 */
@Implements(UsbManager.class)
public class ShadowMeasuringBoard extends ShadowUsbManager {

    /** Any channel byte outside 0..3 selects the layout with the 8-byte header. */
    private static final byte HEADER_CHANNEL = 4;

    private static PendingIntent permissionRequest;
    private static FileDescriptor phoneDescriptor;
    private static SocketChannel phoneEnd;
    private static SocketChannel boardEnd;
    private static final ByteBuffer received = ByteBuffer.allocate(4096);

    /** Attaches the board, allowed for the app or not, as when it is plugged into the phone. */
    public void plugIn(boolean allowed) {
        UsbAccessory accessory = new UsbAccessory("Talritia", "MG7001", "Oscilloscope board",
                "3", null, "0001");
        setAttachedUsbAccessory(accessory);
        permissionRequest = null;
        phoneDescriptor = null;
        if (allowed) {
            grantPermission(accessory);
        }
    }

    /** The phone asks its user; the question waits for answerPermissionRequest. */
    @Implementation
    protected void requestPermission(UsbAccessory accessory, PendingIntent intent) {
        // Android shows the user a dialog and then sends the intent with
        // UsbManager.EXTRA_PERMISSION_GRANTED. This stub only keeps the intent, and
        // answerPermissionRequest later sends it with no extras added.
        permissionRequest = intent;
    }

    /**
     * Answers the app's request for permission as its user would, and sends the app's intent.
     * Returns false when the app asked nothing.
     */
    public boolean answerPermissionRequest(boolean allow) throws PendingIntent.CanceledException {
        if (permissionRequest == null) {
            return false;
        }
        if (allow) {
            grantPermission(getAccessoryList()[0]);
        }
        permissionRequest.send();
        return true;
    }

    /** Whether the app holds its end of the last connection open. */
    public boolean isOpen() {
        return phoneDescriptor != null && phoneDescriptor.valid();
    }

    @Implementation
    @Override
    protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
        try {
            Path path = Files.createTempFile("board", ".socket");
            Files.delete(path);
            if (boardEnd != null) {
                // A new connection ends the last one, whose read thread then meets end of file.
                boardEnd.close();
            }
            UnixDomainSocketAddress address = UnixDomainSocketAddress.of(path);
            try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
                server.bind(address);
                phoneEnd = SocketChannel.open(address);
                boardEnd = server.accept();
            } finally {
                Files.deleteIfExists(path);
            }
            boardEnd.configureBlocking(false);
            received.clear();
            // The JDK keeps a channel's descriptor to itself; the app needs it as a plain one.
            Method getFD = phoneEnd.getClass().getMethod("getFD");
            getFD.setAccessible(true);
            phoneDescriptor = (FileDescriptor) getFD.invoke(phoneEnd);
            return new ParcelFileDescriptor(phoneDescriptor);
        } catch (IOException | ReflectiveOperationException e) {
            // Where Android's openAccessory returns null when the accessory cannot be opened, this
            // stub throws.
            throw new IllegalStateException("The board could not be opened", e);
        }
    }

    /** Sends 100 samples of 8 bits as the fixed layout: four 25-sample blocks, channel = index. */
    public void sendFixedBlocks(int[] samples) throws IOException {
        ByteBuffer transfer = ByteBuffer.allocate(4 * 52);
        for (int block = 0; block < 4; block++) {
            transfer.put(MainActivity.COMMAND_ADC_BLOCK).put((byte) block);
            putSamples(transfer, samples, block * 25, 25);
        }
        send(transfer.array());
    }

    /** Sends the samples as blocks of perBlock samples, each behind the 8-byte header. */
    public void sendHeaderBlocks(int[] samples, int resolution, int perBlock) throws IOException {
        int blocks = samples.length / perBlock;
        ByteBuffer transfer = ByteBuffer.allocate(blocks * (8 + 2 * perBlock));
        for (int block = 0; block < blocks; block++) {
            transfer.put(MainActivity.COMMAND_ADC_BLOCK).put(HEADER_CHANNEL).put((byte) perBlock)
                    .put((byte) resolution);
            putShort(transfer, blocks);
            putShort(transfer, block);
            putSamples(transfer, samples, block * perBlock, perBlock);
        }
        send(transfer.array());
    }

    /** Sends a text frame: command, length counting these two bytes, then the text. */
    public void sendText(String text) throws IOException {
        byte[] ascii = text.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer transfer = ByteBuffer.allocate(ascii.length + 2);
        transfer.put(MainActivity.COMMAND_STRING).put((byte) (ascii.length + 2)).put(ascii);
        send(transfer.array());
    }

    /** Sends one transfer as it is. */
    public void send(byte[] transfer) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(transfer);
        while (buffer.hasRemaining()) {
            boardEnd.write(buffer);
        }
    }

    /**
     * Waits up to five seconds for count 3-byte commands from the app and returns those that came,
     * each as command byte and 16-bit little-endian value.
     */
    public int[][] readCommands(int count) throws IOException, InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (received.position() < count * 3 && System.currentTimeMillis() < deadline) {
            if (boardEnd.read(received) <= 0) {
                Thread.sleep(10);
            }
        }
        received.flip();
        int[][] commands = new int[Math.min(count, received.remaining() / 3)][];
        for (int i = 0; i < commands.length; i++) {
            commands[i] = new int[] {received.get(), (received.get() & 0xFF) | (received.get() & 0xFF) << 8};
        }
        received.compact();
        return commands;
    }

    private static void putSamples(ByteBuffer transfer, int[] samples, int from, int count) {
        for (int i = from; i < from + count; i++) {
            putShort(transfer, samples[i]);
        }
    }

    private static void putShort(ByteBuffer transfer, int value) {
        transfer.put((byte) value).put((byte) (value >> 8));
    }
}
