/*
 * Callback that receives the id string of a product that was clicked.
 */
package com.syleria.app.Interfaces;

public interface FullScreenProductListener {
    void OnProductClicked(String id);
}
