/*
 * Lists products in a RecyclerView in one of two modes, chosen in onCreate from the SEARCH_QUERY
 * argument. With a query, it lists products whose name or model contains the query, ignoring case,
 * and has no swipe handling. Without one, it lists the product of each stored Favorite and deletes
 * a favorite on a left swipe. onResume sets the activity title from the mode and the result count.
 * Row taps reach startDetailActivity, which passes them to an outer listener when one is set.
 */
package com.syleria.app.Fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syleria.app.Activities.FavoritesActivity;
import com.syleria.app.Adapters.FavoriteListAdapter;
import com.syleria.app.Interfaces.StartDetailActivityListener;
import com.syleria.app.Models.Favorite;
import com.syleria.app.Models.Product;
import com.syleria.app.R;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;

public class FavoriteListFragment extends ParentFragment implements StartDetailActivityListener {

    RealmResults favorites;
    private String query;
    private boolean searchFromQuery;
    private ArrayList<Product> products;
    private StartDetailActivityListener startDetailActivityListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null query means favorites mode.
        query = getArguments().getString(FavoritesActivity.SEARCH_QUERY);
        products = new ArrayList<>();
        if (query != null) {
            // Matched products are copied into the plain list the adapter shows, in the order the
            // query returns them.
            RealmResults<Product> productsFromRealm = realm.where(Product.class).contains("name", query, Case.INSENSITIVE).or().contains("model", query, Case.INSENSITIVE).findAll();
            for (Product product : productsFromRealm) {
                products.add(product);
            }
            searchFromQuery = true;
        } else {
            favorites = realm.where(Favorite.class).findAll();
            for (Object favorite : favorites) {
                // Products are added in the order of the favorites; a favorite whose id matches no
                // product adds a null entry.
                Product product = realm.where(Product.class).equalTo("id", ((Favorite) favorite).getId()).findFirst();
                products.add(product);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorite_list, container, false);
        // Queried again here so that swipes index the current favorites.
        favorites = realm.where(Favorite.class).findAll();
        RecyclerView recyclerView = view.findViewById(R.id.favorite_list_recycleview);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        final FavoriteListAdapter favoriteListAdapter = new FavoriteListAdapter(getContext(), products, realm, isLandscape);
        favoriteListAdapter.setStartDetailActivityListener(this);
        recyclerView.setAdapter(favoriteListAdapter);
        if (!searchFromQuery) {
            // Drag directions are 0 and onMove returns false, so only a left swipe acts.
            ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                    return false;
                }

                @Override
                public void onSwiped(final RecyclerView.ViewHolder viewHolder, final int direction) {
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // The swiped adapter position picks the favorite, so this relies on
                            // favorites and the adapter's list being in the same order, as
                            // onCreate builds them.
                            Favorite favorite = (Favorite) favorites.get(viewHolder.getAdapterPosition());
                            if (favorite != null) {
                                favorite.deleteFromRealm();
                                // Queried again after the delete, so later swipes index the
                                // shortened results.
                                favorites = realm.where(Favorite.class).findAll();
                                favoriteListAdapter.deleteItem(viewHolder.getLayoutPosition());
                                favoriteListAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            };

            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
            itemTouchHelper.attachToRecyclerView(recyclerView);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        String title;
        if (query != null) {
            // In search mode, the title says whether any product matched the query.
            if (products.size() > 0) {
                title = "Search results for: " + "\"" + query + "\"";
            } else {
                title = "No results found for: " + "\"" + query + "\"";
            }
        } else {
            title = "Favorites";
        }
        getActivity().setTitle(title);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        query = null;
    }

    @Override
    public void startDetailActivity(String productId) {
        // If no listener has been set, row taps do nothing.
        if (startDetailActivityListener != null) {
            startDetailActivityListener.startDetailActivity(productId);
        }
    }

    public void setStartDetailActivityListener(StartDetailActivityListener startDetailActivityListener) {
        this.startDetailActivityListener = startDetailActivityListener;
    }

}
