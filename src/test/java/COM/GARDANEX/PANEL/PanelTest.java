/*
 * Drives MainActivity in Robolectric as the manifest launches it and checks its behaviour only
 * from outside: the splash status lines and progress bar, the camera permission dialog, page
 * loading and the offline screen, the page's media and file chooser requests, back navigation, and
 * the crash screen. The helpers share nothing but Robolectric's per-test environment. start grants
 * CAMERA when asked and then builds the activity. idle advances the main looper's clock. web,
 * shown and refuseCamera read or drive the activity's views. Work the activity posts runs only
 * when the test idles the looper, so each assertion follows the idle call that lets that work
 * catch up.
 */
package COM.GARDANEX.PANEL;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 1 to 5, 7 and 8, through the app as its manifest starts it. */
@RunWith(RobolectricTestRunner.class)
public class PanelTest {
    /**
     * The tests compare this with ShadowWebView's last loaded URL, so it must match the address
     * the activity loads exactly.
     */
    private static final String URL = "https://mobile.retail-panel.example/admin/login";

    /**
     * The grant must come before setup(), because the tests expect the activity to check the
     * permission while it is created. If CAMERA is held, it loads URL at once. If not, it shows
     * the permission dialog and loads nothing.
     */
    private static MainActivity start(boolean cameraHeld) {
        if (cameraHeld) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task due by then. idle(0) runs
     * only tasks that are already due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The shadow records loads, reloads, goBack calls, history entries and the clients the
     * activity installed on its WebView.
     */
    private static ShadowWebView web(MainActivity a) {
        return shadowOf((WebView) a.findViewById(R.id.webview1));
    }

    /**
     * Returns the raw visibility constant, so an assert can tell GONE from INVISIBLE.
     */
    private static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /**
     * Refusal is sent as an empty grant array, which Android also delivers when the request is
     * interrupted. The tests expect the activity to treat it as a denial.
     */
    private static MainActivity refuseCamera() {
        MainActivity a = start(false);
        a.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[0]);
        return a;
    }

    @Test
    public void splashPostsStatusLinesWhileProgressRuns() {
        // These Build values and the ANDROID_ID feed the DEVICE and ANDROID_ID status lines.
        // Manufacturer and model are expected joined and upper-cased, so "Gardanex" and "p1" give
        // "GARDANEX P1".
        ShadowBuild.setManufacturer("Gardanex");
        ShadowBuild.setModel("p1");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        // A paused Choreographer ties animation frames to the looper clock, so the progress run
        // can be seen partway through.
        ShadowChoreographer.setPaused(true);
        MainActivity a = start(true);
        assertTrue(a.getApplication() instanceof SketchApplication);
        assertEquals(Color.TRANSPARENT, a.getWindow().getStatusBarColor());
        View container = a.findViewById(R.id.container_web);
        // Dispatching a 48 px top inset checks that the container pads itself by the system-bar
        // inset. With a transparent status bar, that padding keeps the page below the bar.
        ViewCompat.dispatchApplyWindowInsets(container, new WindowInsetsCompat.Builder()
                .setSystemWindowInsets(Insets.of(0, 48, 0, 0)).build());
        assertEquals(48, container.getPaddingTop());
        // The load is issued during setup, before any splash step has run, so the page loads while
        // the splash is still showing.
        assertEquals(URL, web(a).getLastLoadedUrl());
        // The entries are regular expressions. Literal dots are escaped, and the IP and timestamp
        // lines match any value of the right shape.
        String[] lines = {"CONNECTING TO SECURE SERVER\\.\\.\\.", "DEVICE: GARDANEX P1", "ANDROID_ID: a1b2",
                "IP ADDRESS: \\d+\\.\\d+\\.\\d+\\.\\d+", "TIMESTAMP: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d", "SECURE CHANNEL READY"};
        TextView status = a.findViewById(R.id.txt_status);
        ProgressBar bar = a.findViewById(R.id.splash_progress_bar);
        // Line i is checked after i × 700 ms of clock. The first line must show at 0 ms and the
        // sixth at 3500 ms, so the text must change every 700 ms.
        for (int i = 0; i < lines.length; i++) {
            idle(i == 0 ? 0 : 700);
            assertTrue(status.getText().toString(), status.getText().toString().matches(lines[i]));
        }
        // At 3500 ms the bar is still short of 100, so the progress run outlasts the status
        // sequence.
        assertTrue(bar.getProgress() < 100);
        // The 4.2 s run starts at the first frame, which the host gives at the first 700 ms step.
        idle(1500);
        // The clock now stands at 3500 + 1500 = 5000 ms. That is past the 700 + 4200 = 4900 ms at
        // which the run ends, so the bar is full.
        assertEquals(100, bar.getProgress());
    }

