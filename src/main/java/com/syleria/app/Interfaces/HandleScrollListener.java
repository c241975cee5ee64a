/*
 * Callback that turns scrolling on or off through one boolean flag.
 */
package com.syleria.app.Interfaces;

public interface HandleScrollListener {

    void updateScrollStatus(boolean enable);
}
