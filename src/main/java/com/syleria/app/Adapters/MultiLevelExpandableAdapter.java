/*
 * Builds the side-menu category tree as a flat list, where each DataSetItem row carries its Realm
 * ZuoCategory and a depthLevel that also serves as the view type. Top-level categories (parentId
 * "0") load first, with a "Categories" label row after the first one and, in landscape, an about
 * row at the end. Tapping a category expands it by inserting its sorted children right below it.
 * If it has no children or is a "Show All" row, the tap asks MainActivity to show that category's
 * gallery instead. The stack holds the chain of expanded items, so tapping elsewhere first
 * collapses siblings and deeper levels.
 */
package com.syleria.app.Adapters;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syleria.app.Activities.MainActivity;
import com.syleria.app.Models.ZuoCategory;
import com.syleria.app.R;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Stack;

public class MultiLevelExpandableAdapter extends RecyclerView.Adapter<MultiLevelExpandableAdapter.ViewHolder> {

    private static final int LEVEL_ZERO_ROW = 0;
    private static final int LEVEL_ONE_ROW = 1;
    private static final int LEVEL_TWO_ROW = 2;
    /**
     * Depth levels 0 to 2 are category rows; the negative values mark the two non-category rows so
     * they can share the depthLevel field.
     */
    private static final int ABOUT_ZUO_ROW = -1;
    private static final int CATEGORIES_ROW = -2;

    private Realm realm;
    /**
     * Expanded items from the outermost to the innermost; their depth levels strictly increase
     * from the bottom of the stack to the top.
     */
    private Stack<DataSetItem> stack;
    private MainActivity activity;
    private boolean isLandscape;
    private ArrayList<DataSetItem> dataSet;
    /**
     * The category whose gallery was shown last; tapping it again only closes the drawer.
     */
    private DataSetItem lastItem;

