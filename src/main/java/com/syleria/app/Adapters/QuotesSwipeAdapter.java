/*
 * Shows every stored Quote as a swipeable row, read live from this adapter's own default Realm
 * instance. A change listener on the query results redraws the whole list whenever quotes change,
 * which is how a quote deleted through a row's swipe action leaves the screen. Tapping a row takes
 * one of three routes chosen at construction: open QuotesActivity, mark the quote as current in
 * the default shared preferences under QUOTE_ID_KEY, or swap in QuoteProductsFragment. The host
 * must call release() when the list goes away, because the adapter holds both the listener and the
 * Realm.
 */
package com.syleria.app.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.syleria.app.Activities.ParentActivity;
import com.syleria.app.Activities.QuotesActivity;
import com.syleria.app.Fragments.QuoteProductsFragment;
import com.syleria.app.Models.Quote;
import com.syleria.app.R;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

public class QuotesSwipeAdapter extends RecyclerSwipeAdapter<QuotesSwipeAdapter.ViewHolder> {

    Context mContext;
    RealmResults<Quote> quotes;
    private boolean isLandscape;
    /**
     * When true and not in landscape, a tap marks the quote as current instead of opening its
     * products; landscape takes precedence over this flag.
     */
    boolean onlySelectCurrentQuote;
    ParentActivity mActivity;

    /**
     * Opened when the adapter is created and used for both the query and the delete transactions;
     * it stays open until release().
     */
    private Realm realm = Realm.getDefaultInstance();

