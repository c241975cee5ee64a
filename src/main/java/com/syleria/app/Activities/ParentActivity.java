/*
 * Base activity that gives subclasses a Realm, opened in onCreate and closed in onDestroy, and
 * helpers for swapping fragments in a container. Every changeFragment overload goes through
 * changeFragmentInternal, which by default records the swap on the back stack under the given tag.
 * onBackPressed and popBackStackToState then walk that same stack. The orientation helpers compare
 * a device-kind resource flag with the current configuration, pushing tablets to landscape and
 * phones to portrait.
 */
package com.syleria.app.Activities;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.syleria.app.R;

import io.realm.Realm;

public class ParentActivity extends AppCompatActivity {

    protected static String TAG = ParentActivity.class.getSimpleName();
    /**
     * Read from a boolean resource in onCreate, so it follows the resource qualifiers of the
     * current configuration; isLandscape() instead reads the live configuration orientation.
     */
    protected boolean isLandscape;

    protected Realm realm;
    protected Context context;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        isLandscape = getResources().getBoolean(R.bool.isLandscape);

        realm = Realm.getDefaultInstance();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    @Override
    public void onBackPressed() {
        // With two or more entries the top one is popped; with one or none the activity finishes,
        // so the first stacked fragment is never popped out of an empty container. Example: list
        // then detail gives 2, so back shows the list; back again sees 1 and finishes.
        int fragments = getSupportFragmentManager().getBackStackEntryCount();
        if (fragments - 1 > 0) {
            super.onBackPressed();
        } else {
            finish();
        }
    }

    public void changeFragment(int container, Fragment fragment) {
        changeFragment(container, fragment, null, null);
    }

    public void changeFragment(int container, Fragment fragment, Bundle args) {
        changeFragment(container, fragment, args, null);
    }

    public void changeFragment(int container, Fragment fragment, Bundle args, String tag) {
        changeFragmentInternal(container, fragment, args, tag, true);
    }

    public void changeFragment(int container, Fragment fragment, Bundle args, String key, boolean addToStack){
        changeFragmentInternal(container, fragment, args, key, addToStack);
    }

    private void changeFragmentInternal(int container, Fragment fragment, Bundle args, String tag,
                                        boolean addToStack) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (args != null) {
            fragment.setArguments(args);
        }
        // The first fragment appears without sliding; later swaps slide in from the right and
        // slide back out when popped. Animations are set before replace because they apply only to
        // operations added after them.
        if (fm.getBackStackEntryCount() > 0) {
            ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                    R.anim.enter_from_left,
                    R.anim.exit_to_right);
        }
        ft.replace(container, fragment, tag);
        if (addToStack) {
            // The tag doubles as the back stack name, which is what popBackStackToState looks for.
            ft.addToBackStack(tag);
        }
        ft.commit();
    }

    protected void popBackStackToState(String name) {
        FragmentManager fm = getSupportFragmentManager();
        // Flag 0 pops the entries above the most recent one with this name, keeps that one, and
        // does it synchronously.
        fm.popBackStackImmediate(name, 0);
    }

    protected boolean isLandscape() {
        return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    protected boolean orientationNeedsToChange() {
        boolean IsTablet = isTablet();
        boolean isLandscape = isLandscape();
        // True when kind and orientation disagree: a tablet in portrait or a phone in landscape.
        return (IsTablet && !isLandscape) || (!IsTablet && isLandscape);
    }

    public boolean isTablet() {
        boolean isTablet = false;
        try {
            // A missing resource leaves the default false, so the device is treated as a phone.
            isTablet = getResources().getBoolean(R.bool.isTablet);
        } catch (Resources.NotFoundException ex) {
        }
        return isTablet;
    }

    protected void changeOrientation() {
        int currentOrientation = getResources().getConfiguration().orientation;
        boolean isTablet = isTablet();
        if (isTablet && currentOrientation != Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (!isTablet && currentOrientation != Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    protected void setOnClickListener(View view, View.OnClickListener listener) {
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    private void error(String errMessage) {

    }

    public static void setTAG(String TAG) {
        ParentActivity.TAG = TAG;
    }
}
