// Stand-in for Realm's io.realm.RealmMigration (Realm is not served here). Run when the stored
// schema version is below the configured one.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
