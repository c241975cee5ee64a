/*
 * Drives the quote screens under Robolectric. Products are added to quotes from a lifestyle's
 * product detail, and the quotes are then listed, selected, viewed, discounted, given client
 * details and deleted. Each outcome is checked against the Realm store, against the QUOTE_ID_KEY
 * preference that holds the current quote, and against the visible rows and dialogs. Screens are
 * built from intents captured off the right-hand menu or drawer instead of being launched, so a
 * test can pause, destroy or recreate a screen itself. The helpers lay out a RecyclerView before
 * reading a row, fill fields of the latest dialog, and drain the main looper after clicks, since
 * saves and list updates are posted there.
 */
package com.syleria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syleria.app.Activities.MainActivity;
import com.syleria.app.Activities.PhoneLifestyleProductsActivity;
import com.syleria.app.Activities.QuotesActivity;
import com.syleria.app.Models.ProductPicture;
import com.syleria.app.Models.Quote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Locale;

import io.realm.Realm;

/** Jobs 8 (quotes) and 9 (quote editing). */
@RunWith(RobolectricTestRunner.class)
public class QuotesJobTest extends JobTestSupport {

    @Test
    public void productsGoToQuotesThatAreListedSelectedViewedAndDeleted() throws Exception {
        MainActivity main = launch();
        PhoneLifestyleProductsActivity detail = openProduct("1");
        addToQuote(detail, 0, "2"); // with no current quote, the first option makes one
        assertEquals("This product has been added to a new quote.", latestMessage());
        addToQuote(detail, 0, "3"); // the current quote: the same product adds to its quantity
        Realm realm = Realm.getDefaultInstance();
        // The only quote so far: one line of product 1 holding 2 + 3 = 5 units.
        Quote older = realm.where(Quote.class).findFirst();
        assertEquals(1, older.getProducts().size());
        assertEquals(5, older.getProducts().get(0).getQuantity());
        assertEquals(older.getId(), currentQuoteId());
        // Backdating older sorts it after newer in the list below and gives its row the fixed date
        // checked there.
        setField(older, "dateCreated", "2020-01-01 09:30:00");

        addToQuote(detail, 1, "1"); // a new quote, which becomes the current one
        assertEquals(2, realm.where(Quote.class).findAll().size());
        // The quote just made is read as the second result of findAll().
        final Quote newer = realm.where(Quote.class).findAll().get(1);
        assertEquals(newer.getId(), currentQuoteId());
        realm.executeTransaction(r -> newer.setStatus(1)); // as a placed order leaves it

        // Position 9 of the right menu; this list screen stays alive to the end, where it must
        // drop a deleted quote.
        QuotesActivity list = openFromRightMenu(main, 9); // Go to quotes
        RecyclerView rows = list.findViewById(R.id.quotes_recyclerview);
        assertEquals(2, rows.getAdapter().getItemCount());
        View first = row(rows, 0);
        // The row's code is the quote id up to its first hyphen.
        assertEquals(newer.getId().substring(0, newer.getId().indexOf('-')), text(first, R.id.row_quotes_code));
        // Only the date part of newer's creation time is shown, whatever day the test runs.
        assertTrue(text(first, R.id.row_quotes_date).matches("\\d{4}-\\d{2}-\\d{2}"));
        // One unit of product 1 at 1299.
        assertEquals("$1299.00", text(first, R.id.row_quotes_total));
        assertEquals("1 Items", text(first, R.id.row_quotes_items));
        // Status 1 shows the locked icon; older, never given a status by this test, shows the
        // unlocked one.
        assertIcon(first, R.drawable.ic_quote_locked);
        View second = row(rows, 1);
        assertEquals("2020-01-01", text(second, R.id.row_quotes_date));
        // 5 x 1299 = 6495.
        assertEquals("$6495.00", text(second, R.id.row_quotes_total));
        // This test never gives older a client name, and its row shows Guest.
        assertEquals("Guest", text(second, R.id.row_quotes_user_name));
        assertIcon(second, R.drawable.ic_quote_unlocked);

        // Built through a controller kept in a variable, so the screen can be taken through pause,
        // stop and destroy below.
        ActivityController<QuotesActivity> selecting = Robolectric.buildActivity(QuotesActivity.class,
                fromRightMenu(main, 10)).setup(); // Select current quote
        QuotesActivity select = selecting.get();
        RecyclerView choices = select.findViewById(R.id.quotes_recyclerview);
        // Row 0 is newer, whose status is 1; clicking it shows the quote_sended message and leaves
        // the current quote as it was.
        row(choices, 0).findViewById(R.id.container_quote_row).performClick();
        assertEquals(select.getString(R.string.quote_sended), latestMessage());
        assertEquals(newer.getId(), currentQuoteId());
        // Row 1 is older, which becomes the current quote.
        row(choices, 1).findViewById(R.id.container_quote_row).performClick();
        assertEquals("Current quote: #" + Utils.getQuoteId(older.getId()), latestMessage());
        assertEquals(older.getId(), currentQuoteId());
        // Once closed, the list no longer follows the quotes.
        Changes afterClose = new Changes(choices.getAdapter());
        // Once destroyed, the screen's adapter must not hear from the store: the quantity edit
        // further down changes a quote, and the observer registered just above must still count
        // zero then.
        selecting.pause().stop().destroy();

        // Its product's pictures are gone, and the screen is recreated (as on a configuration
        // change): it is restored once, with one menu entry.
        realm.executeTransaction(r -> r.where(ProductPicture.class).equalTo("productId", "1").findAll().deleteAllFromRealm());
        // Position 11 opens the current quote, which is older after the selection above.
        ActivityController<QuotesActivity> viewing = Robolectric.buildActivity(QuotesActivity.class,
                fromRightMenu(main, 11)).setup(); // View current quote
        // recreate() builds a new instance of the activity from the same intent, and get() returns
        // that new instance.
        QuotesActivity current = viewing.recreate().get();
        idle();
        // A fragment or menu item added a second time on restore would show as a count of 2 here.
        assertEquals(1, current.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(1, shadowOf(current).getOptionsMenu().size());
        // Still 5 x 1299.
        assertEquals("$6495.00", ((TextView) current.findViewById(R.id.total_quote_portrait)).getText().toString());
        RecyclerView lines = current.findViewById(R.id.fragment_product_quote_recycler);
        assertEquals("Harbor Sofa", text(row(lines, 0), R.id.product_quote_row_name_product));
        EditText quantity = row(lines, 0).findViewById(R.id.product_quote_row_quantity_field);
        quantity.setText("6");
        // The new quantity is submitted through the keyboard's done action; after the looper
        // drains, the total reads 6 x 1299 = 7794.
        quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("$7794.00", ((TextView) current.findViewById(R.id.total_quote_portrait)).getText().toString());
        assertEquals(0, afterClose.count);

        // The quote's discounts: a value that is not a number keeps the dialog open, and a device
        // whose decimal separator is a comma saves and opens them again.
        current.findViewById(R.id.bottom_layout_portrait).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The price discount container is clicked before its field is filled, as the discounts
        // helper below also does.
        dialog.findViewById(R.id.button_container_price_discount).performClick();
        ((EditText) dialog.findViewById(R.id.txt_price_discount)).setText(".");
        dialog.findViewById(R.id.button_container_done_quote).performClick();
        // A lone "." fails the number check, so an error dialog appears and the discounts dialog
        // stays open behind it.
        assertEquals("Discounts must be numbers.", latestMessage());
        assertTrue(dialog.isShowing());
        // The device locale is kept so it can be put back before the total is read and before
        // later code runs.
        Locale device = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        ((EditText) dialog.findViewById(R.id.txt_price_discount)).setText("94");
        dialog.findViewById(R.id.button_container_done_quote).performClick();
        assertFalse(dialog.isShowing());
        // Reopening the dialog and pressing done with no edits must close it, so the amount it
        // shows under the German locale has to parse back as a number.
        current.findViewById(R.id.bottom_layout_portrait).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_container_done_quote).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Locale.setDefault(device);
        idle();
        // 7794 - 94 = 7700: the price discount is taken off the quote total.
        assertEquals("$7700.00", ((TextView) current.findViewById(R.id.total_quote_portrait)).getText().toString());

        // rows belongs to the list screen opened first, which is still alive; its row 1 is older,
        // the current quote at this point.
        row(rows, 1).findViewById(R.id.bottom_wrapper).performClick(); // the swiped row's Delete
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Only newer remains. The current quote preference is cleared because the deleted quote
        // was current, and the open list drops its row.
        assertEquals(1, realm.where(Quote.class).findAll().size());
        assertNull(currentQuoteId());
        assertEquals(1, rows.getAdapter().getItemCount());
        realm.close();
    }

