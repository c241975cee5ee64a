/*
 * Callback with a row position, a discount and a bundle discount; NO_UPDATE holds -1.
 */
package com.syleria.app.Interfaces;

public interface UpdateDiscountListeners {

    double NO_UPDATE = -1;
    void updatePrice(long position, double discount, double bundleDiscount);
}
