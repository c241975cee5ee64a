/*
 * Edits the fixed-amount and percentage discounts of a stored quote, or of one product inside it,
 * and writes them to Realm. The constructor opens a Realm instance and loads the quote. Depending
 * on isQuote, it reads either the quote's undiscounted total or the product's price, along with
 * the current discounts, and shows an input row only for discounts that already exist. The toggle
 * buttons show or hide those rows, the remove buttons clear one discount at once in its own
 * transaction, and the done button checks both fields and saves them. The instance stays open
 * while the dialog is shown and is closed on dismissal.
 */
package com.syleria.app.Dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.syleria.app.Models.Quote;
import com.syleria.app.Models.QuoteProduct;
import com.syleria.app.R;

import io.realm.Realm;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class DialogDiscounts extends AlertDialog implements View.OnClickListener{

    private Context mContext;

    private RelativeLayout buttonPercentage, buttonPrice, percentageContainer, priceContainer,
            removePercentageDiscount, removePriceDiscount;

    private EditText txtPrice, txtPercentage;

    private Realm realm;

    private Quote quote;

    /**
     * The two has flags decide which input rows start visible; isQuote selects whether the quote
     * itself or one of its products is read and written.
     */
    private boolean hasPriceDiscount, hasPercentageDiscount, isQuote;

    //values
    double originalPrice, priceDiscount, percentageDiscount;

    /**
     * Values as stored when the dialog opened, or 0 after a remove; processChanges compares the
     * working values against them to tell whether anything was edited.
     */
    double oldPriceDiscount, oldPercentageDiscount, oldTotal;

    private LinearLayout buttonDone;

    private String productId;

    private boolean shouldDismiss;

    /**
     * The context must be an AppCompatActivity because of the cast below. The quote with quoteId
     * must exist, and in product mode so must a product with productQuoteId inside it, since both
     * are dereferenced without checks.
     */
    public DialogDiscounts(Context context, final String quoteId, String productQuoteId, boolean isQuote){
        super(context);
        this.isQuote = isQuote;
        mContext = context;
        realm = Realm.getDefaultInstance();
        // Hides the soft keyboard on every dismissal, since the dialog closes from a button while
        // a text field may still have focus, and closes the realm opened above.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                View view = getCurrentFocus();
                if(view!=null){
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                realm.close();
            }
        });
        // With cancel disabled, the dialog closes only through dismiss() calls in this class,
        // which also run the listener that closes the realm.
        setCancelable(false);
        productId = productQuoteId;
        View view = ((AppCompatActivity)context).getLayoutInflater().inflate(R.layout.dialog_discount_view, null);

        buttonPercentage = (RelativeLayout)view.findViewById(R.id.button_container_percentage_discount);
        buttonPercentage.setOnClickListener(this);

        buttonPrice = (RelativeLayout)view.findViewById(R.id.button_container_price_discount);
        buttonPrice.setOnClickListener(this);

        percentageContainer = (RelativeLayout)view.findViewById(R.id.container_input_percentage_discount);

        priceContainer = (RelativeLayout)view.findViewById(R.id.container_input_price_discount);

        txtPrice = (EditText)view.findViewById(R.id.txt_price_discount);
        txtPercentage = (EditText)view.findViewById(R.id.txt_discount_percentage);

        removePercentageDiscount = (RelativeLayout)view.findViewById(R.id.button_container_remove_percentage_discount);
        removePercentageDiscount.setOnClickListener(this);

        removePriceDiscount = (RelativeLayout)view.findViewById(R.id.button_container_remove_price_discount);
        removePriceDiscount.setOnClickListener(this);

        buttonDone = (LinearLayout)view.findViewById(R.id.button_container_done_quote);
        buttonDone.setOnClickListener(this);

        // Kept as a managed object, so later transactions on this same realm modify it directly.
        quote = realm.where(Quote.class).equalTo("id", quoteId).findFirst();

        String percentageText="", priceText= "";
        if(isQuote){
            originalPrice = quote.getTotalWithoutDiscounts();
            hasPriceDiscount = quote.hasPriceDiscount();
            hasPercentageDiscount = quote.hasPercentageDiscount();
            oldPriceDiscount = quote.getPriceDiscount();
            // Locale.US forces a dot separator, so the text parses back with Double.parseDouble;
            // for example, 5 becomes "5.00".
            priceText = String.format(Locale.US, "%.2f", oldPriceDiscount);
            oldPercentageDiscount = quote.getPercentageDiscount();
            percentageText = String.format(Locale.US, "%.2f", oldPercentageDiscount);
        }
        else{
            // Products are matched by their productId field within this quote's own product list.
            QuoteProduct product = quote.getProducts().where().equalTo("productId", productQuoteId).findFirst();
            originalPrice = product.getPrice();
            hasPercentageDiscount = product.hasPercentageDiscount();
            hasPriceDiscount = product.hasPriceDiscount();
            // In product mode the working values start from the stored ones, so an empty field on
            // done keeps them; in quote mode they stay 0 until a field is parsed.
            oldPercentageDiscount = percentageDiscount = product.getPercentageDiscount();
            priceDiscount = product.getPriceDiscount();
            percentageText = String.format(Locale.US, "%.2f", oldPercentageDiscount);
            // Unlike the percentage, this is not fixed to two decimals: 2.5 shows as "2.5".
            priceText = Double.toString(product.getPriceDiscount());
        }

        if(hasPercentageDiscount){
            txtPercentage.setText(percentageText);
        }else {
            // INVISIBLE keeps the row's space in the layout, and the EditText still exists, so
            // processChanges reads it whether or not it is shown.
            percentageContainer.setVisibility(View.INVISIBLE);
        }
        if(hasPriceDiscount){
            txtPrice.setText(priceText);
        }else {
            priceContainer.setVisibility(View.INVISIBLE);
        }

        setView(view);
    }


    @Override
    public void onClick(View v) {
        // Routes each click by view id; every listener was registered in the constructor on one of
        // these five views.
        switch (v.getId()){
            case R.id.button_container_price_discount:
                handleClickPriceButton();
                break;
            case R.id.button_container_percentage_discount:
                handleClickPercentageButton();
                break;
            case R.id.button_container_remove_price_discount:
                removePriceDiscount();
                break;
            case R.id.button_container_remove_percentage_discount:
                removePercentageDiscount();
                break;
            case R.id.button_container_done_quote:
                processChanges();
                break;
        }
    }

    /**
     * Writes -1 straight away, the same marker processChanges stores for a non-positive discount,
     * instead of waiting for done. Both the old and the working value are zeroed, so a later done
     * sees no change for this field.
     */
    private void removePriceDiscount(){

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                if(isQuote){
                    quote.setPriceDiscount(-1);
                }
                else {
                    QuoteProduct product = quote.getProducts().where().equalTo("productId", productId).findFirst();
                    if (product != null) {
                        product.setPriceDiscount(-1);
                    }
                }
                txtPrice.setText("");
                oldPriceDiscount = priceDiscount = 0;
            }
        });
        // Hidden after the transaction so the row matches the cleared value.
        priceContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Same steps as removePriceDiscount, applied to the percentage field and its stored value.
     */
    private void removePercentageDiscount(){
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                if(isQuote){
                    quote.setPercentageDiscount(-1);
                }
                else {
                    QuoteProduct product = quote.getProducts().where().equalTo("productId", productId).findFirst();
                    if (product != null) {
                        product.setPercentageDiscount(-1);
                    }
                }
                txtPercentage.setText("");
                oldPercentageDiscount = percentageDiscount = 0;
            }
        });
        percentageContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Only flips visibility; any text stays in place and is still read on done.
     */
    private void handleClickPercentageButton(){
        percentageContainer.setVisibility(percentageContainer.getVisibility() == View.VISIBLE ?
                View.INVISIBLE : View.VISIBLE);
    }

    private void handleClickPriceButton(){
        priceContainer.setVisibility(priceContainer.getVisibility() == View.VISIBLE ?
                View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Parses and rounds both fields, then checks, in order, that the price discount is below the
     * original price and the percentage is below 100. It writes only when a discount is positive
     * and differs from the stored one, or when the quote total is under 0.01. On a failed check
     * the dialog stays open behind the alert.
     */
    private void processChanges(){
        String percentage= txtPercentage.getText().toString();
        String price  = txtPrice.getText().toString();

        // An empty field keeps the value already held in percentageDiscount or priceDiscount
        // rather than resetting it to zero. A value that is not a number keeps the dialog open.
        try {
            if(!percentage.equals("")){
                percentageDiscount = getDouble2Digits(Double.parseDouble(percentage));
            }
            if(!price.equals("")){
                priceDiscount = getDouble2Digits(Double.parseDouble(price));
            }
        } catch (NumberFormatException e) {
            showNotification("Discounts must be numbers.");
            return;
        }

        shouldDismiss = false;

        // For example, an original price of 50.00 with a price discount of 50 stops here, and
        // nothing is saved.
        if(priceDiscount >= originalPrice){
            showNotification("Price discount can't be greater or equal than $"+String.format("%.2f", originalPrice));
        }
        else if(percentageDiscount >= 100){
            showNotification("Percentage discount can't exceed 99.99%");
        }
        else if(((priceDiscount > 0 || percentageDiscount > 0) &&
                (priceDiscount != oldPriceDiscount || percentageDiscount != oldPercentageDiscount))
                || quote.getTotal() < 0.01){

            // The price discount is applied before the percentage. With an original of 100, a
            // price discount of 10 and 20%: 90 - 18 = 72, which is saved. With an original of 0.50
            // and 99.99%: 0.50 - 0.49995 = 0.00005, below 0.01.
            double discountOriginal = getDouble2Digits(originalPrice - priceDiscount);
            boolean priceBelowZero = false;
            if(discountOriginal - (discountOriginal*(percentageDiscount/100)) < 0.01){
                //price below zero
                priceBelowZero = true;
            }

            if(priceBelowZero){
                showNotification("Price below zero. Check your discounts.");
            }
            else {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        if (isQuote) {
                            // A discount of 0 or less is stored as -1, matching what the remove
                            // buttons write.
                            quote.setPriceDiscount(priceDiscount > 0 ? priceDiscount : -1);
                            quote.setPercentageDiscount(percentageDiscount > 0 ? percentageDiscount : -1);
                        } else {
                            QuoteProduct product = quote.getProducts().where().equalTo("productId", productId).findFirst();
                            if (product != null) {
                                product.setPriceDiscount(priceDiscount > 0 ? priceDiscount : -1);
                                product.setPercentageDiscount(percentageDiscount > 0 ? percentageDiscount : -1);
                            }
                        }
                    }
                });
                shouldDismiss = true;
            }
        }
        else{
            // Nothing changed, so the dialog closes without a transaction.
            shouldDismiss = true;
        }

        if (shouldDismiss){
            dismiss();
        }
    }

    /**
     * Opens a separate modal alert that the user must acknowledge, while this dialog stays open
     * underneath.
     */
    private void showNotification(String msg){
        new android.app.AlertDialog.Builder(mContext)
                .setCancelable(false)
                .setTitle("Alert!")
                .setMessage(msg)
                .setPositiveButton(android.R.string.yes, null)
                .show();
    }

    /**
     * Rounds to two decimals by formatting and parsing back, so 12.3456 becomes 12.35. The
     * format's symbols are fixed, so a locale whose decimal separator is a comma parses back too.
     */
    private double getDouble2Digits(Double value){
        DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
        return Double.parseDouble(df.format(value));
    }
}
