/*
 * Static helpers shared across the app: image-loader display options, string parsing of ids and
 * file URLs, local-versus-remote image lookup, service and storage checks, progress and alert
 * dialogs, and conversion of a stored quote into an order JSON. Several values are cached in
 * static fields on first use, so the first caller's arguments fix them for the life of the
 * process. createOrder reads Quote and User rows from the default Realm, opening and closing its
 * own instance. The showAlertDialog overloads all funnel into the eight-argument version.
 */
package com.syleria.app;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.syleria.app.Models.Quote;
import com.syleria.app.Models.QuoteProduct;
import com.syleria.app.Models.User;

import io.realm.Realm;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    public static final String JPG_FILE = "JPG";
    public static final String PNG_FILE = "PNG";

    /**
     * At most one progress dialog is held here, because startDialog cancels the previous one
     * before storing the new one.
     */
    private static ProgressDialog progressDialog;
    /**
     * Shared by both getDisplayImageOptions overloads; whichever runs first builds it, and later
     * calls return it unchanged.
     */
    private static DisplayImageOptions options;
    private static String externalStoragePath;
    private static String internalStoragePath;

    /**
     * Once options exist, the drawables passed here are ignored, so placeholders cannot be changed
     * after the first build. If either drawable is null, the logo-based defaults from the other
     * overload are used instead.
     */
    public static DisplayImageOptions getDisplayImageOptions(Drawable loadingImage, Drawable emptyImage) {
        if (options == null) {
            if (emptyImage == null || loadingImage == null) {
                options = getDisplayImageOptions();
            }else{
                // Empty URIs show the platform alert icon, while loading and failure use the
                // caller's drawables; caching, EXIF handling, RGB_565 bitmaps and exact scaling
                // match the default options.
                options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(loadingImage)
                        .showImageForEmptyUri(android.R.drawable.ic_dialog_alert)
                        .showImageOnFail(emptyImage)
                        .cacheOnDisk(true)
                        .considerExifParams(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .resetViewBeforeLoading(true)
                        .imageScaleType(ImageScaleType.EXACTLY).build();
            }
        }
        return options;
    }

    public static DisplayImageOptions getDisplayImageOptions(){
        if (options == null) {
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.zuo_logo_color)
                    .showImageForEmptyUri(android.R.drawable.ic_dialog_alert)
                    .showImageOnFail(R.drawable.zuo_logo_color)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .resetViewBeforeLoading(true)
                    .imageScaleType(ImageScaleType.EXACTLY).build();
        }
        return options;
    }

    /**
     * Returns the text before the first hyphen, so "42-7" gives "42" and "42" is returned whole;
     * null comes back only when split yields no parts, as for an input made only of hyphens.
     */
    public static String getQuoteId(String quoteIdAppId) {
        String[] array = quoteIdAppId.split("-");
        return array.length > 0 ? array[0] : null;
    }

    /**
     * Keeps the part before the first space, dropping any time portion that follows it.
     */
    public static String getDateFormatted(String date) {
        String[] array = date.split(" ");
        return array.length > 0 ? array[0] : null;
    }

    /**
     * The Settings.Secure ANDROID_ID serves as the device identifier; WebRequest sends the same
     * value as id_device.
     */
    public static String getUUID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns null when no quote has the given id. Otherwise builds client, product lines with
     * their discounts, quote-level discounts, optional shipping data and the local user; a
     * JSONException stops the filling and the partly built object is still returned.
     */
    public static JSONObject createOrder(String id, String id_device, JSONObject shipping_information) {
        JSONObject order = null;
        Realm realm = Realm.getDefaultInstance();

        // The Quote is a live Realm object, so every read from it has to finish before realm.close
        // below.
        Quote quote = realm.where(Quote.class).equalTo("id", id).findFirst();
        if (quote != null) {
            order = new JSONObject();
            try {
                order.put("status", "0");
                JSONObject client = new JSONObject();
                client.put("email", quote.getEmail() == null ? "" : quote.getEmail());
                client.put("phone", quote.getPhone() == null ? "" : quote.getPhone());
                client.put("last_name", quote.getLastName() == null ? "" : quote.getLastName());
                client.put("name", quote.getName() == null ? "" : quote.getName());
                order.put("client", client);
                JSONArray products = new JSONArray();

                for (QuoteProduct quoteProduct : quote.getProducts()) {
                    JSONObject product = new JSONObject();
                    product.put("product_id", quoteProduct.getProductId());
                    // Numbers are sent as strings, and the same quantity is written again under
                    // "qty" further down.
                    product.put("quantity", Integer.toString(quoteProduct.getQuantity()));
                    product.put("price", Double.toString(quoteProduct.getPrice()));

                    // Discounts: type 0 is a price discount, type 1 a percentage discount
                    JSONArray jsonDiscounts = new JSONArray();
                    // Each product yields zero, one or two discount entries; an empty array is
                    // still sent when hasDiscounts is false.
                    if (quoteProduct.hasDiscounts()) {
                        if (quoteProduct.hasPriceDiscount()) {
                            JSONObject item = new JSONObject();
                            item.put("concept", quoteProduct.getConceptPriceDiscount());
                            item.put("app_quote_product_id", quoteProduct.getProductId());
                            item.put("type", Integer.toString(0));
                            item.put("app_quote_product_discount_id", quoteProduct.getPriceDiscountId());
                            item.put("value", Double.toString(quoteProduct.getPriceDiscount()));
                            jsonDiscounts.put(item);
                        }
                        if (quoteProduct.hasPercentageDiscount()) {
                            JSONObject item = new JSONObject();
                            item.put("concept", quoteProduct.getConceptPercentageDiscount());
                            item.put("app_quote_product_id", quoteProduct.getProductId());
                            item.put("type", Integer.toString(1));
                            item.put("app_quote_product_discount_id", quoteProduct.getPercentageDiscountId());
                            item.put("value", Double.toString(quoteProduct.getPercentageDiscount()));
                            jsonDiscounts.put(item);
                        }
                    }
                    product.put("discounts", jsonDiscounts);

                    product.put("app_quote_id", quote.getId());
                    product.put("qty", Integer.toString(quoteProduct.getQuantity()));
                    product.put("app_quote_product_id", quoteProduct.getId());
                    products.put(product);
                }
                order.put("products", products);
                order.put("id_device", id_device);
                order.put("app_quote_id", quote.getId());
                order.put("date_created", quote.getDateCreated());
                order.put("last_updated", quote.getLastUpdated());

                // Quote's Discounts
                JSONArray quoteDiscounts = new JSONArray();
                // Same two discount kinds as on products, but linked to the quote through
                // app_quote_id and app_quote_discount_id.
                if (quote.hasDiscounts()) {
                    if (quote.hasPriceDiscount()) {
                        JSONObject item = new JSONObject();
                        item.put("concept", quote.getConceptPriceDiscount());
                        item.put("type", Integer.toString(0));
                        item.put("value", Double.toString(quote.getPriceDiscount()));
                        item.put("app_quote_id", quote.getId());
                        item.put("app_quote_discount_id", quote.getPriceDiscountId());
                        quoteDiscounts.put(item);
                    }
                    if (quote.hasPercentageDiscount()) {
                        JSONObject item = new JSONObject();
                        item.put("concept", quote.getConceptPercentageDiscount());
                        item.put("type", Integer.toString(1));
                        item.put("value", Double.toString(quote.getPercentageDiscount()));
                        item.put("app_quote_id", quote.getId());
                        item.put("app_quote_discount_id", quote.getPercentageDiscountId());
                        quoteDiscounts.put(item);
                    }
                }
                order.put("discounts", quoteDiscounts);

                // With no shipping data the key is left out entirely rather than sent as null.
                if (shipping_information != null) {
                    order.put("shipping_information", shipping_information);
                }

                JSONObject userObject = new JSONObject();
                // The local user is the row whose id is 0; when it is absent, empty strings keep
                // all three user keys present.
                User user = realm.where(User.class).equalTo("id", 0).findFirst();
                if (user != null) {
                    userObject.put("name", user.getName() == null ? "" : user.getName());
                    userObject.put("email", user.getEmail() == null ? "" : user.getEmail());
                    userObject.put("customer_id", user.getCustomerId() == null ? "" : user.getCustomerId());
                } else {
                    userObject.put("name", "");
                    userObject.put("email", "");
                    userObject.put("customer_id", "");
                }
                order.put("user", userObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Reached on both the found and not-found paths, so each call balances its
        // getDefaultInstance.
        realm.close();
        return order;
    }

    /**
     * Checks whether external storage is mounted for read/write.
     *
     * @return true if external storage is mounted
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount reports a different state and gives false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public static String[] getFileInfo(String url) {
        int strLen = url.length();
        int index = url.lastIndexOf('/');
        String path = null;
        String filename = null;
        String type = null;
        if (index != -1) {
            // The path keeps its trailing slash so a file name can be appended directly.
            path = url.substring(0, index + 1);
            filename = url.substring(index + 1, strLen);
        }
        // With no dot the index is -1, which can never exceed lastIndexOf('/') (itself at least
        // -1), so type stays null.
        index = url.lastIndexOf('.');
        // Only a dot in the file name starts the type; one in a folder or host does not.
        if (index > url.lastIndexOf('/')) {
            type = url.substring(index + 1, strLen);
        }
        if (path != null && type != null) {
            return new String[]{path, filename, type};
        }
        return null;
    }

    public static boolean isMyServiceRunning(Class<?> serviceClass, Context mContext) {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; matching is on the fully qualified
        // class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the app's external folder first (only when storage is mounted), then internal files,
     * and finally falls back to the remote image base URL plus the same name, so a missing local
     * copy still yields a loadable address.
     */
    public static String getImageURI(Context context, String productImage) {
        if (isExternalStorageWritable()) {
            File file = new File(Utils.getExternalStoragePath(context) + File.separator + productImage);
            if (file.exists()) {
                return Uri.fromFile(file).toString();
            }
        }

        File file = new File(Utils.getInternalStorage(context) + File.separator + productImage);
        if (file.exists()) {
            return Uri.fromFile(file).toString();
        } else {
            return context.getString(R.string.base_url_images) + productImage;
        }
    }

    /**
     * Built once from the package name and cached, so later calls return the first result whatever
     * context they pass.
     */
    public static String getExternalStoragePath(Context mContext) {
        if (externalStoragePath == null) {
            File mediaStorageDir = new File(Environment.getExternalStorageDirectory()
                    + "/Android/data/" + mContext.getPackageName()
                    + "/Files");

            externalStoragePath = mediaStorageDir.getPath();
        }
        return externalStoragePath;
    }

    public static String getInternalStorage(Context mContext) {

        // Cached like the external path, so only the first context's files directory is ever used.
        if (internalStoragePath == null) {
            internalStoragePath = mContext.getFilesDir().getPath();
        }

        return internalStoragePath;
    }

    public static void startDialog(Context context, String msg) {
        // Cancelling first keeps the static field pointing at the only open dialog, so stopDialog
        // can always reach it.
        stopDialog();
        progressDialog = ProgressDialog.show(context, "Loading...", msg);
    }

    public static void stopDialog() {
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * Each shorter overload passes null for any missing title, label or listener, and false for
     * hasNegativeButton.
     */
    public static void showAlertDialog(Context context, String msg) {
        showAlertDialog(context, null, msg, null, null, null, null);
    }

    public static void showAlertDialog(Context context, String title, String msg) {
        showAlertDialog(context, title, msg, null, null, null, null);
    }

    public static void showAlertDialog(Context context, String msg, DialogInterface.OnClickListener positiveOnClickListener) {
        showAlertDialog(context, null, msg, positiveOnClickListener, null, null, null);
    }

    public static void showAlertDialog(Context context, String title, String msg, DialogInterface.OnClickListener positiveOnClickListener) {
        showAlertDialog(context, title, msg, positiveOnClickListener, null, null, null);
    }

    public static void showAlertDialog(Context context, String msg, DialogInterface.OnClickListener positiveOnClickListener, String positiveMsg) {
        showAlertDialog(context, null, msg, positiveOnClickListener, positiveMsg, null, null);
    }

    public static void showAlertDialog(Context context, String title, String msg, DialogInterface.OnClickListener positiveOnClickListener, boolean hasNegativeButton) {
        showAlertDialog(context, title, msg, positiveOnClickListener, null, null, null, hasNegativeButton);
    }

    public static void showAlertDialog(Context context, String msg, DialogInterface.OnClickListener positiveOnClickListener, DialogInterface.OnClickListener negativeOnClickListener) {
        showAlertDialog(context, null, msg, positiveOnClickListener, null, negativeOnClickListener, null);
    }

    public static void showAlertDialog(Context context, String title, String msg, DialogInterface.OnClickListener positiveOnClickListener, DialogInterface.OnClickListener negativeOnClickListener) {
        showAlertDialog(context, title, msg, positiveOnClickListener, null, negativeOnClickListener, null);
    }

    public static void showAlertDialog(Context context, String title, String msg, DialogInterface.OnClickListener positiveOnClickListener, String positiveMsg, DialogInterface.OnClickListener negativeOnClickListener, String negativeMsg) {
        showAlertDialog(context, title, msg, positiveOnClickListener, positiveMsg, negativeOnClickListener, negativeMsg, false);
    }

    /**
     * The dialog cannot be dismissed with back or an outside tap, so a button must be pressed. A
     * positive button is always shown, labelled with positiveMsg or the platform yes string; with
     * a null listener it simply closes the dialog.
     */
    public static void showAlertDialog(Context context, String title, String msg, DialogInterface.OnClickListener positiveOnClickListener, String positiveMsg, DialogInterface.OnClickListener negativeOnClickListener, String negativeMsg, boolean hasNegativeButton) {
        String positiveMessage;
        if (positiveMsg != null) {
            positiveMessage = positiveMsg;
        } else {
            positiveMessage = context.getString(android.R.string.yes);
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                .setCancelable(false)
                .setMessage(msg)
                .setPositiveButton(positiveMessage, positiveOnClickListener);

        if (title != null) {
            dialog.setTitle(title);
        }

        String negativeMessage;
        if (negativeMsg != null) {
            negativeMessage = negativeMsg;
        } else {
            negativeMessage = context.getString(android.R.string.no);
        }

        // A negative button appears only when a listener is given or hasNegativeButton is true;
        // that flag also forces the platform no label, overriding any negativeMsg.
        if (negativeOnClickListener != null || hasNegativeButton) {
            if (hasNegativeButton) {
                negativeMessage = context.getString(android.R.string.no);
            }
            dialog.setNegativeButton(negativeMessage, negativeOnClickListener);
        }
        dialog.show();
    }

}
