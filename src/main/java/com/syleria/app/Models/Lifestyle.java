/*
 * Realm record for a lifestyle image with its size and a list of product positions. The *_KEY
 * constants are string keys that differ from the field names: "w" and "h" are stored in width and
 * height, and "lifestyle_id" in id. They are therefore not the names a Realm query on this class
 * uses.
 */
package com.syleria.app.Models;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Lifestyle extends RealmObject {

    public static final String LIFESTYLE_ID_KEY = "lifestyle_id";
    public static final String IMAGE_KEY = "image";
    public static final String WIDTH_KEY = "w";
    public static final String HEIGHT_KEY = "h";
    public static final String PRODUCTS_KEY = "products";

    /**
     * As the primary key, id must be unique among stored Lifestyle objects.
     */
    @PrimaryKey
    private String id;

    private String image;

    private int width;

    private int height;

    /**
     * There is no setter, so callers add entries through the list that getProducts returns.
     */
    private RealmList<LifestyleProducts> products;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public RealmList<LifestyleProducts> getProducts() {
        return products;
    }

}
