/*
 * Realm record for one catalog product: model, SKU, name, description, stock quantity, two prices,
 * three dimensions, a raw attribute byte array and a list of pictures. Each field has a getter and
 * setter except sortOrder and pictures. The *_KEY constants are string keys that differ from
 * several field names, for example "product_id" for id and "price_cad" for priceCAD. Realm queries
 * on this class therefore use the field names, not these constants.
 */
package com.syleria.app.Models;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Product extends RealmObject {


    public static final String PRODUCT_ID_KEY = "product_id";
    public static final String MODEL_KEY = "model";
    public static final String SKU_KEY = "sku";
    public static final String DESCRIPTION_KEY = "description";
    public static final String NAME_KEY = "name";
    public static final String QUANTITY_KEY = "quantity";
    public static final String PRICE_KEY = "price";
    public static final String PRICE_CAD_KEY = "price_cad";
    public static final String WIDTH_KEY = "width";
    public static final String HEIGHT_KEY = "height";
    public static final String LENGTH_KEY = "length";
    public static final String ATTRIBUTES_KEY = "attributes";


    /**
     * Being the primary key, id must be unique among stored Products.
     */
    @PrimaryKey
    private String id;

    private String model;

    private String sku;

    private String description;

    private String name;

    private int quantity;

    /**
     * The two prices are held side by side: price, and priceCAD, which the "price_cad" key names.
     * No conversion links them, so each must be set on its own.
     */
    private double price;
    private double priceCAD;

    private double width;

    private double height;

    private double length;

    private int sortOrder;

    /**
     * This holds raw bytes, and nothing in this class parses them. Its accessors are named
     * getAttributes and setAttributes, in the plural.
     */
    private byte[] attribute;


    /**
     * The field has package-private access and no accessor here, so only code in
     * com.syleria.app.Models reaches it directly.
     */
    RealmList<ProductPicture> pictures;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getSKU() {
        return sku;
    }

    public void setSKU(String sku) {
        this.sku = sku;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte[] getAttributes() {
        return attribute;
    }

    public void setAttributes(byte[] attribute) {
        this.attribute = attribute;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quanty) {
        this.quantity = quanty;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public double getLength() {
        return length;
    }

    public void setLength(double length) {
        this.length = length;
    }

    public double getPriceCAD() {
        return priceCAD;
    }

    public void setPriceCAD(double price) {
        this.priceCAD = price;
    }



}
