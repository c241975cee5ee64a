/*
 * Wraps a bound connection to ImageDownloaderService so callers do not handle the binder
 * themselves. startServiceConnection asks for the binding, and the ServiceConnection callback
 * later stores the service and sets serviceBound. Until that callback arrives,
 * startImageDownloadingProcess and deleteZuoImages only show a "Service is not bound" toast.
 * deleteZuoImages shows a dialog, deletes the images on a background thread, and reports the
 * result with a toast on the UI thread, so the context must be an Activity.
 */
package com.syleria.app.Managers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.Toast;

import com.syleria.app.Services.ImageDownloaderService;
import com.syleria.app.Utils;

/**
 * Simplifies the communication between the activity and the ImageDownloaderService
 */
public class ImageClientManager {
	
	private final static String TAG = ImageClientManager.class.getSimpleName();
	
	/**
	 * This stays null until the first onServiceConnected, and it keeps its last value after a
	 * disconnect or unbind. isServiceRunning reads it without a check, so call that only once
	 * isServiceBound has returned true.
	 */
	private ImageDownloaderService service;
	
	private Context context;
	
	/**
	 * This is set only by the connection callback and cleared by stopServiceConnection or
	 * onServiceDisconnected. It is the single guard every service call here checks.
	 */
	private boolean serviceBound;
	
	
	
	public ImageClientManager(Context context) {
		this.context = context;
	}
	
	
	public void startServiceConnection() {
		Intent intent = new Intent(this.context, ImageDownloaderService.class);
		// Binding is asynchronous, so serviceBound is still false when this returns.
		// BIND_AUTO_CREATE creates the service if it is not already running.
		this.context.bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
	}
	
	
	
	public void stopServiceConnection() {
		// Call this only after startServiceConnection, because unbinding a connection that was
		// never bound throws. The flag is cleared by hand because onServiceDisconnected is not
		// called for a normal unbind.
		this.context.unbindService(this.connection);
		this.serviceBound = false;
	}
	
	
	
	public boolean isServiceBound() {
		return this.serviceBound;
	}
	
	
	
	private ServiceConnection connection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast holds only for a binder from this process's ImageDownloaderService, which
			// is the service named in the bind Intent.
			ImageDownloaderService.LocalBinder binder = (ImageDownloaderService.LocalBinder) service;
			ImageClientManager.this.service = binder.getService();
			ImageClientManager.this.serviceBound = true;
		}
		
		
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// This callback covers an unexpected loss of the service, such as its process dying.
			// The service reference is left in place, so only the flag shows that it is unusable.
			ImageClientManager.this.serviceBound = false;
		}
	};
	
	
	
	public void startImageDownloadingProcess() {
		if (this.serviceBound) {
			this.service.startImageDownloadingProcess();
		} else {
			Toast.makeText(this.context, "Service is not bound", Toast.LENGTH_SHORT).show();
		}
	}
	
	
	
	public boolean isServiceRunning() {
		return this.service.isServiceRunning();
	}
	
	
	
	/**
	 * The deletion runs off the main thread so the UI thread is not blocked while files are
	 * removed, and the dialog covers the wait. The toast text depends on deleteImages: true means
	 * images were removed, false reports that none were found.
	 */
	public void deleteZuoImages() {
		if (this.serviceBound) {
			
			Utils.startDialog(this.context, "Deleting ZUO's images, please wait...");
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					boolean filesDeleted = ImageClientManager.this.service.deleteImages();
					
					Utils.stopDialog();
					
					((Activity) ImageClientManager.this.context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							String text;
							
							if(filesDeleted) {
								text = "The images has been deleted from the device";
							} else {
								text = "There are no ZUO's images on this device";
							}
							
							Toast.makeText(ImageClientManager.this.context, text, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}) .start();
			
		} else {
			Toast.makeText(this.context, "Service is not bound", Toast.LENGTH_SHORT).show();
		}
	}
}
