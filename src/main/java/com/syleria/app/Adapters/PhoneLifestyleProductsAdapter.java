/*
 * Shows lifestyle products as phone list rows, one row per entry in the given RealmList. Each bind
 * looks up the full Product by the entry's id in the default Realm. It fills in the name and code,
 * loads the product's lowest-sortOrder picture through the shared image loader, and reads the
 * color from the product's attribute JSON. Tapping a row passes the product id to a listener set
 * after construction; until one is set, taps do nothing.
 */
package com.syleria.app.Adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.syleria.app.Interfaces.StartDetailActivityListener;
import com.syleria.app.Models.LifestyleProducts;
import com.syleria.app.Models.Product;
import com.syleria.app.Models.ProductPicture;
import com.syleria.app.R;
import com.syleria.app.Utils;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneLifestyleProductsAdapter extends RecyclerView.Adapter<PhoneLifestyleProductsAdapter.ViewHolder> {

    private Context mContext;
    /**
     * Entries carry only ids; full product data is read from Realm at bind time. The list is kept
     * as given, so its current size is the item count.
     */
    private RealmList<LifestyleProducts> mProducts;
    /**
     * One set of display options from Utils, reused for every row's image.
     */
    private DisplayImageOptions options;
    private com.nostra13.universalimageloader.core.ImageLoader imageLoader;
    /**
     * Optional and may stay null; it is read when a row is tapped, not when it is bound.
     */
    private StartDetailActivityListener startDetailActivityListener;

     /**
      * Holds the row's views, looked up once per inflated layout so binds do not search the view
      * tree again.
      */
     public static class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout  container;
        ImageView       imageView;
        TextView        nameText;
        TextView        colorText;
        TextView        codeText;

        public ViewHolder(View itemView) {
            super(itemView);
            container       = (RelativeLayout)  itemView.findViewById(R.id.phone_lifestyle_products_row_container);
            imageView       = (ImageView)       itemView.findViewById(R.id.phone_lifestyle_products_row_image);
            nameText        = (TextView)        itemView.findViewById(R.id.phone_lifestyle_products_row_text_name);
            colorText       = (TextView)        itemView.findViewById(R.id.phone_lifestyle_products_row_text_color);
            codeText        = (TextView)        itemView.findViewById(R.id.phone_lifestyle_products_row_text_code);
        }
    }

    public PhoneLifestyleProductsAdapter(Context context, RealmList<LifestyleProducts> products) {
        this.mContext           = context;
        this.mProducts          = products;
        this.options            = Utils.getDisplayImageOptions();
        this.imageLoader        = ImageLoader.getInstance();
    }

    @Override
    public PhoneLifestyleProductsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed for layout params but attachToRoot is false, because RecyclerView
        // attaches rows itself.
        View view = LayoutInflater.from(mContext).inflate(R.layout.phone_lifestyle_products_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PhoneLifestyleProductsAdapter.ViewHolder holder, int position) {
        // Each bind opens its own reference to the default Realm and closes it at the end of the
        // method.
        Realm realm                         = Realm.getDefaultInstance();
        // findFirst returns null when no Product has this id, and the lines below use the result
        // without a check, so each entry needs a matching Product.
        final Product product               = realm.where(Product.class).equalTo("id", mProducts.get(position).getId()).findFirst();
        holder.nameText.setText(product.getName());
        holder.codeText.setText("Code: " + product.getModel());

        //  -------------------- IMAGE LOGIC ------------------------------
        RealmResults<ProductPicture> sorted = realm.where(ProductPicture.class).equalTo("productId", product.getId()).findAll().sort("sortOrder", Sort.ASCENDING);
        ProductPicture pictures             = sorted.isEmpty() ? null : sorted.first();
        // pictures is the product's picture with the lowest sortOrder, because first() is taken
        // from results sorted ascending. Its stored image value is turned into a URI for the
        // loader; a product without pictures gets no uri, so the loader shows its empty-uri image.
        String imageUri                     = pictures == null ? null : Utils.getImageURI(mContext, pictures.getImage());
        imageLoader.displayImage(imageUri, holder.imageView, options);
        //  -------------------- END IMAGE LOGIC ------------------------------
        String attributes                   = "";
        // Attributes are stored as bytes and decoded as UTF-8, which Java always supports. If
        // decoding fails, attributes stays "", the JSON parse below throws, and the color is
        // cleared.
        try {
           attributes = new String(product.getAttributes(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(attributes);
            // The color is read from the path "7" then "874" then "text". Any missing key throws
            // JSONException, which is caught, and colorText is then emptied, so a recycled row
            // does not keep another product's color.
            holder.colorText.setText("Color: " + jsonObj.getJSONObject("7").getJSONObject("874").getString("text"));
        } catch (JSONException e) {
            holder.colorText.setText("");
            e.printStackTrace();
        }

        // A new listener is attached on every bind and replaces the one from the row's earlier
        // use, so a tap opens this row's product.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read when the tap happens, so one set after the rows were bound
                // still takes effect.
                if(startDetailActivityListener != null){
                    startDetailActivityListener.startDetailActivity(product.getId());
                }
            }
        });
        // The fragment keeps its own instance open while the list shows, so product stays
        // readable for the click above.
        realm.close();
    }

    @Override
    public int getItemCount() {
        // Reflects the list passed in directly; the adapter keeps no copy of it.
        return mProducts.size();
    }

    /**
     * Can be called at any time, including after rows are already showing.
     */
    public void setStartDetailActivityListener(StartDetailActivityListener startDetailActivityListener){
        this.startDetailActivityListener = startDetailActivityListener;
    }

}
