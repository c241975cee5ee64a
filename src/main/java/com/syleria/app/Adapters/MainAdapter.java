/*
 * Shows a category's lifestyle images as a scrolling list of full-screen pages, with one item for
 * each Lifestyle read from Realm. setDataSet picks a category: the requested one, then the session
 * default, then the first category that has lifestyles. feedDataSet copies that category's
 * lifestyles into dataSet and stores each page's pixel size in dataSetBounds at the same index.
 * Because getItemViewType returns the position, onCreateViewHolder can size each holder's
 * container from dataSetBounds. Images load through Universal Image Loader when a page attaches
 * and are cancelled when it detaches. setLandscape must be called before setDataSet, since the
 * computed sizes and the holder layout both depend on isLandscape.
 */
package com.syleria.app.Adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.syleria.app.Activities.ParentActivity;
import com.syleria.app.Activities.PhoneLifestyleProductsActivity;
import com.syleria.app.Fragments.MainFragment;
import com.syleria.app.Interfaces.HandleScrollListener;
import com.syleria.app.Interfaces.StartDetailActivityListener;
import com.syleria.app.Models.Lifestyle;
import com.syleria.app.Models.Session;
import com.syleria.app.Models.ZuoCategory;
import com.syleria.app.R;
import com.syleria.app.Utils;
import com.syleria.app.Widgets.TouchImageView;
import com.syleria.app.Widgets.ZuoImageView;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;

/**
 * Also passes scroll-lock and product-detail events from the landscape TouchImageViews on to the
 * listeners given through the two setters.
 */
