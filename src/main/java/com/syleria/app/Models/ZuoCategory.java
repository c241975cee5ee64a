/*
 * Realm-stored category record with a string primary key, a name, a parent id, an integer sort
 * order, an integer top marker and a list of linked Lifestyle objects. The static string constants
 * hold key names for these fields; nothing in this class reads them.
 */
package com.syleria.app.Models;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class ZuoCategory extends RealmObject {

    public static final String CATEOGORY_ID_KEY = "category_id";
    public static final String NAME_KEY = "name";
    public static final String PARENT_ID_KEY = "parent_id";
    public static final String SORT_ORDER_KEY = "sort_order";
    public static final String TOP_CATEGORY_KEY = "top";
    public static final String CATEGORIES_KEY = "categories";

    /**
     * Being the primary key, each id value identifies at most one stored category.
     */
    @PrimaryKey
    private String id;

    private String name;

    private String parentId;

    private int sortOrder;

    private int topCategory;

    /**
     * Only a getter is exposed, so callers change the linked Lifestyle objects through the
     * returned list.
     */
    private RealmList<Lifestyle> lifestyles;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getTopCategory() {
        return topCategory;
    }

    public void setTopCategory(int topCategory) {
        this.topCategory = topCategory;
    }

    public RealmList<Lifestyle> getLifestyles() {
        return lifestyles;
    }
}
