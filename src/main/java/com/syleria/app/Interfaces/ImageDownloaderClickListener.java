/*
 * Callback with no arguments, fired when the image-download option is chosen.
 */
package com.syleria.app.Interfaces;

public interface ImageDownloaderClickListener {
	
	void onDownloadImagesOptionPressed();
}
