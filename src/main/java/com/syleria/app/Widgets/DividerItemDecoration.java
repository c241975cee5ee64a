/*
 * Subclass that fixes the support-library divider to vertical lists, so callers only need to pass
 * a context.
 */
package com.syleria.app.Widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Draws the theme's list divider under each row of a vertical list. The support library's
 * decoration does the drawing.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    /**
     * attrs is not read; callers pass null.
     */
    public DividerItemDecoration(Context context, AttributeSet attrs) {
        super(context, VERTICAL);
    }
}
