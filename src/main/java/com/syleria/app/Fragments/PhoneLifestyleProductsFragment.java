/*
 * Shows one lifestyle on phones, with its picture above a list of its products. onCreate reads the
 * lifestyle id from the host activity's intent and loads the Lifestyle from Realm. It then keeps
 * only the linked products that also exist as stored Product rows, each id once. onCreateView
 * hands that list to the adapter and loads the picture, and onResume warns with a toast when the
 * list is empty. Product taps from the adapter come back here and go on to the listener set by the
 * host.
 */
package com.syleria.app.Fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.syleria.app.Adapters.PhoneLifestyleProductsAdapter;
import com.syleria.app.Interfaces.StartDetailActivityListener;
import com.syleria.app.Models.Lifestyle;
import com.syleria.app.Models.LifestyleProducts;
import com.syleria.app.Models.Product;
import com.syleria.app.R;
import com.syleria.app.Utils;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class PhoneLifestyleProductsFragment extends Fragment implements StartDetailActivityListener
{
    Context mContext;
    ImageView currentImage;
    RecyclerView recyclerView;
    Lifestyle lifestyle;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private RealmList<LifestyleProducts> products;
    // Open until onDestroy, because the list and the image read the stored objects found here.
    private Realm realm;

    private StartDetailActivityListener startDetailActivityListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        mContext = getContext();
        imageLoader = ImageLoader.getInstance();
        options = Utils.getDisplayImageOptions();

        Intent intent = getActivity().getIntent();
        // Read from the activity's intent rather than from fragment arguments, so the result
        // depends on how the activity was started.
        String lifestyleId = intent.getStringExtra("lifeStyleID");
        realm = Realm.getDefaultInstance();
        lifestyle = realm.where(Lifestyle.class).equalTo("id", lifestyleId).findFirst();

        // Created with new, so this RealmList is unmanaged; adding to it writes nothing to the
        // database.
        products = new RealmList<>();
        // Keep only products that exist locally, without duplicates
        Map<String, LifestyleProducts> tempMap = new HashMap<>();
        for (LifestyleProducts lp : lifestyle.getProducts()) 
        {          
            // A link counts only when a Product with the same id is stored. For example, links
            // with ids a, b, a where only a is stored leave one entry, a.
            Product product = realm.where(Product.class).equalTo("id", lp.getId()).findFirst();
            if(product != null && !tempMap.containsKey(lp.getId()))
            {
                tempMap.put(lp.getId(), lp);
            }
        }
        
        if(tempMap.size() > 0)
        {
            // The list takes the HashMap's iteration order, not the order of the lifestyle's own
            // products.
            for (Map.Entry<String, LifestyleProducts> entry : tempMap.entrySet())
            {
                products.add(entry.getValue());
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        realm.close();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) 
    {
        View view = inflater.inflate(R.layout.fragment_phone_lifestyle_products_layout, container, false);
        currentImage = (ImageView)view.findViewById(R.id.phone_lifestyle_products_layout_imageView);
        recyclerView = (RecyclerView)view.findViewById(R.id.phone_lifestyle_products_layout_recycler);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(layoutManager);
        PhoneLifestyleProductsAdapter adapter = new PhoneLifestyleProductsAdapter(mContext, products);
        adapter.setStartDetailActivityListener(this);
        recyclerView.setAdapter(adapter);
        // Runs after the views are found, because it fills currentImage.
        loadImage();
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Checked on every resume, so the toast appears again each time the screen returns with no
        // products.
        if(products.size() == 0)
        {
            Toast.makeText(mContext, "There are no current items tagged in this lifestyle.", Toast.LENGTH_SHORT).show();
        }
    }

    private void loadImage()
    {
        // The URL is the base_url_images string resource followed by the lifestyle's stored image
        // name.
        imageLoader.displayImage(getString(R.string.base_url_images) +lifestyle.getImage(), currentImage, options);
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
}
