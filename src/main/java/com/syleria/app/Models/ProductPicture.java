/*
 * Realm record for one product image: a numeric id, the owning product's id as a string, the image
 * value and its position. The *_KEY constants name keys such as "product_image_id" that differ
 * from the field names.
 */
package com.syleria.app.Models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class ProductPicture extends RealmObject {

    public static final String PRODUCT_IMAGE_ID_KEY = "product_image_id";
    public static final String PRODUCT_ID_KEY = "product_id";
    public static final String IMAGE_KEY = "image";
    public static final String SORT_ORDER_KEY = "sort_order";



    /**
     * The primary key is a long, unlike Product's String id, so two pictures cannot share one
     * number.
     */
    @PrimaryKey
    private long id;

    /**
     * This is the product's id held as a plain string, not a Realm link, so Realm does not check
     * that a matching Product exists.
     */
    private String productId;

    private String image;

    /**
     * Callers can sort on this value to order a product's pictures. Nothing here enforces that the
     * values are unique or contiguous.
     */
    private int sortOrder;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

}
