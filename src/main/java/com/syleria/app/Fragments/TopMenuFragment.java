/*
 * Shows the top-level ZuoCategory entries as a horizontal scrolling menu. onCreate runs one Realm
 * query for categories whose topCategory equals 1, in ascending sortOrder, and keeps the result.
 * onCreateView then inflates the layout and hands that result to a TopMenuAdapter, so every view
 * built for this fragment reads the same query result.
 */
package com.syleria.app.Fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syleria.app.Adapters.TopMenuAdapter;
import com.syleria.app.Models.ZuoCategory;
import com.syleria.app.R;

import io.realm.RealmResults;
import io.realm.Sort;

public class TopMenuFragment extends ParentFragment {

    public final static String TAG = TopMenuFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private RealmResults<ZuoCategory> results;

    public TopMenuFragment() {

    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate, so the realm field inherited from ParentFragment must be
        // usable at this point. The query happens once per fragment instance, not each time the
        // view is rebuilt.
        results = this.realm.where(ZuoCategory.class).equalTo("topCategory", 1)
                .findAllSorted("sortOrder", Sort.ASCENDING);
    }


    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_top_categories,container,false);
        this.recyclerView = (RecyclerView) view.findViewById(R.id.rv_top_categories_menu);
        // The context field also comes from ParentFragment. The last argument, false, keeps the
        // normal left-to-right item order.
        this.recyclerView.setLayoutManager(new LinearLayoutManager(context,LinearLayoutManager.HORIZONTAL,false));
        // This tells RecyclerView that adapter changes do not alter the list's own size, so it can
        // skip a full re-layout when items change.
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setAdapter(new TopMenuAdapter(getActivity(), results));

        return view;
    }

    /**
     * This replaces the stored reference, but onCreateView sets the field again every time the
     * view is created.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }
}
