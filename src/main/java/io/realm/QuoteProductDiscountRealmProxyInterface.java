/*
 * Getter and setter pairs for a discount tied to a product id, with an id, an integer type, a
 * numeric value and a concept text.
 */
package io.realm;

public interface QuoteProductDiscountRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public int realmGet$type();
    public void realmSet$type(int value);
    public double realmGet$value();
    public void realmSet$value(double value);
    public String realmGet$concept();
    public void realmSet$concept(String value);
    public String realmGet$productId();
    public void realmSet$productId(String value);
}
