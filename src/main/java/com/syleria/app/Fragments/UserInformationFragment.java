/*
 * Provides an edit form for the contact details of one Quote. onCreate finds the quote through the
 * "quote_id" string argument and turns on the options-menu callbacks. onCreateView copies name,
 * last name, email and phone into four RalawayEditText fields. The save button writes them back
 * inside a Realm transaction, hides the keyboard and leaves through the activity's back handling.
 * The fragment needs an argument Bundle whose "quote_id" matches a stored Quote: findFirst returns
 * null otherwise, and onCreateView then fails on its first getter call.
 */
package com.syleria.app.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.syleria.app.Models.Quote;
import com.syleria.app.R;
import com.syleria.app.Widgets.RalawayEditText;

import io.realm.Realm;

public class UserInformationFragment extends ParentFragment {

    RalawayEditText name;
    RalawayEditText lastName;
    RalawayEditText mail;
    RalawayEditText phone;

    /**
     * This is a managed Realm object from the fragment's realm. It must only be changed inside a
     * transaction on that realm, as the save handler does.
     */
    Quote currentQuote;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String quote_id = getArguments().getString("quote_id");
        currentQuote = this.realm.where(Quote.class).equalTo("id",quote_id).findFirst();

        // Without this call, onPrepareOptionsMenu below is never invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_user_information,container,false);
        name = (RalawayEditText) view.findViewById(R.id.fragment_set_user_informaton_first_name);
        lastName = (RalawayEditText) view.findViewById(R.id.fragment_set_user_informaton_last_name);
        mail = (RalawayEditText) view.findViewById(R.id.fragment_set_user_informaton_mail);
        phone = (RalawayEditText) view.findViewById(R.id.fragment_set_user_informaton_phone);

        name.setText(currentQuote.getName());
        lastName.setText(currentQuote.getLastName());
        mail.setText(currentQuote.getEmail());
        phone.setText(currentQuote.getPhone());

        view.findViewById(R.id.button_container_save_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // executeTransaction commits when execute returns and cancels if it throws. The
                // lambda's realm parameter hides the field of the same name, but the writes go
                // through currentQuote, which belongs to the fragment's realm.
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        // Quotes with status 1 are not editable
                        if (currentQuote.getStatus() != 1) {
                            currentQuote.setName(name.getText().toString());
                            currentQuote.setLastName(lastName.getText().toString());
                            currentQuote.setEmail(mail.getText().toString());
                            currentQuote.setPhone(phone.getText().toString());
                        }
                    }
                });

                // The focused view can be null when no view holds focus, which is why it is
                // checked before its window token is read. The keyboard is closed before leaving
                // so it does not stay open over the previous screen.
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // The screen is closed even when the status check skipped the writes, so the user
                // gets no sign that a status-1 quote was left unchanged.
                getActivity().onBackPressed();
            }
        });

        return view;
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // This clears every item, including those added by the hosting activity, so this screen
        // shows no menu actions.
        menu.clear();
    }


    @Override
    public void onResume() {
        super.onResume();
        // The title is set here rather than in onCreate, so it is restored each time the fragment
        // returns to the foreground, for example after popping back to it.
        getActivity().setTitle("User information");
    }
}
