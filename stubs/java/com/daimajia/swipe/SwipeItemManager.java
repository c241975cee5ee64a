// Part of the stand-in for the swipe-layout library (com.daimajia.swipe, not served by any registry
// here): the helper behind RecyclerSwipeAdapter.mItemManger.
package com.daimajia.swipe;

import android.view.View;

import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.daimajia.swipe.util.Attributes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps which positions are open, so a recycled row shows its own position's state, and in
 * Single mode closes the open row when another one opens.
 */
public class SwipeItemManager {

    private final RecyclerSwipeAdapter<?> adapter;
    private Attributes.Mode mode = Attributes.Mode.Multiple;
    private final Set<Integer> openPositions = new HashSet<>();
    private final Set<SwipeLayout> layouts = Collections.newSetFromMap(new WeakHashMap<SwipeLayout, Boolean>());

    public SwipeItemManager(RecyclerSwipeAdapter<?> adapter) {
        this.adapter = adapter;
    }

    public void setMode(Attributes.Mode mode) {
        this.mode = mode;
    }

    /** Finds the row's SwipeLayout by the adapter's id and shows this position's state. */
    public void bindView(View itemView, int position) {
        View view = itemView.findViewById(adapter.getSwipeLayoutResourceId(position));
        if (view instanceof SwipeLayout) {
            SwipeLayout layout = (SwipeLayout) view;
            layout.manager = this;
            layout.position = position;
            layouts.add(layout);
            layout.setOpen(openPositions.contains(position));
        }
    }

    /** Called by a bound SwipeLayout when the user or the app opens or closes it. */
    void onStateChanged(SwipeLayout layout, boolean open) {
        if (!open) {
            openPositions.remove(layout.position);
            return;
        }
        if (mode == Attributes.Mode.Single) {
            for (SwipeLayout other : new ArrayList<>(layouts)) {
                if (other != layout && other.isOpen()) {
                    other.close(true);
                }
            }
            openPositions.clear();
        }
        openPositions.add(layout.position);
    }
}
