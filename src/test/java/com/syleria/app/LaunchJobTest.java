package com.syleria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.syleria.app.Activities.LoadingActivity;
import com.syleria.app.Activities.MainActivity;
import com.syleria.app.Models.Lifestyle;
import com.syleria.app.Models.Product;
import com.syleria.app.Models.ProductPicture;
import com.syleria.app.Models.Session;
import com.syleria.app.Models.ZuoCategory;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import backend.BackendStandIn;
import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class LaunchJobTest extends JobTestSupport {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void firstLaunchSyncsTheCatalogThenOpensMain() throws Exception {
        MainActivity main = launch();
        assertNotNull(main);

        Realm realm = Realm.getDefaultInstance();
        Session session = realm.where(Session.class).findFirst();
        // These counts come from the stub catalog: version 3, default category "10", 14
        // categories, 8 products, 12 pictures, and lifestyle "1" with 2 products.
        assertEquals(3, session.getVersionCode());
        assertEquals("10", session.getDefaultCategoryId());
        assertEquals(14, realm.where(ZuoCategory.class).findAll().size());
        assertEquals(1, realm.where(ZuoCategory.class).equalTo("id", "10").findFirst().getTopCategory());
        assertEquals(8, realm.where(Product.class).findAll().size());
        assertEquals(12, realm.where(ProductPicture.class).findAll().size());
        assertEquals(2, realm.where(Lifestyle.class).equalTo("id", "1").findFirst().getProducts().size());
        realm.close();
    }

    @Test
    public void laterLaunchAtTheSameVersionKeepsTheStoredCatalog() throws Exception {
        launch();
        Realm realm = Realm.getDefaultInstance();
        final Product product = realm.where(Product.class).equalTo("id", "1").findFirst();
        // The name is changed in the stored copy only. The second launch, still at version 3, must
        // not replace the stored catalog, so "kept" survives.
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                product.setName("kept");
            }
        });

        assertNotNull(launch());
        assertEquals("kept", realm.where(Product.class).equalTo("id", "1").findFirst().getName());
        realm.close();
    }

    @Test
    public void anEntryWithABadNumberIsSkippedAndABadVersionKeepsTheStoredCatalog() throws Exception {
        // An edited copy of the stub catalog is written to a temporary folder.
        Path data = temp.newFolder().toPath();
        JSONObject catalog = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/data/catalog.json")), "UTF-8"));
        // Index 13 is the last of the 14 categories, so an empty sort_order drops the count to 13.
        // A non-numeric picture id drops the pictures from 12 to 11. An empty w on lifestyle index
        // 1 removes lifestyle "2", leaving 4 of 5.
        catalog.getJSONArray("categories").getJSONObject(13).put("sort_order", "");
        catalog.getJSONArray("product_pictures").getJSONObject(0).put("product_image_id", "p1");
        catalog.getJSONArray("lifestyles").getJSONObject(1).put("w", "");
        Files.write(data.resolve("catalog.json"), catalog.toString().getBytes("UTF-8"));
        // The property points at the folder with the edited copy and is cleared in finally, so
        // later tests get the stock data.
        System.setProperty("backend.data", data.toString());
        try {
            launch();
            Realm realm = Realm.getDefaultInstance();
            assertEquals(3, realm.where(Session.class).findFirst().getVersionCode());
            assertEquals(13, realm.where(ZuoCategory.class).findAll().size());
            assertEquals(11, realm.where(ProductPicture.class).findAll().size());
            assertEquals(4, realm.where(Lifestyle.class).findAll().size());
            assertNull(realm.where(Lifestyle.class).equalTo("id", "2").findFirst());

            // "4a" cannot be read as a version. Because the session stays at 3 and all four
            // lifestyles remain, the stored catalog is neither replaced nor wiped.
            catalog.getJSONObject("version").put("version", "4a");
            Files.write(data.resolve("catalog.json"), catalog.toString().getBytes("UTF-8"));
            assertNotNull(launch());
            assertEquals(3, realm.where(Session.class).findFirst().getVersionCode());
            assertEquals(4, realm.where(Lifestyle.class).findAll().size());
            realm.close();
        } finally {
            System.clearProperty("backend.data");
        }
    }

    @Test
    public void aLoadRecreatedMidwayGoesOnToMain() throws Exception {
        ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).setup();
        // One round of services puts the version check in flight before the recreation interrupts
        // it.
        runStartedServices(); // the version check is on its way
        loading.recreate(); // a configuration change
        assertEquals(MainActivity.class.getName(), runUntilActivityStarts().getComponent().getClassName());
    }

    @Test
    public void failedFirstSyncOffersRetryAndCancel() throws Exception {
        BackendStandIn.stop();
        try {
            LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
            waitUntil("the error dialog", () -> {
                runStartedServices();
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            });
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

            BackendStandIn.start(BackendStandIn.DEFAULT_PORT);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(MainActivity.class.getName(), runUntilActivityStarts().getComponent().getClassName());
            assertTrue(loading.isFinishing());
        } finally {
            BackendStandIn.start(BackendStandIn.DEFAULT_PORT);
        }
    }

    @Test
    public void failedCheckWithAStoredCatalogOpensMainWithoutTheDialog() throws Exception {
        // The first launch stores a catalog, so the failed check that follows must go straight to
        // main.
        launch();
        BackendStandIn.stop();
        try {
            Robolectric.buildActivity(LoadingActivity.class).setup();
            assertEquals(MainActivity.class.getName(), runUntilActivityStarts().getComponent().getClassName());
            // This passes if no dialog was ever made, or if one was made but is not showing.
            assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        } finally {
            BackendStandIn.start(BackendStandIn.DEFAULT_PORT);
        }
    }
}
