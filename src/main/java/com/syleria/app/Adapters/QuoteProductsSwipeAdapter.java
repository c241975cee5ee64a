/*
 * Shows the products of one quote as swipeable rows. In portrait the layout has an editable
 * quantity field plus favorites and discount buttons; in landscape the quantity is changed through
 * a dialog. The adapter holds its own Realm instance from construction until release(). It reads
 * the quote and its products live and writes quantity changes, deletions and favorites through
 * transactions on that instance. A change listener on the products redraws either the single row
 * stored in currentIndex or the whole list, so edit handlers set currentIndex before they write.
 * Rows can be edited only while the quote's status is 0; any other status turns off swiping and,
 * in portrait, the quantity field.
 */
package com.syleria.app.Adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.syleria.app.Dialogs.DialogDiscounts;
import com.syleria.app.Dialogs.DialogProductQuantity;
import com.syleria.app.Models.Favorite;
import com.syleria.app.Models.Product;
import com.syleria.app.Models.ProductPicture;
import com.syleria.app.Models.Quote;
import com.syleria.app.Models.QuoteProduct;
import com.syleria.app.R;
import com.syleria.app.Utils;
import com.syleria.app.Widgets.TouchImageView;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.Locale;

public class QuoteProductsSwipeAdapter extends RecyclerSwipeAdapter<RecyclerView.ViewHolder> {
    String                                                      TAG                 = QuoteProductsSwipeAdapter.class.getSimpleName();
    /**
     * Live results over the quote's product list. They update after each write on this realm, and
     * the listener set in the constructor then redraws the rows.
     */
    RealmResults<QuoteProduct>                                  products;
    /**
     * Opened in the constructor and closed in release(). Every query and transaction here runs on
     * it, so it must stay open while rows are bound.
     */
    Realm                                                       realm;
    Context                                                     mContext;
    private DisplayImageOptions                                 options;
    private com.nostra13.universalimageloader.core.ImageLoader imageLoader;
    /**
     * Fixed at construction. It decides both the holder class and the view type of every row.
     */
    private boolean                                             isLandscape;
    /**
     * View type values returned by getItemViewType; all rows share one of them.
     */
    public static final int                                     PORTRAIT_LAYOUT     = 0;
    public static final int                                     LANDSCAPE_LAYOUT    = 1;
    String                                                      quoteId;
    /**
     * A single builder for the favorites dialog, created on first use and reused after that.
     */
    private AlertDialog.Builder                                 dialog;
    /**
     * Live quote read in the constructor. Its status is checked on every bind to decide whether
     * the row can be edited.
     */
    private Quote                                               quote;
    /**
     * Set once from status 1 at construction and not updated afterwards.
     */
    private boolean quoteHasBeenSentToServer;
    private double                              total;



    /**
     * Save index when a Realm change happens if we know the specific position
     * the change happened. Default value must be -1.
     * */
    int currentIndex;

    /**
     * The quote with this id must exist in the default Realm, because its status and products are
     * read right away.
     */
    public QuoteProductsSwipeAdapter(Context context, String quoteId, boolean isLandscape){
        this.isLandscape         = isLandscape;
        this.quoteId             = quoteId;
        this.mContext            = context;
        this.realm               = Realm.getDefaultInstance();
        this.options             = Utils.getDisplayImageOptions();
        this.imageLoader         = ImageLoader.getInstance();
        this.quote               = realm.where(Quote.class).equalTo("id", quoteId).findFirst();
        quoteHasBeenSentToServer = quote.getStatus() == 1;
        // Querying the quote's list with where().findAll() gives live RealmResults that can carry
        // a change listener.
        this.products            = quote.getProducts().where().findAll();

        this.products.addChangeListener(new RealmChangeListener<RealmResults<QuoteProduct>>() {
            @Override
            public void onChange(RealmResults<QuoteProduct> element) {
                // Example: after a quantity edit on row 2, currentIndex is 2, so only row 2 is
                // rebound and the index goes back to -1. A change with no stored row rebinds every
                // row.
                if(currentIndex >= 0){
                    notifyItemChanged(currentIndex);
                    currentIndex = -1;
                }else{
                    notifyDataSetChanged();
                }
            }
        });
        // Starting at -1 means a change that no click has tied to a row redraws the whole list.
        this.currentIndex                   = -1;
    }


