/*
 * Checks the store upgrade that runs when the app starts. For schema 0 and then schema 1, the test
 * writes an old store file and two preferences, calls the application's onCreate again, then reads
 * the file back and queries Realm. The file is a Java object stream of a long schema version, a
 * map from class to field names and a map from class to rows, in the order the assertions read it.
 * The upgrade to schema 2 must add the new category and session fields, keep the category's data,
 * and for schema 0 also remove the two preferences.
 */
package com.syleria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syleria.app.Models.Session;
import com.syleria.app.Models.ZuoCategory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class UpgradeJobTest {

    @Test
    public void aStoreOfSchemaZeroOrOneIsMigratedWhenTheAppOpensIt() throws Exception {
        // onCreate is called directly on the running application, so startup runs again over the
        // files this loop has just written.
        Zuo app = (Zuo) RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "default.realm");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        for (int old = 0; old <= 1; old++) {
            // Both preferences are set before every round; only the schema-0 round asserts that
            // they are removed.
            prefs.edit().putString("version", "2").putString("redcore.mx.zuoandroid.FIRST_CATEGORY_KEY", "10").commit();
            writeOldStore(file, old);

            app.onCreate();

            if (old == 0) {
                assertFalse(prefs.contains("version"));
                assertFalse(prefs.contains("redcore.mx.zuoandroid.FIRST_CATEGORY_KEY"));
            }
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                assertEquals(2, in.readLong());
                @SuppressWarnings("unchecked")
                Map<String, Set<String>> schema = (Map<String, Set<String>>) in.readObject();
                assertTrue(schema.get("ZuoCategory").contains("topCategory"));
                assertTrue(schema.get("Session").containsAll(Arrays.asList("defaultCategoryId", "versionCode")));
            }
            Realm realm = Realm.getDefaultInstance();
            ZuoCategory living = realm.where(ZuoCategory.class).equalTo("id", "10").findFirst();
            assertEquals("Living", living.getName());
            // topCategory is 0 after migrating schema 0, which had no such field, and keeps the
            // stored 1 from schema 1.
            assertEquals(old, living.getTopCategory());
            // The new Session row is expected with versionCode -1.
            assertEquals(-1, realm.where(Session.class).findFirst().getVersionCode());
            realm.close();
        }
    }

    /** Writes the store as the app's Realm left it at that schema: one category, no Session class. */
    private static void writeOldStore(File file, int version) throws Exception {
        Set<String> fields = new LinkedHashSet<>(Arrays.asList("id", "name", "parentId", "sortOrder", "lifestyles"));
        HashMap<String, Object> row = new HashMap<>();
        row.put("id", "10");
        row.put("name", "Living");
        row.put("parentId", "0");
        row.put("sortOrder", 1);
        row.put("lifestyles", new ArrayList<>());
        if (version == 1) {
            fields.add("topCategory");
            row.put("topCategory", 1);
        }
        LinkedHashMap<String, Set<String>> schema = new LinkedHashMap<>();
        schema.put("ZuoCategory", fields);
        LinkedHashMap<String, ArrayList<HashMap<String, Object>>> data = new LinkedHashMap<>();
        // Rows are keyed by the fully qualified class name, while the schema map uses the simple
        // name.
        data.put(ZuoCategory.class.getName(), new ArrayList<>(Arrays.asList(row)));
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeLong(version);
            out.writeObject(schema);
            out.writeObject(data);
        }
    }
}
