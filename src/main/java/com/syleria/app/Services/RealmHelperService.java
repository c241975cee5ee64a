/*
 * Keeps a local Realm copy of the catalog in step with a web service. Each intent action starts
 * one request through WebRequest, and the matching listener replaces the whole table for that kind
 * of data, then broadcasts a finished action. ACTION_GET_DATA only checks the version: a newer
 * server version is parked in SharedPreferences under temporary keys and ACTION_UPDATE_VERSION is
 * broadcast; otherwise ACTION_SAME_VERSION is broadcast. The parked values reach the Session row
 * only at the end of the lifestyles step. Lifestyles link only to categories that an earlier
 * categories step has already stored.
 */
package com.syleria.app.Services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syleria.app.Models.Lifestyle;
import com.syleria.app.Models.LifestyleProducts;
import com.syleria.app.Models.Product;
import com.syleria.app.Models.ProductPicture;
import com.syleria.app.Models.Session;
import com.syleria.app.Models.ZuoCategory;
import com.syleria.app.WebRequest;

import io.realm.Realm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads catalog data from the web service and stores it in Realm,
 * broadcasting an action when each step finishes.
 */
public class RealmHelperService extends IntentService {
    public static final String TAG = RealmHelperService.class.getSimpleName();

    /**
     * Incoming actions. Each one selects one request in onHandleIntent. ACTION_UPDATE_VERSION and
     * ACTION_SAME_VERSION are not handled there; they are broadcast as the outcome of
     * ACTION_GET_DATA.
     */
    public static final String ACTION_GET_DATA = "redcore.mx.zuoandroid.ACTION_GET_DATA";
    public static final String ACTION_GET_CATEGORIES = "redcore.mx.zuoandroid.ACTION_GET_CATEGORIES";
    public static final String ACTION_GET_PRODUCTS = "redcore.mx.zuoandroid.ACTION_GET_PRODUCTS";
    public static final String ACTION_GET_PRODUCTS_IMAGES = "redcore.mx.zuoandroid.ACTION_GET_PRODUCTS_IMAGES";
    public static final String ACTION_GET_LIFESTYLES = "redcore.mx.zuoandroid.ACTION_GET_LIFESTYLES";
    public static final String ACTION_UPDATE_VERSION = "redcore.mx.zuoandroid.ACTION_UPDATE_VERSION";
    public static final String ACTION_SAME_VERSION = "redcore.mx.zuoandroid.ACTION_SAME_VERSION";

    /**
     * Each listener broadcasts its finished action after its transaction body has gone through
     * every item, even when some items failed to parse.
     */
    public static final String ACTION_GET_CATEGORIES_FINISHED = "redcore.mx.zuoandroid.ACTION_GET_CATEGORIES_FINISHED";
    public static final String ACTION_GET_PRODUCTS_FINISHED = "redcore.mx.zuoandroid.ACTION_GET_PRODUCTS_FINISHED";
    public static final String ACTION_GET_PRODUCTS_IMAGES_FINISHED = "redcore.mx.zuoandroid.ACTION_GET_PRODUCTS_IMAGES_FINISHED";
    public static final String ACTION_GET_LIFESTYLES_FINISHED = "redcore.mx.zuoandroid.ACTION_GET_LIFESTYLES_FINISHED";

    /**
     * errorListener broadcasts this whenever a request fails, whatever the action was.
     */
    public static final String ACTION_ERROR_DATA = "redcore.mx.zuoandroid.ACTION_ERROR_DATA";

    public static final String FIRST_CATEGORY_KEY = "redcore.mx.zuoandroid.FIRST_CATEGORY_KEY";
    /**
     * Preference key that holds the new first category id, as text, between the version check and
     * updateVersionFlagsStatus.
     */
    public static final String FIRST_CATEGORY_TEMPORARY_KEY = "redcore.mx.zuoandroid.FIRST_CATEGORY_TEMPORARY_KEY";
    /**
     * Field name read from the first object of the version response.
     */
    public static final String VERSION_CODE_KEY = "version";
    /**
     * Preference key for the pending version. It is read back with -1 as the default, so a missing
     * key means no update is pending.
     */
    private static final String VERSION_CODE_TEMPORARY_KEY = "version_temp";
    public static final String FIRST_CATEGORY_JSON_KEY = "first_category";

