/*
 * Shows a copy of a given bitmap with a square badge in the primary colour, holding a plus icon,
 * centred horizontally 10 pixels above the bottom edge. The icon is decoded and scaled once, then
 * shared by every instance through static fields.
 */
package com.syleria.app.Widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;

import com.syleria.app.Models.Lifestyle;
import com.syleria.app.R;

public class ZuoImageView extends AppCompatImageView {

    String TAG = ZuoImageView.class.getSimpleName();
    private static Bitmap plusIcon;
    private static int sizeIcon;
    private static final int PADDING_FROM_BOTTOM = 10;
    /**
     * Multiplies the 50-unit icon size and is read only on the first decode, so set it before the
     * first drawItemOnImage call; a zero value gives a zero-sized icon, which createScaledBitmap
     * rejects.
     */
    public static double dp;

    public ZuoImageView(Context context) {
        super(context);
    }

    public ZuoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZuoImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void drawItemOnImage(String imageUrl, Lifestyle lifestyle, Bitmap bitmap) {
        getPlusIcon();

        // The icon is square, so its height stands in for its width: a 400x300 bitmap with a
        // 100-pixel icon gives left 200-50=150 and top 300-100-10=190.
        int destinationLeft = (bitmap.getWidth() / 2) - (ZuoImageView.plusIcon.getHeight() / 2);
        int destinationTop = (bitmap.getHeight() - ZuoImageView.plusIcon.getHeight() - PADDING_FROM_BOTTOM);

        // Canvas needs a mutable bitmap, so drawing goes onto a mutable ARGB_8888 copy and the
        // caller's bitmap is left unchanged.
        Bitmap res = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(res);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ContextCompat.getColor(getContext(),
                R.color.zuoPrimary));
        // A square of the primary colour at the computed place, with the plus icon drawn on it.
        Rect rect = new Rect (destinationLeft, destinationTop,
                destinationLeft + ZuoImageView.plusIcon.getWidth(), destinationTop + ZuoImageView.plusIcon.getHeight());

        // The square is filled first so that the icon drawn next sits on top of it.
        canvas.drawRect(rect, paint);
        canvas.drawBitmap(ZuoImageView.plusIcon, destinationLeft, destinationTop, paint);

        setImageBitmap(res);
    }

    private Bitmap getPlusIcon() {

        if (plusIcon == null) {
            Bitmap icon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.product_detail_plus);

            sizeIcon = (int) (50 * dp);
            plusIcon = Bitmap.createScaledBitmap(icon, sizeIcon, sizeIcon, false);
        }

        return plusIcon;
    }

    private void error(String log) {
        Log.e(TAG, log);
    }
}
