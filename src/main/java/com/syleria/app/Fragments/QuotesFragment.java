/*
 * Lists every stored quote in a swipe-enabled RecyclerView and passes the only_select argument to
 * the adapter. A Realm change listener on the query results, together with a check in onResume,
 * goes back through the activity once no quotes remain. The options menu is emptied for this
 * screen.
 */
package com.syleria.app.Fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.daimajia.swipe.util.Attributes;
import com.syleria.app.Adapters.QuotesSwipeAdapter;
import com.syleria.app.Models.Quote;
import com.syleria.app.R;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

/**
 * This fragment shows the quotes that the user has created.
 */
public class QuotesFragment extends ParentFragment {

    // Constants.
    public static final String TAG = QuotesFragment.class.getSimpleName();

    // Other objects.
    boolean select;
    private String title;
    /**
     * Live Realm results for all quotes, with no filter, so their size follows quotes as they are
     * added or deleted.
     */
    RealmResults<Quote> quotes;
    private QuotesSwipeAdapter adapter;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the fragment is only for selection purpose.
        select = getArguments().getBoolean("only_select");

        title = getArguments().getString("title");

        // A missing title argument falls back to Quotes.
        if (title == null) {
            title = "Quotes";
        }

        setHasOptionsMenu(true);

        quotes = realm.where(Quote.class).findAll();

        quotes.addChangeListener(new RealmChangeListener<RealmResults<Quote>>() {
            @Override
            public void onChange(RealmResults<Quote> element) {

                // getActivity is checked because the change can arrive after the fragment is
                // detached.
                if (element.size() == 0 && getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The change listener fires only on later changes, so a list that is already empty when
        // the screen resumes is caught here.
        if (quotes.size() == 0) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_quotes, container, false);

        // Set the RecyclerView.
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.quotes_recyclerview);
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // Set the adapter for the RecyclerView. It is released in onDestroyView, with the view.
        adapter = new QuotesSwipeAdapter(context, false, select, getActivity());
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
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Hide all menu items.
        menu.clear();
    }
}