    /**
     * Action of the intent being handled. errorListener reads it to name the failing step, so it
     * holds whatever action was stored last.
     */
    private String currentAction;
    /**
     * Last JSON item a transaction started to parse. It lives in a field so the catch blocks can
     * report the whole item, and each listener overwrites it item by item.
     */
    private JSONObject currentObject;

    public RealmHelperService() {
        // The name passed to IntentService names its worker thread; here it is empty.
        super("");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onHandleIntent only starts a request and returns; the data is written later, when a
        // listener receives the response.
        currentAction = intent.getAction();

        // An action that is not listed here starts no request.
        switch(currentAction) {
            case ACTION_GET_DATA: {
                WebRequest.getInstance(this).getVersion(versionResponseListener, errorListener);
                break;
            }
            case ACTION_GET_CATEGORIES: {
                WebRequest.getInstance(this).getCategories(categoriesResponseListener, errorListener);
                break;
            }
            case ACTION_GET_PRODUCTS: {
                WebRequest.getInstance(this).getProducts(productsResponseListener, errorListener);
                break;
            }
            case ACTION_GET_PRODUCTS_IMAGES: {
                WebRequest.getInstance(this).getProductsPictures(productPicturesListener, errorListener);
                break;
            }
            case ACTION_GET_LIFESTYLES: {
                WebRequest.getInstance(this).getLifestyles(lifestylesResponseListener, errorListener);
                break;
            }
        }
    }

    /**
     * Replaces every stored ZuoCategory with the categories in the response.
     */
    private Response.Listener<JSONArray> categoriesResponseListener = new Response.Listener<JSONArray>() {
        @Override
        public void onResponse(final JSONArray response) {
            // This instance only starts the async transaction and is closed right after. execute
            // runs later with its own Realm, passed in as its parameter, and every write must use
            // that one.
            final Realm realm = Realm.getDefaultInstance();
            realm.executeTransactionAsync(new Realm.Transaction() {
                public void execute(Realm realm) {
                    // Deleting first makes the table mirror the response. A category missing from
                    // the response is gone afterwards, and the lifestyle lists held by old
                    // categories go with it.
                    realm.where(ZuoCategory.class).findAll().deleteAllFromRealm();
                    int size = response.length();
                    for (int i = 0; i < size; i++) {
                        try {
                            JSONObject object = response.getJSONObject(i);
                            currentObject = object;

                            ZuoCategory category = new ZuoCategory();

                            category.setId(object.getString(ZuoCategory.CATEOGORY_ID_KEY));
                            category.setName(object.getString(ZuoCategory.NAME_KEY));
                            category.setParentId(object.getString(ZuoCategory.PARENT_ID_KEY));
                            // Numbers arrive as strings and are parsed. A value like "3.0" or ""
                            // throws NumberFormatException, and only that category is skipped.
                            category.setSortOrder(Integer.parseInt(object.getString(ZuoCategory.SORT_ORDER_KEY)));
                            category.setTopCategory(Integer.parseInt(object.getString(ZuoCategory.TOP_CATEGORY_KEY)));

                            // copyToRealmOrUpdate replaces any stored row with the same primary
                            // key, so a duplicate in the response keeps only the later entry.
                            realm.copyToRealmOrUpdate(category);
                        } catch(JSONException | NumberFormatException e) {
                            // The loop goes on after a bad item, so one broken entry does not
                            // abort the rest of the import.
                            errorMsg(currentObject, "Breaks at Categories. [" + i + "]. " + e.toString());
                        }
                    }
                    error("Categories finished [" + size + "]");
                    RealmHelperService.this.sendBroadcast(new Intent(ACTION_GET_CATEGORIES_FINISHED));
                }
            });
            realm.close();
        }
    };

