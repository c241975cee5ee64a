/*
 * Drives product detail, favorites and search from MainActivity into FavoritesActivity, whose
 * container holds the result list, the product detail or the full-screen picture in turn. search
 * delivers an ACTION_SEARCH intent to MainActivity and builds the FavoritesActivity it starts;
 * openRow taps a row and returns the DetailProductFragment then shown. Tests that need unusual
 * catalog data write extra Product or ProductPicture rows to Realm before searching. RecyclerViews
 * are measured and laid out by hand before their rows are read, because
 * findViewHolderForAdapterPosition only finds rows that are laid out.
 */
package com.syleria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.syleria.app.Activities.FavoritesActivity;
import com.syleria.app.Activities.MainActivity;
import com.syleria.app.Fragments.DetailProductFragment;
import com.syleria.app.Fragments.FavoriteListFragment;
import com.syleria.app.Fragments.FullScreenProductFragment;
import com.syleria.app.Models.Favorite;
import com.syleria.app.Models.Product;
import com.syleria.app.Models.ProductPicture;
import com.syleria.app.Widgets.TouchImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import io.realm.Realm;

/** Jobs 4 (product detail), 5 (favorites) and 6 (search), and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ProductJobsTest extends JobTestSupport {

    @Test
    public void productDetailShowsTheProductItsPicturesStockAndShare() throws Exception {
        FavoritesActivity list = search(launch(), "harbor");
        DetailProductFragment detail = openRow(list, 0);
        View view = detail.getView();
        assertEquals("Harbor Sofa", text(view, R.id.fragment_product_detail_text_title));
        // The price shows both currencies on one line, each formatted the way a double prints,
        // with one decimal.
        assertEquals("$1299.0 USD | $1749.0 CAD", text(view, R.id.fragment_product_detail_text_price));
        assertEquals("ITEM NO: SO-100 | COLOR Grey", text(view, R.id.fragment_product_detail_text_description));
        String html = shadowOf((WebView) view.findViewById(R.id.fragment_product_detail_webview))
                .getLastLoadDataWithBaseURL().data;
        // The description and an attribute table headed SPECIFICATIONS reach the WebView as HTML,
        // with one table row per attribute.
        assertTrue(html, html.contains("Three-seat sofa with deep cushions.")
                && html.contains("<td>Material</td><td>Linen blend</td>") && html.contains("SPECIFICATIONS")
                && html.contains("<table style=\"width:100%\"><tr>"));
        // Stock arrives later, so the view is awaited until its first entry appears; each stock
        // entry then takes one line, and an entry with nothing in transit shows "-" as its ETA.
        waitUntil("the stock", () -> text(view, R.id.fragment_product_detail_text_stock).startsWith("Quantity: 14"));
        assertEquals("Quantity: 14 | In transit 6 | ETA: 2025-03-10\nQuantity: 9 | In transit 0 | ETA: -\n"
                + "Quantity: 4 | In transit 2 | ETA: 2025-03-24", text(view, R.id.fragment_product_detail_text_stock));

        // Share goes through a chooser wrapping an ACTION_SEND whose text starts with the name and
        // model.
        view.findViewById(R.id.fragment_product_detail_relative_button_share).performClick();
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Harbor Sofa | Model:SO-100\n"));

        RecyclerView strip = view.findViewById(R.id.fragment_product_detail_recycler);
        layOut(strip);
        // This product has two pictures; picking the second thumbnail and then tapping the main
        // image opens full screen on that second picture's path.
        assertEquals(2, strip.getAdapter().getItemCount());
        strip.findViewHolderForAdapterPosition(1).itemView.performClick();
        view.findViewById(R.id.fragment_product_detail_image_product).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment full = shown(list);
        assertTrue(full instanceof FullScreenProductFragment);
        assertEquals("catalog/products/p1b.png", full.getArguments().getString("image"));
        // The full-screen picture loads after the fragment is shown, so both its visibility and a
        // drawable are awaited.
        waitUntil("the full-screen picture", () -> findTouchImage(full.getView()).getVisibility() == View.VISIBLE
                && findTouchImage(full.getView()).getDrawable() != null);
    }

    @Test
    public void favoritesAreAddedOnceListedOpenedAndRemovedBySwipe() throws Exception {
        MainActivity main = launch();
        View detail = openRow(search(main, "linden"), 0).getView();
        detail.findViewById(R.id.fragment_product_detail_relative_button_favorite).performClick();
        assertEquals("This item has been added to your favorite's list.", latestDialogMessage());
        // The second tap is refused with its own message, and Realm still holds a single Favorite
        // row.
        detail.findViewById(R.id.fragment_product_detail_relative_button_favorite).performClick();
        assertEquals("This item it's already on your favorite's list.", latestDialogMessage());
        Realm realm = Realm.getDefaultInstance();
        assertEquals(1, realm.where(Favorite.class).findAll().size());

        // The settings item opens the right side menu, whose list is its first child; tapping row
        // 7 starts the activity titled Favorites.
        main.onOptionsItemSelected(menuItem(main, R.id.settings_menu));
        RecyclerView rightMenu = (RecyclerView) ((ViewGroup) main.findViewById(R.id.side_menu_right_container)).getChildAt(0);
        layOut(rightMenu);
        rightMenu.findViewHolderForAdapterPosition(7).itemView.performClick();
        Intent favorites = shadowOf(main).getNextStartedActivity();
        FavoritesActivity list = Robolectric.buildActivity(FavoritesActivity.class, favorites).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Favorites", list.getTitle().toString());
        View row = rows(list).getChildAt(0);
        assertEquals("Linden Armchair", text(row, R.id.favorite_list_row_title));
        // A favorite's row shows its color attribute after the label "Color: ".
        assertEquals("Color: Blue", text(row, R.id.favorite_list_row_color));
        DetailProductFragment opened = openRow(list, 0);
        assertEquals("Linden Armchair", text(opened.getView(), R.id.fragment_product_detail_text_title));

        // Back goes from the full-screen picture to the detail, then to the list, then leaves.
        opened.getView().findViewById(R.id.fragment_product_detail_image_product).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(list) instanceof FullScreenProductFragment);
        // Each back pops one step: the detail returns as the same instance, then the list returns
        // with its title restored, and only the third back finishes the activity.
        back(list);
        assertSame(opened, shown(list));
        assertTrue(opened.isVisible());
        back(list);
        assertTrue(shown(list) instanceof FavoriteListFragment && shown(list).isVisible());
        assertEquals("Favorites", list.getTitle().toString());
        assertFalse(list.isFinishing());
        back(list);
        assertTrue(list.isFinishing());

        // The list opened again, as the user opens it after leaving it.
        RecyclerView rows = rows(Robolectric.buildActivity(FavoritesActivity.class, favorites).setup().get());
        assertEquals(1, rows.getAdapter().getItemCount());
        swipeLeft(rows, rows.getChildAt(0));
        waitUntil("the favorite to go", () -> rows.getAdapter().getItemCount() == 0);
        assertEquals(0, realm.where(Favorite.class).findAll().size());
        realm.close();
    }

    @Test
    public void searchListsProductsByNameOrModelInAnyCase() throws Exception {
        MainActivity main = launch();
        main.onOptionsItemSelected(menuItem(main, R.id.search_icon));
        shadowOf(Looper.getMainLooper()).idle();
        SearchView searchView = (SearchView) menuItem(main, R.id.search).getActionView();
        // Selecting the search icon expands the SearchView.
        assertFalse(searchView.isIconified());

        // Matching ignores case: upper-case "CHAIR" finds three products by name and lower-case
        // "dt-5" finds one by model, while a query with no match is reported in the title.
        FavoritesActivity byName = search(main, "CHAIR");
        assertEquals("Search results for: \"CHAIR\"", byName.getTitle().toString());
        assertEquals(3, rows(byName).getAdapter().getItemCount());
        assertEquals(1, rows(search(main, "dt-5")).getAdapter().getItemCount());
        assertEquals("No results found for: \"lamp\"", search(main, "lamp").getTitle().toString());
    }

    @Test
    public void stockShowsTheBackEndsErrorReply() throws Exception {
        MainActivity main = launch();
        Realm realm = Realm.getDefaultInstance();
        // Product "9" has a picture and a color, so it lists and opens normally; the check is that
        // the back end's error text for its stock appears in the stock line.
        realm.executeTransaction(r -> {
            Product product = r.createObject(Product.class);
            product.setId("9");
            product.setName("Tall Stool");
            product.setModel("SL-900");
            product.setAttributes("{\"7\":{\"874\":{\"title\":\"Color\",\"text\":\"Red\"}}}".getBytes());
            ProductPicture picture = r.createObject(ProductPicture.class);
            picture.setProductId("9");
            picture.setImage("catalog/products/p4.png");
        });
        realm.close();
        View view = openRow(search(main, "stool"), 0).getView();
        waitUntil("the stock reply", () -> text(view, R.id.fragment_product_detail_text_stock)
                .equals("No stock information for product 9."));
    }

    @Test
    public void aProductWithoutPicturesOrColorIsListedAndOpened() throws Exception {
        MainActivity main = launch();
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            // No picture rows and an empty attribute group: the row's color is empty, the
            // description ends at "COLOR ", and tapping the image leaves the detail shown.
            Product product = r.createObject(Product.class);
            product.setId("9");
            product.setName("Plain Bench");
            product.setModel("BN-900");
            product.setDescription("A bench.");
            product.setAttributes("{\"8\":{}}".getBytes());
        });
        realm.close();
        FavoritesActivity list = search(main, "bench");
        assertEquals("", text(rows(list).getChildAt(0), R.id.favorite_list_row_color));
        View view = openRow(list, 0).getView();
        assertEquals("ITEM NO: BN-900 | COLOR ", text(view, R.id.fragment_product_detail_text_description));
        String html = shadowOf((WebView) view.findViewById(R.id.fragment_product_detail_webview))
                .getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("A bench.") && html.contains("SPECIFICATIONS"));
        view.findViewById(R.id.fragment_product_detail_image_product).performClick();
        assertTrue(shown(list) instanceof DetailProductFragment);
    }

    @Test
    public void theThumbnailStripKeepsOneHighlightWhileItScrolls() throws Exception {
        MainActivity main = launch();
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            // Twelve more pictures for product "1", with sort orders 2 through 13, make the strip
            // far longer than the 200 pixels narrow gives it, so scrolling reuses row views.
            for (int i = 0; i < 12; i++) {
                ProductPicture picture = r.createObject(ProductPicture.class);
                picture.setProductId("1");
                picture.setSortOrder(2 + i);
                picture.setImage("catalog/products/p1-" + i + ".png");
            }
        });
        realm.close();
        RecyclerView strip = openRow(search(main, "harbor"), 0).getView().findViewById(R.id.fragment_product_detail_recycler);
        narrow(strip);
        // Highlights position 1; after each 200-pixel scroll and fresh layout, only position 1 may
        // be black and every other visible row white, so a reused view never carries the highlight
        // to another position.
        strip.findViewHolderForAdapterPosition(1).itemView.performClick();
        for (int scrolled = 0; scrolled < 4; scrolled++) {
            strip.scrollBy(200, 0);
            narrow(strip);
            for (int i = 0; i < strip.getChildCount(); i++) {
                View row = strip.getChildAt(i);
                int color = ((ColorDrawable) row.getBackground()).getColor();
                assertEquals(strip.getChildAdapterPosition(row) == 1 ? Color.BLACK : Color.WHITE, color);
            }
        }
    }

    /**
     * At 200 by 100 only part of the strip is laid out at once.
     */
    private static void narrow(RecyclerView strip) {
        strip.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        strip.layout(0, 0, 200, 100);
    }

    /** The user's query, delivered as the system delivers a search to MainActivity. */
    private FavoritesActivity search(MainActivity main, String query) throws Exception {
        // callActivityOnNewIntent hands the search to MainActivity as a new intent; the
        // FavoritesActivity it starts is built from the recorded intent, and the looper is idled
        // so the list gets filled.
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        new Instrumentation().callActivityOnNewIntent(main, intent);
        Intent started = shadowOf(main).getNextStartedActivity();
        FavoritesActivity list = Robolectric.buildActivity(FavoritesActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /** The list's rows, laid out. */
    private static RecyclerView rows(FavoritesActivity list) {
        RecyclerView rows = list.findViewById(R.id.favorite_list_recycleview);
        layOut(rows);
        return rows;
    }

    private DetailProductFragment openRow(FavoritesActivity list, int position) {
        // The tap swaps the list for the detail; idling commits that swap before shown reads the
        // container.
        rows(list).findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (DetailProductFragment) shown(list);
    }

    private static Fragment shown(FavoritesActivity list) {
        return list.getSupportFragmentManager().findFragmentById(R.id.favorite_activity_container);
    }

    private static void back(FavoritesActivity list) {
        list.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MenuItem menuItem(MainActivity main, int id) {
        // Idles first so the toolbar's menu is inflated; a missing item fails here rather than
        // later as a null.
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(id);
        assertNotNull(item);
        return item;
    }

    /**
     * 480 by 1600 is tall enough for every row these tests read to be laid out.
     */
    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 1600);
    }

    private static void swipeLeft(RecyclerView rows, View row) {
        // Down at x 400, then ten moves of 38 pixels each, ending at 400 - 10 × 38 = 20, and up
        // there 110 ms after the down, all at the row's vertical centre so the swipe lands on that
        // row.
        long down = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        rows.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 400, y, 0));
        for (int i = 1; i <= 10; i++) {
            rows.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, 400 - i * 38, y, 0));
        }
        rows.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, 20, y, 0));
        // Two seconds of looper time let the swipe animation finish and the removal run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Returns the first TouchImageView among the direct children of the full-screen layout, or
     * null when there is none.
     */
    private static TouchImageView findTouchImage(View root) {
        ViewGroup layout = root.findViewById(R.id.layout_fullscreen_product);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof TouchImageView) {
                return (TouchImageView) layout.getChildAt(i);
            }
        }
        return null;
    }
}
