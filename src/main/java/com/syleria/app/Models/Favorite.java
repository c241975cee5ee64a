/*
 * Realm record linking a saved product to the time it was added. It stores both the Product object
 * and that product's id string, and nothing here keeps the two in step.
 */
package com.syleria.app.Models;

import io.realm.RealmObject;

public class Favorite extends RealmObject {

    /**
     * The date is kept as a plain string, so any ordering or parsing depends on how callers format
     * it.
     */
    private String date_added;

    private Product product;

    private String product_id;

    public String getDate_added() {
        return date_added;
    }

    public void setDate_added(String date_added) {
        this.date_added = date_added;
    }

    public void setFavoriteProduct(Product product) {
        this.product = product;
    }

    public Product getFavorteProduct() {
        return this.product;
    }

    /**
     * This returns the stored product id, not an id of the Favorite itself, and the field is not a
     * primary key.
     */
    public String getId() {
        return product_id;
    }

    public void setId(String productId) {
        this.product_id = productId;
    }

}