    private Response.Listener<JSONArray> productsResponseListener = new Response.Listener<JSONArray>() {
        @Override
        public void onResponse(final JSONArray response) {
            final Realm realm = Realm.getDefaultInstance();
            realm.executeTransactionAsync(new Realm.Transaction() {
                public void execute(Realm realm) {
                    // As with categories, the table is cleared so it holds exactly what this
                    // response parses into.
                    realm.where(Product.class).findAll().deleteAllFromRealm();
                    int size = response.length();
                    for (int i = 0; i < size; i++) {
                        try {
                            JSONObject object = response.getJSONObject(i);
                            currentObject = object;

                            Product product = new Product();

                            product.setId(object.getString(Product.PRODUCT_ID_KEY));
                            product.setModel(object.getString(Product.MODEL_KEY));
                            product.setSKU(object.getString(Product.SKU_KEY));
                            // Quantity must be a whole number ("12" gives 12, "12.5" throws). The
                            // price and size fields accept decimals ("19.99" gives 19.99).
                            product.setQuantity(Integer.parseInt(object.getString(Product.QUANTITY_KEY)));
                            product.setPrice(Double.parseDouble(object.getString(Product.PRICE_KEY)));
                            product.setPriceCAD(Double.parseDouble(object.getString(Product.PRICE_CAD_KEY)));
                            product.setName(object.getString(Product.NAME_KEY));
                            product.setDescription(object.getString(Product.DESCRIPTION_KEY));
                            product.setWidth(Double.parseDouble(object.getString(Product.WIDTH_KEY)));
                            product.setHeight(Double.parseDouble(object.getString(Product.HEIGHT_KEY)));
                            product.setLength(Double.parseDouble(object.getString(Product.LENGTH_KEY)));
                            // The attributes object is kept as the bytes of its JSON text, in the
                            // platform default charset, so readers must parse it back from a
                            // string.
                            product.setAttributes(object.getJSONObject(Product.ATTRIBUTES_KEY).toString().getBytes());

                            realm.copyToRealmOrUpdate(product);
                        } catch (Exception e) {
                            errorMsg(currentObject, "Breaks at Products. [" + i + "]. " + e.toString());
                        }
                    }
                    error("Products finished [" + size + "]");
                    RealmHelperService.this.sendBroadcast(new Intent(ACTION_GET_PRODUCTS_FINISHED));
                }
            });
            realm.close();
        }
    };

    private Response.Listener<JSONArray> lifestylesResponseListener = new Response.Listener<JSONArray>() {
        @Override
        public void onResponse(final JSONArray response) {
            final Realm realm = Realm.getDefaultInstance();
            realm.executeTransactionAsync(new Realm.Transaction() {
                public void execute(Realm realm) {
                    // Both lifestyles and their LifestyleProducts rows are wiped; the
                    // LifestyleProducts rows are recreated below for each lifestyle.
                    realm.where(Lifestyle.class).findAll().deleteAllFromRealm();
                    realm.where(LifestyleProducts.class).findAll().deleteAllFromRealm();

                    int size = response.length();
                    for (int i = 0; i < size; i++) {
                        try {
                            JSONObject object = response.getJSONObject(i);
                            currentObject = object;

                            Lifestyle lifestyle = new Lifestyle();

                            lifestyle.setId(object.getString(Lifestyle.LIFESTYLE_ID_KEY));
                            lifestyle.setImage(object.getString(Lifestyle.IMAGE_KEY));
                            lifestyle.setWidth(Integer.parseInt(object.getString(Lifestyle.WIDTH_KEY)));
                            lifestyle.setHeight(Integer.parseInt(object.getString(Lifestyle.HEIGHT_KEY)));

                            // The managed copy returned here, not the local lifestyle object, is
                            // what the product list and the category lists below must hold.
                            Lifestyle managedLifestyle = realm.copyToRealmOrUpdate(lifestyle);

                            // Both nested arrays are guarded with has, so a lifestyle that lacks
                            // products or categories is still stored.
                            if(object.has(Lifestyle.PRODUCTS_KEY)) {
                                JSONArray productsArray = object.getJSONArray(Lifestyle.PRODUCTS_KEY);
                                int sizeProducts = productsArray.length();

                                // Each product entry has its own try, so a bad entry skips only
                                // itself; i and j in the message locate it.
                                for (int j = 0; j < sizeProducts; j++) {
                                    try {
                                        LifestyleProducts lifestyleProducts = realm.createObject(LifestyleProducts.class);
                                        JSONObject itemArray = productsArray.getJSONObject(j);

                                        lifestyleProducts.setId(itemArray.getString(LifestyleProducts.PRODUCT_ID_KEY));
                                        // Coordinates must be whole numbers: "120" gives 120,
                                        // while "120.5" throws and skips the entry.
                                        lifestyleProducts.setX(Integer.parseInt(itemArray.getString(LifestyleProducts.X_AXIS_KEY)));
                                        lifestyleProducts.setY(Integer.parseInt(itemArray.getString(LifestyleProducts.Y_AXIS_KEY)));

                                        LifestyleProducts managedItem = realm.copyToRealm(lifestyleProducts);

                                        managedLifestyle.getProducts().add(managedItem);
                                    } catch (Exception e) {
                                        error("Breaks at LifestyleProduct. [" + i + ", " + j + "]. " + e.toString());
                                    }
                                }
                            }

                            // The link is stored on the category side: each listed id is looked up
                            // among stored categories, and the lifestyle is added to that
                            // category's list.
                            if(object.has(ZuoCategory.CATEGORIES_KEY)) {
                                JSONArray categoriesArray = object.getJSONArray(ZuoCategory.CATEGORIES_KEY);
                                int sizeCategories = categoriesArray.length();
                                for (int j = 0; j < sizeCategories; j++) {
                                    try {
                                        // get(j).toString() accepts ids sent as numbers or as
                                        // strings, so 7 and "7" both look up "7". An id with no
                                        // stored category is passed over without an error.
                                        ZuoCategory category = realm.where(ZuoCategory.class).equalTo("id", categoriesArray.get(j).toString()).findFirst();
                                        if(category != null) {
                                            category.getLifestyles().add(managedLifestyle);
                                        }
                                    } catch (Exception e) {
                                        error("Breaks at Lifestyles-Categories. [" + i + ", " + j + "]. " + e.toString());
                                    }
                                }
                            }

                        } catch (JSONException | NumberFormatException e) {
                            errorMsg(currentObject, "Breaks at Lifestyles. [" + i + "]. " + e.toString());
                        }
                    }
                    // This runs inside this transaction with the transaction's Realm, so the
                    // pending version reaches Session in the same commit as the lifestyles.
                    updateVersionFlagsStatus(realm);
                    error("Lifestyles finished [" + size + "]");
                    RealmHelperService.this.sendBroadcast(new Intent(ACTION_GET_LIFESTYLES_FINISHED));
                }
            });
            realm.close();
        }
    };