    /**
     * Under this wide landscape configuration the right container lists quotes directly, so its
     * rows hold quote rows rather than the menu entries that the first test clicks.
     */
    @Test
    @Config(qualifiers = "w1024dp-h768dp-land")
    public void aQuoteIsEditedFromTheRightDrawerUntilItsLastLineGoes() throws Exception {
        MainActivity main = launch();
        addToQuote(openProduct("3"), 0, "1"); // current until the next quote is made
        Realm realm = Realm.getDefaultInstance();
        Quote other = realm.where(Quote.class).findFirst();
        setField(other, "dateCreated", "2020-01-01 09:30:00"); // listed second
        addToQuote(openProduct("1"), 1, "1"); // a new quote, which becomes the current one
        // Product 2 joins the quote just made, so the current quote holds product 1 in row 0 and
        // product 2 in row 1.
        addToQuote(openProduct("2"), 0, "1");
        final String id = currentQuoteId();

        // Deleting the last line of a quote that is not the current one keeps the current one.
        RecyclerView drawer = (RecyclerView) ((LinearLayout) main.findViewById(R.id.side_menu_right_container)).getChildAt(0);
        // Row 1 of the drawer is the backdated quote; the click only records an intent, which
        // start() then builds into a screen.
        row(drawer, 1).findViewById(R.id.container_quote_row).performClick();
        QuotesActivity otherQuote = start(shadowOf(main).getNextStartedActivity());
        // Its only line, product 3, is deleted through the row's delete area and confirmed.
        row(otherQuote.findViewById(R.id.recyclerView_Quotes), 0).findViewById(R.id.bottom_wrapper).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Removing a quote's last line deletes the quote itself, so the managed object is no
        // longer valid and its screen finishes.
        assertFalse(other.isValid());
        assertEquals(id, currentQuoteId());
        assertTrue(otherQuote.isFinishing());

        // The quote opened, closed with Back and opened again: the closed screen no longer listens.
        row(drawer, 0).findViewById(R.id.container_quote_row).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        // The intent is kept so the same quote can be opened a second time after this screen
        // closes.
        ActivityController<QuotesActivity> closed = Robolectric.buildActivity(QuotesActivity.class, open).setup();
        Changes afterClose = new Changes(((RecyclerView) closed.get().findViewById(R.id.recyclerView_Quotes)).getAdapter());
        // Back must finish the screen; it is then taken through destroy, after which its adapter
        // must no longer be notified.
        closed.get().onBackPressed();
        assertTrue(closed.get().isFinishing());
        closed.pause().stop().destroy();
        QuotesActivity quotes = start(open);
        // The header shows the quote id as shortened by Utils.getQuoteId.
        assertEquals(Utils.getQuoteId(id), text(quotes.getWindow().getDecorView(), R.id.txt_order_id));
        RecyclerView lines = quotes.findViewById(R.id.recyclerView_Quotes);

        // Row 0 is product 1; its quantity area opens the quantity dialog.
        row(lines, 0).findViewById(R.id.container_quote_product_qty).performClick();
        type(R.id.txt_product_quantity, "3");
        ShadowDialog.getLatestDialog().findViewById(R.id.button_container_done).performClick();
        idle();
        assertEquals("3", text(row(lines, 0), R.id.txt_qty));
        assertEquals("$4446.00", total(quotes)); // 3 x 1299 + 549
        assertEquals(0, afterClose.count);

        row(lines, 0).findViewById(R.id.button_container_discounts).performClick();
        discounts("99", "10"); // (1299 - 99) - 10% = 1080 a unit
        // The row shows the price discount taken off each unit.
        assertEquals("$99.00", text(row(lines, 0), R.id.txt_price_discount));
        // 3 x 1080 + 549 = 3789.
        assertEquals("$3789.00", total(quotes));
        // The bottom bar opens the discounts for the whole quote, which apply on top of the line
        // discounts.
        quotes.findViewById(R.id.bottom_layout).performClick();
        discounts("89", "50"); // (3789 - 89) - 50%
        assertEquals("$1850.00", total(quotes));

        // Client details are typed into the quote's form and stored by its save button.
        String[] client = {"Lee", "Park", "lee@example.com", "555-0100"};
        int[] fields = {R.id.txt_first_name, R.id.txt_last_name, R.id.txt_contact_mail, R.id.txt_contact_phone};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) quotes.findViewById(fields[i])).setText(client[i]);
        }
        quotes.findViewById(R.id.button_container_save_info).performClick();
        assertEquals("This quote has been saved.", latestMessage());
        idle();
        // The quote is read again by id, so the stored fields are checked and not just the form.
        Quote quote = realm.where(Quote.class).equalTo("id", id).findFirst();
        assertEquals("lee@example.com", quote.getEmail());
        assertEquals("Park", quote.getLastName());

        // The second line's discounts, closed unchanged; then the first line goes, and the
        // second shows in its place.
        row(lines, 1).findViewById(R.id.button_container_discounts).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_container_done_quote).performClick();
        // left is the number of lines expected after each delete. The first pass removes product 1
        // and leaves product 2 in row 0; the second removes the last line.
        for (int left = 1; left >= 0; left--) {
            row(lines, 0).findViewById(R.id.bottom_wrapper).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(left, quote.getProducts().size());
            if (left == 1) {
                assertEquals("Linden Armchair", text(row(lines, 0), R.id.txt_product_name));
            }
        }
        // Deleting the current quote's last line deletes the quote. With the other quote already
        // gone, the store is empty, the current quote preference is cleared and the screen
        // finishes.
        assertFalse(quote.isValid());
        assertEquals(0, realm.where(Quote.class).findAll().size());
        assertNull(currentQuoteId());
        assertTrue(quotes.isFinishing());
        realm.close();
    }

    /** Opens the product's detail as a lifestyle's product row does. */
    private PhoneLifestyleProductsActivity openProduct(String productId) {
        // The screen of lifestyle 1 is built and then asked to show the product's detail; the
        // caller reads the detail's views from this same activity.
        Intent intent = new Intent(app, PhoneLifestyleProductsActivity.class).putExtra("lifeStyleID", "1");
        PhoneLifestyleProductsActivity activity =
                Robolectric.buildActivity(PhoneLifestyleProductsActivity.class, intent).setup().get();
        activity.startDetailActivity(productId);
        // Drains the main looper so the detail is in place before its add button is looked up.
        idle();
        return activity;
    }

    /** The detail's add-to-quote button, an option of its menu, then the quantity dialog. */
    private void addToQuote(PhoneLifestyleProductsActivity detail, int option, String quantity) {
        // The add button shows a list dialog of quote options; option is the index of the item
        // clicked.
        detail.findViewById(R.id.fragment_product_detail_relative_button_add_cart).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        // The quantity goes into the latest dialog, which by now is the quantity dialog.
        type(R.id.txt_product_quantity, quantity);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_container_done).performClick();
        // A "Product added" alert confirms the add; latestMessage() reads its message afterward.
        assertEquals("Product added", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        idle();
    }

    private static void discounts(String price, String percentage) {
        // Works on the discounts dialog that is already open: both discount containers are clicked
        // before their fields are filled, done must close the dialog, and the looper is drained so
        // totals are redrawn before the caller reads them.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button_container_price_discount).performClick();
        dialog.findViewById(R.id.button_container_percentage_discount).performClick();
        type(R.id.txt_price_discount, price);
        type(R.id.txt_discount_percentage, percentage);
        dialog.findViewById(R.id.button_container_done_quote).performClick();
        assertFalse(dialog.isShowing());
        idle();
    }

    private QuotesActivity openFromRightMenu(MainActivity main, int position) {
        return start(fromRightMenu(main, position));
    }

    /** The intent that the right menu's row starts. */
    private static Intent fromRightMenu(MainActivity main, int position) {
        // The right container's first child is taken as its list. The clicked row makes
        // MainActivity start an activity, whose intent is read back from the shadow instead of
        // being launched, so callers decide how to build the screen.
        RecyclerView menu = (RecyclerView) ((LinearLayout) main.findViewById(R.id.side_menu_right_container)).getChildAt(0);
        row(menu, position).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /** Counts the changes an adapter is told of. */
    private static final class Changes extends RecyclerView.AdapterDataObserver {
        /**
         * Counts only whole-list and range-changed notifications; inserts, removes and moves are
         * not overridden and leave it unchanged.
         */
        int count;

        Changes(RecyclerView.Adapter<?> adapter) {
            // Registered for the adapter's whole life and never unregistered, so it still hears
            // notifications sent after the screen is destroyed.
            adapter.registerAdapterDataObserver(this);
        }

        @Override
        public void onChanged() {
            count++;
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            count++;
        }
    }

    private static QuotesActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume; the idle then runs the work
        // those steps posted.
        QuotesActivity activity = Robolectric.buildActivity(QuotesActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static View row(RecyclerView list, int position) {
        // Measuring and laying out at 1000 x 5000 pixels on every call makes the list bind holders
        // for its current data. A position that is not laid out gives a null holder, and reading
        // its itemView then throws.
        int width = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        list.measure(width, View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Fills a field of the most recently shown dialog, so it must be called while that dialog is
     * the latest.
     */
    private static void type(int field, String text) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(field)).setText(text);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String total(QuotesActivity quotes) {
        return ((TextView) quotes.findViewById(R.id.txt_total)).getText().toString();
    }

    private static String latestMessage() {
        // Reads the standard message view of the most recent dialog; a dialog without one makes
        // getText throw.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void assertIcon(View row, int drawable) {
        ImageView icon = row.findViewById(R.id.quote_icon_status);
        // Drawables loaded from one resource share a constant state, so comparing those shows
        // whether the icon came from the expected resource even though the Drawable objects
        // differ.
        assertEquals(row.getResources().getDrawable(drawable).getConstantState(), icon.getDrawable().getConstantState());
    }

    private String currentQuoteId() {
        // Null when no quote is current.
        return PreferenceManager.getDefaultSharedPreferences(app).getString("QUOTE_ID_KEY", null);
    }

    private static void idle() {
        // Runs every task queued on the main looper, so posted saves and list updates are done
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets a stored field the app gives no setter for (the stand-in stores the object itself). */
    private static void setField(Object object, String name, Object value) throws Exception {
        // getDeclaredField looks only in the object's own class, not its superclasses, and throws
        // NoSuchFieldException if the name is not declared there; setAccessible allows writing a
        // private field.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(object, value);
    }
}
