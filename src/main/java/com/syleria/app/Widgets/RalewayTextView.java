/*
 * Replaces the text font with one typeface that is loaded from assets once and kept in a static
 * field. RalawayEditText reads the same field through getRaleway.
 */
package com.syleria.app.Widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * TextView whose text uses assets/fonts/Raleway-Regular.ttf, keeping the style (bold, italic)
 * set in the layout.
 */
public class RalewayTextView extends AppCompatTextView {

    /**
     * Loaded once, on first use, and shared with RalawayEditText.
     */
    private static Typeface raleway;

    public RalewayTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads the style the layout set before replacing the face, so bold or italic survives; it
        // falls back to normal when no typeface is set.
        setTypeface(getRaleway(context), getTypeface() != null ? getTypeface().getStyle() : Typeface.NORMAL);
    }

    static Typeface getRaleway(Context context) {
        if (raleway == null) {
            // Loads through the application context's assets; every later view of either class
            // reuses this one object.
            raleway = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/Raleway-Regular.ttf");
        }
        return raleway;
    }
}
