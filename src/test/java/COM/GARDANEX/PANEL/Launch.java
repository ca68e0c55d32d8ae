package COM.GARDANEX.PANEL;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in Robolectric, its host, as a launcher does on a first start, and prints what the
 * screen shows (see the README). Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("dialog: " + ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("pressed Izinkan, asked for " + shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Frames run with the clock instead of finishing the progress animation at once.
        ShadowChoreographer.setPaused(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        TextView status = activity.findViewById(R.id.txt_status);
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(i == 0 ? 0 : 700));
            System.out.println("status: " + status.getText());
        }
        System.out.println("loads: " + shadowOf((WebView) activity.findViewById(R.id.webview1)).getLastLoadedUrl());
        for (int id : new int[]{R.id.layout_splash, R.id.layout_offline, R.id.webview1})
            System.out.println(activity.getResources().getResourceEntryName(id) + " visible: " + (activity.findViewById(id).getVisibility() == View.VISIBLE));
    }
}
