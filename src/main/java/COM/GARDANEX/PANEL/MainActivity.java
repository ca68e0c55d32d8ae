/*
 * Hosts a remote admin login page in a WebView behind a splash screen and an offline screen, and
 * lets that page print to a paired Bluetooth printer. onCreate wires the views and calls
 * checkCameraPermission, which runs the splash status animation and loads the page only once
 * camera access is held. onPageFinished fades the splash out, and a main-frame load error swaps in
 * the offline layout. Page scripts call AndroidPrinter.printData, which moves to the UI thread,
 * checks that Bluetooth is on and permitted, shows a paired-device picker and sends the text on a
 * worker thread. File inputs open a gallery-or-camera chooser whose result onActivityResult hands
 * back through the stored callback.
 */
package COM.GARDANEX.PANEL;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.idragoncheats.studiopro.adrt.ADRTLogCatReader;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class MainActivity extends AppCompatActivity {

    private WebView webview1;
    private View containerWeb;
    private View layoutSplash, layoutOffline;
    private ProgressBar splashProgressBar;
    private TextView txtStatus;
    private ImageView imgLogo, iconError;
    private Button btnRetry;
    private TextView offlineTitle;

    /**
     * Set in onShowFileChooser and answered in onActivityResult; the WebView waits for this one
     * reply, and the field is cleared afterwards so a later result cannot answer an old request.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Camera output file for the current chooser; it becomes the result when the chooser returns
     * OK but carries no data Uri.
     */
    private Uri cameraImageUri;

    /**
     * Set only on the permission-granted paths and read by onPermissionRequest to decide whether
     * page media requests are granted.
     */
    private boolean cameraGranted = false;
    /**
     * These request codes route replies in onRequestPermissionsResult and onActivityResult, so
     * each must stay distinct from the Bluetooth codes below.
     */
    private static int CAMERA_PERMISSION_REQUEST_CODE = 100;
    private static int FILE_CHOOSER_REQUEST_CODE = 200;

    private final String WEB_URL =
    "https://mobile.retail-panel.example/admin/login";

    
    private static final int BLUETOOTH_PERMISSION_REQUEST_CODE = 300;
    private static final int REQUEST_ENABLE_BLUETOOTH = 400; 
    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord on every print connection.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Shared by print jobs: connectAndPrint closes any earlier socket before opening a new one and
     * closes the socket and stream in its finally block.
     */
    private BluetoothSocket bluetoothSocket;
    private OutputStream outputStream;
    private ArrayAdapter<String> deviceArrayAdapter;
    /**
     * Rebuilt for each dialog with labels of the form name, newline, address, kept index-aligned
     * with the local device list used on click.
     */
    private List<String> pairedDeviceNames;
    private static final String TAG = "BluetoothPrint";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.idragoncheats.studiopro");
        super.onCreate(savedInstanceState);

        // The decor view is laid out under a transparent status bar; the insets listener below
        // pads the web container back down.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.setStatusBarColor(Color.TRANSPARENT);
        }

        setContentView(R.layout.main);
        webview1 = findViewById(R.id.webview1);
        containerWeb = findViewById(R.id.container_web);
        layoutSplash = findViewById(R.id.layout_splash);
        layoutOffline = findViewById(R.id.layout_offline);
        imgLogo = layoutSplash.findViewById(R.id.img_logo);
        splashProgressBar = layoutSplash.findViewById(R.id.splash_progress_bar); 
        txtStatus = layoutSplash.findViewById(R.id.txt_status);
        iconError = layoutOffline.findViewById(R.id.icon_error);
        btnRetry = layoutOffline.findViewById(R.id.btn_retry);
        offlineTitle = layoutOffline.findViewById(R.id.offline_title);
        // The splash shows first; the WebView becomes visible only through exitSplash or the retry
        // button.
        webview1.setVisibility(View.GONE);
        layoutOffline.setVisibility(View.GONE);
        layoutSplash.setVisibility(View.VISIBLE);
        
        ViewCompat.setOnApplyWindowInsetsListener(containerWeb, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                // Top padding equals the status bar inset so page content is not drawn beneath it;
                // the insets are returned unconsumed for other views.
                v.setPadding(0, insets.getSystemWindowInsetTop(), 0, 0);
                return insets;
            }
        });

        // The WebView is configured here, but the first load waits until the camera permission
        // check succeeds.
        initWebView();
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failed reload brings the offline screen back through showOffline.
                layoutOffline.setVisibility(View.GONE); webview1.setVisibility(View.VISIBLE);
                webview1.reload();
            }
        });
        
        // Null on hardware without Bluetooth, which startBluetoothPrintProcess checks before any
        // other Bluetooth call.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        checkCameraPermission();
    }

    /**
     * Exposed to page scripts under the name AndroidPrinter; only methods marked with
     * JavascriptInterface are callable from the page.
     */
    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void printData(final String dataToPrint) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startBluetoothPrintProcess(dataToPrint);
                }
            });
        }
    }
    
    private void initWebView() {
        WebSettings s = webview1.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        // An HTTPS page cannot load HTTP subresources under this mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Jembatan JavaScript untuk pencetakan (AndroidPrinter)
        webview1.addJavascriptInterface(new WebAppInterface(this), "AndroidPrinter");


        webview1.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(android.webkit.PermissionRequest request) {
                // Grants every requested resource only when camera permission is held; otherwise
                // the page receives a refusal.
                if (cameraGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    request.grant(request.getResources());
                else request.deny();
            }
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams fileChooserParams) {
                filePathCallback = callback;
                Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File img = null; cameraImageUri = null;
                // If the temp file in the external cache cannot be made, cameraImageUri stays null
                // and the camera intent goes out without EXTRA_OUTPUT.
                try { img = File.createTempFile("IMG_", ".jpg", getExternalCacheDir()); } 
                catch (Exception ignored) {}
                if (img != null) { cameraImageUri = Uri.fromFile(img); camera.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri); }
                Intent gallery = new Intent(Intent.ACTION_GET_CONTENT); gallery.addCategory(Intent.CATEGORY_OPENABLE); gallery.setType("image/*");
                // The chooser lists the gallery picker and offers the camera intent as an extra
                // initial choice.
                Intent chooser = Intent.createChooser(gallery, "Pilih Gambar"); chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
                // Returning true tells the WebView that the stored callback will be answered
                // later.
                startActivityForResult(chooser, FILE_CHOOSER_REQUEST_CODE); return true;
            }
        });
        webview1.setWebViewClient(new WebViewClient() {
            // Fires on every page load, but exitSplash acts only while the splash is still
            // visible.
            @Override public void onPageFinished(WebView view, String url) { exitSplash(); }
            // Errors from subresources are ignored; only a failed main-frame load switches to the
            // offline screen.
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) { if (request.isForMainFrame()) showOffline(); }
        });
    }
    
    /**
     * Each blocking branch ends the attempt, and dataToPrint is not kept: after Bluetooth is
     * switched on or BLUETOOTH_CONNECT is granted, the user has to start the print again, as the
     * result toasts say.
     */
    private void startBluetoothPrintProcess(String dataToPrint) {
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Perangkat tidak mendukung Bluetooth", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, BLUETOOTH_PERMISSION_REQUEST_CODE);
                    return;
                }
            }
            showPrinterSelectionDialog(dataToPrint);
        }
    }
    
    /**
     * Bonded devices with a null name are skipped in both lists, so a list position maps straight
     * into devices; for example, with three bonded devices and one unnamed, two rows show, and row
     * 1 picks devices.get(1).
     */
    private void showPrinterSelectionDialog(String dataToPrint) {
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        pairedDeviceNames = new ArrayList<>();
        final List<BluetoothDevice> devices = new ArrayList<>();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                if (device.getName() != null) {
                    pairedDeviceNames.add(device.getName() + "\n" + device.getAddress());
                    devices.add(device);
                }
            }
        }
        if (pairedDeviceNames.isEmpty()) {
            Toast.makeText(MainActivity.this, "Tidak ada perangkat Bluetooth yang dipasangkan. Silakan pasangkan printer Anda terlebih dahulu.", Toast.LENGTH_LONG).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Pilih Perangkat Bluetooth");
        deviceArrayAdapter = new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_list_item_1, pairedDeviceNames);
        ListView listView = new ListView(MainActivity.this);
        listView.setAdapter(deviceArrayAdapter);
        builder.setView(listView);
        final AlertDialog dialog = builder.create();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BluetoothDevice device = devices.get(position);
                dialog.dismiss();
                // The connection is made on a new thread so the blocking connect does not stall
                // the UI.
                new Thread(() -> connectAndPrint(device, dataToPrint)).start();
            }
        });
        dialog.show();
    }

    // Runs on a worker thread; synchronized so that jobs still run one at a time on the shared socket.
    private synchronized void connectAndPrint(BluetoothDevice device, String dataToPrint) {
        try {
            // Any socket left from an earlier job is closed before the field is replaced.
            if (bluetoothSocket != null) bluetoothSocket.close();
            bluetoothSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            // Blocking connect, kept off the UI thread; toasts go back to it.
            bluetoothSocket.connect();
            outputStream = bluetoothSocket.getOutputStream();
            // ISO-8859-1 gives one byte per character; characters outside that set are written as
            // the charset's replacement byte.
            outputStream.write(dataToPrint.getBytes("ISO-8859-1"));
            outputStream.flush();
            // ESC/POS GS V 0: potong kertas
            byte[] feedCut = new byte[]{0x1D, 0x56, 0x00};
            outputStream.write(feedCut);
            // The success toast is posted only after every byte has been written without an
            // IOException.
            runOnUiThread(() -> Toast.makeText(MainActivity.this, "Cetak berhasil!", Toast.LENGTH_SHORT).show());
        } catch (IOException e) {
            Log.e(TAG, "Error during printing", e);
            runOnUiThread(() -> Toast.makeText(MainActivity.this, "Gagal mencetak: " + e.getMessage(), Toast.LENGTH_LONG).show());
        } finally {
            try {
                // The stream is closed first and then the socket; the fields keep the closed
                // objects, which the next job closes again before replacing them.
                if (outputStream != null) outputStream.close();
                if (bluetoothSocket != null) bluetoothSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "Error closing socket", e);
            }
        }
    }

    /**
     * Before Android M, permissions are granted at install time, so both branches end with the
     * same startSecurityProtocol then loadWeb sequence.
     */
    private void checkCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                cameraGranted = true;
                startSecurityProtocol();
                loadWeb();
            } else showPermissionDialog();
        } else {
            cameraGranted = true;
            startSecurityProtocol();
            loadWeb();
        }
    }
    private void showPermissionDialog() {
        AlertDialog.Builder d = new AlertDialog.Builder(this);
        d.setTitle("Izin Kamera"); d.setMessage("Aplikasi memerlukan izin kamera.");
        // Not cancelable, so the user must either request the permission or leave the activity.
        d.setCancelable(false);
        d.setPositiveButton("Izinkan", (dialog, which) ->
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE));
        d.setNegativeButton("Keluar", (dialog, which) -> finish());
        d.show();
    }
    /**
     * A refused camera permission ends the activity; the Bluetooth branch only shows a toast and
     * does not resume the print.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                cameraGranted = true; startSecurityProtocol(); loadWeb();
            } else { Toast.makeText(this, "Izin kamera wajib", Toast.LENGTH_LONG).show(); finish(); }
        } else if (requestCode == BLUETOOTH_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                Toast.makeText(this, "Izin Bluetooth diberikan. Silakan coba cetak lagi.", Toast.LENGTH_SHORT).show();
            else Toast.makeText(this, "Izin Bluetooth ditolak. Tidak dapat mencetak.", Toast.LENGTH_LONG).show();
        }
    }
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            // A null result on cancel still has to be passed back so the WebView can open a
            // chooser again.
            Uri[] res = null;
            if (resultCode == RESULT_OK) {
                // A gallery pick returns its Uri in data; a camera capture written to EXTRA_OUTPUT
                // usually returns none, so the stored camera Uri is used instead.
                if (data != null && data.getData() != null) res = new Uri[]{data.getData()};
                else if (cameraImageUri != null) res = new Uri[]{cameraImageUri};
            }
            if (filePathCallback != null) { filePathCallback.onReceiveValue(res); filePathCallback = null; }
        } else if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
            if (resultCode == RESULT_OK) Toast.makeText(this, "Bluetooth diaktifkan. Silakan coba cetak lagi.", Toast.LENGTH_SHORT).show();
            else Toast.makeText(this, "Perlu mengaktifkan Bluetooth untuk mencetak.", Toast.LENGTH_SHORT).show();
        }
    }
    private void loadWeb() { webview1.loadUrl(WEB_URL); }
    /**
     * Splash status text only: six lines appear 700 ms apart, from 0 ms up to 3500 ms, while the
     * progress bar animates from 0 to 100 over 4200 ms.
     */
    private void startSecurityProtocol() {
        String ip = getIPAddress(true);
        String device = Build.MANUFACTURER + " " + Build.MODEL;
        String androidIdStr = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String timestampNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        final String[] logs = {
            "CONNECTING TO SECURE SERVER...", "DEVICE: " + device.toUpperCase(), "ANDROID_ID: " + androidIdStr,
            "IP ADDRESS: " + ip, "TIMESTAMP: " + timestampNow, "SECURE CHANNEL READY"
        };
        // A no-argument Handler binds to the calling thread's looper, which is the UI thread on
        // both call paths here.
        Handler h = new Handler();
        for (int i = 0; i < logs.length; i++) {
            // The delay grows with the index, so the last line at index 5 appears after 3500 ms.
            final int idx = i; h.postDelayed(() -> txtStatus.setText(logs[idx]), i * 700);
        }
        ObjectAnimator a = ObjectAnimator.ofInt(splashProgressBar, "progress", 0, 100);
        a.setDuration(4200); a.start();
    }
    private void exitSplash() {
        // The visibility check keeps later page loads from starting the fade again, since GONE is
        // set only when the 500 ms fade ends.
        if (layoutSplash.getVisibility() == View.VISIBLE)
            layoutSplash.animate().alpha(0f).setDuration(500).withEndAction(() -> {
                layoutSplash.setVisibility(View.GONE);
                webview1.setVisibility(View.VISIBLE);
            });
    }
    private void showOffline() {
        // Retry hides the offline layout and shows the WebView again before it reloads.
        webview1.setVisibility(View.GONE); layoutOffline.setVisibility(View.VISIBLE);
        offlineTitle.setText("CONNECTION LOST");
    }
    /**
     * Returns the first non-loopback address without a colon in enumeration order, which picks
     * IPv4 over IPv6; when none matches or enumeration throws, the fallback below is returned.
     */
    private String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces()))
                for (InetAddress addr : Collections.list(intf.getInetAddresses()))
                    if (!addr.isLoopbackAddress()) {
                        String host = addr.getHostAddress(); boolean ipv4 = host.indexOf(':') < 0;
                        if (useIPv4 && ipv4) return host;
                    }
        } catch (Exception ignored) {}
        return "0.0.0.0";
    }
    /**
     * Back walks the WebView history first and leaves the activity only when there is none.
     */
    @Override public void onBackPressed() { if (webview1.canGoBack()) webview1.goBack(); else super.onBackPressed(); }
    
    /**
     * Requests the camera permission under the same request code as the dialog's positive button,
     * so the reply goes through the same result branch.
     */
    class CameraPermissionListener implements DialogInterface.OnClickListener {
        @Override public void onClick(DialogInterface dialog, int which) {
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
        }
    }
}