    /**
     * Stops following the quote's products and closes this adapter's realm. The host calls it when
     * the list goes away, so neither the listener nor the instance outlives the screen.
     */
    public void release(){
        products.removeChangeListeners();
        realm.close();
    }

    /**
     * Reads the quote again by id and swaps in fresh results. No notify call is made here.
     */
    public void updateProductList(){
        Quote quote     = realm.where(Quote.class).equalTo("id", quoteId).findFirst();
        this.products   = quote.getProducts().where().findAll();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both holder types are built on the same layout resource; each looks up its own view ids
        // in it.
        View view = LayoutInflater.from(mContext).inflate(R.layout.product_quote_row, parent, false);
        return  isLandscape?
                new ViewHolder_Landscape(view):    new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holderGeneric, int position) {
        // The Product is found by the row's productId and must exist, since its name and model are
        // read without a null check.
        final  QuoteProduct quoteProduct        = products.get(position);
        final  Product product                  = realm.where(Product.class).equalTo("id", quoteProduct.getProductId()).findFirst();
        // The picture is the first one found for the product, with no sortOrder ordering applied.
        // A product without pictures gets no uri, so the loader shows its empty-uri image.
        ProductPicture picture                  = realm.where(ProductPicture.class).equalTo("productId", quoteProduct.getProductId()).findFirst();
        String imageUri                         = picture == null ? null : Utils.getImageURI(mContext, picture.getImage());

        /****************************************************
                                LAND_LAYOUT
        * ****************************************************/

        if(holderGeneric.getItemViewType() == LANDSCAPE_LAYOUT){
            // The view type and the holder class both come from isLandscape, so this cast always
            // matches.
            final ViewHolder_Landscape holder           = (ViewHolder_Landscape) holderGeneric;

            holder.codeModel.setText(product.getModel());
            holder.productName.setText(product.getName());
            holder.quantity.setText(Integer.toString(products.get(position).getQuantity()));
            holder.color.setText(products.get(position).getColor());
            // Unit price with two decimals; for example, 12.5 shows as $12.50.
            holder.price.setText("$" + String.format("%.2f", products.get(position).getPrice()));
            // Percentage discount with two decimals in the default locale; for example, 15 shows
            // as 15.00%.
            holder.percentage_discount.setText
                    (String.format(Locale.getDefault(), "%.2f", quoteProduct.getPercentageDiscount()) + "%");
            holder.price_discount.setText
                    ("$" + String.format(Locale.getDefault(), "%.2f", quoteProduct.getPriceDiscount()));
            imageLoader.displayImage(imageUri, holder.thumbnail, options);

            // Status 0 is the editable state. Only then are swipe-to-delete, the quantity dialog
            // and discounts wired up.
            if(quote.getStatus() == 0) {
                holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
                holder.swipeLayout.setClickToClose(true);
                holder.swipeLayout.setSwipeEnabled(true);
                holder.deleteContainer.setOnClickListener(null);

                // Holders are recycled, so the delete listener is replaced on every bind. It acts
                // on the holder's adapter position at click time.
                holder.deleteContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteAction(holder);
                    }
                });

