/*
 * Robolectric tests for browsing: the category drawer tree, the top category strip, the lifestyle
 * gallery, a lifestyle's product list with its detail screens, and the information page. They use
 * the catalog that launch loads, in which category 10 is Living Room with two lifestyles, 30 is
 * Office, and lifestyle 3 lists Birch Dining Chair (product 5) and Long Oak Dining Table (product
 * 6). rows and click measure and lay out a list at a fixed size so its children exist without a
 * window, then match rows by their first text.
 */
package com.syleria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.syleria.app.Activities.MainActivity;
import com.syleria.app.Activities.PhoneLifestyleProductsActivity;
import com.syleria.app.Activities.WebviewActivity;
import com.syleria.app.Fragments.DetailProductFragment;
import com.syleria.app.Fragments.FullScreenProductFragment;
import com.syleria.app.Models.Lifestyle;
import com.syleria.app.Models.LifestyleProducts;
import com.syleria.app.Models.Product;
import com.syleria.app.Models.ProductPicture;
import com.syleria.app.Models.Session;
import com.syleria.app.Models.ZuoCategory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import io.realm.Realm;

/** Category browsing on a phone (job 2), the information page from the right menu (job 13). */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobTest extends JobTestSupport {

    @Test
    public void categoriesShowTheirLifestylesWhoseProductsOpen() throws Exception {
        MainActivity main = launch();
        // The first screen shows the session's default category.
        assertGallery(main, "LIVING ROOM", 2);

        RecyclerView drawer = (RecyclerView) main.findViewById(R.id.rv_test_data);
        // Living Room and then Seating expand branches; Show All is the row that opens Seating's
        // gallery.
        click(drawer, "Living Room");
        click(drawer, "Seating");
        click(drawer, "Show All");
        assertGallery(main, "SEATING", 2);

        // The top strip opens a category directly, without the drawer.
        click((RecyclerView) main.findViewById(R.id.rv_top_categories_menu), "DINING ROOM");
        RecyclerView gallery = assertGallery(main, "DINING ROOM", 1);
        // Lays the gallery out so that child 0 exists.
        rows(gallery);
        final ViewGroup item = (ViewGroup) gallery.getChildAt(0);
        // The button shows up some time after the bind, so the test polls for it.
        waitUntil("the View products button", () -> item.getChildAt(1).getVisibility() == View.VISIBLE);
        item.getChildAt(0).performClick();

        // The start is read from the application's shadow, not from MainActivity's.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PhoneLifestyleProductsActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<PhoneLifestyleProductsActivity> screen =
                Robolectric.buildActivity(PhoneLifestyleProductsActivity.class, started).setup();
        PhoneLifestyleProductsActivity products = screen.get();
        RecyclerView list = (RecyclerView) products.findViewById(R.id.phone_lifestyle_products_layout_recycler);
        // Compared as sets because the test does not rely on row order.
        assertEquals(new HashSet<>(Arrays.asList("Birch Dining Chair", "Long Oak Dining Table")), new HashSet<>(rows(list)));
        // The row is found by name for the same reason.
        int chair = rows(list).indexOf("Birch Dining Chair");
        View row = list.getChildAt(chair);
        assertEquals("Code: DC-400", text(row, R.id.phone_lifestyle_products_row_text_code));
        assertEquals("Color: Natural", text(row, R.id.phone_lifestyle_products_row_text_color));

        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment detail = products.getSupportFragmentManager().findFragmentById(R.id.phone_lifestyle_products_container);
        assertEquals(DetailProductFragment.class, detail.getClass());
        // The chair row must open the detail for product 5.
        assertEquals("5", detail.getArguments().getString("product_id"));

        // Recreated, as on rotation: the restored screens stay as they were and keep working.
        products = screen.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The restored stack keeps both entries, with the detail on top.
        assertEquals(2, products.getSupportFragmentManager().getBackStackEntryCount());
        shown(products).getView().findViewById(R.id.fragment_product_detail_image_product).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FullScreenProductFragment.class, shown(products).getClass());
        // The first back leaves the full-screen image and the second leaves the detail, which
        // brings back the list.
        products.onBackPressed();
        products.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The recreated activity has new views, so the list is looked up again.
        list = (RecyclerView) products.findViewById(R.id.phone_lifestyle_products_layout_recycler);
        list.getChildAt(rows(list).indexOf("Birch Dining Chair")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DetailProductFragment.class, shown(products).getClass());
    }

    @Test
    public void aLifestylesProductsWithoutPicturesOrColorAreListed() throws Exception {
        launch();
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            // Product 6 loses its pictures and its attributes become empty JSON, so it has neither
            // pictures nor a colour.
            r.where(ProductPicture.class).equalTo("productId", "6").findAll().deleteAllFromRealm();
            r.where(Product.class).equalTo("id", "6").findFirst().setAttributes("{}".getBytes());
            Lifestyle lifestyle = r.where(Lifestyle.class).equalTo("id", "3").findFirst();
            // Six more entries join the two already listed, making the eight positions checked
            // below.
            for (String id : new String[] {"1", "2", "3", "4", "7", "8"}) {
                LifestyleProducts entry = r.createObject(LifestyleProducts.class);
                entry.setId(id);
                lifestyle.getProducts().add(entry);
            }
        });
        realm.close();
        // The same lifestyle 3, opened straight from an intent.
        Intent intent = new Intent(app, PhoneLifestyleProductsActivity.class).putExtra("lifeStyleID", "3");
        RecyclerView list = (RecyclerView) Robolectric.buildActivity(PhoneLifestyleProductsActivity.class, intent)
                .setup().get().findViewById(R.id.phone_lifestyle_products_layout_recycler);
        // About one row shows at a time, so later rows are bound into recycled ones.
        for (int position = 0; position < 8; position++) {
            // The 100-pixel height holds about one row, so scrolling and then laying out again is
            // what binds each position.
            list.scrollToPosition(position);
            list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 600, 100);
            View row = list.findViewHolderForAdapterPosition(position).itemView;
            if (text(row, R.id.phone_lifestyle_products_row_text_name).equals("Long Oak Dining Table")) {
                // Product 6 has no colour attribute, so its colour text must be empty.
                assertEquals("", text(row, R.id.phone_lifestyle_products_row_text_color));
            } else {
                // Every other row starts with the colour label, which shows that recycled rows do
                // not keep product 6's empty text.
                assertTrue(text(row, R.id.phone_lifestyle_products_row_text_color).startsWith("Color: "));
            }
        }
    }

    @Test
    public void categoryTreeExpandsAndCollapses() throws Exception {
        MainActivity main = launch();
        RecyclerView drawer = (RecyclerView) main.findViewById(R.id.rv_test_data);
        // When nothing is expanded, only the top-level rows show.
        List<String> top = Arrays.asList("Living Room", "Categories", "Dining Room", "Office", "Outdoor");
        assertEquals(top, rows(drawer));

        // A second tap before the refreshed list is laid out again is ignored.
        View living = drawer.getChildAt(top.indexOf("Living Room"));
        living.performClick();
        living.performClick();
        // Living Room is open with its two children below it, so the second tap did not close it.
        assertEquals(Arrays.asList("Living Room", "Seating", "Tables", "Categories"), rows(drawer).subList(0, 4));
        click(drawer, "Seating");
        // An expanded branch lists Show All before its subcategories.
        assertEquals(Arrays.asList("Seating", "Show All", "Sofas", "Armchairs", "Tables"), rows(drawer).subList(1, 6));
        // Opening a sibling closes the open one.
        click(drawer, "Tables");
        assertEquals(Arrays.asList("Living Room", "Seating", "Tables", "Show All", "Coffee Tables", "Categories"),
                rows(drawer).subList(0, 6));
        // The plus icon appears only on rows that have children; Show All and the leaves have
        // none.
        assertEquals(View.VISIBLE, plusIcon(drawer, "Tables"));
        assertEquals(View.GONE, plusIcon(drawer, "Show All"));
        assertEquals(View.GONE, plusIcon(drawer, "Coffee Tables"));

        click(drawer, "Coffee Tables");
        RecyclerView.Adapter shown = assertGallery(main, "COFFEE TABLES", 1).getAdapter();
        // The row already shown only closes the drawer.
        click(drawer, "Coffee Tables");
        // The same adapter instance shows that the gallery was not rebuilt.
        assertSame(shown, ((RecyclerView) main.findViewById(R.id.recyclerView)).getAdapter());

        // Another top-level row closes the whole open branch; tapping it again closes it.
        click(drawer, "Dining Room");
        assertEquals(Arrays.asList("Living Room", "Categories", "Dining Room", "Dining Chairs", "Dining Tables", "Office",
                "Outdoor"), rows(drawer));
        click(drawer, "Dining Room");
        assertEquals(top, rows(drawer));
    }

    @Test
    public void categoryWithoutLifestylesFallsBackToTheDefaultThenTheFirstFilled() throws Exception {
        MainActivity main = launch();
        // The first gallery is the session's default category, with no message.
        assertGallery(main, "LIVING ROOM", 2);
        // No toast has appeared since the test started.
        assertEquals(0, ShadowToast.shownToastCount());

        Realm realm = Realm.getDefaultInstance();
        // Category 30 is Office.
        emptyCategory(realm, "30");
        RecyclerView strip = (RecyclerView) main.findViewById(R.id.rv_top_categories_menu);
        click(strip, "OFFICE");
        assertEquals(main.getString(R.string.category_empty_notification), ShadowToast.getTextOfLatestToast());
        // The session's default stays 10, and the fallback shows it.
        assertEquals("10", realm.where(Session.class).findFirst().getDefaultCategoryId());
        assertGallery(main, "LIVING ROOM", 2);

        // With the default empty as well, the fallback goes on to the first category that has
        // lifestyles.
        emptyCategory(realm, "10");
        click(strip, "OFFICE");
        assertGallery(main, "DINING ROOM", 1);
        realm.close();
    }

    @Test
    public void rightMenuRowOpensTheInformationPage() throws Exception {
        MainActivity main = launch();
        // The first child of the container holds the View information row.
        ViewGroup container = (ViewGroup) main.findViewById(R.id.side_menu_right_container);
        click((RecyclerView) container.getChildAt(0), "View information");
        assertOpensInformationPage(app);
    }

    /**
     * Package-visible so other tests can reuse it. The loaded URL must equal the resource exactly,
     * so WebviewActivity added no query parameters for this page.
     */
    static void assertOpensInformationPage(Zuo app) {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), started.getComponent().getClassName());
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, started).setup().get();
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getString(R.string.view_info_url), shadowOf(webView).getLastLoadedUrl());
    }

    private static void emptyCategory(Realm realm, final String id) {
        // Only the category's links are cleared; the lifestyle objects stay in Realm.
        realm.executeTransaction(r -> r.where(ZuoCategory.class).equalTo("id", id).findFirst().getLifestyles().clear());
    }

    private static RecyclerView assertGallery(MainActivity main, String title, int lifestyles) {
        // Checks both the floating title and the gallery's item count.
        assertEquals(title, ((TextView) main.findViewById(R.id.floating_textview)).getText().toString());
        RecyclerView gallery = (RecyclerView) main.findViewById(R.id.recyclerView);
        assertEquals(lifestyles, gallery.getAdapter().getItemCount());
        return gallery;
    }

    private static Fragment shown(PhoneLifestyleProductsActivity products) {
        return products.getSupportFragmentManager().findFragmentById(R.id.phone_lifestyle_products_container);
    }

    private static int plusIcon(RecyclerView drawer, String name) {
        return drawer.getChildAt(rows(drawer).indexOf(name)).findViewById(R.id.extra_data_plus_icon).getVisibility();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void click(RecyclerView list, String name) {
        int index = rows(list).indexOf(name);
        // Fails with the rows that are present, which makes a missing name easy to spot.
        if (index < 0) {
            throw new AssertionError("no row " + name + " in " + rows(list));
        }
        list.getChildAt(index).performClick();
        // Idling lets the click's posted work finish before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the list out and returns each row's first text. */
    static List<String> rows(RecyclerView list) {
        // A 4000-pixel height lays out every row of these lists; rows that are not laid out would
        // not be children.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 4000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(firstText(list.getChildAt(i)));
        }
        return names;
    }

    /**
     * Searches depth first and returns the first TextView's text, even if it is empty, or null
     * when there is none.
     */
    private static String firstText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = firstText(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }
}
