/*
 * Phone flow for browsing products in one container. The list fragment reports a chosen product id
 * to startDetailActivity, which pushes a detail fragment. The detail fragment then reports an
 * image uri to OnProductClicked, which pushes a full-screen fragment. Each push goes through
 * changeFragment, so back steps down the same stack. The activity listens to both fragments, and
 * onAttachFragment sets it on every attach so restored fragments get it too.
 */
package com.syleria.app.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.syleria.app.Fragments.DetailProductFragment;
import com.syleria.app.Fragments.FullScreenProductFragment;
import com.syleria.app.Fragments.PhoneLifestyleProductsFragment;
import com.syleria.app.Interfaces.FullScreenProductListener;
import com.syleria.app.Interfaces.StartDetailActivityListener;
import com.syleria.app.R;

public class PhoneLifestyleProductsActivity extends ParentActivity
        implements StartDetailActivityListener, FullScreenProductListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A tablet in portrait or a phone in landscape requests the other sensor orientation
        // before any layout or fragment is set up.
        if (orientationNeedsToChange()) {
            changeOrientation();
        }
        setContentView(R.layout.activity_phone_lifestyle_products_layout);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // On recreation the fragment manager restores the stacked fragments, and onAttachFragment
        // hands them their listeners again.
        if (savedInstanceState == null) {
            PhoneLifestyleProductsFragment newFragment = new PhoneLifestyleProductsFragment();
            newFragment.setStartDetailActivityListener(this);
            changeFragment(R.id.phone_lifestyle_products_container, newFragment);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof PhoneLifestyleProductsFragment) {
            ((PhoneLifestyleProductsFragment) fragment).setStartDetailActivityListener(this);
        } else if (fragment instanceof DetailProductFragment) {
            ((DetailProductFragment) fragment).setFullScreenProductListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setTitle("Home");
    }

    @Override
    public void startDetailActivity(String product_id) {
        DetailProductFragment detailProductFragment = new DetailProductFragment();
        // The listener is set here and again in onAttachFragment when the fragment attaches.
        detailProductFragment.setFullScreenProductListener(this);
        Bundle bundleFrag = new Bundle();
        bundleFrag.putString("product_id", product_id);
        detailProductFragment.setArguments(bundleFrag);
        // The same bundle goes to changeFragment, which sets it as the arguments again; no tag is
        // given, so the entry is stacked with a null name.
        changeFragment(R.id.phone_lifestyle_products_container, detailProductFragment, bundleFrag);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemSelected = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                Intent upIntent = new Intent(this, MainActivity.class);
                // Outside this app's task, a new task is built with MainActivity and this activity
                // finishes; inside it, navigateUpTo goes back to MainActivity within the current
                // task.
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    TaskStackBuilder.from(this)
                            .addNextIntent(upIntent)
                            .startActivities();
                    finish();
                } else {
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

    @Override
    public void OnProductClicked(String imageUri) {
        FullScreenProductFragment fullScreenProductFragment = new FullScreenProductFragment();
        Bundle bundleFrag = new Bundle();
        bundleFrag.putString("image", imageUri);
        fullScreenProductFragment.setArguments(bundleFrag);
        // Stacked like the detail fragment, so back from full screen returns to the detail view.
        changeFragment(R.id.phone_lifestyle_products_container, fullScreenProductFragment, bundleFrag);
    }

}
