/*
 * Tests the offline image downloads run by ImageDownloaderService, started from the right-hand
 * menu or the settings dialog. A full run stores every picture and makes Utils.getImageURI switch
 * from remote to file URIs, and removal switches it back. A run cancelled from the notification
 * keeps what was stored, and a later run fetches only what is missing. Runs with no catalog, or
 * with no folder to store into, still finish. Progress is read from the text of the posted
 * notification, and file counts are read from the app's files folder.
 */
package com.syleria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.syleria.app.Activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class OfflineImagesJobTest extends JobTestSupport {

    @Test
    public void rightMenuDownloadsEveryImageThenImagesLoadFromStorageUntilDeleted() throws Exception {
        MainActivity main = launch();
        final File products = new File(app.getFilesDir(), "catalog/products");
        assertTrue(Utils.getImageURI(app, "catalog/products/p1.png").startsWith("http://localhost"));

        rightMenuRow(main, 1).performClick(); // "Download all pictures"
        confirm();
        // Robolectric records the permission request but never answers it, so the test grants the
        // permission and calls the callback itself.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        waitUntil("the download to finish", () -> !imageService.isServiceRunning());
        assertEquals("Download complete", notificationText());
        // 12 product pictures and 5 lifestyles make the 17 images counted in the cancel test.
        assertEquals(12, products.list().length);
        assertEquals(5, new File(app.getFilesDir(), "catalog/lifestyles").list().length);
        File p1 = new File(products, "p1.png");
        // Bytes 1 to 3 of the standard PNG signature spell "PNG", which shows real image data was
        // written.
        assertEquals("PNG", new String(Files.readAllBytes(p1.toPath()), 1, 3, "US-ASCII"));
        assertEquals(Uri.fromFile(p1).toString(), Utils.getImageURI(app, "catalog/products/p1.png"));

        rightMenuRow(main, 2).performClick(); // "Remove all pictures"
        confirm();
        // Once the products folder is gone, the URI must fall back to the remote one.
        waitUntil("the images to be removed", () -> !products.exists());
        assertTrue(Utils.getImageURI(app, "catalog/products/p1.png").startsWith("http://localhost"));
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-land", shadows = PeekBoundService.class)
    public void cancelStopsTheRunAndANewRunFetchesOnlyWhatIsMissing() throws Exception {
        // With this shadow, any peekService call in the app returns the binder of the service
        // instance this test holds.
        PeekBoundService.binder = imageService.onBind(null);
        // The permission is granted ahead of time, so the download starts without a request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = launch();
        final File lifestyles = new File(app.getFilesDir(), "catalog/lifestyles");

        downloadFromSettings(main);
        // Cancelling waits until a first file exists, so a run is surely in progress.
        waitUntil("the first image", () -> lifestyles.exists() && lifestyles.list().length > 0);
        notification().actions[0].actionIntent.send(); // Cancel
        shadowOf(Looper.getMainLooper()).idle();
        String cancelled = notificationText();
        assertTrue(cancelled, cancelled.startsWith("Download process cancelled. ["));
        // For example, "Download process cancelled. [3/17]" yields 3, the number of images begun
        // before the cancel.
        final int started = Integer.parseInt(cancelled.replaceAll(".*\\[(\\d+)/17]", "$1"));
        // The wait lets the image already in flight land. The count then settles at that number,
        // and the notification text stays the same.
        waitUntil("the image in flight", () -> storedImages() == started);
        assertEquals(cancelled, notificationText());
        assertTrue(started < 17);

        File l1 = new File(lifestyles, "l1.png");
        // l1 is overwritten with one byte. After the second run it is still one byte while the
        // total reaches 17, so files already present are not fetched again.
        Files.write(l1.toPath(), new byte[]{1});
        downloadFromSettings(main);
        waitUntil("the download to finish", () -> !imageService.isServiceRunning());
        assertEquals("Download complete", notificationText());
        assertEquals(17, storedImages());
        assertEquals(1, l1.length());
    }

    @Test
    public void aRunWithNothingToFetchOrNoFolderToStoreInStillFinishes() throws Exception {
        // No catalog exists yet, and the text is asserted with no wait, so this run completes at
        // once.
        imageService.startImageDownloadingProcess(); // no catalog synced yet
        assertEquals("Download complete", notificationText());

        launch();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File catalog = new File(Utils.getExternalStoragePath(app), "catalog");
        catalog.getParentFile().mkdirs();
        // A plain file named catalog sits where the image folders would be created. The run must
        // still end as complete.
        Files.write(catalog.toPath(), new byte[0]); // a file where the image folders would go
        imageService.startImageDownloadingProcess();
        waitUntil("the download to finish", () -> !imageService.isServiceRunning());
        assertEquals("Download complete", notificationText());

        // Here getFileInfo gives null for a name with no extension, and for p1.png element 2 is
        // "png".
        assertNull(Utils.getFileInfo("catalog.v2/products/p1"));
        assertEquals("png", Utils.getFileInfo("catalog.v2/products/p1.png")[2]);
    }

    /** The host's part of peekService: the binder of the service the activity has bound. */
    @Implements(BroadcastReceiver.class)
    public static class PeekBoundService extends ShadowBroadcastReceiver {
        /**
         * The field is static because Robolectric creates the shadow instances itself. It must be
         * set before the app first peeks.
         */
        static IBinder binder;

        @Implementation
        protected IBinder peekService(Context context, Intent service) {
            return binder;
        }
    }

    private void downloadFromSettings(MainActivity main) {
        main.findViewById(R.id.action_settings).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        confirm();
    }

    private int storedImages() {
        // The products folder may not exist yet after an early cancel, so it counts as zero then.
        return new File(app.getFilesDir(), "catalog/lifestyles").list().length
                + (new File(app.getFilesDir(), "catalog/products").exists()
                ? new File(app.getFilesDir(), "catalog/products").list().length : 0);
    }

    private View rightMenuRow(MainActivity main, int position) {
        ViewGroup container = (ViewGroup) main.findViewById(R.id.side_menu_right_container);
        RecyclerView menu = (RecyclerView) container.getChildAt(0);
        // The exact 480 x 2000 measure and layout bind the adapter rows. Without it,
        // findViewHolderForAdapterPosition returns null.
        menu.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 480, 2000);
        return menu.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification() {
        // This reads the notification posted with id 1548. If none is posted, callers hit a
        // NullPointerException.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1548);
    }

    private String notificationText() {
        // String.valueOf turns missing text into "null", so the assertion fails with a readable
        // message.
        return String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
