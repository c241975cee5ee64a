/*
 * Collects shipping details for the quote named by the quote_id argument and places its order.
 * When all nine fields are filled, they are packed into a JSON object and wrapped by
 * Utils.createOrder with the quote id and the device UUID. The result is sent as a one-element
 * array through WebRequest, and this fragment receives both the response and any error. A placed
 * order, reported as new_status 1, clears the current-quote preference and sets the quote's status
 * to 1 in Realm. Every outcome is shown through one reused AlertDialog builder whose OK button
 * finishes the host activity.
 */
package com.syleria.app.Fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syleria.app.Models.Quote;
import com.syleria.app.R;
import com.syleria.app.Utils;
import com.syleria.app.WebRequest;

import io.realm.Realm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shipping information form.
 */
public class ShippingFormFragment extends ParentFragment implements Response.Listener<String>, Response.ErrorListener {

    // EditTexts.
    EditText address;
    EditText city;
    EditText firstName;
    EditText lastName;
    EditText postcode;
    EditText phone;
    EditText region;
    EditText country;
    EditText stateCode;

    // Button.
    RelativeLayout sendButton;

    // Dialogs.
    private AlertDialog.Builder dialog;
    /**
     * Shown while the request runs and dismissed in both the response and the error callback.
     */
    private ProgressDialog progressDialog;

    // Data.
    private String quote_id;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Supplied by QuoteProductsFragment when its next button is tapped.
        quote_id = getArguments().getString("quote_id");

        // Registers for the menu so that onPrepareOptionsMenu can clear it.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view;

        view = inflater.inflate(R.layout.fragment_shipping_form, container, false);

        // Initialize the Edit Texts.
        firstName = (EditText) view.findViewById(R.id.shipping_form_name);
        lastName = (EditText) view.findViewById(R.id.shipping_form_last_name);
        address = (EditText) view.findViewById(R.id.shipping_form_address);
        city = (EditText) view.findViewById(R.id.shipping_form_city);
        postcode = (EditText) view.findViewById(R.id.shipping_form_post_code);
        region = (EditText) view.findViewById(R.id.shipping_form_region_state);
        stateCode = (EditText) view.findViewById(R.id.shipping_form_state_code);
        country = (EditText) view.findViewById(R.id.shipping_form_country);
        phone = (EditText) view.findViewById(R.id.shipping_form_contact_phone);

        // Initialize the Button and set the listener.
        sendButton = (RelativeLayout) view.findViewById(R.id.shipping_button_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendInformationToServer();
            }
        });

        return view;

    }

    private void sendInformationToServer() {

        // EditText.length() is the length of the current text, so any empty field blocks the
        // request. Text made only of spaces still counts as filled.
        if (firstName.length() > 0 && lastName.length() > 0 && address.length() > 0 && city.length() > 0 && postcode.length() > 0 && region.length() > 0 && stateCode.length() > 0 && country.length() > 0 && phone.length() > 0) {

            JSONObject shipping_information = new JSONObject();
            try {
                shipping_information.put("postcode", postcode.getText().toString());
                shipping_information.put("first_name", firstName.getText().toString());
                shipping_information.put("region_state", region.getText().toString());
                shipping_information.put("city", city.getText().toString());
                shipping_information.put("last_name", lastName.getText().toString());
                shipping_information.put("address", address.getText().toString());
                shipping_information.put("contact_phone", phone.getText().toString());
                shipping_information.put("country", country.getText().toString());
                // The state code field is sent under region_code, and the region field under
                // region_state.
                shipping_information.put("region_code", stateCode.getText().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The shipping object goes in the third argument, which QuoteDetailParentFragment
            // leaves null when it only e-mails the quote.
            JSONObject object = Utils.createOrder(quote_id, Utils.getUUID(getContext()), shipping_information);
            JSONArray req = new JSONArray();
            req.put(object);

            // The last argument makes the progress dialog indeterminate.
            progressDialog = ProgressDialog.show(getContext(), "Loading...", "Sending quote to server.", true);

            // This fragment serves as both the success and the error listener.
            WebRequest.getInstance(getContext()).sendOrderToserver(req.toString(), this, this);

        } else {
            showDialog("Attention!", "Please complete all required information.");
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        showDialog("Error!", "There was a problem with the connection, please try it again later.");
        dismissProgressDialog();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void prepareDialog(boolean isFavoritesDialog) {
        // The builder is created once and reused, so a title, message or button set by an earlier
        // call stays unless it is overwritten.
        if (dialog == null) {
            dialog = new AlertDialog.Builder(getContext());
        }

        if (isFavoritesDialog) {
            // Clears any list items so the message is shown. The plain Yes button set here is
            // replaced in showDialog.
            dialog.setItems(null, null);
            dialog.setPositiveButton(android.R.string.yes, null);
        }

        dialog.setCancelable(false);
    }

    private void showDialog(String title, String message) {

        prepareDialog(true);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Every dialog shown through this method, including the incomplete-form warning,
                // finishes the activity when OK is tapped.
                getActivity().finish();
            }
        });
        dialog.show();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Hide all menu items.
        menu.clear();
    }

    @Override
    public void onResponse(String response) {

        // Dismissed first so the result dialog is not hidden behind it.
        dismissProgressDialog();

        try {
            JSONObject json = new JSONObject(response);

            if (json == null) {
                showDialog("Error!", "Error with the server, please try again.");
            } else if (json.has("new_status")) {

                // new_status is cast directly to Integer, and a value of 1 means the order was
                // placed.
                int state = (Integer) json.get("new_status");

                if (state == 1) {

                    SharedPreferences mySPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                    SharedPreferences.Editor editor = mySPrefs.edit();
                    editor.remove("QUOTE_ID_KEY");
                    // apply writes asynchronously, unlike the commit used when the current quote
                    // is set.
                    editor.apply();

                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            Quote quote = realm.where(Quote.class).equalTo("id", quote_id).findFirst();
                            // Status 1 makes QuoteProductsFragment hide its next button and makes
                            // the QuoteDetailParentFragment menu show only an alert.
                            quote.setStatus(1);
                        }
                    });

                    showDialog("Order Placed", "We received your order, you will receive a confirmation e-mail.");
                } else {
                    showDialog("Error!", "Order couldn't be placed. Please try it again.");
                }
            } else if (json.has("errors")) {

                // Errors arrive here as an array, and only the first entry's message is shown.
                JSONArray errors = json.getJSONArray("errors");
                JSONObject errorObject = errors.getJSONObject(0);

                showDialog("Error!", errorObject.getString("message"));

            } else {
                showDialog("Error!", "Error unexpected on server side. Please try it again.");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showDialog("Error!", "Error parsing response from server. Please try it agaian.");
        }

    }
}
