/*
 * Callback with no arguments, fired when a quote's send button is pressed.
 */
package com.syleria.app.Interfaces;

public interface SendQuoteButtonListener {

    void sendButtonPressed();
}
