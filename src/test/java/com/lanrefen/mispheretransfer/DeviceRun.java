package com.lanrefen.mispheretransfer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/**
 * The app's start where Robolectric is the device; surefire's default includes skip it. It grants the
 * storage and network permissions, launches MainActivity against the camera at -Dcamera, then presses
 * each label of -Dtaps in turn ("Back" is the back key) and prints what the screen shows after each:
 * mvn -q test -Dtest=DeviceRun -Dcamera=http://127.0.0.1:50422 -Dtaps=Sync,100MEDIA
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRun {

    @Test
    public void run() {
        // Tasks run inline, so one idle of the main looper waits for all that a press starts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CHANGE_NETWORK_STATE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.MiSphereURL = System.getProperty("camera");
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        System.out.println("Wi-Fi network requests: " + shadowOf(manager).getNetworkCallbacks().size());

        for (String label : System.getProperty("taps").split(",")) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (label.equals("Back")) {
                activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            } else {
                View view = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), label) : null;
                view = view != null ? view : find(activity.getWindow().getDecorView(), label);
                if (view == null) {
                    throw new AssertionError("Nothing labelled " + label);
                }
                view.performClick();
            }
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println("> " + label);
            System.out.println("  status: " + ((TextView) activity.findViewById(R.id.textView1)).getText());
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("  dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
            }
            File[] files = new File(Environment.getExternalStorageDirectory(), "MiSphereTransfer").listFiles();
            files = files == null ? new File[0] : files;
            // listFiles has no order; sorted, the listing is the same on every file system.
            Arrays.sort(files);
            for (File file : files) {
                System.out.println("  MiSphereTransfer/" + file.getName() + " " + file.length() + " bytes");
            }
            if (activity.isFinishing()) {
                System.out.println("  closed");
            }
        }
    }

    private static View find(View view, String label) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(label) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