    private Response.Listener<JSONArray> productPicturesListener = new Response.Listener<JSONArray>() {
        @Override
        public void onResponse(final JSONArray response) {
            final Realm realm = Realm.getDefaultInstance();
            realm.executeTransactionAsync(new Realm.Transaction() {
                public void execute(Realm realm) {
                    // The pictures table is cleared first, just like the other tables.
                    realm.where(ProductPicture.class).findAll().deleteAllFromRealm();
                    int size = response.length();
                    for (int i = 0; i < size; i++) {
                        try {
                            JSONObject object = response.getJSONObject(i);
                            currentObject = object;

                            ProductPicture pictures = new ProductPicture();

                            pictures.setProductId(object.getString(ProductPicture.PRODUCT_ID_KEY));
                            // The picture id is parsed as a long, so digits only: "42" gives 42,
                            // while "" or "4.2" throws and skips the picture.
                            pictures.setId(Long.parseLong(object.getString(ProductPicture.PRODUCT_IMAGE_ID_KEY)));
                            pictures.setImage(object.getString(ProductPicture.IMAGE_KEY));
                            pictures.setSortOrder(Integer.parseInt(object.getString(ProductPicture.SORT_ORDER_KEY)));

                            // A second entry with the same primary key overwrites the first
                            // instead of adding a row.
                            realm.copyToRealmOrUpdate(pictures);

                        } catch (JSONException | NumberFormatException e) {
                            errorMsg(currentObject, "Breaks at Product-Pictures. [" + i + "]." + e.toString());
                        }
                    }
                    error("Product pictures finished [" + size + "]");
                    RealmHelperService.this.sendBroadcast(new Intent(ACTION_GET_PRODUCTS_IMAGES_FINISHED));
                }
            });
            realm.close();
        }
    };

