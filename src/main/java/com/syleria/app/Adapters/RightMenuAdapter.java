/*
 * Builds a fixed right-hand menu and dispatches taps on its rows. createMenu fills a list of
 * titled entries, some flagged as section headers, at positions given by the index constants, and
 * the same constants choose the action in the row click handler, so a row's place in the list is
 * its identity. Actions start activities, call into MainActivity or one of two listener
 * interfaces, or check the Realm and shared preferences first and show a warning toast when there
 * is nothing to show. changeUserRow refreshes the two account rows after the signed-in User
 * changes.
 */
package com.syleria.app.Adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syleria.app.Activities.FavoritesActivity;
import com.syleria.app.Activities.MainActivity;
import com.syleria.app.Activities.QuotesActivity;
import com.syleria.app.Activities.WebviewActivity;
import com.syleria.app.Interfaces.ImageDownloaderClickListener;
import com.syleria.app.Interfaces.LoginRightMenuInterface;
import com.syleria.app.Models.Quote;
import com.syleria.app.Models.User;
import com.syleria.app.R;

import io.realm.Realm;

import java.util.ArrayList;

public class RightMenuAdapter extends RecyclerView.Adapter<RightMenuAdapter.ViewHolder> {

    private ArrayList<String> menu;
    private Context context;
    /**
     * Supplied by the caller and only read here, to find the signed-in User and whether any Quote
     * exists; this adapter never closes it.
     */
    private Realm mRealm;
    private ImageDownloaderClickListener imageDownloaderClickListener;
    private LoginRightMenuInterface loginRightMenuInterface;
    private ArrayList<MenuItems> dataSet;

    /**
     * View types returned by getItemViewType; each one selects a row layout in onCreateViewHolder.
     */
    private static final int HEADER_ROW = 0;
    private static final int NORMAL_ROW = 1;

    /**
     * Positions of the menu rows, in the order createMenu inserts them; they also pick the action
     * in ViewHolder.onClick, so adding a row means shifting every later index here.
     */
    private static final int CONFIGURATION_HEADER_INDEX = 0;
    private static final int DOWNLOAD_PICTURES_INDEX = 1;
    private static final int REMOVE_PICTURES_INDEX = 2;
    private static final int ACCOUNT_HEADER_INDEX = 3;
    private static final int STOCK_REGISTER_INDEX = 4;
    private static final int LOG_OUT_LOG_IN_INDEX = 5;
    private static final int FAVORITES_HEADER_INDEX = 6;
    private static final int GO_TO_FAVORITES_INDEX = 7;
    private static final int QUOTES_HEADER_INDEX = 8;
    private static final int GO_TO_QUOTES_INDEX = 9;
    private static final int SELECT_CURRENT_QUOTE_INDEX = 10;
    private static final int VIEW_CURRENT_QUOTE_INDEX = 11;
    private static final int ABOUT_ZUO_HEADER_INDEX = 12;
    private static final int VIEW_INFORMATION_INDEX = 13;

    public RightMenuAdapter(Context context, LoginRightMenuInterface loginRightMenuInterface, Realm realm) {
        mRealm = realm;
        this.context = context;
        this.loginRightMenuInterface = loginRightMenuInterface;
        createMenu(this.context);
    }

