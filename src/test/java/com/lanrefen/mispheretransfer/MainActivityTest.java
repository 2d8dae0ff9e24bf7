/*
 * Drives MainActivity under Robolectric against a local HTTP server from stubs.Camera that serves
 * cameraFolder. MiSphereURL is set to that server after setup. Tests tap views and idle the main
 * looper, then read the status TextView, the latest toast or dialog, files saved under external
 * storage's MiSphereTransfer folder, media scanner records and started intents. Permissions are
 * granted before the activity is built. The tests cover folder listing on sync, image download
 * with and without DNG, failures, the stitch switch that needs the converter package, the back-key
 * quit dialog, and Wi-Fi binding.
 */
package com.lanrefen.mispheretransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.Camera;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The root's subfolders are the camera folders that the server lists at "/".
     */
    @Rule public TemporaryFolder cameraFolder = new TemporaryFolder();
    private HttpServer camera;
    private MainActivity activity;

    @Before
    public void startCamera() throws IOException {
        // Tasks run inline, so one idle of the main looper delivers a whole chain of them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 picks a free port, read back in launch.
        camera = Camera.start(cameraFolder.getRoot(), 0);
    }

    @After
    public void stopCamera() {
        camera.stop(0);
    }

    /**
     * setup runs the activity through onCreate to onResume, so whatever it checks at start already
     * sees these grants.
     */
    private void launch(String... granted) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Set after setup, so only requests started by later taps go to the local server.
        activity.MiSphereURL = "http://127.0.0.1:" + camera.getAddress().getPort();
    }

    private void launchAndSync() {
        launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(R.id.btn_sync);
    }

    /**
     * path is relative to the served root, e.g. "100MEDIA/R0010001.JPG", whose parent folder
     * becomes a camera folder; the bytes are seeded by size, so they are repeatable.
     */
    private byte[] onCamera(String path, int size) throws IOException {
        File file = new File(cameraFolder.getRoot(), path);
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        new java.util.Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        return bytes;
    }

    private void tap(int id) {
        tap(activity.findViewById(id));
    }

    private void tap(View view) {
        view.performClick();
        // With inline tasks, this one idle runs the whole chain of tasks the click starts and
        // delivers their results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sync fills linear_layout with one button per folder; the cast requires every child to be a
     * Button.
     */
    private Button folderButton(String name) {
        LinearLayout list = activity.findViewById(R.id.linear_layout);
        for (int i = 0; i < list.getChildCount(); i++) {
            Button button = (Button) list.getChildAt(i);
            if (button.getText().toString().equals(name)) {
                return button;
            }
        }
        throw new AssertionError("no folder button " + name);
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.textView1)).getText().toString();
    }

    /**
     * Downloads are expected under MiSphereTransfer in Robolectric's external storage directory.
     */
    private File saved(String name) {
        return new File(Environment.getExternalStorageDirectory(), "MiSphereTransfer/" + name);
    }

    @Test
    public void launchShowsTheScreenAndClosesWhenStorageIsDenied() {
        // With nothing granted, the activity asks for storage permission at start.
        launch();
        assertEquals("Sync", ((Button) activity.findViewById(R.id.btn_sync)).getText().toString());
        assertEquals("DNG", ((Switch) activity.findViewById(R.id.swDNG)).getText().toString());
        assertEquals(100, ((android.widget.ProgressBar) activity.findViewById(R.id.progressBar)).getMax());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Answers that request with a denial; the activity shows a toast and finishes.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Cannot proceed.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void syncListsTheCameraFoldersOrReportsNoCamera() throws IOException {
        onCamera("100MEDIA/R0010001.JPG", 10);
        onCamera("101MEDIA/R0010002.JPG", 10);
        launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Clicked without idling, so the status is caught while the sync is still pending.
        activity.findViewById(R.id.btn_sync).performClick();
        assertEquals("Syncing...", status());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Select folder", status());
        // Two folders on the server give two buttons, named after the folders.
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.linear_layout)).getChildCount());
        folderButton("100MEDIA");
        folderButton("101MEDIA");

        // With the server stopped, the next sync's request fails and is reported as no camera.
        camera.stop(0);
        tap(R.id.btn_sync);
        assertEquals("Couldn't find camera", status());
    }

    @Test
    public void downloadSavesTheFolderImagesOnceAndRegistersThem() throws IOException {
        byte[] first = onCamera("100MEDIA/R0010001.JPG", 3000);
        byte[] second = onCamera("100MEDIA/R0010002.JPG", 5000);
        // A DNG beside a JPG, left out while swDNG is off.
        byte[] raw = onCamera("100MEDIA/R0010002.DNG", 7000);
        launchAndSync();

        tap(folderButton("100MEDIA"));
        // Only the two JPGs count; the text has no space before "image(s)".
        assertEquals("Downloaded 2image(s)", status());
        assertEquals("Saved in MiSphereTransfer folder", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(first, Files.readAllBytes(saved("R0010001.JPG").toPath()));
        assertArrayEquals(second, Files.readAllBytes(saved("R0010002.JPG").toPath()));
        assertFalse(saved("R0010002.DNG").exists());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved("R0010002.JPG").getPath()));
        // The recorded MIME types are exactly image/jpeg, with none for a DNG yet.
        assertEquals(Arrays.asList("image/jpeg"), new ArrayList<>(ShadowMediaScannerConnection.getSavedMimeTypes()));

        // Both files now exist in the target folder, so a second tap saves nothing.
        tap(folderButton("100MEDIA"));
        assertEquals("Already downloaded", status());

        // With DNG on, only the DNG is new, hence a count of 1.
        tap(R.id.swDNG);
        tap(folderButton("100MEDIA"));
        assertEquals("Downloaded 1image(s)", status());
        assertArrayEquals(raw, Files.readAllBytes(saved("R0010002.DNG").toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedMimeTypes().contains("image/x-adobe-dng"));
    }

    @Test
    public void downloadReportsAnEmptyFolderAndAFailedFile() throws IOException {
        // The folder holds only a non-image file, which the activity reports as "empty".
        onCamera("EMPTY/notes.txt", 10);
        onCamera("BROKEN/R0010001.JPG", 10);
        // Listed by the camera but not sent: a link to nothing.
        Files.createSymbolicLink(new File(cameraFolder.getRoot(), "BROKEN/R0010002.JPG").toPath(),
                new File(cameraFolder.getRoot(), "gone.JPG").toPath());
        launchAndSync();

        tap(folderButton("EMPTY"));
        assertEquals("empty", status());

        // R0010001.JPG downloads, but the dangling link is listed by name and fails isFile on the
        // server, so its request gets a 404.
        tap(folderButton("BROKEN"));
        assertEquals("Download failed, try again", status());
        // After a failure Sync, the folder buttons and the DNG switch are enabled again, so the
        // user can retry.
        assertTrue(activity.findViewById(R.id.btn_sync).isEnabled());
        assertTrue(folderButton("BROKEN").isEnabled());
        assertTrue(activity.findViewById(R.id.swDNG).isEnabled());
    }

    @Test
    public void dngSwitchTurnsStitchOffAndBack() {
        // Installing the converter before launch makes CommonTool.appInstalledOrNot find it, so
        // stitch can be switched on.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(converter());
        launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Switch stitch = activity.findViewById(R.id.swStitch);
        tap(stitch);
        assertTrue(stitch.isChecked());

        // Turning DNG on unchecks and disables stitch.
        tap(R.id.swDNG);
        assertFalse(stitch.isChecked());
        assertFalse(stitch.isEnabled());

        // Turning DNG off re-enables stitch but leaves it unchecked.
        tap(R.id.swDNG);
        assertTrue(stitch.isEnabled());
        assertFalse(stitch.isChecked());
    }

    /**
     * Only packageName is set, which is what a lookup by name needs.
     */
    private static PackageInfo converter() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.lanrefen.misphereconverter";
        return info;
    }

    @Test
    public void stitchNeedsTheConverterAndHandsItTheNewFiles() throws IOException {
        onCamera("100MEDIA/R0010001.JPG", 3000);
        launchAndSync();
        Switch stitch = activity.findViewById(R.id.swStitch);
        // Without the converter, the toggle is refused with a toast and the switch stays off.
        tap(stitch);
        assertEquals("MiSphere Converter isn't installed.", ShadowToast.getTextOfLatestToast());
        assertFalse(stitch.isChecked());

        // Installed after launch: the check happens at each tap, not only at start.
        shadowOf(activity.getPackageManager()).installPackage(converter());
        tap(stitch);
        assertTrue(stitch.isChecked());
        tap(folderButton("100MEDIA"));
        // In stitch mode the status has no count.
        assertEquals("Downloaded", status());
        // The new files go to the converter's IntentActivity as ACTION_SEND_MULTIPLE, with file
        // URIs in EXTRA_STREAM and AUTO_STITCH set.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.lanrefen.misphereconverter.IntentActivity", sent.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals(Arrays.asList(Uri.fromFile(saved("R0010001.JPG"))), sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertTrue(sent.getBooleanExtra("AUTO_STITCH", false));
    }

    @Test
    public void backKeyAsksBeforeQuittingAndYesCancelsTheDownload() throws IOException {
        onCamera("100MEDIA/R0010001.JPG", 3000);
        launchAndSync();
        // Tasks wait here until the test runs them, so the download is still pending when Yes is tapped.
        List<Runnable> pending = new ArrayList<>();
        // From here tasks are queued instead of run; the sync above already ran inline.
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
        tap(folderButton("100MEDIA"));
        // Running the first queued task and idling brings the download to its first file, with
        // Sync disabled; the next queued task is left waiting.
        pending.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Downloading: 1/1", status());
        assertFalse(activity.findViewById(R.id.btn_sync).isEnabled());

        // The back key is consumed (true) and a confirmation dialog opens instead of the activity
        // closing.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to quit?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button, No, dismisses the dialog and the activity stays open.
        tap(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertFalse(activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The positive button, Yes, finishes the activity.
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(activity.isFinishing());
        // The queued task runs only after Yes; no file is written and the status is unchanged, so
        // the cancel reached the download.
        pending.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(saved("R0010001.JPG").exists());
        assertEquals("Downloading: 1/1", status());
    }

    /**
     * Keeps the network that the process is bound to, which is native on a device. It answers false,
     * so that the rest of setProcessDefaultNetwork, which needs Android's own libcore, is skipped.
     */
    @Implements(className = "android.net.NetworkUtils")
    public static class ShadowNetworkUtils {
        /**
         * Holds the netId passed to the last bindProcessToNetwork call, for the test to read.
         */
        static int boundNetId;

        @Implementation
        protected static boolean bindProcessToNetwork(int netId) {
            boundNetId = netId;
            return false;
        }
    }

    @Test
    @Config(shadows = ShadowNetworkUtils.class)
    public void launchBindsTheProcessToWifiOnlyWithPermission() {
        // With only storage permission, no network request is registered.
        launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue(shadowOf(manager).getNetworkCallbacks().isEmpty());

        // A new activity with CHANGE_NETWORK_STATE registers exactly one network callback.
        launch(Manifest.permission.CHANGE_NETWORK_STATE);
        assertEquals(1, shadowOf(manager).getNetworkCallbacks().size());
        // Reports a network with id 7 as available; the activity binds the process to it, which
        // the shadow records.
        Network wifi = ShadowNetwork.newInstance(7);
        shadowOf(manager).getNetworkCallbacks().iterator().next().onAvailable(wifi);
        assertEquals(7, ShadowNetworkUtils.boundNetId);
    }
}
