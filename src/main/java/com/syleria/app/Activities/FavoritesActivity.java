/*
 * Hosts a list of favorite products and stacks detail and full-screen fragments over it in one
 * container. onCreate adds the list fragment as the root, passing any search query from the
 * launching intent as its argument. Listener callbacks create detail or full-screen fragments,
 * which pushFragment adds while hiding the one below, and the private Stack mirrors what the
 * container holds. Back removes the top fragment and shows the one beneath until only the root is
 * left, then leaves the activity, while Up goes to MainActivity.
 */
package com.syleria.app.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.syleria.app.Fragments.DetailProductFragment;
import com.syleria.app.Fragments.FavoriteListFragment;
import com.syleria.app.Fragments.FullScreenProductFragment;
import com.syleria.app.Interfaces.FullScreenProductListener;
import com.syleria.app.Interfaces.StartDetailActivityListener;
import com.syleria.app.R;

import java.util.Stack;

public class FavoritesActivity extends ParentActivity implements
        FullScreenProductListener, StartDetailActivityListener {

    public static final String SEARCH_QUERY = "redcore.mx.zuoandroid.SEARCH_QUERY";
    private static final String TAG = FavoritesActivity.class.getSimpleName();

    /**
     * Fragments now in the container, with the root list fragment at the bottom and only the top
     * one visible. Its size decides whether Back pops a fragment or closes the activity.
     */
    private Stack<Fragment> backStack;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this.orientationNeedsToChange())
            this.changeOrientation();

        setContentView(R.layout.activity_favorites);

        Intent intent = getIntent();
        String query = null;

        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                query = extras.getString(SEARCH_QUERY);
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        backStack = new Stack<>();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        FavoriteListFragment newFragment = new FavoriteListFragment();
        // The list fragment reports a chosen product back through startDetailActivity.
        newFragment.setStartDetailActivityListener(this);

        Bundle args = new Bundle();

        // Arguments are set even without a query, so the fragment always gets a bundle, empty when
        // no query came in.
        if(query != null)
            args.putString(SEARCH_QUERY, query);

        newFragment.setArguments(args);
        fragmentTransaction.add(R.id.favorite_activity_container, newFragment);
        // Pushed so the stack is never empty after onCreate, because pushFragment and
        // backToMainFragment call lastElement, which throws on an empty Stack.
        backStack.push(newFragment);
        fragmentTransaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean wasSelected;

        switch (item.getItemId()) {

            case android.R.id.home:
                Intent upIntent = new Intent(this, MainActivity.class);
                // When this activity runs in another app's task, a new task holding MainActivity
                // is built and this activity is finished; otherwise navigation goes up to
                // MainActivity within the current task.
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    TaskStackBuilder.from(this).addNextIntent(upIntent).startActivities();
                    finish();
                } else {
                    NavUtils.navigateUpTo(this, upIntent);
                }
                wasSelected = true;
                break;

            default:
                wasSelected = super.onOptionsItemSelected(item);
        }

        return wasSelected;
    }

    public void onBackPressed() {

        // Inside this branch size() == 1 is false, so only the top fragment is removed; for
        // example list, detail, full screen goes back to list, detail. With only the root left,
        // the default Back finishes the activity.
        if(backStack.size() > 1) {
            backToMainFragment(backStack.size() == 1);
        }
        else{
            super.onBackPressed();
        }
    }

    public void startDetailActivity(String product_id) {

        DetailProductFragment detailProductFragment = new DetailProductFragment();
        // The detail fragment reports image clicks back to OnProductClicked, which stacks a
        // full-screen fragment on top.
        detailProductFragment.setFullScreenProductListener(this);

        Bundle bundleFrag = new Bundle();
        bundleFrag.putString("product_id", product_id);
        detailProductFragment.setArguments(bundleFrag);

        pushFragment(detailProductFragment);
    }

    public void OnProductClicked(String imageUri) {
        FullScreenProductFragment fullScreenProductFragment =
                new FullScreenProductFragment();

        Bundle bundleFrag = new Bundle();
        bundleFrag.putString("image", imageUri);
        fullScreenProductFragment.setArguments(bundleFrag);

        pushFragment(fullScreenProductFragment);
    }

    /**
     * Adds the fragment over the one shown and pushes it on the back stack. The one below stays
     * added, only hidden, so backToMainFragment can show it again.
     */
    private void pushFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().hide(backStack.lastElement())
                .add(R.id.favorite_activity_container, fragment).commit();
        backStack.push(fragment);
    }

    /**
     * With backToMain true every fragment above the root is popped, with false just one. The
     * removals and showing the new top are committed in one transaction, and nothing happens when
     * only the root is on the stack.
     */
    private void backToMainFragment(boolean backToMain) {
        if(backStack.size() > 1) {

            FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();

            while (backStack.size() > 1) {
                backStack.lastElement().onPause();
                ft.remove(backStack.pop());

                if(!backToMain)
                    break;
            }

            backStack.lastElement().onResume();
            ft.show(backStack.lastElement());
            ft.commit();


        }
    }


}
