/*
 * Getter and setter pairs for a product record: text fields such as name, sku and model, two price
 * values, quantity, sort order, three dimensions as doubles, raw attribute bytes and a list of
 * pictures.
 */
package io.realm;

import com.syleria.app.Models.ProductPicture;

public interface ProductRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$description();
    public void realmSet$description(String value);
    public String realmGet$sku();
    public void realmSet$sku(String value);
    public String realmGet$model();
    public void realmSet$model(String value);
    public double realmGet$price();
    public void realmSet$price(double value);
    public int realmGet$quantity();
    public void realmSet$quantity(int value);
    public int realmGet$sortOrder();
    public void realmSet$sortOrder(int value);
    public double realmGet$height();
    public void realmSet$height(double value);
    public double realmGet$length();
    public void realmSet$length(double value);
    public double realmGet$width();
    public void realmSet$width(double value);
    public double realmGet$priceCAD();
    public void realmSet$priceCAD(double value);
    /**
     * Attribute data goes in and out as a raw byte array, not a string.
     */
    public byte[] realmGet$attribute();
    public void realmSet$attribute(byte[] value);
    /**
     * Pictures are held as a RealmList of ProductPicture records rather than a single image field.
     */
    public RealmList<ProductPicture> realmGet$pictures();
    public void realmSet$pictures(RealmList<ProductPicture> value);
}
