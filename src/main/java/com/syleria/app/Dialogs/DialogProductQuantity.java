/*
 * Asks for a product quantity in one of two modes. Built with a quote id and a product id, it
 * loads that product from Realm and writes a changed positive quantity in a transaction. Built
 * with only a context, it starts at 1 and hands a positive quantity to OnDoneButtonClikListener.
 * In both modes, an entry of 0 keeps the dialog open with a toast; otherwise the keyboard is
 * hidden and the dialog closes.
 */
package com.syleria.app.Dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.syleria.app.Models.Quote;
import com.syleria.app.Models.QuoteProduct;
import com.syleria.app.R;

import io.realm.Realm;

public class DialogProductQuantity extends AlertDialog implements View.OnClickListener{

    /**
     * Mode markers stored in whichDialog by each constructor; onClick switches on them.
     */
    private static final int QUOTE_ACTIVITY_DIALOG = 0;
    private static final int PRODUCT_DETAIL_DIALOG = 1;

    private int whichDialog;

    private Context mContext;
    private EditText editText;

    private Realm realm;
    private QuoteProduct product;

    private OnDoneButtonClikListener onDoneButtonClikListener;

    private View view;

    @Override
    public void onClick(View v) {
        String qtyStr = editText.getText().toString();
        // An empty field skips all checks and simply closes the dialog.
        if(qtyStr.length()>0){
            final int qty = Integer.parseInt(qtyStr);

            switch (whichDialog){
                case QUOTE_ACTIVITY_DIALOG:
                    // Writes only when the value changed and is positive, so reopening and
                    // confirming the same quantity costs no transaction.
                    if(qty!=product.getQuantity() && qty>0){
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                product.setQuantity(qty);
                        }});
                    }
                    break;
                case PRODUCT_DETAIL_DIALOG:
                    if(qty > 0 && onDoneButtonClikListener!=null){
                        onDoneButtonClikListener.onButtonClicked(qty);
                    }
                    break;
            }
            // Checked after the switch; for 0 neither mode wrote or notified anything, so
            // returning here leaves the dialog open for another try.
            if(qty==0){
                showMsg("Quantity must be greater than 0");
                return;
            }
        }


        // Hides the keyboard before dismissing; otherwise the keyboard can stay up after the
        // dialog closes.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        dismiss();
    }

    /**
     * The quote and the product must both exist, because findFirst() results are dereferenced
     * directly. The realm is closed by the dismiss listener.
     */
    public DialogProductQuantity(Context context, String quoteId, String productId){
        super(context);
        SharedConstructor(context);

        realm = Realm.getDefaultInstance();
        // Closed when the dialog goes away, so each dialog releases the instance it opened.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                realm.close();
            }
        });

        // A live managed object, so onClick's transaction on the same realm updates the stored
        // product.
        product = realm.where(Quote.class).equalTo("id", quoteId).findFirst().getProducts().
                where().equalTo("productId", productId).findFirst();

        editText.setText(""+product.getQuantity());

        whichDialog = QUOTE_ACTIVITY_DIALOG;
        setView(view);
    }

    /**
     * This mode never opens a realm; only the listener receives the quantity.
     */
    public DialogProductQuantity(Context context){
        super(context);
        SharedConstructor(context);
        editText.setText("1");
        whichDialog = PRODUCT_DETAIL_DIALOG;
        setView(view);
    }

    /**
     * Must run before setView, because it inflates the view and wires the done button that both
     * modes share.
     */
    private void SharedConstructor(Context context){
        mContext = context;
        view = ((AppCompatActivity)context).getLayoutInflater().inflate(R.layout.dialog_quantity_quote_product, null);
        editText = (EditText)view.findViewById(R.id.txt_product_quantity);
        view.findViewById(R.id.button_container_done).setOnClickListener(this);
    }

    public interface OnDoneButtonClikListener{
        void onButtonClicked(int qty);
    }

    public void setOnDoneButtonClikListener(OnDoneButtonClikListener onDoneButtonClikListener) {
        this.onDoneButtonClikListener = onDoneButtonClikListener;
    }

    private void showMsg(String msg){
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }
}
