/*
 * Follows a print from JavaScript to Bluetooth. printData is called the way page script would call
 * it, a device is picked in the bonded-device dialog, and the bytes written are read back from a
 * shadow socket's output sink. RecordingDevice replaces the device shadow for the whole class and
 * keeps static fields naming the device, UUID and thread of the last socket opened. The adapter
 * state, bond list and permissions are set before the activity is built. The print finishes on a
 * worker thread, so each test polls for its toast before asserting.
 */
package COM.GARDANEX.PANEL;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 6: the page's AndroidPrinter.printData, with Robolectric's Bluetooth shadows as the printer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrinterTest.RecordingDevice.class)
public class PrinterTest {

    /** Remembers which device opened the RFCOMM socket, for which UUID, and on which thread. */
    @Implements(BluetoothDevice.class)
    public static class RecordingDevice extends ShadowBluetoothDevice {
        /**
         * These are static so the test can read them after the activity's code has opened a
         * socket. Each new socket overwrites them.
         */
        static BluetoothDevice device;
        static UUID uuid;
        static boolean onMainThread;
        /**
         * Robolectric injects the BluetoothDevice that this shadow belongs to.
         */
        @RealObject BluetoothDevice real;

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID u) throws IOException {
            device = real;
            uuid = u;
            // The test expects false here, meaning the connection was made off the main thread.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            // Delegating keeps the shadow's usual socket, so its output sink still collects what
            // is written.
            return super.createRfcommSocketToServiceRecord(u);
        }
    }

    /**
     * A null name marks a device that the picker is expected to leave out.
     */
    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(address);
        shadowOf(d).setName(name);
        return d;
    }

    /**
     * CAMERA is always granted so that no camera dialog opens and the latest dialog is the print
     * dialog. granted adds further permissions such as BLUETOOTH_CONNECT.
     */
    private static MainActivity start(boolean enabled, String... granted) {
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(enabled);
        // LinkedHashSet keeps the order Kasir, unnamed, Dapur, so list positions are predictable.
        adapter.setBondedDevices(new LinkedHashSet<>(Arrays.asList(
                device("00:11:22:33:44:01", "Kasir"), device("00:11:22:33:44:02", null), device("00:11:22:33:44:03", "Dapur"))));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Calls the object the activity registered as AndroidPrinter, then idles so any dialog or
     * toast it posts appears.
     */
    private static void print(MainActivity a, String text) {
        WebView w = a.findViewById(R.id.webview1);
        ((MainActivity.WebAppInterface) shadowOf(w).getJavascriptInterface("AndroidPrinter")).printData(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The print runs on a worker thread; waits for its toast to reach the main looper. */
    private static void awaitToast() throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 s in all, idling each round so a toast posted
        // from the worker gets shown.
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static ListView deviceList() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The list is the first child of the dialog's custom view area, so the dialog is expected
        // to hold its ListView there.
        return (ListView) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
    }

    /**
     * The tests read the written bytes from this socket's sink, or close the sink beforehand so
     * the activity's write fails.
     */
    private static BluetoothSocket socket() throws IOException {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:01")
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    @Test
    public void printsOnThePickedDeviceThenCuts() throws Exception {
        MainActivity a = start(true, Manifest.permission.BLUETOOTH_CONNECT);
        // é goes out as the single byte 0xE9, its ISO-8859-1 code, not the two bytes UTF-8 would
        // use.
        print(a, "Caf\u00e9 x2\n");
        ListView list = deviceList();
        // The unnamed device is left out, so Kasir and Dapur remain and position 1 is Dapur.
        assertEquals(2, list.getCount());
        String picked = (String) list.getItemAtPosition(1);
        list.performItemClick(null, 1, 1);
        awaitToast();
        assertFalse(RecordingDevice.onMainThread);
        // Each item's text is the name, a newline, then the address, rebuilt here from the device
        // that opened the socket.
        assertEquals(picked, RecordingDevice.device.getName() + "\n" + RecordingDevice.device.getAddress());
        // This is the standard Serial Port Profile UUID.
        assertEquals(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"), RecordingDevice.uuid);
        // socket() also goes through RecordingDevice, so it must come after the checks above or it
        // would overwrite them with :01 and a random UUID.
        BluetoothSocket socket = socket();
        byte[] sent = shadowOf(socket).getOutputStreamSink().readAllBytes();
        // The page text is followed only by the three cut bytes.
        assertArrayEquals(new byte[]{'C', 'a', 'f', (byte) 0xE9, ' ', 'x', '2', '\n', 0x1D, 0x56, 0x00}, sent);
        assertEquals("Cetak berhasil!", ShadowToast.getTextOfLatestToast());
        // The socket must be closed after a successful print.
        assertEquals(false, socket.isConnected());
    }

    @Test
    public void ioFailureToastsAndClosesTheSocket() throws Exception {
        MainActivity a = start(true, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothSocket socket = socket();
        // With the sink closed, the write fails. The toast must carry the IOException's message,
        // and the socket must still end up closed.
        shadowOf(socket).getOutputStreamSink().close();
        print(a, "Total");
        deviceList().performItemClick(null, 0, 0);
        awaitToast();
        assertEquals("Gagal mencetak: Pipe closed", ShadowToast.getTextOfLatestToast());
        assertEquals(false, socket.isConnected());
    }

    @Test
    public void missingAdapterOrPrinterOnlyToasts() {
        // Without an adapter, printData only shows a toast. The static flag is restored at once so
        // the rest of the test has Bluetooth again.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        print(Robolectric.buildActivity(MainActivity.class).setup().get(), "Total");
        assertEquals("Perangkat tidak mendukung Bluetooth", ShadowToast.getTextOfLatestToast());
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);

        MainActivity a = start(true, Manifest.permission.BLUETOOTH_CONNECT);
        // A bond list holding only an unnamed device leaves nothing to show, so the toast appears
        // and no dialog opens.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<>(Arrays.asList(device("00:11:22:33:44:09", null))));
        print(a, "Total");
        assertEquals("Tidak ada perangkat Bluetooth yang dipasangkan. Silakan pasangkan printer Anda terlebih dahulu.",
                ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void asksToEnableBluetoothThenForConnectPermission() {
        // With Bluetooth off, the first print asks to enable it under request code 400.
        MainActivity a = start(false);
        print(a, "Total");
        IntentForResult enable = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        assertEquals(400, enable.requestCode);
        // Each result of the enable request is answered with its own toast.
        shadowOf(a).receiveResult(enable.intent, Activity.RESULT_OK, null);
        assertEquals("Bluetooth diaktifkan. Silakan coba cetak lagi.", ShadowToast.getTextOfLatestToast());
        shadowOf(a).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Perlu mengaktifkan Bluetooth untuk mencetak.", ShadowToast.getTextOfLatestToast());

        // With the adapter on but BLUETOOTH_CONNECT missing, printData requests it under code 300
        // instead of listing devices.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        print(a, "Total");
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(300, shadowOf(a).getLastRequestedPermission().requestCode);
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, asked[0]);
        // Each answer to the connect request produces its own toast.
        a.onRequestPermissionsResult(300, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Izin Bluetooth diberikan. Silakan coba cetak lagi.", ShadowToast.getTextOfLatestToast());
        a.onRequestPermissionsResult(300, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Izin Bluetooth ditolak. Tidak dapat mencetak.", ShadowToast.getTextOfLatestToast());
    }
}
