// Stand-in for Realm's io.realm.Sort (Realm is not served here).
package io.realm;

/**
 * Two sort directions, ascending and descending, with nothing else attached.
 */
public enum Sort {
    ASCENDING,
    DESCENDING
}
