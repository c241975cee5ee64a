/*
 * Stores a quote as a Realm object whose totals are worked out from its lines on every call and
 * are never stored. initQuote must run once on a new object to give it an id and dates. Each
 * discount setter keeps four fields in step: the value, its flag, its id and its concept. The
 * getters hide a value whose flag is off. getTotal builds on getTotalWithoutDiscounts, which in
 * turn builds on each QuoteProduct's getTotal.
 */
package com.syleria.app.Models;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * A customer quote and its product lines. Status 0 is a draft and 1 means it was sent. Dates are
 * "yyyy-MM-dd HH:mm:ss" text, so sorting on them as text sorts by time. Quote-level discounts
 * follow the same rules as QuoteProduct's.
 */
public class Quote extends RealmObject {

    /**
     * There is no setter, so the only value comes from initQuote; a quote that never went through
     * it keeps a null id.
     */
    private String id;

    private String name;

    private String lastName;

    private String email;

    private String phone;

    private String dateCreated;

    private String lastUpdated;

    /**
     * setStatus stores any int without checking it against the two values described above.
     */
    private int status;

    /**
     * Keeps the raw value even when the discount is off (for example -1), so read it through
     * getPercentageDiscount, which returns 0 in that case.
     */
    private double percentageDiscount;
    private String conceptPercentageDiscount;
    /**
     * Once made, the id is kept. Turning the discount off with -1 leaves the id and the concept in
     * place, so turning it on again reuses them.
     */
    private String percentageDiscountId;
    private boolean hasPercentageDiscount;

    private double priceDiscount;
    private String priceDiscountId;
    private String conceptPriceDiscount;
    private boolean hasPriceDiscount;

    /**
     * There is no setter, so lines are added through the list returned by getProducts.
     */
    private RealmList<QuoteProduct> products;

    /**
     * Fills a newly created quote: a random UUID as id, both dates set to now, a draft with no
     * discounts and no customer information.
     */
    public void initQuote() {
        id = UUID.randomUUID().toString();
        // Locale.US keeps the digits ASCII whatever the device locale is, which the
        // text-sorts-as-time rule depends on.
        dateCreated = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        // The same string is used, so a new quote starts with both dates equal.
        lastUpdated = dateCreated;
        status = 0;
        // -1 turns each discount off without creating an id or a concept, because the setters only
        // fill those when the value is above 0.
        setPriceDiscount(-1);
        setPercentageDiscount(-1);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public RealmList<QuoteProduct> getProducts() {
        return products;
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
        // 0 also counts as absent, so a 0% discount never gets an id.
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
     * Sum of the lines' discounted unit prices times their quantities.
     */
    public double getTotalWithoutDiscounts() {
        // A quote with no lines totals 0.
        double total = 0;
        for (QuoteProduct product : products) {
            // getTotal is the line's unit price after its own discounts. For example, a price of
            // 100.00 with 20.00 off and then 25% off gives 60.00; at quantity 3 the line adds
            // 180.00.
            total += product.getTotal() * product.getQuantity();
        }
        return total;
    }

    /**
     * The quote's own price discount comes off getTotalWithoutDiscounts first, then its
     * percentage of what remains.
     */
    public double getTotal() {
        // Continuing that example with 30.00 off the quote: 180.00 - 30.00 = 150.00, and a 10%
        // discount then gives 135.00. The percentage is divided by 100, so 10 means 10%.
        double total = getTotalWithoutDiscounts() - getPriceDiscount();
        return total - total * (getPercentageDiscount() / 100);
    }

}
