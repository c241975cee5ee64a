/*
 * Applies the shared typeface when the view is built, so every instance inflated from a layout
 * gets it without any extra code.
 */
package com.syleria.app.Widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * EditText whose text uses assets/fonts/Raleway-Regular.ttf, like RalewayTextView.
 */
public class RalawayEditText extends AppCompatEditText {

    public RalawayEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // getTypeface here still reflects the layout's textStyle, so bold or italic is kept; with
        // no typeface it falls back to normal.
        setTypeface(RalewayTextView.getRaleway(context), getTypeface() != null ? getTypeface().getStyle() : Typeface.NORMAL);
    }
}
