/*
 * Layers a zoom matrix on top of the ImageView's own fitting. onDraw applies the matrix, the pinch
 * and drag gestures change it, and fitZoom limits it after every change. drawItemsOnImage paints
 * markers onto a private copy of the bitmap and records their centres; tapAt reverses the whole
 * view-to-image mapping so a tap can be matched against those centres. Touch handling also tells
 * the HandleScrollListener whether the list around it may scroll. The drawn copy is owned here and
 * recycled when it is replaced or when recycleBitmap is called.
 */
package com.syleria.app.Widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.syleria.app.Interfaces.HandleScrollListener;
import com.syleria.app.Interfaces.StartDetailActivityListener;
import com.syleria.app.Models.Lifestyle;
import com.syleria.app.Models.LifestyleProducts;
import com.syleria.app.R;

/**
 * Image view that zooms with a pinch and pans with a drag while zoomed. drawItemsOnImage shows a
 * copy of a lifestyle picture with a marker on each product; tapping a marker reports that
 * product.
 */
public class TouchImageView extends AppCompatImageView {

    /**
     * Limit on the total scale, not on a single pinch step.
     */
    private static final float MAX_SCALE = 4f;
    /**
     * Set by MainAdapter from the display density. The marker is 50 dp wide, so this must be set
     * before drawItemsOnImage.
     */
    public static double dp;

    /**
     * Applied on top of the ImageView's own fitting; the identity at normal size.
     */
    private final Matrix zoom = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private HandleScrollListener handleScrollListener;
    private StartDetailActivityListener startActivityListener;
    /**
     * The copy drawItemsOnImage drew on, with the markers' centres in its pixels.
     */
    private Bitmap drawnBitmap;
    /**
     * Starts empty, so tapAt finds nothing before the first drawItemsOnImage.
     */
    private String[] productIds = new String[0];
    /**
     * productX and productY run parallel to productIds and are in drawnBitmap pixels, not view
     * pixels.
     */
    private float[] productX;
    private float[] productY;
    /**
     * Marker edge in pixels. A tap within half of it on both axes of a centre counts as a hit; for
     * example, dp 2 gives 100 px and a 50 px reach.
     */
    private int markerSize;

