// Stand-in for Realm's io.realm.Case (Realm is not served here).
package io.realm;

public enum Case {
    /**
     * Realm's Case also has SENSITIVE.
     */
    INSENSITIVE
}
