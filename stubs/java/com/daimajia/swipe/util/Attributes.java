// Stand-in for the swipe-layout library's com.daimajia.swipe.util.Attributes (not served by any
// registry here): only the members this app calls.
package com.daimajia.swipe.util;

public class Attributes {

    /**
     * Single: opening one row closes the row that is open. Multiple: rows open and close on
     * their own.
     */
    public enum Mode {
        Single, Multiple
    }
}
