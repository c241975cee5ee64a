/*
 * Getter and setter pairs for a record with an id, an image string, integer width and height, and
 * a list of LifestyleProducts entries.
 */
package io.realm;

import com.syleria.app.Models.LifestyleProducts;

public interface LifestyleRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$image();
    public void realmSet$image(String value);
    public int realmGet$width();
    public void realmSet$width(int value);
    public int realmGet$height();
    public void realmSet$height(int value);
    public RealmList<LifestyleProducts> realmGet$products();
    public void realmSet$products(RealmList<LifestyleProducts> value);
}
