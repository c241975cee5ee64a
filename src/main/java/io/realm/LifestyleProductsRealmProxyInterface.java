/*
 * Getter and setter pairs for an id with integer x and y values.
 */
package io.realm;

public interface LifestyleProductsRealmProxyInterface {
    public int realmGet$x();
    public void realmSet$x(int value);
    public int realmGet$y();
    public void realmSet$y(int value);
    public String realmGet$id();
    public void realmSet$id(String value);
}
