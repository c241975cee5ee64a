/*
 * Callback with no arguments, fired for a login click from the right menu.
 */
package com.syleria.app.Interfaces;

public interface LoginRightMenuInterface {

    void loginClick();
}
