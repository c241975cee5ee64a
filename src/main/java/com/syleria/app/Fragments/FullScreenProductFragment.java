/*
 * Shows one product image full screen in a zoomable TouchImageView. onCreate turns the "image"
 * argument into a URI with Utils.getImageURI, and onCreateView builds the image view in code, adds
 * it to the layout's frame and hands it to the shared ImageLoader with the app's display options.
 * A placeholder stays on screen until loading ends, and then the image view takes its place
 * whether the load succeeded or failed.
 */
package com.syleria.app.Fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.syleria.app.R;
import com.syleria.app.Utils;
import com.syleria.app.Widgets.TouchImageView;

public class FullScreenProductFragment extends Fragment 
{
    String TAG = FullScreenProductFragment.class.getSimpleName();
    private Context mContext;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private TouchImageView touchImageView;
    private String imageUri;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        mContext = getContext();
        imageLoader = ImageLoader.getInstance();
        options = Utils.getDisplayImageOptions();

        Bundle bundle = getArguments();
        // Stays null when the fragment has no arguments, and is still passed on to
        // Utils.getImageURI.
        String imageName = null;
        if(bundle != null)
        {
            imageName = bundle.getString("image");
        }

        imageUri = Utils.getImageURI(mContext, imageName);

    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) 
    {
        View parent = inflater.inflate(R.layout.fragment_fullscreen_product, container, false);

        final ImageView loadingPlaceholder = (ImageView) parent.findViewById(R.id.loading_placeholder_fullscreen_product);
        FrameLayout layout = (FrameLayout) parent.findViewById(R.id.layout_fullscreen_product);
        // Built in code from the fragment's context instead of the layout file, then sized to fill
        // the frame and centered.
        touchImageView = new TouchImageView(mContext);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        touchImageView.setLayoutParams(params);
        // INVISIBLE rather than GONE, so the view keeps its full-frame size while the image loads
        // but is not seen until one of the callbacks below reveals it.
        touchImageView.setVisibility(View.INVISIBLE);
        layout.addView(touchImageView);



        // Both callbacks only swap visibility and then call super, so the default
        // SimpleImageLoadingListener behaviour still runs.
        imageLoader.displayImage(imageUri, touchImageView, options, new SimpleImageLoadingListener()
        {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) 
            {
                loadingPlaceholder.setVisibility(View.GONE);
                touchImageView.setVisibility(View.VISIBLE);
                super.onLoadingComplete(imageUri, view, loadedImage);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // A failed load ends the same way as a success, so the user is never left looking
                // at the placeholder.
                loadingPlaceholder.setVisibility(View.GONE);
                touchImageView.setVisibility(View.VISIBLE);
                super.onLoadingFailed(imageUri, view, failReason);
            }
        });


        return parent;
    }


    private void error(String message)
    {
    }
}
