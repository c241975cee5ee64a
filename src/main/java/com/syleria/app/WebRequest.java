/*
 * Process-wide gateway to the backend over one Volley queue. Each public method joins the base URL
 * resource with an endpoint resource and hands a request to addRequest, which tags it with the
 * singleton and applies a 40-second retry policy, so cancelRequests drops every pending call at
 * once. Catalogue and version calls are GETs parsed as JSON arrays; stock, email and order calls
 * POST a UTF-8 body, and login posts form fields. Results reach callers only through their
 * listeners.
 */
package com.syleria.app;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.syleria.app.Models.User;

import io.realm.Realm;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebRequest {
    /**
     * Static and taken from the application context, so the singleton does not keep an activity
     * alive.
     */
    private static Context mContext;
    private static WebRequest mInstance;
    private RequestQueue mRequestQueue;
    /**
     * Timeout per attempt in milliseconds; Volley's default retry count and backoff multiplier
     * apply on top of it.
     */
    private static final int TIMEOUT_MS = 40000;

    private WebRequest(Context context) {
        mContext = context.getApplicationContext();
        mRequestQueue = getRequestQueue();

    }

    /**
     * Synchronized so concurrent first calls create one instance; the context of any later call is
     * ignored.
     */
    public static synchronized WebRequest getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new WebRequest(context);
        }
        return mInstance;
    }

    /**
     * Lazily built, which lets the constructor call it before the field has been assigned.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext());
        }
        return mRequestQueue;
    }

    public void cancelRequests() {
        // Works because addRequest tags every request with the same singleton object.
        mRequestQueue.cancelAll(mInstance);
    }

    private <T> void addRequest(Request<T> req) {
        req.setTag(mInstance);
        req.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(req);
    }

    public void getCategories(Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        genericGetRequest(mContext.getString(R.string.base_url) + mContext.getString(R.string.categories_endpoint), listener, errorListener);
    }

    public void getProducts(Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        genericGetRequest(mContext.getString(R.string.base_url) + mContext.getString(R.string.products_endpoint), listener, errorListener);
    }

    public void getProductsPictures(Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        genericGetRequest(mContext.getString(R.string.base_url) + mContext.getString(R.string.products_pictures_endpoint), listener, errorListener);
    }

    public void getLifestyles(Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        genericGetRequest(mContext.getString(R.string.base_url) + mContext.getString(R.string.lifestyle_endpoint), listener, errorListener);
    }

    public void getVersion(Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        genericGetRequest(mContext.getString(R.string.base_url) + mContext.getString(R.string.version_check_endpoint), listener, errorListener);
    }

    public void getStock(final JSONArray jsonProduct, Response.Listener response, Response.ErrorListener errorListener) {
        getRequestQueue().stop();
        getRequestQueue().start();
        addRequest(new StringRequest(Request.Method.POST, mContext.getString(R.string.base_url) + mContext.getString(R.string.get_stock), response, errorListener) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                byte[] output = null;
                Realm realm = Realm.getDefaultInstance();
                try {
                    User user = realm.where(User.class).findFirst();
                    JSONObject requestData = new JSONObject();
                    try {
                        requestData.put("id_device", Utils.getUUID(mContext));
                        requestData.put("products", jsonProduct);
                    } catch (JSONException e) {
                        requestData = null;
                        e.printStackTrace();
                    }
                    if (requestData != null) {
                        output = requestData.toString().getBytes("UTF-8");
                    } else {
                        output = null;
                    }
                } catch (UnsupportedEncodingException exception) {
                    Log.e("lol", "exception" + exception, exception);
                    return output;
                }
                realm.close();
                return output;
            }
        });
    }

    public void sendEmail(String order, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String url = mContext.getString(R.string.base_url) + mContext.getString(R.string.send_mail);
        genericPostRequest(url, order, listener, errorListener);
    }

    public void sendOrderToserver(String order, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String url = mContext.getString(R.string.base_url) + mContext.getString(R.string.send_server);
        genericPostRequest(url, order, listener, errorListener);
    }

    public void login(final String email, final String password, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        final String android_id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Credentials and device id go as form parameters through getParams, unlike the other
        // POSTs here, which send a raw body.
        addRequest(new StringRequest(Request.Method.POST, mContext.getString(R.string.base_url) + mContext.getString(R.string.login_endpoint), listener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("email", email);
                params.put("password", password);
                params.put("id_device", android_id);
                return params;
            }
        });
    }

    private void genericGetRequest(String urlJSONArray, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        // A null request body makes this a plain GET; a reply that is not a JSON array goes to the
        // error listener.
        JsonArrayRequest groupRequest = new JsonArrayRequest(Request.Method.GET, urlJSONArray, null, listener, errorListener);
        addRequest(groupRequest);
    }

    private void genericPostRequest(String url, final String data, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        StringRequest request = new StringRequest(Request.Method.POST, url, listener, errorListener) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                byte[] body = null;
                try {
                    body = data.getBytes("UTF-8");
                } catch (UnsupportedEncodingException uee) {
                }
                return body;
            }
        };
        addRequest(request);
    }
}
