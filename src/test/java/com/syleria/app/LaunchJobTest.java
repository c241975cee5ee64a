package com.syleria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.syleria.app.Activities.MainActivity;
import com.syleria.app.Models.Lifestyle;
import com.syleria.app.Models.Product;
import com.syleria.app.Models.ProductPicture;
import com.syleria.app.Models.Session;
import com.syleria.app.Models.ZuoCategory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class LaunchJobTest extends JobTestSupport {

    @Test
    public void firstLaunchSyncsTheCatalogThenOpensMain() throws Exception {
        MainActivity main = launch();
        assertNotNull(main);

        Realm realm = Realm.getDefaultInstance();
        Session session = realm.where(Session.class).findFirst();
        assertEquals(3, session.getVersionCode());
        assertEquals("10", session.getDefaultCategoryId());
        assertTrue(realm.where(ZuoCategory.class).findAll().size() >= 10);
        assertEquals(8, realm.where(Product.class).findAll().size());
        assertEquals(12, realm.where(ProductPicture.class).findAll().size());
        assertEquals(2, realm.where(Lifestyle.class).equalTo("id", "1").findFirst().getProducts().size());
        realm.close();
    }
}