    public MultiLevelExpandableAdapter(MainActivity activity, Realm realm) {
        this.realm = realm;
        this.activity = activity;
        this.isLandscape = activity.getResources().getBoolean(R.bool.isLandscape);
        stack = new Stack<>();
        initDataSet();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The label and about rows use other layouts and bind differently in ViewHolder.
        boolean isOtherViewRow = false;
        int resId;
        switch (viewType) {
            case LEVEL_ZERO_ROW: {
                resId = R.layout.side_menu_item_level_zero_row;
                break;
            }
            case LEVEL_ONE_ROW: {
                resId = R.layout.side_menu_item_level_one_row;
                break;
            }
            case LEVEL_TWO_ROW: {
                resId = R.layout.side_menu_item_level_two_row;
                break;
            }
            case ABOUT_ZUO_ROW: {
                resId = R.layout.side_menu_about_zuo_row;
                isOtherViewRow = true;
                break;
            }
            case CATEGORIES_ROW: {
                resId = R.layout.item_categories_label_view;
                isOtherViewRow = true;
                break;
            }
            // Any other depth falls back to the top-level layout.
            default:
                resId = R.layout.side_menu_item_level_zero_row;
        }
        View v = LayoutInflater.from(activity).inflate(resId, parent, false);
        return new ViewHolder(v, isOtherViewRow, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DataSetItem item = dataSet.get(position);
        ZuoCategory zuoCategory = item.category;
        // The label and about rows also show a name, taken from the placeholder ZuoCategory built
        // in initDataSet.
        holder.categoryName.setText(zuoCategory.getName());

        if (isZuoCategoryRow(holder.getItemViewType())) {
            setColorsToViews(item, holder);
            // plusIcon is null when the row's layout has no such view.
            if (holder.plusIcon != null) {
                holder.plusIcon.setVisibility(View.VISIBLE);
                // The plus icon marks rows that can expand: categories with child rows in Realm.
                // "Show All" rows are excluded because they reuse the parent's id but open its
                // gallery.
                if (!categoryHasChildren(zuoCategory.getId()) || item.isHeaderCategory) {
                    holder.plusIcon.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return dataSet != null ? dataSet.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // depthLevel is used as the view type, so rows at each depth get their own layout.
        return dataSet.get(position).depthLevel;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private View view;
        private TextView categoryName;
        private ImageView plusIcon;
        private boolean isAboutZuoRow;

        /**
         * Category rows are clickable as a whole; in the about row only the information container
         * is clickable, and the label row gets no click handler.
         */
        public ViewHolder(View itemView, boolean isOtherViewRow, int viewType) {
            super(itemView);
            view = itemView;
            if (!isOtherViewRow) {
                categoryName = (TextView) itemView.findViewById(R.id.textView_categoryName);
                plusIcon = (ImageView) itemView.findViewById(R.id.extra_data_plus_icon);
                itemView.setOnClickListener(this);
            } else {
                if (viewType == ABOUT_ZUO_ROW) {
                    isAboutZuoRow = true;
                    itemView.findViewById(R.id.view_information_container).setOnClickListener(this);
                    categoryName = (TextView) itemView.findViewById(R.id.txt_view_information_about_zuo);
                } else {
                    categoryName = (TextView) itemView.findViewById(R.id.categories_label);
                }
            }
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION while the list is being refreshed and not yet laid out; the tap is
            // then ignored.
            if (!isAboutZuoRow) {
                if (getAdapterPosition() != RecyclerView.NO_POSITION)
                    processCategory(getAdapterPosition());
            } else {
                activity.launchAboutZuoActivity();
            }
        }

        /**
         * Tapping lastItem only closes the drawer. Otherwise an expanded item collapses, and a
         * collapsed one first collapses every stacked item at the same or a deeper level. For
         * example, with stack [A(0), B(1)], tapping C at depth 1 pops and collapses B but keeps A,
         * while tapping D at depth 0 collapses both.
         */
        private void processCategory(int position) {
            DataSetItem currentItem = dataSet.get(position);
            if (currentItem != lastItem) {
                if (currentItem.isExpanded) {
                    currentItem.isExpanded = false;
                    collapseParent(currentItem);
                } else {
                    while (stack.size() > 0 && currentItem.depthLevel <= stack.peek().depthLevel) {
                        DataSetItem parentItem = stack.pop();
                        parentItem.isExpanded = false;
                        collapseParent(parentItem);
                    }

                    RealmResults<ZuoCategory> results = realm
                            .where(ZuoCategory.class)
                            .equalTo("parentId", currentItem.category.getId())
                            .findAll()
                            .sort("sortOrder", Sort.ASCENDING);

                    // A leaf or "Show All" row is also marked expanded and pushed, so it is drawn
                    // highlighted and collapses like a parent when a sibling is tapped.
                    currentItem.isExpanded = true;
                    stack.push(currentItem);

                    // A "Show All" row shares its parent's id, so expanding it would add the same
                    // children again; it opens the gallery instead.
                    if (results.size() > 0 && !currentItem.isHeaderCategory) {
                        addResultsToDataSet(results, currentItem);
                    } else {
                        // Clears the highlight of the previously shown category before switching
                        // to the new one.
                        if (lastItem != null)
                            lastItem.isExpanded = false;
                        lastItem = currentItem;
                        activity.updateGalleryAdapter(currentItem.category.getId());
                    }
                }
                // Rows may have been inserted or removed, so the whole list is redrawn.
                notifyDataSetChanged();
            } else
                activity.closeDrawer();
        }
    }

    private boolean isZuoCategoryRow(int viewItemValue) {
        return viewItemValue != ABOUT_ZUO_ROW && viewItemValue != CATEGORIES_ROW;
    }

    private boolean categoryHasChildren(String zuoCategoryId) {
        // Queried every time a category row is bound.
        RealmResults<ZuoCategory> results = realm
                .where(ZuoCategory.class)
                .equalTo("parentId", zuoCategoryId)
                .findAll();
        return results.size() > 0;
    }

    private void initDataSet() {
        dataSet = new ArrayList<>();
        // Top-level categories are those with parentId "0", in ascending sortOrder.
        RealmResults<ZuoCategory> results = realm
                .where(ZuoCategory.class)
                .equalTo("parentId", "0")
                .findAll()
                .sort("sortOrder", Sort.ASCENDING);

        for (ZuoCategory zuoCategory : results) {
            DataSetItem dataSetItem = new DataSetItem(zuoCategory, false, LEVEL_ZERO_ROW, false);
            dataSet.add(dataSetItem);
        }

        if (dataSet.size() > 0) {
            ZuoCategory zuoCategory = new ZuoCategory();
            zuoCategory.setName("Categories");
            DataSetItem headerItem = new DataSetItem(zuoCategory, false, CATEGORIES_ROW, false);
            // Inserted after the first top-level row, so index 0 stays a category.
            dataSet.add(1, headerItem);
        }

        if (isLandscape) {
            ZuoCategory zuoCategory = new ZuoCategory();
            zuoCategory.setName("View information");
            DataSetItem dataSetItem = new DataSetItem(zuoCategory, false, ABOUT_ZUO_ROW, false);
            // Appended after all categories.
            dataSet.add(dataSetItem);
        }
    }

    /**
     * Inserts the children at depth currentItem.depthLevel + 1 directly below currentItem,
     * preceded by a "Show All" row when currentItem is below the top level. For example, expanding
     * a depth-1 item at index 4 with three children puts "Show All" at 5 and the children at 6 to
     * 8, all at depth 2.
     */
    private void addResultsToDataSet(RealmResults<ZuoCategory> results, DataSetItem currentItem) {
        int index;
        int lastLevel = currentItem.depthLevel + 1;
        index = dataSet.indexOf(currentItem);
        if (currentItem.depthLevel > 0) {
            index++;
            ZuoCategory zuoCategory = new ZuoCategory();
            zuoCategory.setId(currentItem.category.getId());
            zuoCategory.setName("Show All");
            DataSetItem showAllItem = new DataSetItem(zuoCategory, false, lastLevel, true);
            dataSet.add(index, showAllItem);
        }

        for (ZuoCategory zuoCategory : results) {
            index++;
            DataSetItem dataSetItem = new DataSetItem(zuoCategory, false, lastLevel, false);
            dataSet.add(index, dataSetItem);
        }
    }

    private void collapseParent(DataSetItem currentItem) {
        int lastLevel = currentItem.depthLevel;
        // Removes the rows after currentItem that are deeper than it, stopping at the first row at
        // the same or a shallower depth; the special rows have negative depth and always stop it.
        int i = dataSet.indexOf(currentItem) + 1;
        // removing shifts the next row into index i, so i stays put
        while (i < dataSet.size() && lastLevel < dataSet.get(i).depthLevel) {
            dataSet.remove(i);
        }
    }

    private void setColorsToViews(DataSetItem item, ViewHolder holder) {
        int bgColor;
        int textColor;
        // Expanded top-level rows use the primary colour with white text, expanded deeper rows use
        // the second-level background with black text, and collapsed rows are white with black
        // text.
        if (item.isExpanded) {
            if (item.depthLevel == LEVEL_ZERO_ROW)
                bgColor = R.color.colorPrimary;
            else
                bgColor = R.color.colorBackgroundSecondLevelRow;
            if (item.depthLevel == LEVEL_ZERO_ROW)
                textColor = android.R.color.white;
            else
                textColor = android.R.color.black;
        } else {
            bgColor = android.R.color.white;
            textColor = android.R.color.black;
        }
        holder.view.setBackgroundColor(ContextCompat.getColor(activity, bgColor));
        holder.categoryName.setTextColor(ContextCompat.getColor(activity, textColor));
    }

    /**
     * This object is used to know which data to show in the MultiLevelExpandableAdapter
     * **/
    private class DataSetItem {
        private ZuoCategory category;
        private boolean isExpanded;
        /**
         * 0 for top-level categories and one more for each level below, or one of the negative
         * special-row values; also used as the view type.
         */
        private int depthLevel;
        /**
         * True for "Show All" rows, which carry the parent's id and open its gallery instead of
         * expanding.
         */
        private boolean isHeaderCategory;

        private DataSetItem(ZuoCategory zuoCategory, boolean expanded, int depthLevel, boolean isHeaderCategory) {
            this.category = zuoCategory;
            this.isExpanded = expanded;
            this.depthLevel = depthLevel;
            this.isHeaderCategory = isHeaderCategory;
        }
    }
}
