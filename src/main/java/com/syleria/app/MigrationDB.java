/*
 * Upgrades the Realm schema one version at a time and is registered in the application class with
 * schema version 2. Version 0 gains an int topCategory field on ZuoCategory and drops two cached
 * preference keys; version 1 gains a Session class with two fields.
 */
package com.syleria.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syleria.app.Services.RealmHelperService;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

public class MigrationDB implements RealmMigration {
    private Context context;

    public MigrationDB(Context context) {
        this.context = context;
    }

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {

        RealmSchema schema = realm.getSchema();

        if (oldVersion == 0) {
            schema.get("ZuoCategory").addField("topCategory", int.class);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            SharedPreferences.Editor ed = prefs.edit();
            ed.remove(RealmHelperService.VERSION_CODE_KEY);
            ed.remove(RealmHelperService.FIRST_CATEGORY_KEY);
            ed.apply();
            // Raising the local version lets the next block run in the same call, so a version-0
            // database reaches version 2 in one migration.
            oldVersion++;
        }
        if (oldVersion == 1) {
            schema.create("Session")
                    .addField("defaultCategoryId", String.class)
                    .addField("versionCode", long.class);
            oldVersion++;
        }


    }
}
