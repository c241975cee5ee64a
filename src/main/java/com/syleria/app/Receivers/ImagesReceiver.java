/*
 * Cancels a running image download when the cancel broadcast arrives, reaching the service through
 * the binder of an existing binding.
 */
package com.syleria.app.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.syleria.app.Services.ImageDownloaderService;

/**
 * BroadcastReceiver that manages the cancel process of downloading zuo images.
 */
public class ImagesReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // peekService neither starts nor binds the service; it returns null when no binding
        // exists, and the broadcast is then ignored.
        IBinder iBinder = peekService(context, new Intent(context, ImageDownloaderService.class));
        if (iBinder != null) {
            ImageDownloaderService.LocalBinder binder = (ImageDownloaderService.LocalBinder) iBinder;
            if (action.equals(ImageDownloaderService.ACTION_CANCEL_IMAGE_DOWNLOADING)) {
                ImageDownloaderService service = binder.getService();
                service.cancelImageDownloading();
            }
        }
    }
}
