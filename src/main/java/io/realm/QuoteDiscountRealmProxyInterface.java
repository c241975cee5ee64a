/*
 * Getter and setter pairs for a discount record: its own id, a numeric value, a concept text, an
 * integer type and the id of a quote, stored as a string.
 */
package io.realm;

public interface QuoteDiscountRealmProxyInterface {
    public String realmGet$appQuote_discountId();
    public void realmSet$appQuote_discountId(String value);
    public double realmGet$value();
    public void realmSet$value(double value);
    public String realmGet$concept();
    public void realmSet$concept(String value);
    public int realmGet$type();
    public void realmSet$type(int value);
    public String realmGet$appQuote_Id();
    public void realmSet$appQuote_Id(String value);
}
