/*
 * Downloads the image of every stored Lifestyle and ProductPicture to local storage and reports
 * progress in one notification. Clients bind through LocalBinder and call
 * startImageDownloadingProcess, which builds the notification, reads image paths from Realm into a
 * queue and runs the first downloadImage step. Each step takes one path and either loads and saves
 * it or skips it, and runFromOtherThread posts the next step, so images are handled one at a time.
 * serviceRunning and downloadImagesFlag are shared by this loop, cancelImageDownloading and
 * onDestroy; clearing the flag stops further steps, and finishImageDownloadProcess rewrites the
 * notification. deleteImages removes the top folders those same paths point into.
 */
package com.syleria.app.Services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.syleria.app.Models.Lifestyle;
import com.syleria.app.Models.ProductPicture;
import com.syleria.app.R;
import com.syleria.app.Utils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class ImageDownloaderService extends Service {

    private final IBinder binder = new LocalBinder();
    private Context context;
    private NotificationManager mNotifyManager;
    /**
     * Set only when a non-empty run starts and cleared by finishImageDownloadProcess; cancel and
     * onDestroy act only while it is set, which also ensures the notification objects already
     * exist.
     */
    private boolean serviceRunning = false;
    /**
     * Lets the step loop continue; finishImageDownloadProcess reads it to choose between the
     * complete and cancelled text, then clears it.
     */
    private boolean downloadImagesFlag = false;
    /**
     * Number of steps begun in this run, raised by getProgressValue; totalImages holds the queue
     * size taken at the start of the run.
     */
    private int currentImage;
    private int totalImages;
    private Handler mHandler;
    private ImageLoader imageLoader;
    /**
     * Relative image paths from getZuoImages, polled one per step.
     */
    private Queue<String> pendingImages;
    private String filename;
    private Bitmap bitmap;
    private NotificationCompat.Builder mBuilder;
    private String baseUrl;

    /**
     * Every notify call uses this id, so each update replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 1548;
    public static final int CANCEL_IMAGE_DOWNLOADING = 5;
    public static final String ACTION_DOWNLOAD_IMAGES = "redcore.mx.zuoandroid.ACTION_DOWNLOAD_IMAGES";
    public static final String ACTION_CANCEL_TASKS = ".CANCEL_IMAGE_DOWNLOADING";
    /**
     * The notification's cancel button sends this action, and ImagesReceiver compares the
     * broadcast action with it.
     */
    public static final String ACTION_CANCEL_IMAGE_DOWNLOADING =
            "com.syleria.app.Services.CANCEL_IMAGE_DOWNLOADING";

    String TAG = ImageDownloaderService.class.getSimpleName();

    public ImageDownloaderService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // Prefix of every image URL built in downloadImage.
        baseUrl = context.getString(R.string.base_url_images);
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the flag first makes finishImageDownloadProcess show the cancelled text with
        // the current count.
        if (serviceRunning) {
            downloadImagesFlag = false;
            finishImageDownloadProcess();
        }
    }

    /**
     * Returned by onBind so in-process clients, ImagesReceiver among them, can call this service's
     * public methods directly.
     */
    public class LocalBinder extends Binder {
        public ImageDownloaderService getService() {
            return ImageDownloaderService.this;
        }
    }

    public void startImageDownloadingProcess() {
        initImageDownloadingStuff();
    }

    /**
     * Deletes all zuo images that have been downloaded previously.
     *
     * @return true if the removal of at least one image folder was started, false otherwise.
     */
    public boolean deleteImages() {
        return deleteZuoImages();
    }

    /**
     * Synchronized on the service like downloadImage, so a cancel waits for a step in progress;
     * steps already posted then see the cleared flag and only rewrite the cancelled notification.
     */
    public synchronized void cancelImageDownloading() {
        if (serviceRunning) {
            downloadImagesFlag = false;
            finishImageDownloadProcess();
        }
    }

    public synchronized boolean isServiceRunning() {
        return serviceRunning;
    }

    private void initImageDownloadingStuff() {
        // notification intent
        Intent cancelImageDownload =
                new Intent(ACTION_CANCEL_IMAGE_DOWNLOADING);
        // With the fixed request code and FLAG_UPDATE_CURRENT every run reuses one PendingIntent
        // for the cancel broadcast.
        PendingIntent pIntent = PendingIntent.getBroadcast(this, 12345,
                cancelImageDownload, PendingIntent.FLAG_UPDATE_CURRENT);

        // notification
        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);
        // The bar stays indeterminate until the first step sets a percentage;
        // finishImageDownloadProcess removes the cancel action again.
        mBuilder.setContentTitle("Pictures Download")
                .setContentText("Download in progress.")
                .setSmallIcon(R.drawable.zuo_logo)
                .setAutoCancel(true)
                .addAction(android.R.drawable.ic_menu_delete, context.getString(android.R.string.cancel), pIntent)
                .setProgress(0, 0, true);
        mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());

        // download stuff
        context = this;
        // The Handler is bound to the looper of the calling thread, which every later step runs
        // on; the constructor throws on a thread without a Looper.
        mHandler = new Handler();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .build();
        ImageLoader.getInstance().init(config);
        imageLoader = ImageLoader.getInstance();
        pendingImages = getZuoImages();
        // With an empty queue, serviceRunning stays false, no step runs and the notification is
        // finished at once, as when the queue runs out.
        if (pendingImages.size() > 0) {
            // Counting from 0 makes the first step show 1/total.
            currentImage = 0;
            totalImages = pendingImages.size();
            error("init> " + pendingImages.size());
            serviceRunning = true;
            // Both flags must be set before the first step, since downloadImage and
            // runFromOtherThread only proceed while downloadImagesFlag is true.
            downloadImagesFlag = true;
            downloadImage();
        } else {
            downloadImagesFlag = true;
            finishImageDownloadProcess();
        }
    }

    /**
     * When the queue is empty or the flag is cleared, the run is finished instead of a path being
     * polled.
     */
    private synchronized void downloadImage() {
        recycleBitmap();
        if (pendingImages.size() > 0 && downloadImagesFlag) {
            // Checked before getProgressValue raises the count, so this fires on the step that
            // starts the 201st image, at most once per run.
            if (currentImage == 200) {
                sendBroadcast(new Intent(ACTION_CANCEL_TASKS));
            }
            int progress = getProgressValue();
            mBuilder.setProgress(100, progress, false);
            mBuilder.setContentText("Download in progress. [" + currentImage + "/" + totalImages + "]");
            mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
            filename = pendingImages.poll();
            // As used below, index 0 is the folder, 1 the file name and 2 the format; null means
            // the path could not be parsed.
            String[] fields = Utils.getFileInfo(filename);
            if (fields != null) {
                // create pictureFile
                final File pictureFile = getOutputMediaFile(fields[0], fields[1]);
                if (pictureFile == null) {
                    Log.d(TAG, "Error creating media file, check storage permissions: ");
                    runFromOtherThread();
                } else {
                    if (!pictureFile.exists()) {
                        recycleBitmap();
                        // Only the name is percent-encoded, so "a b.jpg" becomes "a%20b.jpg",
                        // while the folder part goes into the URL unchanged.
                        String imageName = Uri.encode(fields[1]);
                        if (imageName != null) {
                            imageLoader.loadImage(baseUrl + fields[0] + imageName,
                                    new SimpleImageLoadingListener() {
                                        @Override
                                        public void onLoadingComplete(String imageUri, View view,
                                                                      Bitmap loadedImage) {
                                            if (loadedImage != null) {
                                                // The file is written before the next step is
                                                // posted, so at most one image is loading at any
                                                // time.
                                                storeImage(loadedImage, pictureFile, fields[2]);
                                                runFromOtherThread();
                                            }
                                        }

                                        @Override
                                        public void onLoadingFailed(String imageUri, View view,
                                                                    FailReason failReason) {
                                            error("aca u.u > " + filename);

                                            // delete file
                                            pictureFile.delete();

                                            runFromOtherThread();
                                            super.onLoadingFailed(imageUri, view, failReason);
                                        }
                                    });
                        }
                    } else {
                        // image already exists so it is not necessary to download it again.
                        runFromOtherThread();
                    }
                }
            } else {
                // file info could not be parsed, skip to the next image.
                runFromOtherThread();
            }
        } else {
            finishImageDownloadProcess();
        }
    }

    /**
     * Posting with zero delay, rather than calling downloadImage directly, starts each step after
     * the current call returns instead of nesting calls; once the flag is cleared, nothing more is
     * posted.
     */
    private void runFromOtherThread() {
        if (downloadImagesFlag) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    downloadImage();
                }
            }, 0);
        }
    }

    private void recycleBitmap() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    private void error(String msg) {
    }

    private int getProgressValue() {
        currentImage++;
        // Example: with totalImages 8, the third call makes currentImage 3 and returns (3/8)*100 =
        // 37.5, truncated to 37; the last call returns 100.
        return (int) (((double) currentImage / totalImages) * 100);
    }

    /**
     * Write errors are only logged; the caller still posts the next step. For PNG, which is
     * lossless, the quality value has no effect.
     */
    private void storeImage(Bitmap image, File pictureFile, String format) {
        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);
            // Only a value equal to PNG_FILE, ignoring case, selects PNG; anything else is written as
            // JPEG at quality 90.
            if (format.equalsIgnoreCase(Utils.PNG_FILE)) {
                image.compress(Bitmap.CompressFormat.PNG, 90, fos);
            } else {
                image.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            }
            fos.close();
        } catch (FileNotFoundException e) {
            Log.d(TAG, "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, "Error accessing file: " + e.getMessage());
        }
    }

    /**
     * Returns a File named mImageName inside mFolderName, under Android/data/<package>/Files on
     * external storage when it is writable, otherwise under Utils.getInternalStorage. Null comes
     * back only when the external folder cannot be made; the file itself is not created here.
     */
    private File getOutputMediaFile(String mFolderName, String mImageName) {

        File mediaFile;
        if (Utils.isExternalStorageWritable()) {
            File mediaStorageDir = new File(Environment.
                    getExternalStorageDirectory() + "/Android/data/"
                    + context.getPackageName()
                    + "/Files/" + mFolderName);

            // Create the storage directory if it does not exist
            if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdirs()) {
                    return null;
                }
            }
            mediaFile = new File(mediaStorageDir.getPath(), mImageName);
        } else {
            File mediaStorageDir = new File(Utils.getInternalStorage(context), mFolderName);
            mediaStorageDir.mkdirs();
            mediaFile = new File(mediaStorageDir, mImageName);
        }
        return mediaFile;
    }

    /**
     * Reduces every stored image path to its top folder, then runs rm -rf on each folder that
     * exists on the storage isExternalStorageWritable currently selects. Runtime.exec only starts
     * the process, so true means at least one removal was launched, not that it finished.
     */
    private boolean deleteZuoImages() {
        ArrayList<String> paths;
        paths = new ArrayList<>();
        Queue<String> files = getZuoImages();
        fillDirectoryList(files, paths);
        int length = paths.size();
        boolean correct = false;
        for (int i = 0; i < length; i++) {
            String path = null;
            String currentFile = paths.get(i);
            if (Utils.isExternalStorageWritable()) {
                File mediaStorageDir = new File(Utils.getExternalStoragePath(context) + File.separator + currentFile);
                if (mediaStorageDir.exists()) {
                    path = Uri.fromFile(mediaStorageDir).getPath();
                }
            } else {
                File mediaStorageDir = new File(Utils.getInternalStorage(context) + File.separator + currentFile);
                if (mediaStorageDir.exists()) {
                    path = Uri.fromFile(mediaStorageDir).getPath();
                }
            }
            if (path == null) {
                continue;
            }
            try {
                Runtime runtime = Runtime.getRuntime();
                // path is passed as a single argument so spaces in it cannot add further arguments
                runtime.exec(new String[]{"rm", "-rf", path});
                correct = true;
            } catch (IOException e) {
                Log.e(TAG, "Failed on attempt to remove: " + path);
                e.printStackTrace();
            }
        }
        return correct;
    }

    /**
     * Keeps the part up to and including the first '/', so "dir/x.png" gives "dir/"; paths without
     * '/' add nothing. The queue is drained.
     */
    private void fillDirectoryList(Queue<String> files, ArrayList<String> paths) {
        while (files.size() > 0) {
            String filename = files.poll();
            int index = filename.indexOf('/'); /* folder path */
            if (index != -1) {
                String currentPath = filename.substring(0, index + 1);
                // list of directories cannot contain repeated entries.
                if (!paths.contains(currentPath)) {
                    paths.add(currentPath);
                }
            }
        }
    }

    /**
     * Needs mBuilder and mNotifyManager from startImageDownloadingProcess. Clearing the flag at
     * the end makes any step still posted stop and only repeat the cancelled text.
     */
    private void finishImageDownloadProcess() {
        mBuilder.mActions.clear();
        serviceRunning = false;
        mBuilder.setContentText((downloadImagesFlag) ?
                "Download complete" :
                "Download process cancelled. [" + currentImage + "/" + totalImages + "]")
                .setProgress(0, 0, false);
        downloadImagesFlag = false;
        mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Lifestyle images come first, then ProductPicture images, each in query order, and duplicates
     * are kept. The strings stay usable after the Realm this method opens is closed.
     */
    private Queue<String> getZuoImages() {
        Queue<String> pendingImages;
        Realm realm = Realm.getDefaultInstance();
        RealmResults<Lifestyle> lifestyles = realm.where(Lifestyle.class).findAll();
        pendingImages = new LinkedList<>();
        for (Lifestyle lifestyle : lifestyles) {
            pendingImages.offer(lifestyle.getImage());
        }
        RealmResults<ProductPicture> pictures = realm.where(ProductPicture.class).findAll();
        for (ProductPicture picture : pictures) {
            pendingImages.offer(picture.getImage());
        }
        realm.close();
        return pendingImages;
    }
}
