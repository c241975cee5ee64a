package com.syleria.app.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.syleria.app.Fragments.QuoteDetailFragment;
import com.syleria.app.Fragments.QuoteProductsFragment;
import com.syleria.app.Fragments.QuotesFragment;
import com.syleria.app.R;

/**
 * In landscape this shows one quote's detail. In portrait it shows either the current quote's
 * products or the list of quotes, chosen by the "view_current" extra.
 */
public class QuotesActivity extends ParentActivity {

    /**
     * This field hides the static TAG inherited from ParentActivity.
     */
    String TAG = QuotesActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (orientationNeedsToChange()) {
            changeOrientation();
        }
        setContentView(R.layout.activity_quotes);
        // On recreation the fragment manager restores the shown fragment and its back stack.
        if (savedInstanceState != null) {
            return;
        }

        // Stays null when the intent has no "QUOTE_ID_KEY" extra, and is then passed on as null.
        String quote_id = null;
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                quote_id = bundle.getString("QUOTE_ID_KEY");
            }
        }

        // Uses the resource flag read in ParentActivity.onCreate, not the live orientation.
        if (isLandscape) {
            Bundle bundle = new Bundle();
            bundle.putString("QUOTE_ID_KEY", quote_id);
            changeFragment(R.id.quote_activity_container, new QuoteDetailFragment(), bundle);
        } else {
            boolean only_select = false;
            boolean view_current = false;
            String title = null;
            if (intent != null && intent.getExtras() != null) {
                // Missing extras read as false, or as null for the title.
                only_select = intent.getExtras().getBoolean("only_select");
                view_current = intent.getExtras().getBoolean("view_current");
                title = intent.getExtras().getString("title");
            }
            if (view_current) {
                QuoteProductsFragment quoteProductsFragment = new QuoteProductsFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("only_select", only_select);
                bundle.putBoolean("view_current", true);
                // Passing the fragment's TAG also names the back-stack entry, so
                // popBackStackToState can return to it.
                changeFragment(R.id.quote_activity_container, quoteProductsFragment, bundle, QuoteProductsFragment.TAG);
            } else {
                QuotesFragment quotesFragment = new QuotesFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("only_select", only_select);
                bundle.putString("title", title);
                changeFragment(R.id.quote_activity_container, quotesFragment, bundle, QuotesFragment.TAG);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setTitle("Home");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The quote preferences menu exists only in portrait. It is inflated once, though the menu
        // is prepared again each time it is shown.
        if (!isLandscape && menu.findItem(R.id.quotes_preferences_button) == null) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_quote_preferences, menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemSelected = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                Intent upIntent = new Intent(this, MainActivity.class);
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    // This activity is NOT part of this app's task, so create a new task
                    // when navigating up, with a synthesized back stack.
                    TaskStackBuilder.from(this)
                            // Add all of this activity's parents to the back stack
                            .addNextIntent(upIntent)
                                    // Navigate up to the closest parent
                            .startActivities();
                    finish();
                } else {
                    // This activity is part of this app's task, so simply
                    // navigate up to the logical parent activity.
                    NavUtils.navigateUpTo(this, upIntent);
                }
                itemSelected = true;
                break;
            default:
                itemSelected = super.onOptionsItemSelected(item);
                break;
        }
        return itemSelected;
    }
}
