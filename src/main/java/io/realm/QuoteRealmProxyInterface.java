/*
 * Getter and setter pairs for a quote record: name, last name, email and phone, created and
 * updated dates as strings, an integer status, the same two discount slots that each quote product
 * has, and the list of QuoteProduct lines.
 */
package io.realm;

import com.syleria.app.Models.QuoteProduct;

public interface QuoteRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$lastName();
    public void realmSet$lastName(String value);
    /**
     * Dates are passed as strings, not date types, so their format is whatever callers store.
     */
    public String realmGet$dateCreated();
    public void realmSet$dateCreated(String value);
    public String realmGet$email();
    public void realmSet$email(String value);
    public String realmGet$phone();
    public void realmSet$phone(String value);
    public int realmGet$status();
    public void realmSet$status(int value);
    public String realmGet$lastUpdated();
    public void realmSet$lastUpdated(String value);
    public double realmGet$percentageDiscount();
    public void realmSet$percentageDiscount(double value);
    public String realmGet$conceptPercentageDiscount();
    public void realmSet$conceptPercentageDiscount(String value);
    public String realmGet$percentageDiscountId();
    public void realmSet$percentageDiscountId(String value);
    /**
     * As with the product lines, each discount slot keeps a value, an id, a concept text and a
     * separate boolean flag.
     */
    public boolean realmGet$hasPercentageDiscount();
    public void realmSet$hasPercentageDiscount(boolean value);
    public double realmGet$priceDiscount();
    public void realmSet$priceDiscount(double value);
    public String realmGet$priceDiscountId();
    public void realmSet$priceDiscountId(String value);
    public String realmGet$conceptPriceDiscount();
    public void realmSet$conceptPriceDiscount(String value);
    public boolean realmGet$hasPriceDiscount();
    public void realmSet$hasPriceDiscount(boolean value);
    /**
     * Product lines are held as a RealmList of QuoteProduct records.
     */
    public RealmList<QuoteProduct> realmGet$products();
    public void realmSet$products(RealmList<QuoteProduct> value);
}
