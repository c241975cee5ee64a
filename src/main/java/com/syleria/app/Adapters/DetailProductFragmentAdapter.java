/*
 * Lists a product's pictures as thumbnails and keeps one row highlighted. Rows are white and the
 * selected row black. Tapping a row moves the highlight and hands its picture to the owning
 * DetailProductFragment through changeImage. Images are loaded when a row is attached to the
 * window and cleared when it is detached, rather than in onBindViewHolder.
 */
package com.syleria.app.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.syleria.app.Fragments.DetailProductFragment;
import com.syleria.app.Models.ProductPicture;
import com.syleria.app.R;
import com.syleria.app.Utils;

import io.realm.RealmResults;

public class DetailProductFragmentAdapter extends RecyclerView.Adapter<DetailProductFragmentAdapter.ViewHolder> {

    String TAG = DetailProductFragmentAdapter.class.getSimpleName();
    Context mContext;
    /**
     * Raw RealmResults; each element is cast to ProductPicture when read.
     */
    RealmResults mProducts;
    DetailProductFragment mDetailProduct;


    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    /**
     * Lets the first position ever bound become the initial selection; it is set true only in the
     * constructor.
     */
    private boolean itsFirstTime;

    /**
     * The container last painted black, so setBackground can turn it white before painting the
     * next one.
     */
    View lastContainer;

    /**
     * The highlighted row's position, so a recycled row is painted for the position it shows.
     */
    private int selectedPosition;


    public DetailProductFragmentAdapter(Context context, RealmResults productPictures, DetailProductFragment detailProduct) {
        mContext = context;
        mProducts = productPictures;
        mDetailProduct = detailProduct;

        imageLoader = ImageLoader.getInstance();
        options = Utils.getDisplayImageOptions();
        itsFirstTime = true;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.row_detail_products, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        // Attach happens after binding, so the holder's current adapter position picks the picture
        // for this row.
        ProductPicture pictures = (ProductPicture)mProducts.get(holder.getAdapterPosition());
        String imageUri = Utils.getImageURI(mContext, pictures.getImage());
        imageLoader.displayImage(imageUri, holder.imageView, options);
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        // Clearing the bitmap on detach means a recycled row shows nothing until its next attach
        // loads the right image.
        holder.imageView.setImageBitmap(null);
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // When the list starts at the top, the first bind is position 0, so the first picture
        // starts highlighted.
        if (itsFirstTime) {
            itsFirstTime = false;
            selectedPosition = position;
        }
        // Containers are repainted on every bind, so a row reused for another position drops a
        // stale highlight.
        if (position == selectedPosition) {
            setBackground(holder.container);
        } else {
            holder.container.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }
        final ProductPicture pictures = (ProductPicture)mProducts.get(position);
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than taken from the bind, since it may
                // have shifted; pictures is the item captured at bind.
                selectedPosition = holder.getAdapterPosition();
                setBackground(holder.container);
                mDetailProduct.changeImage(pictures);
            }
        });
    }

    public void setBackground(View view) {
        if (lastContainer != null) {
            lastContainer.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }
        view.setBackgroundColor(Color.parseColor("#000000"));
        lastContainer = view;
    }

    @Override
    public int getItemCount() {
        return mProducts.size();
    }

    private void error(String msg) {
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        LinearLayout container;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView)itemView.findViewById(R.id.cell_detail_product_image);
            container = (LinearLayout)itemView.findViewById(R.id.cell_detail_product_container);
        }
    }
}