public class MainAdapter extends RecyclerView.Adapter<MainAdapter.ViewHolder>
                         implements StartDetailActivityListener, HandleScrollListener {

    private static final int W = 0;
    private static final int H = 1;
    /**
     * Display density in pixels per dp, set by the constructor; it is static so the ViewHolder
     * padding initializer can read it, so a holder must not be built before an adapter exists.
     */
    private static double dp;
    /**
     * Row i holds the [width, height] in pixels of dataSet item i, indexed with W and H; it is
     * rebuilt in feedDataSet.
     */
    private int[][] dataSetBounds;
    private ArrayList<Object> dataSet;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private ParentActivity parentActivity;
    private boolean isLandscape;
    private int screenWidth;
    /**
     * Pixel height left for content, meaning the display height minus the status bar and toolbar
     * heights; set once in the constructor.
     */
    private int screenHeight;

    private HandleScrollListener scrollListener;
    private StartDetailActivityListener startDetailActivityListener;
    static String TAG = MainAdapter.class.getSimpleName();

    /**
     * Builds its views in code: in landscape, one TouchImageView filling a container of width w;
     * in portrait, an ImageView in a container of height h with a "View products" label laid over
     * its bottom edge.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private Context mContext;
        private FrameLayout mContainer;
        private TouchImageView mImageView;
        private ImageView mImageViewPortrait;
        private LinearLayout buttonContainer;
        /**
         * Five dp in pixels, for example 10 on a screen with density 2.0.
         */
        private int padding = (int) (5 * dp);

        public ViewHolder(View itemView, int w, int h, boolean isLandscape) {
            super(itemView);

            mContext = itemView.getContext();
            mContainer = (FrameLayout) itemView;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

            if (isLandscape) {
                params.gravity = Gravity.CENTER;
                // Landscape pages scroll sideways, so the container takes the item's scaled width
                // and the full height of the list.
                mContainer.setLayoutParams(new ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT));
                mImageView = new TouchImageView(mContext);
                mImageView.setLayoutParams(params);
                mImageView.setAdjustViewBounds(true);
                mContainer.addView(mImageView);
            } else {
                params.gravity = Gravity.CENTER;
                // Portrait pages stack vertically, so the container takes the full width and the
                // item's scaled height.
                mContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h));
                mImageViewPortrait = new ImageView(mContext);
                mImageViewPortrait.setLayoutParams(params);
                mImageViewPortrait.setAdjustViewBounds(true);
                mContainer.addView(mImageViewPortrait);

                buttonContainer = new LinearLayout(mContext);
                FrameLayout.LayoutParams paramsV = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Centred horizontally at the bottom and lifted 15dp above the page's lower edge.
                paramsV.gravity = Gravity.BOTTOM |Gravity.CENTER;
                paramsV.bottomMargin = (int) (15 * dp);
                buttonContainer.setPadding(padding, padding, padding, padding);
                buttonContainer.setLayoutParams(paramsV);
                buttonContainer.setBackgroundColor(ContextCompat.getColor(mContext, R.color.zuoPrimary));

                TextView textView = new TextView(mContext);
                LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lParams.gravity = Gravity.CENTER;
                textView.setTextColor(ContextCompat.getColor(mContext, android.R.color.white));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                textView.setLayoutParams(lParams);
                textView.setText("View products");
                buttonContainer.addView(textView);
                // Hidden until the image has finished loading and the lifestyle has products; see
                // onViewAttachedToWindow.
                buttonContainer.setVisibility(View.GONE);
                mContainer.addView(buttonContainer);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so onCreateViewHolder receives the position as
        // viewType and can look up that item's size; holders are therefore reused only for the
        // same position.
        return position;
    }

    public MainAdapter(Context context, int toolbarHeight) {
        // The context must be a ParentActivity, otherwise this cast throws.
        parentActivity = (ParentActivity) context;
        Realm realm = Realm.getDefaultInstance();
        imageLoader = ImageLoader.getInstance();
        options = Utils.getDisplayImageOptions();
        dataSet = new ArrayList<>();

        DisplayMetrics screenMetrics = new DisplayMetrics();
        parentActivity.getWindowManager().getDefaultDisplay().getMetrics(screenMetrics);
        error( "dpi> " + screenMetrics.densityDpi + " - " + screenMetrics.density);
        // For example 3.0 on an xxhdpi screen.
        dp = screenMetrics.density;

        // The custom image views keep their own static copies of the density.
        TouchImageView.dp = dp;
        ZuoImageView.dp = dp;

        screenWidth  = screenMetrics.widthPixels;
        // For example 1920 - (72 + 168) = 1680 pixels, with the status bar height taken from
        // getStatusBarHeight.
        screenHeight = screenMetrics.heightPixels - (getStatusBarHeight() + toolbarHeight);

        error( "actBar> " + getActionBarHeight());
        error( "status bar> " + getStatusBarHeight());

        error( "original size> " + screenMetrics.widthPixels + ", " + screenMetrics.heightPixels);
        error( "screen size> " + screenWidth + ", " + screenHeight);

        realm.close();
    }

    @Override
    public MainAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        FrameLayout view = new FrameLayout(parentActivity);
        view.setBackgroundColor(ContextCompat.getColor(parentActivity, android.R.color.white));
        // viewType equals the position (see getItemViewType), so this picks that item's
        // precomputed size; setDataSet must already have filled dataSetBounds.
        return new ViewHolder(view, dataSetBounds[viewType][W], dataSetBounds[viewType][H], isLandscape);
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        // Cancels any pending load and drops the bitmap, so off-screen pages do not hold image
        // memory; onViewAttachedToWindow starts a fresh load when the page comes back.
        if (isLandscape) {
            imageLoader.cancelDisplayTask(holder.mImageView);
            holder.mImageView.setImageBitmap(null);
            holder.mImageView.recycleBitmap();
        } else {
            imageLoader.cancelDisplayTask(holder.mImageViewPortrait);
            holder.mImageViewPortrait.setImageBitmap(null);
        }
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        int adapterPosition = holder.getAdapterPosition();
        // The position is NO_POSITION while the list is being refreshed; no load starts then.
        if (adapterPosition != RecyclerView.NO_POSITION) {
            final Lifestyle lifestyle = (Lifestyle) dataSet.get(adapterPosition);
            String url = Utils.getImageURI(parentActivity, lifestyle.getImage());
            // The load starts on attach rather than on bind, which pairs it with the cancel in
            // onViewDetachedFromWindow.
            imageLoader.displayImage(url, isLandscape ? holder.mImageView : holder.mImageViewPortrait, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Only lifestyles with products get product markers in landscape or the "View
                    // products" label in portrait.
                    if (lifestyle.getProducts().size() > 0) {
                        if (isLandscape) {
                            holder.mImageView.drawItemsOnImage(lifestyle, loadedImage);
                            // loadedImage is recycled right after drawItemsOnImage, so that call
                            // must not keep using it afterwards.
                            loadedImage.recycle();
                        } else {
                            holder.buttonContainer.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    // A cancelled load clears whatever image the view was showing.
                    if (isLandscape) {
                        holder.mImageView.setImageBitmap(null);
                        holder.mImageView.recycleBitmap();
                    } else {
                        holder.mImageViewPortrait.setImageBitmap(null);
                    }
                    super.onLoadingCancelled(imageUri, view);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    super.onLoadingFailed(imageUri, view, failReason);
                }
            });
        }
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // dataSet holds only Lifestyle objects, all added in feedDataSet.
        final Lifestyle lifestyle = (Lifestyle) dataSet.get(position);

        if (isLandscape) {
            // In landscape the adapter itself listens, then forwards events to scrollListener and
            // startDetailActivityListener.
            holder.mImageView.setHandleScrollListener(this);
            holder.mImageView.setStartActivityListener(this);
        } else {
            // Hidden again on every bind; onLoadingComplete shows it once the image is in.
            holder.buttonContainer.setVisibility(View.GONE);
            if (lifestyle.getProducts().size() > 0) {
                // Set only when the lifestyle has products; a tap opens the product list for this
                // lifestyle, with its id passed as the "lifeStyleID" extra.
                holder.mImageViewPortrait.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent myIntent = new Intent(parentActivity, PhoneLifestyleProductsActivity.class);
                        myIntent.putExtra("lifeStyleID", lifestyle.getId());
                        parentActivity.startActivity(myIntent);
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return dataSet != null ? dataSet.size() : 0;
    }

    @Override
    public void startDetailActivity(String productId) {
        // Does nothing until setStartDetailActivityListener has been called; updateScrollStatus
        // behaves the same way with its own listener.
        if (startDetailActivityListener != null)
            startDetailActivityListener.startDetailActivity(productId);
    }

    @Override
    public void updateScrollStatus(boolean isEnabled) {
        if (scrollListener != null)
            scrollListener.updateScrollStatus(isEnabled);
    }

    /**
     * Must be set before setDataSet and before any holder is created; changing it later leaves
     * sizes and holder layouts from the old orientation.
     */
    public void setLandscape(boolean landscape) {
        isLandscape = landscape;
    }

    public void setScrollListener(HandleScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public void setStartDetailActivityListener(StartDetailActivityListener startDetailActivityListener) {
        this.startDetailActivityListener = startDetailActivityListener;
    }

    public void setDataSet(String categoryId) {
        // A null id means the default gallery, which suppresses the "category empty" toast when
        // the code falls back.
        boolean isDefaultGallery = categoryId == null;
        setDataSet(categoryId, isDefaultGallery);
    }

    /**
     * Falls back in this order: the requested category if it has lifestyles, otherwise the
     * session's default category, otherwise the first category with lifestyles. If none qualifies,
     * dataSet is left as it was.
     */
    private void setDataSet(String categoryId, boolean isDefaultGallery) {
        Realm realm = Realm.getDefaultInstance();
        ZuoCategory zuoCategory = realm
                .where(ZuoCategory.class)
                .equalTo("id", categoryId)
                .findFirst();

        error( "Zuo Category ID: " + categoryId);

        if (zuoCategory != null && zuoCategory.getLifestyles().size() > 0) {
           feedDataSet(zuoCategory);
        } else {
            // Only a category the user asked for is reported as empty.
            if (!isDefaultGallery)
                showMsg(parentActivity.getString(R.string.category_empty_notification), true);
            getDefaultGallery(realm);
        }
        realm.close();
    }

    private void getDefaultGallery(Realm realm) {
        // Reads the default category id from the first Session row.
        Session session = realm
                .where(Session.class)
                .findFirst();
        String firstCategory = session.getDefaultCategoryId();
        error( "Zuo Category Default ID: " + firstCategory);
        ZuoCategory zuoCategory = realm
                .where(ZuoCategory.class)
                .equalTo("id", firstCategory)
                .findFirst();

        if (zuoCategory != null && zuoCategory.getLifestyles().size() > 0) {
            feedDataSet(zuoCategory);
        } else {
            replaceDefaultDataset(realm);
        }
    }

    private void replaceDefaultDataset(Realm realm) {
        // Takes the first category, in Realm's findAll order, that has at least one lifestyle.
        RealmResults<ZuoCategory> results = realm
                .where(ZuoCategory.class)
                .findAll();
        for (ZuoCategory zuoCategory : results) {
            if (zuoCategory.getLifestyles().size() > 0) {
                feedDataSet(zuoCategory);
                break;
            }
        }
    }

    /**
     * Replaces dataSet with the category's lifestyles and builds dataSetBounds alongside it, so
     * dataSetBounds[i] always matches dataSet.get(i).
     */
    private void feedDataSet(ZuoCategory zuoCategory) {
        if (dataSet.size() > 0)
            dataSet.clear();
        dataSetBounds = null;
        int index = 0;
        dataSetBounds = new int[zuoCategory.getLifestyles().size()][2];

        for (Lifestyle lifestyle : zuoCategory.getLifestyles()) {
            int[] scaledSize = getScaledSize(lifestyle.getWidth(), lifestyle.getHeight());
            dataSetBounds[index][W] = scaledSize[W];
            dataSetBounds[index][H] = scaledSize[H];
            dataSet.add(lifestyle);
            index++;
        }

        // When MainFragment is attached under its tag, tells it which category name to show as the
        // title.
        Fragment fragment = parentActivity.getSupportFragmentManager().findFragmentByTag(MainFragment.TAG);
        if (fragment != null) {
            MainFragment mainFragment = (MainFragment) fragment;
            mainFragment.sendMenuTitle(zuoCategory.getName());
        }
    }

    /**
     * Scales an image to fill the screen along one axis while keeping its aspect ratio: landscape
     * keeps screenHeight and derives the width, portrait keeps screenWidth and derives the height.
     * For an 800x600 image in portrait with screenWidth 1080, the height is round(600/800*1080) =
     * 810; in landscape with screenHeight 1000, the width is round(800/600*1000) = 1333.
     */
    private int[] getScaledSize(int lifeStyleWidth, int lifeStyleHeight) {
        int w;
        int h;
        int[] scale = new int[2];
        if (isLandscape) {
            h = screenHeight;
            w = (int) Math.round(((double) lifeStyleWidth / lifeStyleHeight) * h);
        } else {
            w = screenWidth;
            h = (int) Math.round(((double) lifeStyleHeight / lifeStyleWidth) * w);
        }
        scale[W] = w;
        scale[H] = h;
        return scale;
    }

    /**
     * Returns the action bar's measured height; when it reports 0 because it has not been laid out
     * yet, returns the theme's actionBarSize in pixels instead. Returns 0 when there is no action
     * bar.
     */
    private int getActionBarHeight() {
        TypedArray actionbarSizeTypedArray = parentActivity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        int actionBarSize = (int) actionbarSizeTypedArray.getDimension(0, 0);
        actionbarSizeTypedArray.recycle();

        int actionBarHeight = 0;
        ActionBar actionBar = parentActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBarHeight = actionBar.getHeight();
            if (actionBarHeight == 0) {
                TypedValue tv = new TypedValue();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    if (parentActivity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                        actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, Resources.getSystem().getDisplayMetrics());
                    }
                } else {
                    if (parentActivity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                        actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, Resources.getSystem().getDisplayMetrics());
                    }
                }
            }
        }
        return actionBarHeight;
    }

    /**
     * Looks up the platform's status_bar_height dimension and returns 0 when no such resource is
     * found.
     */
    private static int getStatusBarHeight() {
        int result = 0;
        int resourceId = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            result = Resources.getSystem().getDimensionPixelSize(resourceId);
        return result;
    }

    private void showMsg(String s, boolean isLengthLong) {
        // Shows the toast on the parent activity, long or short according to the flag.
        Toast.makeText(parentActivity, s, isLengthLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    private static void error(String error) {
    }
}
