package com.syleria.app.Models;

import io.realm.RealmObject;

/**
 * Realm record placing one product at an x and y point, held as ints, with the product's id as a
 * string. The id field is not a primary key, so several entries may carry the same id.
 */
public class LifestyleProducts extends RealmObject {

    public static final String X_AXIS_KEY = "x";
    public static final String Y_AXIS_KEY = "y";
    public static final String PRODUCT_ID_KEY = "product_id";

    private String id;

    private int x;

    private int y;

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
