/*
 * Lists Realm categories as upper-case labels and, on a tap, asks the MainFragment found by its
 * tag to reload for the tapped category's id. The adapter keeps the RealmResults it is given and
 * registers no listener on them.
 */
package com.syleria.app.Adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syleria.app.Activities.ParentActivity;
import com.syleria.app.Fragments.MainFragment;
import com.syleria.app.Models.ZuoCategory;
import com.syleria.app.R;

import io.realm.RealmResults;

public class TopMenuAdapter extends RecyclerView.Adapter<TopMenuAdapter.ViewHolder> {

    private ParentActivity parentActivity;
    private RealmResults<ZuoCategory> dataSet;

    /**
     * The context must be a ParentActivity, whose fragment manager is used to find MainFragment; a
     * null dataSet shows an empty list.
     */
    public TopMenuAdapter(Context context, RealmResults<ZuoCategory> dataSet){
        parentActivity = (ParentActivity)context;
        this.dataSet = dataSet;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_top_category, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ZuoCategory category = dataSet.get(position);
        // toUpperCase uses the device's default locale.
        holder.categoryName.setText(category.getName().toUpperCase());
    }

    @Override
    public int getItemCount() {
        return dataSet != null ? dataSet.size() : 0;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView categoryName;

        public ViewHolder(View itemView) {
            super(itemView);
            categoryName = (TextView)itemView.findViewById(R.id.item_top_category_label);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // NO_POSITION while the list is being refreshed; the tap is then ignored.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            ZuoCategory category = dataSet.get(position);
            // If no fragment with MainFragment.TAG is attached, the tap has no effect.
            Fragment f = TopMenuAdapter.this.parentActivity.getSupportFragmentManager().findFragmentByTag(MainFragment.TAG);
            if(f != null){
                MainFragment mainFragment = (MainFragment)f;
                mainFragment.updateDataSet(category.getId());
            }


        }
    }
}
