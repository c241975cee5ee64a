/*
 * Shows one product, looked up by the "product_id" argument: its picture gallery, name, price in
 * two currencies, item number and color, an HTML description with a specification table, and stock
 * fetched from the web. onCreate must run before onCreateView because it loads currentProduct and
 * its pictures, which the view setup and every button handler read. The gallery adapter calls
 * changeImage, which updates the shared picture field used for both the main image and the
 * full-screen listener. Adding to the cart goes through a menu dialog, then a quantity dialog,
 * then addQuotes, which keeps the active quote id in default shared preferences under
 * "QUOTE_ID_KEY"; favorites are stored as Realm records.
 */
package com.syleria.app.Fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.syleria.app.Adapters.DetailProductFragmentAdapter;
import com.syleria.app.Dialogs.DialogProductQuantity;
import com.syleria.app.Interfaces.DetailProductInterface;
import com.syleria.app.Interfaces.FullScreenProductListener;
import com.syleria.app.Models.Favorite;
import com.syleria.app.Models.Product;
import com.syleria.app.Models.ProductPicture;
import com.syleria.app.Models.Quote;
import com.syleria.app.Models.QuoteProduct;
import com.syleria.app.R;
import com.syleria.app.Utils;
import com.syleria.app.WebRequest;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailProductFragment extends ParentFragment implements DetailProductInterface, View.OnClickListener, Response.ErrorListener {
    /**
     * Item positions in ADD_TO_CART_MENU_OPTIONS; the menu's click handler compares the tapped
     * "which" index against them.
     */
    private static final int NEW_QUOTE = 1;
    private static final int CURRENT_QUOTE = 0;
    /**
     * Slot 0 is filled by prepareDialog with the current quote's id prefix before the menu shows;
     * because the array is static, that text stays set for later instances.
     */
    private static String[] ADD_TO_CART_MENU_OPTIONS = {"", "Add this product in a new quote", "Cancel"};
    /**
     * Shown when no quote id is stored: position 0 starts a new quote and position 1 cancels.
     */
    private static String[] NO_CURRENT_QUOTE_MENU_OPTIONS = {"Add this product in a new quote", "Cancel"};
    public static final String TAG = DetailProductFragment.class.getSimpleName();
    private static final int NEW_QUOTE_NO_CURRENT = 0;
    /**
     * Matched in onRequestPermissionsResult; a granted result there retries the stock request.
     */
    private static final int REQUEST_CODE = 15;
    TextView title;
    TextView price;
    TextView stock;
    TextView description;
    WebView webView;
    ImageView productImage;
    LinearLayout scrollContainer;
    RelativeLayout shareButton;
    RelativeLayout addToCart;
    RelativeLayout buttonFavorite;
    Product currentProduct;
    /**
     * Pictures of currentProduct in ascending sortOrder, shared with the gallery adapter.
     */
    RealmResults productPictures;
    private DisplayImageOptions options;
    private ImageLoader imageLoader;
    /**
     * Picture now shown in productImage; it stays null when the product has no pictures, so image
     * taps do nothing.
     */
    private ProductPicture picture;
    /**
     * Color text parsed from the attributes in onCreateView, or empty when it is absent; copied
     * into each new quote line.
     */
    private String color;
    /**
     * Written inside the first transaction of addQuotes so that the second transaction can look
     * the quote up by this id.
     */
    private String quoteID;
    /**
     * Set by addToCart; it chooses which menu is shown and how the tapped index is read.
     */
    private boolean theresCurrentQuote;
    /**
     * One builder shared by the favorites and add-to-cart dialogs, so prepareDialog resets its
     * items, button and message on every use.
     */
    private AlertDialog.Builder dialog;
    /**
     * Set inside the second transaction of addQuotes when the stored id names no quote, and read
     * after it to retry with a new quote.
     */
    private boolean needToCreateNewQuote;
    private FullScreenProductListener fullScreenProductListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageLoader = ImageLoader.getInstance();
        options = Utils.getDisplayImageOptions();
        // The argument must name a stored product, because the picture query below reads
        // currentProduct's id.
        String product_id = getArguments().getString("product_id");
        currentProduct = realm.where(Product.class).equalTo("id", product_id).findFirst();
        productPictures = realm.where(ProductPicture.class)
                .equalTo("productId", currentProduct.getId())
                .findAllSorted("sortOrder", Sort.ASCENDING);
        setTAG(DetailProductFragment.class.getSimpleName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_product_detail, container, false);
        buttonFavorite = view.findViewById(R.id.fragment_product_detail_relative_button_favorite);
        buttonFavorite.setOnClickListener(this);
        addToCart = view.findViewById(R.id.fragment_product_detail_relative_button_add_cart);
        addToCart.setOnClickListener(this);
        shareButton = view.findViewById(R.id.fragment_product_detail_relative_button_share);
        shareButton.setOnClickListener(this);
        title = view.findViewById(R.id.fragment_product_detail_text_title);
        price = view.findViewById(R.id.fragment_product_detail_text_price);
        stock = view.findViewById(R.id.fragment_product_detail_text_stock);
        description = view.findViewById(R.id.fragment_product_detail_text_description);
        webView = view.findViewById(R.id.fragment_product_detail_webview);
        productImage = view.findViewById(R.id.fragment_product_detail_image_product);
        productImage.setOnClickListener(this);
        scrollContainer = view.findViewById(R.id.fragment_product_detail_scroll_gallery_container);
        RecyclerView recyclerView = view.findViewById(R.id.fragment_product_detail_recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter gets this fragment as its DetailProductInterface, so a tapped thumbnail
        // calls changeImage.
        DetailProductFragmentAdapter adapter = new DetailProductFragmentAdapter(getContext(), productPictures, this);
        recyclerView.setAdapter(adapter);
        // A product without pictures shows no image, and tapping the image area does nothing.
        if (productPictures.size() > 0) {
            picture = (ProductPicture) productPictures.get(0);
            loadImage(picture);
        }
        title.setText(currentProduct.getName());
        // For example, a price of 12.5 and a CAD price of 16.9 give "$12.5 USD | $16.9 CAD".
        price.setText("$" + currentProduct.getPrice() + " USD | $" + currentProduct.getPriceCAD() + " CAD");
        String attributes = "";
        try {
            // The attributes are stored as bytes and decoded as UTF-8; if decoding fails the
            // string stays empty, parsing below throws, and the color, description line and web
            // view are left unset.
            attributes = new String(currentProduct.getAttributes(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            JSONObject jsonObj = new JSONObject(attributes);
            // Group "7" holds the specifications; entry "874" is the color. Without either the
            // color is empty, and the description and specifications still show.
            JSONObject colorEntry = jsonObj.has("7") ? jsonObj.getJSONObject("7").optJSONObject("874") : null;
            color = colorEntry != null ? colorEntry.getString("text") : "";
            description.setText("ITEM NO: " + currentProduct.getModel() + " | " + "COLOR " + color);
            // The same variable now holds the full HTML page built from the parsed attributes.
            attributes = generateAttributes(jsonObj);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadDataWithBaseURL(
                    "", attributes, "text/html", "UTF-8", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This placeholder stays until the stock callback or the error listener replaces it.
        stock.setText("Getting stock from the servers...");
        getStock();
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this fragment's request code is handled; an empty grantResults counts as a denial.
        if (requestCode == REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getStock();
            } else {
                showMsg("Grant permission it's needed to be able to watch stock.");
            }
        }
    }

    private void showMsg(String s) {
        Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the page: the product description, then a two-column table with one row per entry of
     * group "7", its title in the first cell and its text in the second. Titles and texts are
     * HTML-escaped; the description is inserted as it is. An entry without "title" or "text"
     * throws, which ends in onCreateView's catch. Example: {"title":"Size","text":"A & B"} gives
     * the row <tr><td>Size</td><td>A &amp; B</td></tr>.
     */
    private String generateAttributes(JSONObject object) throws JSONException {
        // Without group "7" the iterator is empty, so the heading and an empty table still appear.
        Iterator<String> iterator = object.has("7") ? object.getJSONObject("7").keys() : Collections.<String>emptyIterator();
        String attributes = "<br>" + "<center><b>" + "SPECIFICATIONS" + "</b></center>";
        String table = "";
        while (iterator.hasNext()) {
            String key = iterator.next();
            table += "<tr><td>" + TextUtils.htmlEncode(object.getJSONObject("7").getJSONObject(key).getString("title")) + "</td><td>" + TextUtils.htmlEncode(object.getJSONObject("7").getJSONObject(key).getString("text")) + "</td></tr>";
        }
        attributes += "<table " + "style=\"" + "width:100%" + "\"" + ">" + table + "</table>";
        // Declares a font face named 'verdana' loaded from the Raleway asset file, so the body
        // text renders in that file's font.
        String head = "<head><style>@font-face {font-family: 'verdana';" + "src: url('file:///android_asset/fonts/Raleway-Regular.ttf');}" + "body {font-family: 'verdana';}</style></head>";
        return "<html>" + head + "<body><div>" + "<center><b>" + "DESCRIPTION" + "</b></center>" + "<br>" + currentProduct.getDescription() + "</div>" + attributes + "</body></html>";
    }

    private void loadImage(ProductPicture picture) {
        // The image URL is the base_url_images string followed by the picture's path; the loader
        // fetches it with the shared display options.
        imageLoader.displayImage(getString(R.string.base_url_images) + picture.getImage(), productImage, options);
    }

    @Override
    public void changeImage(ProductPicture picture) {
        // Stored so that a later tap on productImage opens the picture now on screen.
        this.picture = picture;
        loadImage(picture);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_product_detail_image_product:
                // Image taps are passed on only when a listener has been set and a picture exists.
                if (fullScreenProductListener != null) {
                    if (picture != null) {
                        fullScreenProductListener.OnProductClicked(picture.getImage());
                    }
                }
                break;
            case R.id.fragment_product_detail_relative_button_share:
                share();
                break;
            case R.id.fragment_product_detail_relative_button_add_cart:
                addToCart();
                break;
            case R.id.fragment_product_detail_relative_button_favorite:
                addFavorites();
                break;
            default:
                break;
        }
    }

    private void share() {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        // The text carries the name, the model and a product page address built from the product
        // id; the chooser lets the user pick the app that receives it.
        String shareBody = currentProduct.getName() + " | Model:" + currentProduct.getModel() +
                "\nhttp://larkfield.example/index.php?route=product/product&product_id=" + currentProduct.getId();
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Larkfield Share");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, "Share via:"));
    }

    /**
     * Adds qty of currentProduct to a quote. false forces a new quote by clearing the stored id;
     * true reuses the stored id. If a stored id names no existing quote, the method calls itself
     * once with false, and that call creates a fresh quote.
     */
    private void addQuotes(final boolean addToCurrentQuote, final int qty) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (!addToCurrentQuote) {
            SharedPreferences.Editor editor = preferences.edit();
            // A null value removes the key, so later add-to-cart taps see no current quote until a
            // new one is stored.
            editor.putString("QUOTE_ID_KEY", null);
            editor.apply();
            quoteID = null;
        } else {
            quoteID = preferences.getString("QUOTE_ID_KEY", null);
        }
        if (quoteID == null) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    Quote newQuote = realm.createObject(Quote.class);
                    newQuote.initQuote();
                    SharedPreferences.Editor editor = preferences.edit();
                    // The id is read after initQuote and stored, so later add-to-cart taps offer
                    // this quote as the current one.
                    quoteID = newQuote.getId();
                    editor.putString("QUOTE_ID_KEY", quoteID);
                    editor.apply();
                }
            });
        }
        // Reset first, because the field may still hold true from an earlier call.
        needToCreateNewQuote = false;
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                Quote currentQuote = realm.where(Quote.class).equalTo("id", quoteID).findFirst();
                if (currentQuote != null) {
                    int size;
                    boolean addToCart = true;
                    if (currentQuote.getProducts().size() > 0) {
                        size = currentQuote.getProducts().size();
                        for (int i = 0; i < size; i++) {
                            QuoteProduct product = currentQuote.getProducts().get(i);
                            // Lines are matched by product id, and only the first match is
                            // updated; for example, 2 already in the quote plus 3 gives 5, and no
                            // new line is made.
                            if (product.getProductId().equals(currentProduct.getId())) {
                                int newQuantity = product.getQuantity();
                                newQuantity += qty;
                                currentQuote.getProducts().get(i).setQuantity(newQuantity);
                                addToCart = false;
                                break;
                            }
                        }
                    }
                    if (addToCart) {
                        // assignProduct creates a managed object, so it is called here inside the
                        // transaction.
                        currentQuote.getProducts().add(assignProduct(qty));
                    }
                    String s = addToCurrentQuote ? "This product has been added to your current quote." : "This product has been added to a new quote.";
                    new AlertDialog.Builder(context)
                            .setCancelable(false)
                            .setTitle("Product added")
                            .setMessage(s)
                            .setPositiveButton(android.R.string.yes, null)
                            .show();
                } else {
                    needToCreateNewQuote = true;
                }
            }
        });
        // Retries with a new quote after the transaction ends, instead of nesting transactions.
        if (needToCreateNewQuote) {
            addQuotes(false, qty);
        }
    }

    /**
     * Must run inside a Realm transaction, since createObject needs one. Each line gets a random
     * UUID id, the product's current price and the parsed color.
     */
    private QuoteProduct assignProduct(int qty) {
        QuoteProduct newProduct = realm.createObject(QuoteProduct.class);
        UUID uuid = UUID.randomUUID();
        newProduct.setId(uuid.toString());
        newProduct.setProductId(currentProduct.getId());
        newProduct.setPrice(currentProduct.getPrice());
        newProduct.setColor(color);
        newProduct.setQuantity(qty);
        return newProduct;
    }

    public void setFullScreenProductListener(FullScreenProductListener fullScreenProductListener) {
        this.fullScreenProductListener = fullScreenProductListener;
    }

    private void addFavorites() {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Looks for an existing Favorite by "product_id"; if none is found, one is created
                // with the product's id and a link to it. Either way, a dialog reports the result.
                Favorite favorite = realm.where(Favorite.class).equalTo("product_id", currentProduct.getId()).findFirst();
                if (favorite == null) {
                    Favorite newFavorite = realm.createObject(Favorite.class);
                    newFavorite.setId(currentProduct.getId());
                    newFavorite.setFavoriteProduct(currentProduct);
                    showFavoritesDialog("Product added", "This item has been added to your favorite's list.");
                } else {
                    showFavoritesDialog("Alert!", "This item it's already on your favorite's list.");
                }
            }
        });
    }

    private void addToCart() {
        // Only the presence of the key is checked; a stored id whose quote no longer exists is
        // handled in addQuotes by creating a new quote.
        theresCurrentQuote = PreferenceManager.getDefaultSharedPreferences(context).contains("QUOTE_ID_KEY");
        showAddToCartDialog();
    }

    /**
     * Reconfigures the shared builder. Favorites mode clears the item list and sets an OK button,
     * and the caller sets the title and message. Cart mode clears the button and message and
     * installs the menu that matches theresCurrentQuote.
     */
    private void prepareDialog(boolean isFavoritesDialog) {
        if (dialog == null) {
            dialog = new AlertDialog.Builder(context);
        }
        if (isFavoritesDialog) {
            dialog.setItems(null, null);
            dialog.setPositiveButton(android.R.string.yes, null);
        } else {
            if (theresCurrentQuote) {
                String s = PreferenceManager.getDefaultSharedPreferences(context).getString("QUOTE_ID_KEY", null);
                if (s != null) {
                    // Only the part before the first '-' is shown; for example, a stored id
                    // "ab12-cd34" gives "ID: ab12".
                    String[] arrayQuote = s.split("-");
                    ADD_TO_CART_MENU_OPTIONS[0] = "Add this product in the current quote. ID: " + arrayQuote[0];
                }
            }
            dialog.setTitle("What to do with this article?");
            dialog.setPositiveButton(null, null);
            dialog.setMessage(null);
            dialog.setItems(theresCurrentQuote ? ADD_TO_CART_MENU_OPTIONS : NO_CURRENT_QUOTE_MENU_OPTIONS,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, final int which) {
                            // With a current quote, 0 adds to it, 1 starts a new quote and 2
                            // cancels by reaching default. Without one, 0 starts a new quote and 1
                            // is Cancel, which the guard below skips.
                            switch (which) {
                                case NEW_QUOTE:
                                case CURRENT_QUOTE:
                                    // Without a current quote the second entry is "Cancel"
                                    if (theresCurrentQuote || !(which == NEW_QUOTE)) {
                                        final DialogProductQuantity dialogQty = new DialogProductQuantity(context);
                                        dialogQty.setOnDoneButtonClikListener(new DialogProductQuantity.OnDoneButtonClikListener() {
                                            @Override
                                            public void onButtonClicked(int quantity) {
                                                // Index 0 without a current quote means "new quote",
                                                // so only this combination reuses the stored quote.
                                                if (theresCurrentQuote && which == CURRENT_QUOTE) {
                                                    addQuotes(true, quantity);
                                                } else {
                                                    addQuotes(false, quantity);
                                                }
                                            }
                                        });
                                        dialogQty.show();
                                    }
                                default:
                                    break;
                            }
                        }
                    });
        }
    }

    private void showFavoritesDialog(String title, String msg) {
        // Prepared first, because the shared builder may still hold the cart menu's items.
        prepareDialog(true);
        this.dialog.setTitle(title);
        this.dialog.setMessage(msg);
        this.dialog.show();
    }

    private void showAddToCartDialog() {
        prepareDialog(false);
        dialog.show();
    }

    private void getStock() {
        // Requests stock for this single product id. The response is expected to be an object
        // keyed by the id, whose fields give quantity, in-transit amount and ETA for the ca, fl
        // and cdn sets, shown as three lines in that order. An "errors" array instead shows the
        // first error's message, and bad JSON or a missing field blanks the text.
        JSONArray products = new JSONArray();
        products.put(currentProduct.getId());
        WebRequest.getInstance(getContext()).getStock(products, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    if (jsonResponse == null) {
                        stock.setText("");
                    } else if (jsonResponse.has("errors")) {
                        if (jsonResponse.has("errors")) {
                            stock.setText(jsonResponse.getJSONArray("errors").getJSONObject(0).getString("message"));
                        } else {
                            stock.setText("");
                        }
                    } else {
                        JSONObject productStock = jsonResponse.getJSONObject("" + currentProduct.getId());
                        StringBuilder text = new StringBuilder();
                        text.append("Quantity: ").append(productStock.getString("ca_qty")).append(" | In transit ").append(productStock.getString("ca_transit")).append(" | ETA: ").append(productStock.getString("ca_eta"));
                        text.append("\n");
                        text.append("Quantity: ").append(productStock.getString("fl_qty")).append(" | In transit ").append(productStock.getString("fl_transit")).append(" | ETA: ").append(productStock.getString("fl_eta"));
                        text.append("\n");
                        text.append("Quantity: ").append(productStock.getString("cdn_qty")).append(" | In transit ").append(productStock.getString("cdn_transit")).append(" | ETA: ").append(productStock.getString("cdn_eta"));
                        stock.setText(text.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    stock.setText("");
                }
            }
        }, this);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Every Volley error, whatever its cause, shows this internet-access message in place of
        // the stock text.
        stock.setText("To view stock availability you need internet access");
    }
}
