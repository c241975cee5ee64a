/*
 * Callback that receives the product id string for the detail screen.
 */
package com.syleria.app.Interfaces;

public interface StartDetailActivityListener {
    void startDetailActivity(String productid);
}
