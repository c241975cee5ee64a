/*
 * Lists a lifestyle's content in a RecyclerView that scrolls vertically in portrait and
 * horizontally when the isLandscape resource is set. Each call to updateDataSet or setAdapter(int)
 * builds a fresh MainAdapter from the stored lifestyle id and toolbar height, and onResume builds
 * one only if none is attached yet. The adapter reports product taps back to this fragment, which
 * passes them to the listener set by the host. The adapter can also switch scrolling on or off
 * through updateScrollStatus.
 */
package com.syleria.app.Fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syleria.app.Adapters.MainAdapter;
import com.syleria.app.Interfaces.HandleScrollListener;
import com.syleria.app.Interfaces.StartDetailActivityListener;
import com.syleria.app.R;
import com.syleria.app.Widgets.RalewayTextView;

import org.jetbrains.annotations.Nullable;

public class MainFragment extends ParentFragment implements StartDetailActivityListener, HandleScrollListener
{
    public static final String TAG = MainFragment.class.getSimpleName();
    private RecyclerView mRecyclerView;
    private int toolbarHeight;
    private RalewayTextView floatingText;
    private StartDetailActivityListener startDetailActivityListener;
    private String lifestyleId;
    private boolean isScrollEnabled;
    

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Scrolling starts on in portrait and off in landscape, and the adapter can change it
        // later through updateScrollStatus.
        isScrollEnabled = !isLandscape;
        setTAG(TAG);
    }

    @Override
    public void onResume() 
    {
        super.onResume();
        // Runs after onCreateView, so the RecyclerView exists. A null adapter means no data set
        // has been given yet, and the list is then built from the stored id, which may still be
        // null.
        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
        if(adapter == null)
        {
            updateDataSet(lifestyleId);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_content, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        int orientation = isLandscape ? LinearLayoutManager.HORIZONTAL : LinearLayoutManager.VERTICAL;
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, orientation, false)
        {
            @Override
            public boolean canScrollHorizontally()
            {
                // When scrolling is off, both overrides return false, so the list ignores drag
                // scrolling in either direction.
                return isScrollEnabled && super.canScrollHorizontally();
            }

            @Override
            public boolean canScrollVertically()
            {
                return isScrollEnabled && super.canScrollVertically();
            }
        };
        mRecyclerView.setLayoutManager(layoutManager);
        floatingText = (RalewayTextView) view.findViewById(R.id.floating_textview);
        return view;
    }

    @Override
    public void startDetailActivity(String productId) 
    {
        if(startDetailActivityListener != null)
        {
            startDetailActivityListener.startDetailActivity(productId);
        }
    }

    public void setStartDetailActivityListener(StartDetailActivityListener listener)
    {
        startDetailActivityListener = listener;
    }

    @Override
    public void updateScrollStatus(boolean isScrollable) {
        isScrollEnabled = isScrollable;
    }

    private void setAdapter(String lifestyleId)
    {
        MainAdapter mAdapter = new MainAdapter(context, toolbarHeight);
        mAdapter.setStartDetailActivityListener(startDetailActivityListener);
        mAdapter.setLandscape(isLandscape);
        // Taps come back through this fragment's startDetailActivity, which forwards them only
        // while a listener is set.
        mAdapter.setStartDetailActivityListener(this);
        mAdapter.setScrollListener(this);
        mAdapter.setDataSet(lifestyleId);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    public void setAdapter(int heightToolbar)
    {
        // Stored first because the private setAdapter reads it. Before this call, adapters are
        // built with a toolbar height of 0.
        toolbarHeight = heightToolbar;
        setAdapter(lifestyleId);
    }

    public void sendMenuTitle(String title)
    {
        // Calls made before onCreateView are dropped, because the text view has not been found
        // yet.
        if(floatingText != null)
        {
            floatingText.setText(title.toUpperCase());
        }
    }

    public void updateDataSet(String lifestyleId)
    {
        // Kept so that onResume and setAdapter(int) rebuild the list with the same lifestyle.
        this.lifestyleId = lifestyleId;
        setAdapter(lifestyleId);
    }

}