    @Test
    public void cameraDialogAsksAndRefusalCloses() {
        MainActivity a = start(false);
        // Without CAMERA nothing is loaded until the permission question is settled.
        assertNull(web(a).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Izin Kamera", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The positive button is expected to request CAMERA under code 100. The later
        // onRequestPermissionsResult call reuses that code.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets any work the click posted run before the recorded request is read.
        idle(0);
        assertEquals(100, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // The test expects a refusal to show a toast and finish the activity.
        a.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[0]);
        assertEquals("Izin kamera wajib", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());

        // A second activity checks that the negative button also finishes it.
        MainActivity other = start(false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(other.isFinishing());
    }

    @Test
    public void cameraGrantedAtDialogRunsSplashAndLoads() {
        MainActivity a = start(false);
        // Granting through the callback, with nothing granted on the shadow, must also start the
        // splash and the load. idle(3500) covers the five 700 ms steps up to the last status line.
        a.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle(3500);
        assertEquals("SECURE CHANNEL READY", ((TextView) a.findViewById(R.id.txt_status)).getText().toString());
        assertEquals(URL, web(a).getLastLoadedUrl());
    }

    /**
     * WebResourceRequest is an interface, so a dynamic proxy builds one that answers
     * isForMainFrame with the given flag. Any other boolean method would throw on the null result,
     * so the client's error handler is expected to query only isForMainFrame.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(PanelTest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, args) -> m.getName().equals("isForMainFrame") ? mainFrame : null);
    }

    @Test
    public void pageShowsAfterSplashAndOfflineUntilRetryLoads() {
        MainActivity a = start(true);
        WebView w = a.findViewById(R.id.webview1);
        WebViewClient client = web(a).getWebViewClient();
        // Finishing the page is expected to hide the splash and show the WebView within 500 ms.
        client.onPageFinished(w, URL);
        idle(500);
        assertEquals(View.GONE, shown(a, R.id.layout_splash));
        assertEquals(View.VISIBLE, shown(a, R.id.webview1));
        // The WebResourceError passed is null, so the handler must decide from the request alone.
        // A subresource error leaves the page up, and only a main-frame error switches to the
        // offline screen.
        client.onReceivedError(w, request(false), null);
        assertEquals(View.GONE, shown(a, R.id.layout_offline));
        client.onReceivedError(w, request(true), null);
        assertEquals(View.VISIBLE, shown(a, R.id.layout_offline));
        assertEquals(View.GONE, shown(a, R.id.webview1));
        assertEquals("CONNECTION LOST", ((TextView) a.findViewById(R.id.offline_title)).getText().toString());
        // Retry is expected to call reload exactly once rather than load URL again. The offline
        // layout is checked only after the next onPageFinished and 500 ms.
        a.findViewById(R.id.btn_retry).performClick();
        assertEquals(1, web(a).getReloadInvocations());
        client.onPageFinished(w, URL);
        idle(500);
        assertEquals(View.GONE, shown(a, R.id.layout_offline));
        assertEquals(View.VISIBLE, shown(a, R.id.webview1));
    }

    /**
     * Calls onPermissionRequest synchronously and records the answer: the granted array, "denied",
     * or "unanswered" if the client did neither before returning. The one-element array lets the
     * anonymous class write that answer back.
     */
    private static Object mediaRequest(MainActivity a, String[] resources) {
        Object[] answer = {"unanswered"};
        web(a).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(URL); }
            @Override public String[] getResources() { return resources; }
            @Override public void grant(String[] granted) { answer[0] = granted; }
            @Override public void deny() { answer[0] = "denied"; }
        });
        return answer[0];
    }

    @Test
    public void mediaRequestGrantedOnlyWithCamera() {
        String[] resources = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        // With the camera refused, the video-and-audio request is denied outright. With the camera
        // held, the whole resource list, audio included, is granted as asked.
        assertEquals("denied", mediaRequest(refuseCamera(), resources));
        assertArrayEquals(resources, (String[]) mediaRequest(start(true), resources));
    }

    @Test
    public void fileChooserAnswersThePageOnce() {
        MainActivity a = start(true);
        WebView w = a.findViewById(R.id.webview1);
        WebChromeClient chrome = web(a).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        // Returning true tells the WebView that the app will answer the callback. answers::add
        // records every value the activity passes to it.
        assertTrue(chrome.onShowFileChooser(w, answers::add, null));
        IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        // Exactly one activity is started: a chooser under request code 200.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertEquals(200, chooser.requestCode);
        // The chooser wraps a gallery pick for images and offers camera capture as an initial
        // intent, with an EXTRA_OUTPUT Uri for the photo.
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        Uri picked = Uri.parse("content://media/external/images/7");
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The same result arrives twice but may reach the page only once, so the activity must
        // drop its callback after the first use.
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[]{picked}, answers.get(0));

        chrome.onShowFileChooser(w, answers::add, null);
        chooser = shadowOf(a).getNextStartedActivityForResult();
        Uri cameraFile = ((Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // RESULT_OK with no data intent is taken as a camera shot, and the answer is the
        // EXTRA_OUTPUT Uri that was given to the camera.
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{cameraFile}, answers.get(1));

        chrome.onShowFileChooser(w, answers::add, null);
        // A cancelled pick must still answer, with null, since that is how a WebView file chooser
        // request is cancelled.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(3, answers.size());
        assertNull(answers.get(2));
    }

    @Test
    public void backWalksHistoryThenLeaves() {
        MainActivity a = start(true);
        // Two entries let goBack succeed once. The first back press goes back in the WebView and
        // keeps the activity. The second, with no earlier page left, finishes it.
        web(a).pushEntryToHistory(URL);
        web(a).pushEntryToHistory(URL + "/orders");
        a.onBackPressed();
        assertEquals(1, web(a).getGoBackInvocations());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void crashScreenShowsTheTrace() throws Exception {
        String trace = Log.getStackTraceString(new IllegalStateException("boom"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName("COM.GARDANEX.PANEL.DebugActivity"))
                .putExtra("error", trace);
        // resolveActivity confirms that the manifest declares DebugActivity, which the crash
        // handler's intent needs in order to start.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        DebugActivity a = Robolectric.buildActivity(DebugActivity.class, intent).setup().get();
        // DebugActivity builds its views in code, so the trace view is found by position: the
        // content root, then the ScrollView, then its only child.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(trace, ((TextView) scroll.getChildAt(0)).getText().toString());
    }
}
