/*
 * Shows one stored quote: its id, date, status, customer fields, discount and total, plus a
 * swipeable list of its products. The quote is looked up from the "QUOTE_ID_KEY" argument and held
 * in the inherited quote field, whose status decides what each button and the menu item may do. A
 * Realm query over the quote's products drives onChange. While products remain, onChange refreshes
 * the totals; once the last one is gone, it deletes the quote and closes the activity. The
 * create-order menu item saves the customer fields and opens ShippingFormFragment, but only for a
 * logged-in user and a draft quote.
 */
package com.syleria.app.Fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.daimajia.swipe.util.Attributes;
import com.syleria.app.Adapters.QuoteProductsSwipeAdapter;
import com.syleria.app.Dialogs.DialogDiscounts;
import com.syleria.app.Interfaces.SendQuoteButtonListener;
import com.syleria.app.Models.Quote;
import com.syleria.app.Models.QuoteProduct;
import com.syleria.app.Models.User;
import com.syleria.app.R;
import com.syleria.app.Utils;
import com.syleria.app.Widgets.DividerItemDecoration;
import com.syleria.app.Widgets.TouchImageView;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.Stack;

public class QuoteDetailFragment extends QuoteDetailParentFragment implements View.OnClickListener, Response.ErrorListener, RealmChangeListener<RealmResults<QuoteProduct>>
{
    public static final String TAG = QuoteDetailFragment.class.getSimpleName();
    private TextView txtOrderStatus;
    private TextView txtName;
    private TextView txtLastname;
    private TextView txtMail;
    private TextView txtPhone;
    private RelativeLayout mainContainer;
    private LinearLayout createOrderLayout;
    private ProgressDialog progressDialog;
    private AlertDialog.Builder dialog;
    private boolean isLogged;
    private TextView txtTotal;
    private TextView txtDiscount;
    private TextView txtPriceDiscount;
    private Stack<Fragment> backStack;
    private SendQuoteButtonListener sendQuoteButtonListener;
    private RealmResults<QuoteProduct> quoteProducts;
    private QuoteProductsSwipeAdapter mAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if(bundle != null)
        {
            String quoteId = bundle.getString("QUOTE_ID_KEY");
            // Without arguments, quote keeps whatever the parent class holds. onCreateView reads
            // it directly, so it must name a stored quote by then.
            quote = realm.where(Quote.class).equalTo("id", quoteId).findFirst();
        }
        setHasOptionsMenu(true);
        RealmResults<User> users = realm.where(User.class).findAll();
        // Checked once here: any stored User counts as logged in, and a log-in after this point is
        // not seen until the fragment is created again.
        isLogged = users.size() > 0;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_quote_detail, container, false);
        mainContainer = (RelativeLayout) view.findViewById(R.id.main_container_quotes_detail);
        createOrderLayout = (LinearLayout) view.findViewById(R.id.container_quotes_create_order);

        TextView txtQuoteID = (TextView) view.findViewById(R.id.txt_order_id);
        txtQuoteID.setText(Utils.getQuoteId(quote.getId()));

        TextView txtOrderDate = (TextView) view.findViewById(R.id.txt_order_date);
        txtOrderDate.setText(Utils.getDateFormatted(quote.getDateCreated()));

        txtOrderStatus = (TextView)view.findViewById(R.id.txt_order_status);
        txtName = (TextView)view.findViewById(R.id.txt_first_name);
        txtLastname = (TextView)view.findViewById(R.id.txt_last_name);
        txtMail = (TextView)view.findViewById(R.id.txt_contact_mail);
        txtPhone = (TextView)view.findViewById(R.id.txt_contact_phone);
        View saveButtonLayout = view.findViewById(R.id.button_container_make_this_curr_quote);
        // All four containers share onClick, which switches on the view id.
        setOnClickListener(saveButtonLayout, this);
        setOnClickListener(view.findViewById(R.id.bottom_layout), this);
        setOnClickListener(view.findViewById(R.id.button_container_save_info), this);
        setOnClickListener(view.findViewById(R.id.button_container_email_this_quote), this);

        txtTotal = (TextView)view.findViewById(R.id.txt_total);
        txtDiscount = (TextView)view.findViewById(R.id.txt_quote_discount);
        txtPriceDiscount = (TextView)view.findViewById(R.id.txt_quote_discount_price);
        // Needs the text views found above, and disables them when the quote is submitted.
        showQuoteInfo();

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView_Quotes);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(context, null);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        // Released in onDestroyView, with the view it fills.
        mAdapter = new QuoteProductsSwipeAdapter(context, quote.getId(), isLandscape);
        // Single mode lets only one row at a time be swiped open.
        mAdapter.setMode(Attributes.Mode.Single);
        recyclerView.setAdapter(mAdapter);

        // This query over the quote's own products makes any product change call onChange.
        // Removed in onDestroy, so a closed screen no longer acts on the quote.
        quoteProducts = quote.getProducts().where().findAll();
        quoteProducts.addChangeListener(this);
        // Fills the totals once now; later refreshes come from onChange.
        displayTotalPrice();
        return view;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.button_container_make_this_curr_quote:
                // Status 0 is the draft state, shown as "Draft"; any other value blocks this
                // action.
                if(quote.getStatus() == 0)
                {
                    makeThisCurrentQuote();
                }
                else
                {
                    showMessage("This quote has been already sent to server. It can't be selected as the current quote.", true);
                }
                break;

            case R.id.bottom_layout:
                if(quote.getStatus() == 0)
                {
                    DialogDiscounts dialog = new DialogDiscounts(context, quote.getId(), null, true);
                    dialog.show();
                    if(isLandscape)
                    {
                        int sizePx = 400;
                        // In landscape the dialog's width is set to 400 scaled by
                        // TouchImageView.dp, with its height wrapping the content; this is done
                        // after show().
                        dialog.getWindow().setLayout((int)(sizePx * TouchImageView.dp), ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                }
                else
                {
                    showMessage("This quote has been already sent to server. It can't be applied anymore discounts.", true);
                }
                break;

            case R.id.button_container_save_info:
                if(quote.getStatus() == 0)
                {
                    String name = txtName.getText().toString();
                    String lastName = txtLastname.getText().toString();
                    String mail = txtMail.getText().toString();
                    String phone = txtPhone.getText().toString();
                    // The four fields are read as typed, even when empty, and saved with a message
                    // shown.
                    saveQuote(name, lastName, mail, phone, true);
                }else
                {
                    showMessage("This quote has been already sent to server. Customer information can't be changed.", true);
                }
                break;

            case R.id.button_container_email_this_quote:
                // Unlike the other buttons, this one is not gated on status here;
                // validateQuoteStatus receives the fields as typed.
                String name = txtName.getText().toString();
                String lastName = txtLastname.getText().toString();
                String mail = txtMail.getText().toString();
                String phone = txtPhone.getText().toString();
                validateQuoteStatus(name, lastName, mail, phone);
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
    {
        inflater.inflate(R.menu.menu_detail_activity, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
            case R.id.action_create_order:
                error("fuck!!!!!!");
                // Both conditions must hold. Otherwise a message names the one that failed, and a
                // logged-in user whose quote has a status other than 0 or 1 gets no message.
                if(isLogged && quote.getStatus() == 0)
                {
                    // Saved without a message before leaving, so the customer fields on screen are
                    // stored before the shipping form opens.
                    saveQuote(false);
                    Bundle bundle = new Bundle();
                    // The shipping form gets the quote id under "quote_id", a different key from
                    // the one this fragment reads.
                    bundle.putString("quote_id", quote.getId());
                    // Goes through the activity with quote_activity_container, not through
                    // ParentFragment.changeFragment and its contenido_fragmento container.
                    context.changeFragment(R.id.quote_activity_container, new ShippingFormFragment(), bundle);
                }
                else
                {
                    if(!isLogged)
                    {
                        showMessage("You need to log-in first.", false);
                    }
                    else if(quote.getStatus() == 1)
                    {
                        showMessage(getString(R.string.quote_sended), false);
                    }
                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        // Returning true marks the create-order item as handled.
        return true;
    }
    
    

    @Override
    public void onChange(RealmResults<QuoteProduct> quoteProducts)
    {
        // The results track the quote's products live, so this size is the count after the change.
        if(quoteProducts.size() > 0)
        {
            displayTotalPrice();
        }
        else
        {
            // Last product removed: delete the empty quote and close the screen
            if(quote.isValid())
            {
                // Listeners on the quote are removed before deletion, so none runs on the deleted
                // object. The stored "QUOTE_ID_KEY" is cleared synchronously with commit, before
                // the activity closes, only if it points at this quote; the id is read before
                // deletion.
                String quoteId = quote.getId();
                quote.removeChangeListeners();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        quote.deleteFromRealm();
                    }
                });
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                if (quoteId.equals(preferences.getString("QUOTE_ID_KEY", null))) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.remove("QUOTE_ID_KEY");
                    editor.commit();
                }
                getActivity().finish();
            }
        }
    }

    @Override
    public void onDestroyView()
    {
        // The adapter is released together with its view; onCreateView builds a new one if the
        // view is created again.
        mAdapter.release();
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        // quoteProducts is assigned in onCreateView, so the view must have been built before the
        // fragment is destroyed.
        quoteProducts.removeChangeListener(this);
        super.onDestroy();
    }

    private void saveQuote(boolean showMsg)
    {
        // Reads the same four fields as the save button, so both paths store what is currently on
        // screen.
        String name = txtName.getText().toString();
        String lastName = txtLastname.getText().toString();
        String mail = txtMail.getText().toString();
        String phone = txtPhone.getText().toString();
        saveQuote(name, lastName, mail, phone, showMsg);
    }

    private void showQuoteInfo()
    {
        txtName.setText(quote.getName());
        txtLastname.setText(quote.getLastName());
        txtMail.setText(quote.getEmail());
        txtPhone.setText(quote.getPhone());
        // Status 0 is shown as "Draft" and any other value as "Submitted", but only status 1 gets
        // the sent colour.
        txtOrderStatus.setText(quote.getStatus() == 0 ? "Draft" : "Submitted");
        if(quote.getStatus() == 1)
        {
            txtOrderStatus.setTextColor(ContextCompat.getColor(context, R.color.quote_sent_color));
        }
        quoteStatus();
    }

    private void quoteStatus()
    {
        // Only status 1 locks the customer fields; a draft keeps them editable.
        if(quote.getStatus() == 1)
        {
            txtName.setEnabled(false);
            txtLastname.setEnabled(false);
            txtMail.setEnabled(false);
            txtPhone.setEnabled(false);
        }
    }

    private void displayTotalPrice()
    {
        double total = quote.getTotal();
        // Formatted to two decimals, so a total of 12.5 shows as "$12.50". The discount price
        // below is not formatted, so 3.0 shows as "$3.0", and a 10 percent discount shows as
        // "10%".
        txtTotal.setText("$" + String.format("%.2f", total));

        txtDiscount.setText(quote.getPercentageDiscount()+"%");
        txtPriceDiscount.setText("$"+quote.getPriceDiscount());
    }

    public void setCurrentQuote(String quoteId)
    {
        // Only the quote field changes; nothing on screen is refilled by this method.
        quote = realm.where(Quote.class).equalTo("id", quoteId).findFirst();
    }
}