    private Response.Listener<JSONArray> versionResponseListener = new Response.Listener<JSONArray>() {
        @Override
        public void onResponse(final JSONArray responseArray) {
            final Realm realm = Realm.getDefaultInstance();
            // The stored Session holds the version the local data was last updated to.
            Session session = realm.where(Session.class).findFirst();
            try {
                // An empty array throws JSONException here, and a version that is not a number
                // NumberFormatException; both fall through to ACTION_SAME_VERSION.
                JSONObject response = responseArray.getJSONObject(0);
                long newVersion = Long.parseLong(response.getString(VERSION_CODE_KEY));
                // getInt accepts 12 or "12"; other text throws JSONException and leads to
                // ACTION_SAME_VERSION.
                int newFirstCategory = response.getInt(FIRST_CATEGORY_JSON_KEY);
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RealmHelperService.this);
                long currentVersion = session.getVersionCode();

                error("Current New Version: " + newVersion + " | Current App Version: " + currentVersion);
                // Example: server 5 and stored 4 take the update path. Server 4 or 3 falls out to
                // ACTION_SAME_VERSION, so a lower server version never causes an update.
                if(newVersion > currentVersion) {
                    // Store the new version until the full data update has finished
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putLong(VERSION_CODE_TEMPORARY_KEY, newVersion);
                    // The category id is saved as text because updateVersionFlagsStatus hands it
                    // to Session as a string.
                    editor.putString(FIRST_CATEGORY_TEMPORARY_KEY, Integer.toString(newFirstCategory));
                    editor.apply();
                    // Realm is closed here because the return skips the close below.
                    realm.close();
                    RealmHelperService.this.sendBroadcast(new Intent(ACTION_UPDATE_VERSION));
                    return;
                }
            } catch (JSONException | NumberFormatException e) {
                error("Breaks at Version Checker WS: " + e.toString());
            }
            realm.close();
            RealmHelperService.this.sendBroadcast(new Intent(ACTION_SAME_VERSION));
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            String errorOn = "default";
            // ACTION_GET_DATA and ACTION_GET_PRODUCTS_IMAGES are not listed, so they keep
            // "default".
            switch (currentAction) {
                case ACTION_GET_CATEGORIES: {
                    errorOn = "Categories";
                    break;
                }
                case ACTION_GET_PRODUCTS: {
                    errorOn = "Products";
                    break;
                }
                case ACTION_GET_LIFESTYLES: {
                    errorOn = "Lifestyles";
                    break;
                }
            }

            error("Error Listener WS-" + errorOn + "> " + error.toString());
            // A failed version check shows no toast; every action still broadcasts
            // ACTION_ERROR_DATA.
            if(!currentAction.equals(ACTION_GET_DATA)) {
                showMsg("Error getting " + errorOn + " data.");
            }
            RealmHelperService.this.sendBroadcast(new Intent(ACTION_ERROR_DATA));
        }
    };

    /**
     * Hands the item being parsed, when there is one, to error before the message itself. The
     * parameter hides the field of the same name, so callers pass the field in.
     */
    private static void errorMsg(JSONObject currentObject, String msg) {
        if(currentObject != null) {
            error("Broken JSON> " + currentObject.toString());
        }
        error(msg);
    }

    private static void error(String msg) {
    }

    /**
     * Moves the pending version and first category from preferences into the Session row, but only
     * when both are present. For example, version_temp 5 and category "12" give session version 5
     * and default category "12". With either missing, nothing changes, so a lifestyles import
     * after ACTION_SAME_VERSION leaves Session as it was.
     */
    private void updateVersionFlagsStatus(Realm realm) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        long newVersion = pref.getLong(VERSION_CODE_TEMPORARY_KEY, -1);
        String newFirstCategory = pref.getString(FIRST_CATEGORY_TEMPORARY_KEY, null);
        error("Current Version: " + newVersion + " | Current New First Category: " + newFirstCategory);
        if(newVersion >= 0 && newFirstCategory != null) {
            // The temporary keys are removed so a later lifestyles import does not apply them
            // again.
            editor.remove(VERSION_CODE_TEMPORARY_KEY);
            editor.remove(FIRST_CATEGORY_TEMPORARY_KEY);
            editor.apply();

            // This write uses the transaction's Realm passed in by the caller, so it is committed
            // along with that transaction.
            Session session = realm.where(Session.class).findFirst();
            session.setVersionCode(newVersion);
            session.setDefaultCategoryId(newFirstCategory);
        }
    }

    /**
     * Posts the toast through a Handler bound to the calling thread's Looper instead of showing it
     * directly; the delay of 0 only queues it.
     */
    private void showMsg(final String msg) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                Toast.makeText(RealmHelperService.this, msg, Toast.LENGTH_LONG).show();
            }
        }, 0);
    }

}
