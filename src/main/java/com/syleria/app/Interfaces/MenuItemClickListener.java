/*
 * Callback that gets the clicked menu position and whether it has a subcategory.
 */
package com.syleria.app.Interfaces;

public interface MenuItemClickListener {

    void onItemClicked(int position, boolean hasSubCategory);
}
