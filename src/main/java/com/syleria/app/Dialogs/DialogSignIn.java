/*
 * Shows a username and password form and passes both texts to a listener when the positive button
 * is pressed. Cancelling is disabled, so the dialog closes only through its two buttons. Each
 * button hides the soft keyboard first.
 */
package com.syleria.app.Dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.syleria.app.R;

public class DialogSignIn extends AlertDialog {
    private EditText email;
    private EditText password;

    private DialogSignIn.OnClickListener listener;

    /**
     * Receives the raw text of both fields; no check for empty input is made here.
     */
    public interface OnClickListener{
        void onPositiveClick(String username, String password);
    }

    public DialogSignIn(final Context context){
        super(context);
        View view = ((AppCompatActivity) context).getLayoutInflater().inflate(R.layout.dialog_login,null);
        email = (EditText)view.findViewById(R.id.username);
        password = (EditText)view.findViewById(R.id.password);
        setView(view);

        setCancelable(false);

        // The platform's yes and no strings label the positive and negative buttons.
        String yes = context.getString(android.R.string.yes);

        setButton(DialogInterface.BUTTON_POSITIVE, yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text is read before the keyboard is hidden and the listener runs, so the
                // values passed on are exactly what was typed.
                String emailText = email.getText().toString();
                String passwordText = password.getText().toString();

                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // With no listener set, the button still closes the dialog, since AlertDialog
                // dismisses it after a button click, but the entered values are dropped.
                if(listener!=null){
                    listener.onPositiveClick(emailText, passwordText);
                }
            }
        });

        String no = context.getString(android.R.string.no);

        // Only hides the keyboard and closes; the listener is not called.
        setButton(DialogInterface.BUTTON_NEGATIVE, no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                dismiss();
            }
        });
    }

    public void setOnClickListener(DialogSignIn.OnClickListener listener){
        this.listener = listener;
    }
}