    public QuotesSwipeAdapter(Context context, boolean isLandscape, boolean onlySelectCurrentQuote, Activity activity) {
        mContext = context;
        // Sorted on the dateCreated field, largest value first; the RealmResults stay live, so
        // later inserts and deletes show up without a new query.
        quotes = realm.where(Quote.class).findAll().sort("dateCreated", Sort.DESCENDING);
        quotes.addChangeListener(new RealmChangeListener<RealmResults<Quote>>() {
            @Override
            public void onChange(RealmResults<Quote> element) {
                // Redraws every row rather than one, since this listener is given no detail of
                // which quote changed.
                notifyDataSetChanged();
            }
        });
        this.isLandscape = isLandscape;
        this.onlySelectCurrentQuote = onlySelectCurrentQuote;
        // The activity must be a ParentActivity or this cast throws; it is used only to swap
        // fragments when a row is tapped.
        mActivity = (ParentActivity)activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.quote_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The row click listener captures this quote object, while the delete handler looks the
        // quote up again by adapter position once the user confirms.
        final Quote currentQuote = this.quotes.get(position);
        // Only the first segment of the id and of the date is shown: an id like "12-ab" shows as
        // "12", and a date like "a b" shows as "a".
        String[] arrayQuote = currentQuote.getId().split("-");
        String[] arrayDate = currentQuote.getDateCreated().split(" ");

        // Tapping an open row closes it, and PullOut slides the delete container in alongside the
        // moving surface.
        holder.swipeLayout.setClickToClose(true);
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.deleteContainer.setOnClickListener(null);
        holder.deleteContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not cancelable, so the dialog can only end through one of its two buttons, and
                // each of them closes the swipe.
                new AlertDialog.Builder(mContext)
                        .setCancelable(false)
                        .setTitle("Alert")
                        .setMessage("You're about to delete this quote. This action can't be undone.\nWould you like to delete it anyway?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The row may have been removed or rebound while the dialog was
                                // open, so nothing is deleted then.
                                if(holder.getAdapterPosition() != RecyclerView.NO_POSITION){
                                    realm.executeTransaction(new Realm.Transaction() {
                                        @Override
                                        public void execute(Realm realm) {
                                            // If the quote being deleted is the one saved as
                                            // current, its key is removed first, so the preference
                                            // never points at a quote that no longer exists.
                                            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
                                            String currentQuoteId = settings.getString("QUOTE_ID_KEY", null);
                                            if(currentQuoteId != null && currentQuoteId.equals(quotes.get(holder.getAdapterPosition()).getId())){
                                                SharedPreferences.Editor prefsEditor = settings.edit();
                                                prefsEditor.remove("QUOTE_ID_KEY");
                                                prefsEditor.commit();
                                            }
                                            // Deleting fires the change listener, which calls
                                            // notifyDataSetChanged and drops the row.
                                            quotes.get(holder.getAdapterPosition()).deleteFromRealm();
                                        }
                                    });
                                    holder.swipeLayout.close(true);
                                }

                            }})
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                holder.swipeLayout.close(true);
                            }
                        })
                        .show();
            }
        });

        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Landscape wins over onlySelectCurrentQuote: the quote opens in a new
                // QuotesActivity, with its id passed under QUOTE_ID_KEY.
                if(QuotesSwipeAdapter.this.isLandscape){
                    Intent quotesActivity = new Intent(mContext, QuotesActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("QUOTE_ID_KEY", currentQuote.getId());
                    quotesActivity.putExtras(bundle);
                    mContext.startActivity(quotesActivity);
                } else if(onlySelectCurrentQuote) {
                    // Status 1 blocks selection and shows the quote_sended message; any other
                    // status, such as 0 or 2, becomes the current quote.
                    if(currentQuote.getStatus() != 1)
                        makeThisCurrentQuote(currentQuote.getId());
                    else {
                        new AlertDialog.Builder(mContext)
                                .setTitle("Alert")
                                .setMessage(mContext.getString(R.string.quote_sended))
                                .setPositiveButton(android.R.string.ok, null)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                } else {
                    // Portrait browsing: the quote's products replace the content of
                    // quote_activity_container, with the id passed as quote_id.
                    Bundle bundle = new Bundle();
                    bundle.putString("quote_id", currentQuote.getId());
                    QuoteProductsFragment newFragment = new QuoteProductsFragment();
                    mActivity.changeFragment(R.id.quote_activity_container, newFragment, bundle);
                }

            }
        });

        holder.code.setText("" + arrayQuote[0]);
        holder.date.setText(arrayDate[0]);
        // Formats with the default locale, so 12.5 shows as $12.50, or with a comma as the decimal
        // mark in some locales.
        holder.total.setText("$" + String.format("%.2f", currentQuote.getTotal()));
        // The count is the size of the products list, shown as "3 Items", and "1 Items" for a
        // single product.
        holder.items.setText(currentQuote.getProducts().size() + " Items");

        // Status 0 shows the unlocked icon; every other status shows the locked one.
        Drawable icon = ContextCompat.getDrawable(mContext, currentQuote.getStatus() == 0 ? R.drawable.ic_quote_unlocked : R.drawable.ic_quote_locked );
        holder.imageIcon.setImageDrawable(icon);

        // Only the first name is checked; a quote with no first name reads Guest.
        if(currentQuote.getName() != null)
            holder.user.setText(currentQuote.getName() + " " + currentQuote.getLastName());
        else
            holder.user.setText("Guest");

        // Lets the swipe library's item manager track the open or closed state of this position.
        mItemManger.bindView(holder.itemView, position);
    }

    /**
     * Stores the id as the current quote under QUOTE_ID_KEY, the same key the delete handler
     * clears and RightMenuAdapter's view-current option reads.
     */
    private void makeThisCurrentQuote(String currentQuote){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor prefsEditor = settings.edit();
        if(this.isLandscape){
            prefsEditor.putString("QUOTE_ID_KEY", currentQuote);
        } else {
            prefsEditor.putString("QUOTE_ID_KEY", currentQuote);
        }
        // commit writes synchronously and returns false on failure, in which case no confirmation
        // appears; the dialog shows the id's first segment, so "12-ab" reads "Current quote: #12".
        if(prefsEditor.commit()){
            String[] array = currentQuote.split("-");
            String quoteStr = array[0];
            new AlertDialog.Builder(mContext)
                    .setCancelable(false)
                    .setTitle("Ready")
                    .setMessage("Current quote: #"+quoteStr)
                    .setPositiveButton(android.R.string.yes, null).show();
        }
    }

    @Override
    public int getItemCount() {
        return this.quotes.size();
    }

    /**
     * Stops following the quotes and closes this adapter's realm. The host calls it when the list
     * goes away, so neither the listener nor the instance outlives the screen.
     */
    public void release() {
        quotes.removeChangeListeners();
        realm.close();
    }

    /**
     * Tells the swipe library which view inside each row is the SwipeLayout.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) { return R.id.swipe_layout; }

    /**
     * Holds each row's views, looked up once per inflated row; deleteContainer is the area a swipe
     * reveals and layout is the tappable surface.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        SwipeLayout swipeLayout;
        RelativeLayout deleteContainer, layout;
        ImageView imageIcon;
        TextView user, items, total, code, date;

        public ViewHolder(View itemView) {
            super(itemView);
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe_layout);
            deleteContainer = (RelativeLayout) itemView.findViewById(R.id.bottom_wrapper);
            user = (TextView) itemView.findViewById(R.id.row_quotes_user_name);
            items = (TextView) itemView.findViewById(R.id.row_quotes_items);
            total = (TextView) itemView.findViewById(R.id.row_quotes_total);
            code = (TextView) itemView.findViewById(R.id.row_quotes_code);
            date = (TextView) itemView.findViewById(R.id.row_quotes_date);
            layout = (RelativeLayout) itemView.findViewById(R.id.container_quote_row);
            imageIcon = (ImageView) itemView.findViewById(R.id.quote_icon_status);
        }
    }

}
