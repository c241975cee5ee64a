/*
 * Application entry point that configures global libraries before any screen runs: it initialises
 * the universal image loader with defaults, sets the default Realm to schema version 2 with
 * MigrationDB for older files, then makes sure a Session row exists. Other classes rely on
 * Realm.getDefaultInstance working after this.
 */
package com.syleria.app;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.syleria.app.Models.Session;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class Zuo extends Application {

    public static final boolean DEBUG = false;

    @Override
    public void onCreate() {
        super.onCreate();

        ImageLoaderConfiguration configImageloader = ImageLoaderConfiguration.createDefault(this);
        ImageLoader.getInstance().init(configImageloader);

        RealmConfiguration config = new RealmConfiguration.Builder(this)
                .schemaVersion(2)
                .migration(new MigrationDB(this))
                .build();

        Realm.setDefaultConfiguration(config);

        initSession();
    }

    private void initSession() {
        Realm realm = Realm.getDefaultInstance();
        // The lookup and creation share one transaction, so a Session is created only when none
        // exists at startup.
        realm.executeTransaction(new Realm.Transaction() {
                                     @Override
                                     public void execute(Realm realm) {
                                         Session session = realm.where(Session.class).findFirst();
                                         if (session == null) {
                                             // Create an object
                                             session = realm.createObject(Session.class);
                                             session.setVersionCode(-1); // -1 marks that no version is known yet
                                         }
                                     }
                                 }
        );
        realm.close();
    }
}
