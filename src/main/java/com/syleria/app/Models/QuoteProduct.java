/*
 * Holds one quote line: a product reference, a colour, a quantity and the unit price captured when
 * the line was added, plus an optional price discount and percentage discount. Each discount
 * setter sets its flag from the value and fills in a missing id and concept. The getters return 0
 * while the flag is off, so getTotal can always subtract both discounts. Quote multiplies getTotal
 * by getQuantity and adds up its lines.
 */
package com.syleria.app.Models;

import java.util.UUID;

import io.realm.RealmObject;

/**
 * One product line of a Quote; productId refers to the Product by its id. Each discount is absent
 * when its value is -1 (or was never set), and then its getter gives 0.
 */
public class QuoteProduct extends RealmObject {

    /**
     * Unlike Quote, this id is set from outside; nothing here generates it.
     */
    private String id;

    private String productId;

    private String color;

    /**
     * Used exactly as given; Quote multiplies by it without any check.
     */
    private int quantity;

    /**
     * Unit price when the product was added.
     */
    private double price;

    /**
     * The raw value stays stored when the discount is off, so read it through
     * getPercentageDiscount.
     */
    private double percentageDiscount;
    private String conceptPercentageDiscount;
    private String percentageDiscountId;
    private boolean hasPercentageDiscount;

    private double priceDiscount;
    private String conceptPriceDiscount;
    private String priceDiscountId;
    private boolean hasPriceDiscount;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getPercentageDiscount() {
        return hasPercentageDiscount ? percentageDiscount : 0;
    }

    /**
     * A value above 0 makes the discount present (giving it an id and a concept if it has none);
     * anything else, such as -1, makes it absent.
     */
    public void setPercentageDiscount(double percentageDiscount) {
        this.percentageDiscount = percentageDiscount;
        // A value of 0 or below turns the discount off but keeps its id and concept, so switching
        // it back on reuses them.
        hasPercentageDiscount = percentageDiscount > 0;
        if (hasPercentageDiscount && percentageDiscountId == null) {
            percentageDiscountId = UUID.randomUUID().toString();
        }
        if (hasPercentageDiscount && conceptPercentageDiscount == null) {
            conceptPercentageDiscount = "Percentage discount";
        }
    }

    public String getConceptPercentageDiscount() {
        return conceptPercentageDiscount;
    }

    public String getPercentageDiscountId() {
        return percentageDiscountId;
    }

    public boolean hasPercentageDiscount() {
        return hasPercentageDiscount;
    }

    public double getPriceDiscount() {
        return hasPriceDiscount ? priceDiscount : 0;
    }

    /**
     * Same rule as setPercentageDiscount.
     */
    public void setPriceDiscount(double priceDiscount) {
        this.priceDiscount = priceDiscount;
        hasPriceDiscount = priceDiscount > 0;
        if (hasPriceDiscount && priceDiscountId == null) {
            priceDiscountId = UUID.randomUUID().toString();
        }
        if (hasPriceDiscount && conceptPriceDiscount == null) {
            conceptPriceDiscount = "Price discount";
        }
    }

    public String getConceptPriceDiscount() {
        return conceptPriceDiscount;
    }

    public String getPriceDiscountId() {
        return priceDiscountId;
    }

    public boolean hasPriceDiscount() {
        return hasPriceDiscount;
    }

    public boolean hasDiscounts() {
        return hasPriceDiscount || hasPercentageDiscount;
    }

    /**
     * Unit price after this line's discounts: the price discount comes off first, then the
     * percentage of what remains (100.00 - 20.00 = 80.00, minus 25% = 60.00).
     */
    public double getTotal() {
        // With no discounts, both getters return 0 and the result equals the price.
        double total = price - getPriceDiscount();
        // The percentage is a whole-number percent, so 25 removes a quarter, not 25 times the
        // value.
        return total - total * (getPercentageDiscount() / 100);
    }

}
