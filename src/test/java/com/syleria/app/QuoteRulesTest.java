/*
 * Checks Quote and QuoteProduct totals with their -1 absent-discount marker, then the validation
 * done by DialogDiscounts and DialogProductQuantity. setUp opens one Realm instance per test and a
 * bare AppCompatActivity to host the dialogs, and tearDown closes the instance only after the
 * test, so the managed Quote objects stay readable throughout. newQuote turns a flat list of price
 * and quantity pairs into a stored quote. done and quantity fill a dialog's fields and press its
 * done button.
 */
package com.syleria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.syleria.app.Dialogs.DialogDiscounts;
import com.syleria.app.Dialogs.DialogProductQuantity;
import com.syleria.app.Models.Quote;
import com.syleria.app.Models.QuoteProduct;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import io.realm.Realm;

/** The rules under quotes: totals and the discount marker, DialogDiscounts' and the quantity dialog's checks. */
@RunWith(RobolectricTestRunner.class)
public class QuoteRulesTest {
    private Realm realm;
    private AppCompatActivity host;

    @Before
    public void setUp() {
        realm = Realm.getDefaultInstance();
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        realm.close();
    }

    @Test
    public void totalsTakeThePriceDiscountThenThePercentageAndMinusOneMarksAbsent() {
        // Product "1" at 100 with quantity 2 and product "2" at 50 with quantity 1; a new quote is
        // a draft with status 0, no discounts and a creation timestamp in yyyy-MM-dd HH:mm:ss
        // form.
        final Quote quote = newQuote(100, 2, 50, 1);
        assertEquals(0, quote.getStatus());
        assertFalse(quote.hasDiscounts());
        assertTrue(quote.getDateCreated().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        final QuoteProduct line = quote.getProducts().get(0);
        final QuoteProduct plain = quote.getProducts().get(1);
        realm.executeTransaction(r -> {
            line.setPriceDiscount(20);
            line.setPercentageDiscount(25);
            // -1 marks no price discount: the getter then reports 0 and the line counts as having
            // no discounts.
            plain.setPriceDiscount(-1);
            quote.setPriceDiscount(20);
            quote.setPercentageDiscount(50);
        });
        assertEquals(60, line.getTotal(), 1e-9); // 100 - 20 = 80, less 25%
        assertNotNull(line.getPriceDiscountId());
        assertNotNull(line.getConceptPercentageDiscount());
        assertFalse(plain.hasDiscounts());
        assertEquals(0, plain.getPriceDiscount(), 0);
        assertEquals(50, plain.getTotal(), 1e-9);
        // The quote sums each line's total times its quantity: 60 × 2 + 50 × 1 = 170.
        assertEquals(170, quote.getTotalWithoutDiscounts(), 1e-9);
        assertEquals(75, quote.getTotal(), 1e-9); // 170 - 20, less 50%

        realm.executeTransaction(r -> quote.setPriceDiscount(-1));
        assertFalse(quote.hasPriceDiscount());
        assertEquals(0, quote.getPriceDiscount(), 0);
        // With the quote's price discount removed, only the 50% applies: 170 × 0.5 = 85.
        assertEquals(85, quote.getTotal(), 1e-9);
    }

    @Test
    public void discountsAreCheckedInOrderAndARemovedOneCanBeEnteredAgain() {
        Quote quote = newQuote(100, 1);
        QuoteProduct line = quote.getProducts().get(0);
        // Checks run in a fixed order, and the first failure is shown in an alert while the dialog
        // stays open: 100 off a price of 100 fails the price check, 20 with 100% fails the
        // percentage check, and 99.99 with 50% passes both but fails the below-zero check.
        DialogDiscounts dialog = discounts(quote, line.getProductId(), false);
        done(dialog, "100", "");
        assertEquals("Price discount can't be greater or equal than $100.00", alertMessage());
        done(dialog, "20", "100");
        assertEquals("Percentage discount can't exceed 99.99%", alertMessage());
        done(dialog, "99.99", "50");
        assertEquals("Price below zero. Check your discounts.", alertMessage());
        assertTrue(dialog.isShowing());
        // 20 and 25% pass, so the dialog closes and the line total becomes (100 - 20) × 0.75 = 60.
        done(dialog, "20", "25");
        assertFalse(dialog.isShowing());
        assertEquals(60, line.getTotal(), 1e-9);

        // A quote price discount of 10 on that 60 leaves a quote total of 50.
        done(discounts(quote, null, true), "10", "");
        assertEquals(10, quote.getPriceDiscount(), 0);
        dialog = discounts(quote, null, true);
        // Remove clears the discount; pressing the price discount button again lets the same 10 be
        // entered and accepted.
        dialog.findViewById(R.id.button_container_remove_price_discount).performClick();
        assertFalse(quote.hasPriceDiscount());
        dialog.findViewById(R.id.button_container_price_discount).performClick();
        done(dialog, "10", "");
        assertFalse(dialog.isShowing());
        assertEquals(10, quote.getPriceDiscount(), 0);
        assertEquals(50, quote.getTotal(), 1e-9);
    }

    @Test
    public void theQuantityMustBePositive() {
        final int[] chosen = {0};
        DialogProductQuantity dialog = new DialogProductQuantity(host);
        dialog.setOnDoneButtonClikListener(qty -> chosen[0] = qty);
        dialog.show();
        // A new dialog starts at 1, and 0 is refused with a toast while the dialog stays open.
        assertEquals("1", text(dialog, R.id.txt_product_quantity));
        quantity(dialog, "0");
        assertEquals("Quantity must be greater than 0", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        quantity(dialog, "-2");
        assertFalse(dialog.isShowing());
        dialog.show();
        // After "-2" and an empty entry the dialog has closed both times, and chosen still reads
        // 0.
        quantity(dialog, "");
        assertFalse(dialog.isShowing());
        assertEquals(0, chosen[0]);
        dialog.show();
        quantity(dialog, "4");
        assertEquals(4, chosen[0]);

        Quote quote = newQuote(100, 1);
        QuoteProduct line = quote.getProducts().get(0);
        // Given a quote and product id, the dialog starts at the line's stored quantity; 0 is
        // refused with one more toast and the line keeps 1, while 6 is saved to the line and
        // closes the dialog.
        DialogProductQuantity edit = new DialogProductQuantity(host, quote.getId(), line.getProductId());
        edit.show();
        assertEquals("1", text(edit, R.id.txt_product_quantity));
        int toasts = ShadowToast.shownToastCount();
        quantity(edit, "0");
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(1, line.getQuantity());
        quantity(edit, "6");
        assertFalse(edit.isShowing());
        assertEquals(6, line.getQuantity());
    }

    /** A stored quote with a line (products "1", "2", ...) for each price and quantity pair. */
    private Quote newQuote(final double... pricesAndQuantities) {
        final Quote[] made = new Quote[1];
        realm.executeTransaction(r -> {
            made[0] = r.createObject(Quote.class);
            made[0].initQuote();
            for (int i = 0; i < pricesAndQuantities.length; i += 2) {
                QuoteProduct line = r.createObject(QuoteProduct.class);
                line.setId(UUID.randomUUID().toString());
                // Product ids count one per pair: i = 0 gives "1" and i = 2 gives "2".
                line.setProductId(String.valueOf(i / 2 + 1));
                line.setPrice(pricesAndQuantities[i]);
                // Quantities arrive as doubles in the shared varargs and are truncated to int.
                line.setQuantity((int) pricesAndQuantities[i + 1]);
                made[0].getProducts().add(line);
            }
        });
        return made[0];
    }

    private DialogDiscounts discounts(Quote quote, String productId, boolean isQuote) {
        DialogDiscounts dialog = new DialogDiscounts(host, quote.getId(), productId, isQuote);
        dialog.show();
        return dialog;
    }

    /**
     * Sets both fields, blank or not, so values left from an earlier attempt never carry over.
     */
    private static void done(DialogDiscounts dialog, String price, String percentage) {
        ((EditText) dialog.findViewById(R.id.txt_price_discount)).setText(price);
        ((EditText) dialog.findViewById(R.id.txt_discount_percentage)).setText(percentage);
        dialog.findViewById(R.id.button_container_done_quote).performClick();
    }

    private static void quantity(DialogProductQuantity dialog, String quantity) {
        ((EditText) dialog.findViewById(R.id.txt_product_quantity)).setText(quantity);
        dialog.findViewById(R.id.button_container_done).performClick();
    }

    private static String text(Dialog dialog, int id) {
        return ((EditText) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Reads the message of the latest framework AlertDialog, which is where DialogDiscounts shows
     * its refusals.
     */
    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
