/*
 * Builds the menu shown to a signed-in user, with the stored user's name in the title, and
 * forwards each tapped item to a listener set after construction. When the isLandscape resource is
 * false, the first entry of the menu array is left out.
 */
package com.syleria.app.Dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.syleria.app.Interfaces.MenuItemClickListener;
import com.syleria.app.Models.User;
import com.syleria.app.R;

import io.realm.Realm;

public class DialogLoggedIn extends AlertDialog.Builder{

    public static final int STOCK_OPTION = 0;
    public static final int LOG_OUT_OPTION = 1;

    private MenuItemClickListener menuItemClickListener;

    public DialogLoggedIn(final Context context){
        super(context);
        String msg = "You're logged as: ";

        Realm realm = Realm.getDefaultInstance();
        // The user stored with id 0 is read as the signed-in one; if none exists, the title is
        // only the prefix.
        User user = realm.where(User.class).equalTo("id", 0).findFirst();

        if(user != null){
            msg += user.getName();
        }
        // The name was already appended to msg as a String, so the realm can close before the
        // dialog is built.
        realm.close();

        setTitle(msg);

        String[] menu = context.getResources().getStringArray(R.array.logged_in_menu);

        // Outside landscape, copying from index 1 drops the first entry. Clicks then report
        // positions in the shorter list, so position 0 is the array's second entry.
        if(!context.getResources().getBoolean(R.bool.isLandscape)){
            String[] newMenu = new String[menu.length-1];
            System.arraycopy(menu, 1, newMenu, 0, newMenu.length);
            menu = newMenu;
        }

        setItems(menu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(menuItemClickListener!=null){
                    // The true flag marks a click from the signed-in menu; the DialogLoggedOff
                    // counterpart passes false.
                    menuItemClickListener.onItemClicked(which, true);
                }
            }
        });
    }

    public void setMenuItemClickListener(MenuItemClickListener menuItemClickListener) {
        this.menuItemClickListener = menuItemClickListener;
    }
}