    private void createMenu(Context context) {
        // The first User in the Realm, if any, counts as signed in and decides the titles of the
        // two account rows.
        User currentUser = mRealm.where(User.class).findFirst();
        dataSet = new ArrayList<>();
        // Entries are added in ascending index order, which ArrayList.add(index, item) requires,
        // since an index above the current size throws.
        dataSet.add(CONFIGURATION_HEADER_INDEX, new MenuItems(context.getString(R.string.configuration_str), true));
        dataSet.add(DOWNLOAD_PICTURES_INDEX, new MenuItems(context.getString(R.string.download_all_pictures_str), false));
        dataSet.add(REMOVE_PICTURES_INDEX, new MenuItems(context.getString(R.string.remove_all_pictures_str), false));
        dataSet.add(ACCOUNT_HEADER_INDEX, new MenuItems(context.getString(R.string.account_str), true));
        // With no user this row offers Register, otherwise Stock; the log-out string below is
        // formatted with the user's name.
        dataSet.add(STOCK_REGISTER_INDEX, new MenuItems(currentUser != null ? context.getString(R.string.stock_str) : context.getString(R.string.register_str), false));
        dataSet.add(LOG_OUT_LOG_IN_INDEX, new MenuItems(currentUser != null ? context.getString(R.string.log_out_str, currentUser.getName()) : context.getString(R.string.log_in_str), false));
        dataSet.add(FAVORITES_HEADER_INDEX, new MenuItems(context.getString(R.string.favorites_str), true));
        dataSet.add(GO_TO_FAVORITES_INDEX, new MenuItems(context.getString(R.string.go_to_favorites_str), false));
        dataSet.add(QUOTES_HEADER_INDEX, new MenuItems(context.getString(R.string.quotes_str), true));
        dataSet.add(GO_TO_QUOTES_INDEX, new MenuItems(context.getString(R.string.go_to_quotes_str), false));
        dataSet.add(SELECT_CURRENT_QUOTE_INDEX, new MenuItems(context.getString(R.string.select_current_quote_str), false));
        dataSet.add(VIEW_CURRENT_QUOTE_INDEX, new MenuItems(context.getString(R.string.view_current_quote_str), false));
        dataSet.add(ABOUT_ZUO_HEADER_INDEX, new MenuItems(context.getString(R.string.about_zuo_str), true));
        dataSet.add(VIEW_INFORMATION_INDEX, new MenuItems(context.getString(R.string.view_information_str), false));
    }

    /**
     * Call after a sign-in or sign-out; it rewrites only the two account titles and notifies just
     * those positions, leaving every other row untouched.
     */
    public void changeUserRow(){
        User currentUser = mRealm.where(User.class).findFirst();
        // The same string resources as createMenu, so the rows stay in the device's language.
        if(currentUser == null){
            dataSet.get(STOCK_REGISTER_INDEX).title = context.getString(R.string.register_str);
            dataSet.get(LOG_OUT_LOG_IN_INDEX).title = context.getString(R.string.log_in_str);
        } else {
            dataSet.get(STOCK_REGISTER_INDEX).title = context.getString(R.string.stock_str);
            MenuItems user = dataSet.get(LOG_OUT_LOG_IN_INDEX);
            user.title = context.getString(R.string.log_out_str, currentUser.getName());
        }
        notifyItemChanged(STOCK_REGISTER_INDEX);
        notifyItemChanged(LOG_OUT_LOG_IN_INDEX);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View currentRow;
        // Header rows and normal rows use different layouts, both of which must contain
        // right_menu_title.
        if(viewType == HEADER_ROW)
            currentRow = LayoutInflater.from(context).inflate(R.layout.right_menu_header, parent, false);
        else
            currentRow = LayoutInflater.from(context).inflate(R.layout.right_menu_row, parent, false);
        return new ViewHolder(currentRow);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MenuItems item = this.dataSet.get(position);
        holder.title.setText(item.title);
    }

    @Override
    public int getItemViewType(int position) {
        MenuItems item = this.dataSet.get(position);
        // The isHeader flag set in createMenu decides the layout, so headers get
        // right_menu_header.
        return item.isHeader ?
                HEADER_ROW:
                NORMAL_ROW;
    }

    @Override
    public int getItemCount() {
        return this.dataSet.size();
    }

    private void downloadImages(){
        // Does nothing until setImageDownloaderClickListener has been given a listener.
        if(this.imageDownloaderClickListener != null)
            this.imageDownloaderClickListener.onDownloadImagesOptionPressed();
    }

    private void showToast(){
        Toast toast=Toast.makeText(this.context, this.context.getResources().getString(R.string.warning_quote),Toast.LENGTH_LONG);
        toast.show();
    }

    private void goQuotes(){
        // Opens the quote list only if at least one Quote is stored; otherwise the warning_quote
        // toast shows.
        Quote quote = mRealm.where(Quote.class).findFirst();
        if(quote != null){
            Intent myIntent = new Intent(this.context, QuotesActivity.class);
            // Both flags are false here, unlike selectCurrentQuote and viewCurrentQuote, which
            // each set one of them to true.
            myIntent.putExtra("only_select", false);
            myIntent.putExtra("view_current", false);
            this.context.startActivity(myIntent);
        } else
            showToast();
    }

