/*
 * Getter and setter pairs for a picture record: a numeric id, an image string, a product id string
 * and a sort order.
 */
package io.realm;

public interface ProductPictureRealmProxyInterface {
    public long realmGet$id();
    public void realmSet$id(long value);
    public String realmGet$image();
    public void realmSet$image(String value);
    public String realmGet$productId();
    public void realmSet$productId(String value);
    public int realmGet$sortOrder();
    public void realmSet$sortOrder(int value);
}
