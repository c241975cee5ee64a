/*
 * Getter and setter pairs for a record holding a product id, a date string and the linked Product
 * object.
 */
package io.realm;

import com.syleria.app.Models.Product;

public interface FavoriteRealmProxyInterface {
    public String realmGet$product_id();
    public void realmSet$product_id(String value);
    public String realmGet$date_added();
    public void realmSet$date_added(String value);
    public Product realmGet$product();
    public void realmSet$product(Product value);
}
