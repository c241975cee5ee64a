/*
 * Shows the products of one quote, chosen by the quote_id argument or, when view_current is set,
 * by the id stored under QUOTE_ID_KEY. While the quote has products, a Realm change listener on it
 * refreshes the three price labels. Once the last product is gone, the listener clears that
 * preference if it pointed to this quote, deletes the quote and leaves the screen. The quote id is
 * handed to a QuoteDetailFragment found by tag while this fragment lives, and reset to null in
 * onDestroy. The buttons e-mail the quote through the parent class, open a discounts dialog, or
 * move on to ShippingFormFragment.
 */
package com.syleria.app.Fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.daimajia.swipe.util.Attributes;
import com.syleria.app.Adapters.QuoteProductsSwipeAdapter;
import com.syleria.app.Dialogs.DialogDiscounts;
import com.syleria.app.Models.Quote;
import com.syleria.app.Models.User;
import com.syleria.app.R;
import com.syleria.app.Widgets.RalewayTextView;

import io.realm.Realm;
import io.realm.RealmChangeListener;

/**
 * This fragment show the products added to an specific quote.
 */
public class QuoteProductsFragment extends QuoteDetailParentFragment {

    // Constants.
    public static final String TAG = QuoteProductsFragment.class.getSimpleName();

    // UI Objects.
    private RalewayTextView totalPrice;
    private RalewayTextView priceDiscount;
    private RalewayTextView percentageDiscount;

    // Other objects.
    private RealmChangeListener<Quote> quoteRealmChangeListener;
    /**
     * Created in onCreateView and released in onDestroyView, so a new adapter is made each time
     * the view is rebuilt.
     */
    QuoteProductsSwipeAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When view_current is true, the id comes from preferences, where makeThisCurrentQuote in
        // the parent class stores it.
        boolean view_current = getArguments().getBoolean("view_current");

        String quote_id;
        if (view_current) {
            quote_id = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("QUOTE_ID_KEY", "");

        } else {
            quote_id = getArguments().getString("quote_id");
        }

        //Get quote.
        quote = realm.where(Quote.class).equalTo("id", quote_id).findFirst();

        quoteRealmChangeListener = new RealmChangeListener<Quote>() {
            @Override
            public void onChange(final Quote element) {

                // Runs on each change to the quote object in Realm.
                if (element.getProducts().size() > 0) {
                    updateTotalPrice();

                } else {

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    String currentQuoteId = preferences.getString("QUOTE_ID_KEY", null);

                    // The id is compared before the delete below, because the managed object can
                    // no longer be read after deleteFromRealm.
                    if (currentQuoteId != null && currentQuoteId.equals(element.getId())) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.remove("QUOTE_ID_KEY");
                        editor.commit();
                    }

                    // Deletes a quote left with zero products. The listener stays registered until
                    // onDestroy, which checks isValid for this reason.
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            element.deleteFromRealm();
                        }
                    });

                    // getActivity can be null if the change arrives after the fragment is
                    // detached.
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
            }
        };
        // Registered once the listener exists and removed in onDestroy.
        quote.addChangeListener(quoteRealmChangeListener);

        // Set the current quote.
        Fragment fragment = context.getSupportFragmentManager().findFragmentByTag(QuoteDetailFragment.TAG);
        // Looked up through the activity's support fragment manager. Nothing happens if no
        // fragment carries that tag.
        if (fragment != null) {
            QuoteDetailFragment quoteDetailFragment = (QuoteDetailFragment) fragment;
            quoteDetailFragment.setCurrentQuote(quote.getId());
        }

        // Needed so that onOptionsItemSelected in the parent class receives the preferences
        // button.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view;

        view = inflater.inflate(R.layout.fragment_product_quote, container, false);

        // Get the price views.
        totalPrice = (RalewayTextView) view.findViewById(R.id.total_quote_portrait);
        priceDiscount = (RalewayTextView) view.findViewById(R.id.quote_price_discount);
        percentageDiscount = (RalewayTextView) view.findViewById(R.id.quote_percentage_discount);

        // Set quote's total price to the ui elements.
        updateTotalPrice();

        // Set the buttons listeners.
        view.findViewById(R.id.button_container_email_this_quote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateQuoteStatus();
            }
        });

        // Sets the OnCLickListener for the Discounts dialog.
        view.findViewById(R.id.bottom_layout_portrait).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DialogDiscounts dialogDiscounts = new DialogDiscounts(context, quote.getId(), null, true);
                dialogDiscounts.show();
            }
        });

        // Set the behavior of the fragment based on the quote's status.
        RelativeLayout nextButton = (RelativeLayout) view.findViewById(R.id.fragment_product_quote_next_button);
        // Status 1 hides the next button, so a placed quote cannot go through the shipping form
        // again.
        if (quote.getStatus() == 1) {

            // Its PLACED!
            nextButton.setVisibility(View.GONE);

        } else {
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Having at least one User stored in Realm is treated as being logged in;
                    // otherwise only a toast is shown.
                    if (realm.where(User.class).findAll().size() != 0) {

                        Bundle args = new Bundle();
                        args.putString("quote_id", quote.getId());

                        Fragment detail = new ShippingFormFragment();

                        context.changeFragment(R.id.quote_activity_container, detail, args);
                    } else {
                        Toast.makeText(context, "You need to log-in first", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        // Set the RecyclerView.
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.fragment_product_quote_recycler);
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // Released in onDestroyView, with the view it fills.
        adapter = new QuoteProductsSwipeAdapter(getContext(), quote.getId(), false);
        adapter.setMode(Attributes.Mode.Single);
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onDestroyView() {
        adapter.release();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {

        // The change listener may already have deleted the quote, so isValid guards the removal.
        if (quote != null && quote.isValid() && quoteRealmChangeListener != null) {
            quote.removeChangeListener(quoteRealmChangeListener);
        }

        // Set the current quote.
        Fragment fragment = context.getSupportFragmentManager().findFragmentByTag(QuoteDetailFragment.TAG);
        if (fragment != null) {
            QuoteDetailFragment quoteDetailFragment = (QuoteDetailFragment) fragment;
            quoteDetailFragment.setCurrentQuote(null);
        }

        super.onDestroy();
    }

    private void updateTotalPrice() {

        // Each label is null-checked because the change listener can run before onCreateView
        // assigns it. Example: a total of 12.5 shows as $12.50, and a percentage of 10 shows as
        // 10.00% followed by two spaces.
        if (totalPrice != null && quote != null && quote.isValid()) {
            String total = "$" + String.format("%.2f", quote.getTotal());
            totalPrice.setText(total);
        }

        if (priceDiscount != null && quote != null && quote.isValid()) {
            String total = "$" + String.format("%.2f", quote.getPriceDiscount());
            priceDiscount.setText(total);
        }

        if (percentageDiscount != null && quote != null && quote.isValid()) {
            String total = String.format("%.2f", quote.getPercentageDiscount()) + "%  ";
            percentageDiscount.setText(total);
        }
    }
}
