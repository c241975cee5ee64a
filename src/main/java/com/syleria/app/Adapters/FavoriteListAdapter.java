/*
 * Shows favorite products with one picture each. The constructor queries Realm once per product
 * for the first ProductPicture whose productId matches, building picturesList at the same indices
 * as products. Binding and deleteItem rely on the two lists staying aligned. Rows show the name,
 * plus either model and price in landscape or code and a color read from the product's attribute
 * JSON in portrait. Tapping a row passes the product id to the StartDetailActivityListener, if one
 * is set.
 */
package com.syleria.app.Adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.syleria.app.Interfaces.StartDetailActivityListener;
import com.syleria.app.Models.Product;
import com.syleria.app.Models.ProductPicture;
import com.syleria.app.R;
import com.syleria.app.Utils;

import io.realm.Realm;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteListAdapter extends RecyclerView.Adapter<FavoriteListAdapter.ViewHolder> {

    String TAG = FavoriteListAdapter.class.getSimpleName();
    Context mContext;

    private ImageLoader imageLoader;
    /**
     * The list passed in is kept, not copied, so deleteItem also removes from the caller's list.
     */
    private ArrayList<Product> products;
    private ArrayList<ProductPicture> picturesList;
    Realm mRealm;
    private DisplayImageOptions options;
    private StartDetailActivityListener startDetailActivityListener;
    private boolean isLandscape;

    public FavoriteListAdapter(Context context, ArrayList<Product> products, Realm realm, boolean isLandscape) {
        mContext = context;
        imageLoader = ImageLoader.getInstance();
        this.products = products;
        this.mRealm = realm;
        picturesList = new ArrayList<>();
        for (Product product : products) {
            // findFirst gives null when a product has no picture; the null is still added so the
            // indices line up.
            ProductPicture picture = mRealm.where(ProductPicture.class).equalTo("productId", product.getId()).findFirst();
            picturesList.add(picture);
        }
        this.isLandscape = isLandscape;
        options = Utils.getDisplayImageOptions();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.favorite_list_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Final so the click listener below can capture it and report this row's product id.
        final Product currentProduct = products.get(position);
        ProductPicture pictures = picturesList.get(position);
        String secondColumn, thirdColumn;
        if (isLandscape) {
            secondColumn = currentProduct.getModel();
            // The price gets a "$ " prefix and no formatting beyond String.valueOf.
            thirdColumn = "$ "+String.valueOf(currentProduct.getPrice());
        } else {
            secondColumn = "Code: "+String.valueOf(currentProduct.getModel());
            String stringAttribute = "";
            try {
                // The attribute bytes are decoded as UTF-8; if decoding failed the string stays
                // empty, and the JSON parse below throws and blanks the color.
                stringAttribute = new String(currentProduct.getAttributes(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                // The path is key "7", then "874", then "text"; for example
                // {"7":{"874":{"text":"Red"}}} shows "Color: Red". Any missing key or non-object
                // value throws JSONException and leaves the column empty.
                JSONObject jsonObj = new JSONObject(stringAttribute);
                JSONObject jsonObjSpec = jsonObj.getJSONObject("7");
                jsonObjSpec = jsonObjSpec.getJSONObject("874");
                thirdColumn = "Color: "+jsonObjSpec.getString("text");
            } catch (JSONException e) {
                thirdColumn = "";
                e.printStackTrace();
            }
        }
        holder.title.setText(currentProduct.getName());
        holder.code.setText(secondColumn);
        holder.color.setText(thirdColumn);

        // A product without a stored picture gets no uri, so the loader shows its empty-uri image.
        String imageUri = pictures == null ? null : Utils.getImageURI(mContext, pictures.getImage());
        imageLoader.displayImage(imageUri, holder.productImage, options);

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before setStartDetailActivityListener is called do nothing.
                if (startDetailActivityListener != null) {
                    startDetailActivityListener.startDetailActivity(currentProduct.getId());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    private void error(String msg) {
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView code;
        TextView color;
        ImageView productImage;
        LinearLayout container;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView)itemView.findViewById(R.id.favorite_list_row_title);
            code = (TextView)itemView.findViewById(R.id.favorite_list_row_code);
            color = (TextView)itemView.findViewById(R.id.favorite_list_row_color);
            productImage = (ImageView)itemView.findViewById(R.id.favorite_list_row_image);
            container = (LinearLayout)itemView.findViewById(R.id.favorite_list_container_row);
        }
    }

    public void deleteItem(int position) {
        // Both lists lose the same index, so later rows keep their own pictures; notifyItemRemoved
        // shifts the rows without rebinding the whole list. An index out of range throws from
        // ArrayList.
        products.remove(position);
        picturesList.remove(position);
        notifyItemRemoved(position);
    }

    public void setStartDetailActivityListener(StartDetailActivityListener startDetailActivityListener) {
        this.startDetailActivityListener = startDetailActivityListener;
    }
}
