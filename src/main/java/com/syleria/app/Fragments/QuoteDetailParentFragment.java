/*
 * Lets the user act on one quote held in the protected quote field, which subclasses assign before
 * these methods run. The options menu opens a configuration dialog that either opens the client
 * information form or stores the quote's id under QUOTE_ID_KEY in default shared preferences as
 * the current quote. validateQuoteStatus checks the customer fields and confirms the e-mail
 * address with the user. sendThisQuote then posts the order to the server through WebRequest, with
 * this fragment as the Volley error listener. A progress dialog from Utils covers the request and
 * is stopped in both the success and the error path.
 */
package com.syleria.app.Fragments;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;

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
 * This fragment is parent to the fragments that shows the Quote's detail.
 */

public class QuoteDetailParentFragment extends ParentFragment implements Response.ErrorListener {

    /**
     * Assigned by subclasses. validateQuoteStatus, saveQuote and sendThisQuote dereference it
     * without a null check, so it must be loaded before those paths run.
     */
    protected Quote quote;

    @Override
    public void onErrorResponse(VolleyError error) {
        // Closes the progress dialog opened in sendThisQuote before the error alert, so the user
        // is not left behind a spinner.
        Utils.stopDialog();
        Utils.showAlertDialog(context, "Error!", "Error with the server, please try again.");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        int id = item.getItemId();

        // Only the quotes preferences item is handled here; every other item goes to the parent
        // class.
        if (id == R.id.quotes_preferences_button) {

            preferencesPressed();

            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    protected void preferencesPressed() {

        if (quote != null) {

            // Status 1 is the value ShippingFormFragment stores once the server reports the order
            // as placed. Such a quote gets only an informational alert instead of the options.
            if (quote.getStatus() != 1) {

                final CharSequence[] options = {"Set client information", "Make this quote my current quote", "Cancel"};

                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setTitle("Configuration \n Chose an option");

                builder.setItems(options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Index 2, Cancel, has no case, so tapping it just closes the list dialog
                        // with no action.
                        switch (item) {

                            case 0:
                                setClientInformation();
                                break;

                            case 1:
                                makeThisCurrentQuote();
                                break;

                        }
                    }
                });
                builder.show();

            } else {
                Utils.showAlertDialog(context, "Alert", context.getString(R.string.quote_sended), null);
            }
        }
    }

    private void setClientInformation() {

        Bundle args = new Bundle();
        // UserInformationFragment receives the quote by its id under the quote_id argument, not
        // the object itself.
        args.putString("quote_id", quote.getId());

        Fragment detail = new UserInformationFragment();

        context.changeFragment(R.id.quote_activity_container, detail, args);
    }

    /**
     * Saves the current quote id in a preference object, to be retrieve later.
     */
    protected void makeThisCurrentQuote() {

        if (quote != null) {

            String quote_id = quote.getId();

            // QuoteProductsFragment reads the same key when it opens the current quote, and it is
            // removed when that quote is emptied or its order is placed.
            SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = myPrefs.edit();
            editor.putString("QUOTE_ID_KEY", quote_id);

            // commit writes synchronously and returns whether it succeeded, so the confirmation is
            // shown only on success.
            if (editor.commit()) {

                // Only the part before the first hyphen is shown, so an id such as 12-a9f is
                // displayed as #12, and an id with no hyphen is shown whole. Inside this block the
                // local name shadows the quote field.
                String[] id = quote_id.split("-");
                String quote = id[0];

                new AlertDialog.Builder(context)
                        .setCancelable(false)
                        .setTitle("Ready")
                        .setMessage("Current quote: #" + quote)
                        .setPositiveButton(android.R.string.yes, null)
                        .show();
            }
        }
    }

    protected void validateQuoteStatus() {
        validateQuoteStatus(quote.getName(), quote.getLastName(), quote.getEmail(), quote.getPhone());
    }

    /**
     * Status 0 requires all four customer fields before the confirmation dialog, and any other
     * status goes straight to it. The no-argument overload passes the quote's own fields, so
     * saving them in landscape keeps them as they are.
     */
    protected void validateQuoteStatus(final String name, final String lastName, final String mail, final String phone) {

        if (quote.getStatus() == 0) {

            // In landscape the passed values are written to the quote first, without the saved
            // dialog, because customerInfoAreSet reads from the quote. In portrait the arguments
            // are not used, and only what is already stored counts.
            if (isLandscape) {
                saveQuote(name, lastName, mail, phone, false);
            }

            if (customerInfoAreSet()) {
                showEmailConfirmationDialog();

            } else {
                showMessage("You must complete every customer information field before send this quote.", true);
            }
        } else {
            showEmailConfirmationDialog();
        }
    }