                holder.quantityContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In landscape the quantity is a plain TextView, so it is changed through
                        // this dialog instead of inline editing. A row recorded by an earlier click
                        // is dropped, so the change redraws the whole list.
                        currentIndex = -1;
                        new DialogProductQuantity(mContext, quoteId, quoteProduct.getProductId()).show();
                    }
                });

                holder.discounts.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is the one from bind time. Storing it makes the change written
                        // by the discounts dialog rebind only this row.
                        currentIndex = position;
                        showDiscountsDialog(quoteId, quoteProduct.getProductId(), false);
                    }
                });

            } else { //LOCKED ITEM
                // For any other status swiping is off, so the delete button behind the row cannot
                // be reached.
                holder.swipeLayout.setSwipeEnabled(false);
            }
            // Registers the row with the swipe library's item manager, which tracks open and
            // closed swipe state by position across recycling.
            mItemManger.bindView(holder.itemView, position);

            /****************************************************
                                    PORT_LAYOUT
             * ****************************************************/
        } else{ /* PORTRAIT LAYOUT*/
            final ViewHolder viewHolder                 =  (ViewHolder) holderGeneric;
            // Swiping is switched on here and switched off again further down when the quote is
            // locked.
            viewHolder.swipeLayout.setClickToClose(true);
            viewHolder.swipeLayout.setSwipeEnabled(true);
            viewHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            viewHolder.deleteContainer.setOnClickListener(null);

            viewHolder.deleteContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteAction(viewHolder);
                }
            });

            viewHolder.productName.setText(product.getName());
            viewHolder.codeColor.setText(product.getModel() + "   Color: " + products.get(position).getColor());
            viewHolder.total.setText("$" + String.format("%.2f", products.get(position).getPrice()));
            // Discounted line total is the per-unit total times the quantity; for example, 9.99 ×
            // 3 shows $29.97.
            viewHolder.totalWithDiscounts.setText
                    ("$" + String.format(Locale.getDefault(), "%.2f", quoteProduct.getTotal() * quoteProduct.getQuantity()));
            viewHolder.quantity.setText(Integer.toString(products.get(position).getQuantity()));
            imageLoader.displayImage(imageUri, viewHolder.productImage, options);

            // Favorites can be added whatever the quote's status.
            viewHolder.favorites.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addFavorites(product);
                }
            });

            if(quote.getStatus() == 0) {
                // Only the IME DONE action triggers a write; typing alone changes nothing in
                // Realm.
                viewHolder.quantity.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if(actionId == EditorInfo.IME_ACTION_DONE){
                            // Empty or non-numeric input counts as an invalid quantity
                            int parsedQty;
                            try {
                                parsedQty = Integer.parseInt(viewHolder.quantity.getText().toString());
                            } catch (NumberFormatException e) {
                                parsedQty = 0;
                            }
                            // The parsed value is copied into a final local so the transaction
                            // below can read it.
                            final int qty = parsedQty;
                            // Example: "3" writes quantity 3. "0", "-2", "" or "abc" give a value
                            // of 0 or less, show the toast and write nothing.
                            if(qty > 0){
                                realm.executeTransaction(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        // The position is read again inside the transaction.
                                        // NO_POSITION means the row is no longer in the adapter,
                                        // and then nothing is written.
                                        if(viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION){
                                            // Storing the row makes the change listener rebind
                                            // only this row once the transaction commits.
                                            currentIndex   = viewHolder.getAdapterPosition();
                                            products.get(viewHolder.getAdapterPosition()).setQuantity(qty);
                                        }
                                    }
                                });
                            }else{
                                showMsg("Quantity must be greater than 0");
                            }
                        }
                        // Returning false leaves the action unconsumed, so the editor's default
                        // handling of DONE still runs.
                        return false;
                    }
                });


                viewHolder.discounts.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currentIndex = position;
                        showDiscountsDialog(quoteId, quoteProduct.getProductId(), false);
                    }
                });
            } else{ //LOCK ACTIONS LOGIC
                // Locked quotes show the quantity but do not accept edits.
                viewHolder.quantity.setEnabled(false);
                viewHolder.swipeLayout.setSwipeEnabled(false);
            }
            mItemManger.bindView(viewHolder.itemView, position);
        }
    }

    /**
     * The check for a very low total calls this with a null productId and lowQuoteTotal true,
     * which opens the dialog for the whole quote.
     */
    private void showDiscountsDialog(String quoteId, String productId, boolean lowQuoteTotal ){
        DialogDiscounts dialog = new DialogDiscounts(mContext, quoteId, productId, lowQuoteTotal);
        dialog.show();
        if(isLandscape){
            final int sizePx = 400;
            // In landscape the window width is set to 400 times TouchImageView.dp, with the height
            // wrapping its content. This happens after show().
            dialog.getWindow().setLayout((int) (sizePx * TouchImageView.dp), RecyclerView.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Takes the shared parent holder type, so both layouts use the same delete flow.
     */
    private void deleteAction(final ViewHolder_Parent holder){
        // Rows already removed from the adapter (NO_POSITION) get no confirmation dialog.
        if(holder.getAdapterPosition() != RecyclerView.NO_POSITION){
            new AlertDialog.Builder(mContext)
                    .setCancelable(false)
                    .setTitle("Alert")
                    .setMessage("You're about to delete this item from the quote.\nThis action can't be undone. Would you like to continue?")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The position is read again when the user confirms, not when the
                            // dialog opened. executeTransaction finishes before returning, so the
                            // total check below sees the quote without the deleted product.
                            deleteFromDataset(holder.getAdapterPosition());
                            holder.swipeLayout.close(true);
                            checkIfQuoteIsBelowZero();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            holder.swipeLayout.close(true);
                        }
                    })
                    .show();
        }
    }


    /**
     * Runs after each confirmed deletion. If the quote still has products but its total is under
     * 0.01 (for example 0.004, or a negative total caused by discounts), an alert leads to the
     * discounts dialog for the whole quote.
     */
    private void checkIfQuoteIsBelowZero(){
        // isValid stops the check when the quote object itself has been deleted, and an empty
        // quote gets no alert.
        if(quote != null && quote.isValid() && quote.getProducts().size() > 0){
            if(quote.getTotal() < 0.01){
                new AlertDialog.Builder(mContext)
                        .setCancelable(false)
                        .setTitle("Alert")
                        .setMessage("Your discounts are no longer valid. Please verify them.")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showDiscountsDialog(quote.getId(), null, true);
                            }
                        }).show();
            }
        }
    }

    private void showMsg(String msg){
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    private void error(String msg){
    }

    /**
     * Looks for a Favorite whose product_id equals the product's id. If there is none, it creates
     * one with that id and product; if there is one, it only shows an alert. Either dialog is
     * opened from inside the transaction.
     */
    private void addFavorites(final Product currentProduct){
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                Favorite favorite   = realm.where(Favorite.class).equalTo("product_id", currentProduct.getId()).findFirst();

                if(favorite == null){
                    Favorite newFavorite = realm.createObject(Favorite.class);
                    newFavorite.setId(currentProduct.getId());
                    newFavorite.setFavoriteProduct(currentProduct);
                    showFavoritesDialog("Product added", "This item has been added to your favorite's list.");
                }else{
                    showFavoritesDialog("Alert!","This item it's already on your favorite's list.");
                }
            }
        });
    }
    
    
    /**
     * Creates the shared builder on first use. For the favorites dialog it clears any item list
     * and sets a yes button with no listener, so the button only dismisses.
     */
    private void prepareDialog(boolean isFavoritesDialog){
        if(dialog      == null){ dialog = new AlertDialog.Builder(mContext); }
        if(isFavoritesDialog){
            dialog.setItems(null, null);
            dialog.setPositiveButton(android.R.string.yes, null);
        }
    }

    /**
     * Title and message overwrite the shared builder's earlier ones, so each show uses the latest
     * text.
     */
    private void showFavoritesDialog(String title, String msg){
        prepareDialog(true);
        dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.show();
    }

    /**
     * position must be a valid index into products; deleteAction passes the holder's adapter
     * position read at confirm time.
     */
    private void deleteFromDataset(final int position){
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // A removal redraws the whole list, whatever row an earlier click recorded.
                currentIndex = -1;
                // Deletes the QuoteProduct object itself. The live results shrink, and the change
                // listener redraws the whole list.
                products.get(position).deleteFromRealm();
            }
        });
    }

    /*****************************************************************************
     *                                    HOLDERS
     *  ***************************************************************************/
    public static class ViewHolder_Parent extends RecyclerView.ViewHolder {
        /**
         * Views shared by both layouts: the swipe layout and the delete button behind it. This
         * lets deleteAction and the swipe settings work on either holder.
         */
        SwipeLayout             swipeLayout;
        RelativeLayout          deleteContainer;

        public ViewHolder_Parent(View itemView) {
            super(itemView);
            swipeLayout             = (SwipeLayout)       itemView.findViewById(R.id.swipe_layout);
            deleteContainer         = (RelativeLayout)    itemView.findViewById(R.id.bottom_wrapper);
        }
    }

    /**
     * Portrait row, where quantity is an EditText that is edited inline.
     */
    public static class ViewHolder extends ViewHolder_Parent {
        ImageView               productImage;
        TextView                productName;
        TextView                codeColor;
        TextView                total;
        TextView                totalWithDiscounts;
        EditText                quantity;
        RelativeLayout          favorites;
        RelativeLayout          discounts;
        RelativeLayout          container;

        public ViewHolder(View itemView) {
            super(itemView);
            productImage        = (ImageView)         itemView.findViewById(R.id.product_quote_row_image);
            productName         = (TextView)          itemView.findViewById(R.id.product_quote_row_name_product);
            codeColor           = (TextView)          itemView.findViewById(R.id.product_quote_row_code_color);
            quantity            = (EditText)          itemView.findViewById(R.id.product_quote_row_quantity_field);
            total               = (TextView)          itemView.findViewById(R.id.product_quote_row_total_no_discount);
            totalWithDiscounts  = (TextView)          itemView.findViewById(R.id.product_quote_row_total_discount_apply);
            favorites           = (RelativeLayout)    itemView.findViewById(R.id.product_quote_row_button_favorite);
            discounts           = (RelativeLayout)    itemView.findViewById(R.id.product_quote_row_button_discount);
            container           = (RelativeLayout)    itemView.findViewById(R.id.product_quoutes_row_container);
        }
    }

    /**
     * Landscape row, where quantity is a plain TextView and edits go through a dialog.
     */
    public static class ViewHolder_Landscape extends ViewHolder_Parent{
        ImageView               thumbnail;
        TextView                codeModel;
        TextView                productName;
        TextView                color;
        TextView                quantity;
        TextView                price;
        TextView                price_discount;
        TextView                percentage_discount;
        RelativeLayout          discounts;
        RelativeLayout          quantityContainer;

        public ViewHolder_Landscape(View itemView) {
            super(itemView);
            thumbnail            = (ImageView)  itemView.findViewById(R.id.imageView_icon);
            codeModel            = (TextView)   itemView.findViewById(R.id.item_no);
            productName          = (TextView)   itemView.findViewById(R.id.txt_product_name);
            color                = (TextView)   itemView.findViewById(R.id.txt_color);
            quantity             = (TextView)   itemView.findViewById(R.id.txt_qty);
            price                = (TextView)   itemView.findViewById(R.id.txt_price);
            price_discount       = (TextView)   itemView.findViewById(R.id.txt_price_discount);
            percentage_discount  = (TextView)   itemView.findViewById(R.id.txt_discount_percentage);
            discounts            = (RelativeLayout) itemView.findViewById(R.id.button_container_discounts);
            quantityContainer    = (RelativeLayout) itemView.findViewById(R.id.container_quote_product_qty);
        }

    }

    @Override
    public int getItemViewType(int position) {
        // Every row gets the same type, chosen by orientation, which keeps it consistent with the
        // holder built in onCreateViewHolder.
        return isLandscape  ?
                LANDSCAPE_LAYOUT    :   PORTRAIT_LAYOUT;
    }

    @Override
    public int getItemCount() {
        // Reports 0 while products is null, so the list shows no rows.
        return products != null ?
                products.size() :   0;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // The same id ViewHolder_Parent looks up; the swipe library uses it to find the swipe
        // layout in each row.
        return R.id.swipe_layout;
    }
}
