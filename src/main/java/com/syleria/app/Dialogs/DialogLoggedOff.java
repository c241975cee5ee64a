/*
 * Builds the menu shown when no user is signed in and passes each tapped position to a listener.
 * When the isLandscape resource is false, the entry at REGISTER_OPTION is removed before the list
 * is shown.
 */
package com.syleria.app.Dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.syleria.app.Interfaces.MenuItemClickListener;
import com.syleria.app.R;

public class DialogLoggedOff extends AlertDialog.Builder{

    public static final int LOGIN_OPTION = 0;
    public static final int REGISTER_OPTION = 1;

    private MenuItemClickListener menuItemClickListener;

    public DialogLoggedOff(Context context){
        super(context);
        setTitle("Choose an option");

        String[] menu = context.getResources().getStringArray(R.array.logged_off_menu);
        // Skips only index REGISTER_OPTION. With entries A, B and C, portrait shows A and C, and
        // tapping C reports position 1.
        if(!context.getResources().getBoolean(R.bool.isLandscape)){
            String[] newMenu = new String[menu.length-1];
            int index =0;
            for(int i=0;i<menu.length; i++){
                if(i!=REGISTER_OPTION){
                    newMenu[index] = menu[i];
                    index++;
                }
            }
            menu = newMenu;
        }

        setItems(menu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(menuItemClickListener!=null){
                    // The position is in the list as shown, so it is shortened too outside
                    // landscape.
                    menuItemClickListener.onItemClicked(which, false);
                }
            }
        });
    }

    public void setMenuItemClickListener(MenuItemClickListener menuItemClickListener) {
        this.menuItemClickListener = menuItemClickListener;
    }
}
