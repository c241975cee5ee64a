/*
 * Realm-stored settings record with a category id and a version number, read and written only
 * through plain accessors.
 */
package com.syleria.app.Models;

import io.realm.RealmObject;

/**
 * The single stored Session keeps the catalog version last loaded (-1 until one is known) and the
 * id of the category shown first.
 */
public class Session extends RealmObject {

    /**
     * Holds the id as text, like the category ids the tests look up, such as "10".
     */
    private String defaultCategoryId;

    private long versionCode;

    public String getDefaultCategoryId() {
        return defaultCategoryId;
    }

    public void setDefaultCategoryId(String defaultCategoryId) {
        this.defaultCategoryId = defaultCategoryId;
    }

    public long getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(long versionCode) {
        this.versionCode = versionCode;
    }

}
