/*
 * Getter and setter pairs for a product line on a quote: product id, colour, quantity and price,
 * plus two discount slots, one percentage-based and one price-based, each with an id, a value, a
 * concept text and a boolean flag.
 */
package io.realm;

public interface QuoteProductRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public double realmGet$percentageDiscount();
    public void realmSet$percentageDiscount(double value);
    public String realmGet$conceptPercentageDiscount();
    public void realmSet$conceptPercentageDiscount(String value);
    public String realmGet$percentageDiscountId();
    public void realmSet$percentageDiscountId(String value);
    /**
     * The has-flag is its own stored field, so it is read and written separately from the discount
     * value beside it.
     */
    public boolean realmGet$hasPercentageDiscount();
    public void realmSet$hasPercentageDiscount(boolean value);
    public String realmGet$priceDiscountId();
    public void realmSet$priceDiscountId(String value);
    public double realmGet$priceDiscount();
    public void realmSet$priceDiscount(double value);
    public String realmGet$conceptPriceDiscount();
    public void realmSet$conceptPriceDiscount(String value);
    public boolean realmGet$hasPriceDiscount();
    public void realmSet$hasPriceDiscount(boolean value);
    public double realmGet$price();
    public void realmSet$price(double value);
    public String realmGet$productId();
    public void realmSet$productId(String value);
    public String realmGet$color();
    public void realmSet$color(String value);
    public int realmGet$quantity();
    public void realmSet$quantity(int value);
}
