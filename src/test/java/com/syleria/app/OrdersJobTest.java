/*
 * Drives the quote e-mail and order flows of QuotesActivity under Robolectric and checks what they
 * leave behind: dialog messages, the stored Quote's status, the QUOTE_ID_KEY preference, and the
 * order JSON that Utils.createOrder builds and BackendStandIn records. Each UI test writes a draft
 * quote to Realm with newQuote, which also makes it the current quote under QUOTE_ID_KEY, and then
 * opens it with openCurrentQuote from a launched MainActivity. Taps go through click, which idles
 * the main looper so fragment switches commit before current() looks up the next view. Replies
 * that arrive later are awaited with waitUntil and read through latestMessage.
 */
package com.syleria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.syleria.app.Activities.MainActivity;
import com.syleria.app.Activities.QuotesActivity;
import com.syleria.app.Fragments.ShippingFormFragment;
import com.syleria.app.Models.Quote;
import com.syleria.app.Models.QuoteProduct;
import com.syleria.app.Models.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.UUID;

import backend.BackendStandIn;
import io.realm.Realm;

/** Jobs 10 (e-mail a quote) and 11 (place an order), and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class OrdersJobTest extends JobTestSupport {
    /**
     * Shipping field ids in the order they are filled with "s" plus the index, so region_state
     * gets "s5" and state_code gets "s6", the values the order's shipping_information is expected
     * to carry.
     */
    private static final int[] SHIPPING = {R.id.shipping_form_name, R.id.shipping_form_last_name,
            R.id.shipping_form_address, R.id.shipping_form_city, R.id.shipping_form_post_code,
            R.id.shipping_form_region_state, R.id.shipping_form_state_code, R.id.shipping_form_country,
            R.id.shipping_form_contact_phone};

    @Test
    public void emailsTheCurrentQuoteOnceTheClientIsComplete() throws Exception {
        // The quote has no client name, mail or phone, so the first e-mail tap is refused with a
        // toast.
        QuotesActivity quotes = openCurrentQuote(launch(), newQuote("1", 2, null));
        click(quotes, R.id.button_container_email_this_quote);
        assertEquals("You must complete every customer information field before send this quote.",
                ShadowToast.getTextOfLatestToast());

        // Picks the first row of the preferences dialog's list, which switches the container to
        // the client-information fragment whose fields are filled below.
        shadowOf(quotes).clickMenuItem(R.id.quotes_preferences_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Lets that fragment transaction commit; before it runs, current() would still return the
        // previous fragment.
        idle();
        String[] client = {"Lee", "Park", "lee@example.com", "555-0100"};
        int[] fields = {R.id.fragment_set_user_informaton_first_name, R.id.fragment_set_user_informaton_last_name,
                R.id.fragment_set_user_informaton_mail, R.id.fragment_set_user_informaton_phone};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) current(quotes).getView().findViewById(fields[i])).setText(client[i]);
        }
        // Saving the four values lets the next e-mail tap pass the check, and its confirmation
        // then names the saved address.
        click(quotes, R.id.button_container_save_info);

        click(quotes, R.id.button_container_email_this_quote);
        assertTrue(latestMessage().contains("lee@example.com"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the e-mail reply", () -> "E-mail sent".equals(latestMessage()));
    }

    @Test
    public void placesAnOrderWithItsShippingAndLocksTheQuote() throws Exception {
        MainActivity main = launch();
        // Logs in with MainActivity as both callbacks; the stored User supplies the customer_id
        // "501" checked on the order.
        WebRequest.getInstance(main).login("ana@example.com", "catalog1", main, main);
        waitUntil("the login", () -> count(User.class) == 1);
        String id = newQuote("3", 1, null);
        QuotesActivity quotes = openCurrentQuote(main, id);
        // Next leaves the product list for the shipping form, and sending that form empty is
        // refused.
        click(quotes, R.id.fragment_product_quote_next_button);
        click(quotes, R.id.shipping_button_send);
        assertEquals("Please complete all required information.", latestMessage());

        for (int i = 0; i < SHIPPING.length; i++) {
            ((EditText) current(quotes).getView().findViewById(SHIPPING[i])).setText("s" + i);
        }
        // Orders are counted first so the new one is found at index before, even if earlier tests
        // left orders behind.
        int before = BackendStandIn.orders().size();
        click(quotes, R.id.shipping_button_send);
        waitUntil("the order reply", () -> latestMessage().startsWith("We received your order"));

        // A placed order sets the quote's status to 1 and removes QUOTE_ID_KEY, so no quote is
        // current afterwards.
        assertEquals(1, quote(id).getStatus());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("QUOTE_ID_KEY"));
        List<JSONObject> orders = BackendStandIn.orders();
        assertEquals(before + 1, orders.size());
        JSONObject order = orders.get(before);
        assertEquals(id, order.getString("app_quote_id"));
        assertEquals("s5", order.getJSONObject("shipping_information").getString("region_state"));
        assertEquals("s6", order.getJSONObject("shipping_information").getString("region_code"));
        assertEquals("501", order.getJSONObject("user").getString("customer_id"));
    }

    @Test
    public void createOrderSendsTheLinesDiscountsAndUser() throws Exception {
        // Product "1" at 100 with quantity 2; the transaction adds product "2" with quantity 3,
        // gives only that second line discounts, and puts a 10% percentage discount on the whole
        // quote.
        final String id = newQuote("1", 2, null);
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            Quote quote = r.where(Quote.class).equalTo("id", id).findFirst();
            quote.getProducts().add(line(r, "2", 3));
            quote.getProducts().get(1).setPriceDiscount(20);
            quote.getProducts().get(1).setPercentageDiscount(25);
            quote.setPercentageDiscount(10);
        });
        Quote quote = quote(id);
        QuoteProduct discounted = quote.getProducts().get(1);

        // With no client, no stored user and no shipping, the client e-mail and customer_id come
        // out as empty strings and shipping_information is left out entirely.
        JSONObject order = Utils.createOrder(id, "device-1", null);
        assertEquals("0", order.getString("status"));
        assertEquals("", order.getJSONObject("client").getString("email"));
        assertEquals("device-1", order.getString("id_device"));
        assertEquals(quote.getDateCreated(), order.getString("date_created"));
        assertFalse(order.has("shipping_information"));
        assertEquals("", order.getJSONObject("user").getString("customer_id"));
        JSONArray products = order.getJSONArray("products");
        // Numbers are sent as strings: the int quantity as "2" and the double price as "100.0".
        assertEquals("1", products.getJSONObject(0).getString("product_id"));
        assertEquals("2", products.getJSONObject(0).getString("quantity"));
        assertEquals("100.0", products.getJSONObject(0).getString("price"));
        assertEquals(0, products.getJSONObject(0).getJSONArray("discounts").length());
        JSONObject line = products.getJSONObject(1);
        assertEquals(discounted.getId(), line.getString("app_quote_product_id"));
        JSONArray lineDiscounts = line.getJSONArray("discounts");
        // The price discount comes first with type "0", then the percentage discount with type
        // "1", each tagged with the discount id its line keeps.
        assertEquals(2, lineDiscounts.length());
        JSONObject price = lineDiscounts.getJSONObject(0);
        assertEquals("0", price.getString("type"));
        assertEquals("20.0", price.getString("value"));
        assertEquals("Price discount", price.getString("concept"));
        assertEquals(discounted.getPriceDiscountId(), price.getString("app_quote_product_discount_id"));
        assertEquals(discounted.getProductId(), price.getString("app_quote_product_id"));
        assertEquals("1", lineDiscounts.getJSONObject(1).getString("type"));
        assertEquals(discounted.getPercentageDiscountId(), lineDiscounts.getJSONObject(1).getString("app_quote_product_discount_id"));
        JSONArray quoteDiscounts = order.getJSONArray("discounts");
        // Only the quote's percentage discount was set, so the quote-level array holds a single
        // entry.
        assertEquals(1, quoteDiscounts.length());
        assertEquals("1", quoteDiscounts.getJSONObject(0).getString("type"));
        assertEquals("10.0", quoteDiscounts.getJSONObject(0).getString("value"));
        assertEquals(quote.getPercentageDiscountId(), quoteDiscounts.getJSONObject(0).getString("app_quote_discount_id"));

        // Once a user is stored, the same call fills the user block from it, and the shipping
        // object passed in is sent as shipping_information.
        storeUser(realm);
        order = Utils.createOrder(id, "device-1", new JSONObject().put("city", "Lyon"));
        assertEquals("Lyon", order.getJSONObject("shipping_information").getString("city"));
        assertEquals("Ana Reyes", order.getJSONObject("user").getString("name"));
        assertEquals("501", order.getJSONObject("user").getString("customer_id"));
        // An id with no stored quote yields null instead of an order.
        assertNull(Utils.createOrder("no-such-quote", "device-1", null));
        realm.close();

        // createOrder closes the instance it opens: on a thread of its own, the caller's close ends it.
        final Realm[] own = new Realm[1];
        // The thread opens its instance before createOrder runs, so createOrder's own open and
        // close nest inside it; Realm counts opens per thread, so own[0].close() ends the instance
        // only if createOrder balanced its open.
        Thread thread = new Thread(() -> {
            own[0] = Realm.getDefaultInstance();
            Utils.createOrder(id, "device-1", null);
            own[0].close();
        });
        thread.start();
        thread.join();
        try {
            own[0].where(Quote.class);
            fail("createOrder left its Realm instance open");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void serverErrorsOfTheEmailAndOrderRepliesAreShown() throws Exception {
        MainActivity main = launch();
        Realm realm = Realm.getDefaultInstance();
        storeUser(realm);
        realm.close();
        // Quantity 0 with the client already filled in: the e-mail tap skips the client check and
        // goes straight to its confirmation, and both awaited replies are errors about that line.
        String id = newQuote("1", 0, "lee@example.com");
        QuotesActivity quotes = openCurrentQuote(main, id);

        // send_mail answers {"errors": {"message"}}: the message is shown.
        click(quotes, R.id.button_container_email_this_quote);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the e-mail error", () -> "Product 1 has no quantity.".equals(latestMessage()));

        // send_server answers {"errors": [{"message"}]}: the first message, and the quote stays a draft.
        click(quotes, R.id.fragment_product_quote_next_button);
        for (int i = 0; i < SHIPPING.length; i++) {
            ((EditText) current(quotes).getView().findViewById(SHIPPING[i])).setText("s" + i);
        }
        click(quotes, R.id.shipping_button_send);
        waitUntil("the order error", () -> "Product 1 has no quantity.".equals(latestMessage()));
        // A failed order leaves the quote a draft and keeps it as the current quote.
        assertEquals(0, quote(id).getStatus());
        assertEquals(id, PreferenceManager.getDefaultSharedPreferences(app).getString("QUOTE_ID_KEY", null));

        ((ShippingFormFragment) current(quotes)).onResponse("{\"new_status\": 0}");
        assertEquals("Order couldn't be placed. Please try it again.", latestMessage());
        assertEquals(0, quote(id).getStatus());
    }

    /** A draft quote with one line, made the current quote, as the product detail's add-to-quote does. */
    private String newQuote(final String productId, final int quantity, final String email) {
        // The id leaves the transaction lambda through a one-element array, because a lambda
        // cannot assign a local.
        final String[] id = new String[1];
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            Quote quote = r.createObject(Quote.class);
            quote.initQuote();
            quote.getProducts().add(line(r, productId, quantity));
            // With an e-mail, all four client fields are filled, which lets the e-mail tap skip
            // the completeness toast.
            if (email != null) {
                quote.setName("Lee");
                quote.setLastName("Park");
                quote.setEmail(email);
                quote.setPhone("555-0100");
            }
            id[0] = quote.getId();
        });
        realm.close();
        // commit writes synchronously, so the activity started next already finds the id under
        // QUOTE_ID_KEY.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("QUOTE_ID_KEY", id[0]).commit();
        return id[0];
    }

    /**
     * Every line costs 100 and gets a random UUID as its own id, separate from productId.
     */
    private static QuoteProduct line(Realm realm, String productId, int quantity) {
        QuoteProduct line = realm.createObject(QuoteProduct.class);
        line.setId(UUID.randomUUID().toString());
        line.setProductId(productId);
        line.setPrice(100);
        line.setQuantity(quantity);
        return line;
    }

    /** The user as MainActivity.onResponse stores it after a login. */
    private static void storeUser(Realm realm) {
        realm.executeTransaction(r -> {
            User user = new User();
            // A fixed id 0 with copyToRealmOrUpdate keeps a single User row however often it is
            // stored.
            user.setId(0);
            user.setName("Ana Reyes");
            user.setCustomerId("501");
            user.setEmail("ana@example.com");
            r.copyToRealmOrUpdate(user);
        });
    }

    /** Taps the right menu's "View current quote" row and starts the QuotesActivity it opens. */
    private QuotesActivity openCurrentQuote(MainActivity main, String id) throws Exception {
        ViewGroup menu = main.findViewById(R.id.side_menu_right_container);
        // The menu's list is its last child; laying it out at 400 by 4000 gives position 11 a view
        // holder, which findViewHolderForAdapterPosition does not return for rows that are not
        // laid out.
        RecyclerView rows = (RecyclerView) menu.getChildAt(menu.getChildCount() - 1);
        rows.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 400, 4000);
        rows.findViewHolderForAdapterPosition(11).itemView.performClick();
        // The click only records the started intent; the QuotesActivity is built from it by hand,
        // then the looper is idled so its first fragment is in place.
        Intent intent = shadowOf(app).getNextStartedActivity();
        QuotesActivity quotes = Robolectric.buildActivity(QuotesActivity.class, intent).setup().get();
        idle();
        return quotes;
    }

    private static Fragment current(QuotesActivity quotes) {
        return quotes.getSupportFragmentManager().findFragmentById(R.id.quote_activity_container);
    }

    private static void click(QuotesActivity quotes, int id) {
        current(quotes).getView().findViewById(id).performClick();
        idle();
    }

    /**
     * Falls back to "" when there is no dialog or no message view, so waitUntil conditions that
     * call equals or startsWith on the result never hit null.
     */
    private static String latestMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    private static Quote quote(String id) {
        return Realm.getDefaultInstance().where(Quote.class).equalTo("id", id).findFirst();
    }

    private static int count(Class<? extends io.realm.RealmObject> type) {
        return Realm.getDefaultInstance().where(type).findAll().size();
    }

    /**
     * Runs every task queued on the main looper, including posted work and committed fragment
     * transactions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