    public TouchImageView(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Keeps the total scale between 1 and MAX_SCALE.
                float scale = getScale();
                // For example, at scale 3 a pinch factor of 2 is cut to 4/3, ending exactly at 4.
                // At scale 1 a factor of 0.5 is raised to 1, so the image never shrinks below
                // normal.
                float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                // Scaling about the focus point keeps the spot between the fingers still.
                zoom.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                fitZoom();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At normal size a drag changes nothing here, which leaves the scroll to the list.
                if (getScale() > 1f) {
                    // The distance is the previous position minus the current one, so it is
                    // negated to make the image follow the finger.
                    zoom.postTranslate(-distanceX, -distanceY);
                    fitZoom();
                }
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return tapAt(e.getX(), e.getY());
            }
        });
    }

    public void setHandleScrollListener(HandleScrollListener handleScrollListener) {
        this.handleScrollListener = handleScrollListener;
    }

    public void setStartActivityListener(StartDetailActivityListener startActivityListener) {
        this.startActivityListener = startActivityListener;
    }

    /**
     * Shows a copy of bitmap with the product_detail_plus marker centred on each product. The
     * products' x, y are in the lifestyle's width and height and are scaled to the bitmap. The
     * caller may recycle bitmap once this returns.
     */
    public void drawItemsOnImage(Lifestyle lifestyle, Bitmap bitmap) {
        // A mutable ARGB copy is needed for the Canvas to draw on, and the caller's bitmap is left
        // unchanged.
        Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(copy);
        Drawable marker = ContextCompat.getDrawable(getContext(), R.drawable.product_detail_plus);
        markerSize = (int) (50 * dp);
        int count = lifestyle.getProducts().size();
        productIds = new String[count];
        productX = new float[count];
        productY = new float[count];
        int i = 0;
        for (LifestyleProducts product : lifestyle.getProducts()) {
            productIds[i] = product.getId();
            // The arithmetic is in float after the cast, so fractions survive. For example, x 500
            // in a lifestyle 1000 wide, on an 800-pixel copy, gives 400.
            productX[i] = (float) product.getX() * copy.getWidth() / lifestyle.getWidth();
            productY[i] = (float) product.getY() * copy.getHeight() / lifestyle.getHeight();
            // Subtracting half the size centres the marker on the product point.
            int left = (int) productX[i] - markerSize / 2;
            int top = (int) productY[i] - markerSize / 2;
            marker.setBounds(left, top, left + markerSize, top + markerSize);
            marker.draw(canvas);
            i++;
        }
        // The new copy is shown before the old one is recycled, so the view never holds a recycled
        // bitmap.
        Bitmap old = drawnBitmap;
        drawnBitmap = copy;
        setImageBitmap(copy);
        if (old != null) {
            old.recycle();
        }
    }

    /**
     * Frees the copy drawItemsOnImage made. The caller first clears the image so it is no longer
     * drawn.
     */
    public void recycleBitmap() {
        if (drawnBitmap != null) {
            drawnBitmap.recycle();
            drawnBitmap = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The masked action is what makes a second finger's ACTION_POINTER_DOWN recognisable.
        int action = event.getActionMasked();
        // Tells the list at each touch whether it may scroll, so it can scroll again at normal
        // size. While zoomed, or while a second finger pinches, the list keeps off the gesture.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
            reportScroll();
        }
        if ((action == MotionEvent.ACTION_POINTER_DOWN || getScale() > 1f) && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Both detectors see every event, and returning true claims the whole gesture, so the
        // moves and the up keep arriving here.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Saving and restoring keeps the zoom limited to the image's own drawing.
        canvas.save();
        canvas.concat(zoom);
        super.onDraw(canvas);
        canvas.restore();
    }

    private float getScale() {
        // Only uniform scales and translations are applied, so the x scale alone gives the zoom
        // level.
        float[] values = new float[9];
        zoom.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Snaps back to normal size near 1 and keeps the zoomed view covering the whole view, so no
     * pan can move the picture off its frame.
     */
    private void fitZoom() {
        // The 1.01 margin absorbs float drift, so pinching back to about normal size resets the
        // matrix fully, including any pan.
        if (getScale() < 1.01f) {
            zoom.reset();
        }
        RectF bounds = new RectF(0, 0, getWidth(), getHeight());
        // Maps the view's rectangle through the zoom. For example, at scale 2 on a 100-wide view
        // panned by +30, the left edge lands at 30, so dx = -30 pulls it back flush. At normal
        // size the bounds match the view and nothing moves.
        zoom.mapRect(bounds);
        float dx = bounds.left > 0 ? -bounds.left : bounds.right < getWidth() ? getWidth() - bounds.right : 0;
        float dy = bounds.top > 0 ? -bounds.top : bounds.bottom < getHeight() ? getHeight() - bounds.bottom : 0;
        zoom.postTranslate(dx, dy);
        invalidate();
        // Every clamp reports the new state, so the list learns when it may scroll again.
        reportScroll();
    }

    private void reportScroll() {
        if (handleScrollListener != null) {
            // true means the image is at normal size and the list may take scrolls.
            handleScrollListener.updateScrollStatus(getScale() <= 1f);
        }
    }

    /**
     * Maps the tap back through the zoom and the ImageView's fitting to the drawn bitmap's pixels
     * and reports the product whose marker is there.
     */
    private boolean tapAt(float x, float y) {
        Drawable drawable = getDrawable();
        // Without a listener, a drawn copy or a drawable size there is nothing to match, and the
        // tap is not handled.
        if (startActivityListener == null || drawnBitmap == null || drawable == null
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return false;
        }
        // Composes the same steps onDraw uses (drawable to content box, padding, then the zoom) so
        // that inverting it takes view coordinates back to drawable coordinates.
        Matrix toView = new Matrix(getImageMatrix());
        toView.postTranslate(getPaddingLeft(), getPaddingTop());
        toView.postConcat(zoom);
        Matrix toImage = new Matrix();
        // invert fails only for a singular matrix, such as one scaled by 0.
        if (!toView.invert(toImage)) {
            return false;
        }
        float[] point = {x, y};
        toImage.mapPoints(point);
        // The drawable's intrinsic size can differ from the bitmap's pixel size, so the point is
        // rescaled. For example, 200 on a drawable 400 wide over an 800-pixel bitmap becomes 400.
        float bitmapX = point[0] * drawnBitmap.getWidth() / drawable.getIntrinsicWidth();
        float bitmapY = point[1] * drawnBitmap.getHeight() / drawable.getIntrinsicHeight();
        // Checks run in lifestyle order, so where markers overlap the earliest product wins.
        for (int i = 0; i < productIds.length; i++) {
            if (Math.abs(bitmapX - productX[i]) <= markerSize / 2f && Math.abs(bitmapY - productY[i]) <= markerSize / 2f) {
                startActivityListener.startDetailActivity(productIds[i]);
                return true;
            }
        }
        return false;
    }
}