    private void selectCurrentQuote(){
        Quote quote = mRealm.where(Quote.class).findFirst();
        if(quote != null) {
            Intent myIntent = new Intent(this.context, QuotesActivity.class);
            // Sets only_select and passes a title for the screen, again only when some Quote
            // exists.
            myIntent.putExtra("only_select", true);
            myIntent.putExtra("view_current", false);
            myIntent.putExtra("title", "Select current quote");
            this.context.startActivity(myIntent);
        } else
            showToast();
    }

    private void viewCurrentQuote(){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        // A missing key reads as the empty default, so having no current quote, or an empty stored
        // id, leads to the toast instead of the screen.
        String quote_id = sharedPreferences.getString("QUOTE_ID_KEY", "");
        if(quote_id.length() != 0){
            Intent myIntent = new Intent(this.context, QuotesActivity.class);
            myIntent.putExtra("only_select", false);
            myIntent.putExtra("view_current", true);
            this.context.startActivity(myIntent);
        } else
            showToast();
    }

    private void checkAppUpdate(){
        final String appPackageName = this.context.getPackageName();
        try {
            this.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            this.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    private void logIn(){
        // Serves both log-in and log-out; only the row title changes with the user, so which one
        // happens is left to the callback.
        if(this.loginRightMenuInterface != null)
            this.loginRightMenuInterface.loginClick();
    }

    private void favorites(){
        Intent myIntent = new Intent(this.context, FavoritesActivity.class);
        this.context.startActivity(myIntent);
    }

    private void viewInformation(){
        Intent myIntent = new Intent(this.context, WebviewActivity.class);
        // The page address comes from the view_info_url string resource and travels as the url
        // extra.
        myIntent.putExtra("url", context.getString(R.string.view_info_url));
        this.context.startActivity(myIntent);
    }

    private void registerOrStock(){
        // The user is read again at tap time, so the action follows the current Realm state even
        // if changeUserRow has not run.
        User currentUser = mRealm.where(User.class).findFirst();
        if(currentUser == null){
            // The context must be a MainActivity for this cast, as it must for the remove-pictures
            // row.
            MainActivity activity = (MainActivity) context;
            activity.showRegisterActivity();
        } else {
            MainActivity activity = (MainActivity) context;
            activity.showStock();
        }
    }

    public void setImageDownloaderClickListener(ImageDownloaderClickListener imageDownloaderClickListener) {
        this.imageDownloaderClickListener = imageDownloaderClickListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView title;
        RelativeLayout container;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.right_menu_title);
            container = (RelativeLayout) itemView.findViewById(R.id.right_menu_container_row);

            if(getItemViewType() != HEADER_ROW)
                itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is matched against the index constants; header positions and
            // NO_POSITION match no case, so such taps do nothing.
            int adapterPosition = getAdapterPosition();
            switch (adapterPosition){
                case DOWNLOAD_PICTURES_INDEX:
                    downloadImages();
                    break;
                case REMOVE_PICTURES_INDEX:
                    MainActivity activity = (MainActivity)context;
                    activity.deleteImages();
                    break;
                case STOCK_REGISTER_INDEX:
                    registerOrStock();
                    break;
                case LOG_OUT_LOG_IN_INDEX:
                    logIn();
                    break;
                case GO_TO_FAVORITES_INDEX:
                    favorites();
                    break;
                case GO_TO_QUOTES_INDEX:
                    goQuotes();
                    break;
                case SELECT_CURRENT_QUOTE_INDEX:
                    selectCurrentQuote();
                    break;
                case VIEW_CURRENT_QUOTE_INDEX:
                    viewCurrentQuote();
                    break;
                case VIEW_INFORMATION_INDEX:
                    viewInformation();
                    break;
            }
        }

    }

    /**
     * One menu entry; title is changed in place by changeUserRow, while isHeader keeps the value
     * createMenu gave it.
     */
    private class MenuItems{
        private String title;
        private boolean isHeader;
        private MenuItems(String title, boolean isHeader){
            this.title = title;
            this.isHeader = isHeader;
        }
    }
}
