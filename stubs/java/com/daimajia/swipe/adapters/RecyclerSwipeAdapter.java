// Stand-in for the swipe-layout library's com.daimajia.swipe.adapters.RecyclerSwipeAdapter (not
// served by any registry here): only the members this app calls.
package com.daimajia.swipe.adapters;

import android.support.v7.widget.RecyclerView;

import com.daimajia.swipe.SwipeItemManager;
import com.daimajia.swipe.util.Attributes;

/**
 * A RecyclerView adapter whose rows hold a SwipeLayout. Subclasses call
 * mItemManger.bindView(itemView, position) at the end of onBindViewHolder.
 */
public abstract class RecyclerSwipeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected SwipeItemManager mItemManger = new SwipeItemManager(this);

    /** The id of the row's SwipeLayout. */
    public abstract int getSwipeLayoutResourceId(int position);

    public void setMode(Attributes.Mode mode) {
        mItemManger.setMode(mode);
    }
}