    protected void saveQuote(final String name, final String lastName, final String mail, final String phone, final boolean showMsg) {
        // executeTransaction runs the block synchronously, and Realm requires a transaction to
        // change the managed quote. The saved dialog is built from inside that block.
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                quote.setName(name);
                quote.setLastName(lastName);
                quote.setEmail(mail);
                quote.setPhone(phone);

                if (showMsg) {
                    new AlertDialog.Builder(context)
                            .setCancelable(false)
                            .setTitle("Quote saved")
                            .setMessage("This quote has been saved.")
                            .setPositiveButton(android.R.string.yes, null)
                            .show();
                }
            }
        });
    }

    /**
     * If Quote's custom information is set.
     *
     * @return true when name, last name, e-mail and phone are all filled in.
     */
    private boolean customerInfoAreSet() {

        boolean result = true;

        // A null quote, or one that is no longer valid (for example one deleted from Realm),
        // counts as incomplete.
        if (quote != null && quote.isValid()) {

            // Both orientations count a null or empty field as unset.
            if (isLandscape) {
                if (quote.getName() != null && quote.getName().length() > 0 &&
                        quote.getLastName() != null && quote.getLastName().length() > 0 &&
                        quote.getEmail() != null && quote.getEmail().length() > 0 &&
                        quote.getPhone() != null && quote.getPhone().length() > 0) {

                } else {

                    result = false;
                }
            } else {

                if (quote.getName() != null && quote.getName().length() > 0 &&
                        quote.getLastName() != null && quote.getLastName().length() > 0 &&
                        quote.getEmail() != null && quote.getEmail().length() > 0 &&
                        quote.getPhone() != null && quote.getPhone().length() > 0) {

                } else {

                    result = false;
                }
            }
        } else {

            result = false;
        }

        return result;
    }

    protected void sendThisQuote(String emails) {

        // Create order object to send to server.
        JSONObject object = Utils.createOrder(quote.getId(), Utils.getUUID(context), null);

        // Adds emails parameter.
        try {
            object.put("email", emails);

        } catch (JSONException e) {
            // If adding the e-mail fails, object becomes null and the request below is skipped,
            // leaving only the stack trace.
            object = null;
            e.printStackTrace();
        }

        if (object != null) {

            // The order is wrapped in a one-element JSON array, the same shape
            // ShippingFormFragment sends.
            JSONArray array = new JSONArray();
            array.put(object);

            Utils.startDialog(context, "Sending this quote.");

            WebRequest.getInstance(context).sendEmail(array.toString(), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    // The dialog is stopped before any branch runs, so each outcome below shows
                    // only its own alert.
                    Utils.stopDialog();

                    try {
                        JSONObject json = new JSONObject(response);

                        if (json == null) {
                            Utils.showAlertDialog(context, "Error!", "Error with the server, please try again.");

                        } else if (json.has("app_quote_id")) {

                            // A true app_quote_id means the e-mail was sent; a false value is
                            // reported as a server error.
                            boolean id = (Boolean) json.get("app_quote_id");

                            if (id) {
                                Utils.showAlertDialog(context, "Success!", "E-mail sent");

                            } else {
                                Utils.showAlertDialog(context, "Error!", "Error with the server, please try again.");
                            }

                        } else if (json.has("errors")) {
                            // Here errors is read as an object with a message field, while
                            // ShippingFormFragment reads errors as an array.
                            JSONObject errors = json.getJSONObject("errors");
                            Utils.showAlertDialog(context, "Error!", errors.getString("message"));

                        } else {
                            Utils.showAlertDialog(context, "Error!", "Error with the server, please try again.");

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Utils.showAlertDialog(context, "Error!", "Error with the server, please try again.");
                    }
                }
            }, this);
        }
    }

    /**
     * Shows a dialog to confirm again if the user wants to send the quote to the saved e-mail.
     */
    private void showEmailConfirmationDialog() {

        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle("Alert")
                .setMessage("You're about to send this quote to: " + quote.getEmail() + "\nWould you like to continue?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The address is read from the quote again when Yes is tapped and is
                        // passed as the send target.
                        sendThisQuote(quote.getEmail());
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }
}
