/*
 * Shows a spinning image and a status line while RealmHelperService loads data in steps, then
 * opens MainActivity. Each step is a started service intent, and the receiver registered in
 * onCreate picks the next action from the broadcast it gets: categories, products, product images,
 * then lifestyles. When the version is the same or the last step ends, nextActivity starts
 * MainActivity and finishes. On a data error with a negative stored version code the user may
 * retry from the start or quit. The status text survives recreation, and a recreated activity with
 * a saved status does not start the load again.
 */
package com.syleria.app.Activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.syleria.app.Models.Session;
import com.syleria.app.R;
import com.syleria.app.Services.RealmHelperService;
import com.syleria.app.WebRequest;

import io.realm.Realm;

public class LoadingActivity extends ParentActivity {

    String TAG = LoadingActivity.class.getSimpleName();
    private BroadcastReceiver broadcastReceiver;

    //UI components
    private TextView txtStatus;
    /**
     * Last status shown, saved in onSaveInstanceState and used in onCreate to tell a running load
     * from a fresh start.
     */
    private String statusStr;

    private RotateAnimation rotate;

    boolean isLandscape;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this.orientationNeedsToChange())
            this.changeOrientation();

        setContentView(R.layout.activity_loading_screen);

        txtStatus = (TextView) findViewById(R.id.txtView_loadingStatus);

        // One full turn about the image centre every 1.4 seconds, repeated without end at constant
        // speed; cancelled in nextActivity and finishApp.
        rotate = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1400);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setRepeatMode(Animation.RESTART);
        rotate.setInterpolator(new LinearInterpolator());

        ImageView imageView = (ImageView) findViewById(R.id.imageView_Loading);

        if (imageView != null) {
            imageView.startAnimation(rotate);
        }

        // Registered before getDataFromServer starts the service, so the receiver is in place when
        // the first step's reply is broadcast.
        setUpReceiver();

        // A saved status means an earlier instance already started the load and, as onDestroy
        // shows, kept its requests during the configuration change, so only the text is restored.
        // A missing status starts the load from the first step.
        if (savedInstanceState != null && savedInstanceState.getString("status") != null)
            setStatusInfo(savedInstanceState.getString("status", null));
        else
            getDataFromServer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pending web requests are cancelled, unless a configuration change recreates the activity
        // and the load goes on for the new one. The receiver is unregistered so later broadcasts
        // do not reach a destroyed activity.
        if (!isChangingConfigurations())
            WebRequest.getInstance(this).cancelRequests();
        if (broadcastReceiver != null)
            unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stays null if no status was set yet, and onCreate then treats the restore as a fresh
        // start.
        outState.putString("status", statusStr);
        super.onSaveInstanceState(outState);
    }

    private void getDataFromServer() {
        // The service is started with ACTION_GET_DATA, and the receiver handles whatever action it
        // broadcasts next.
        setStatusInfo("Checking current Database's Version...");
        Intent getDataService = new Intent(this, RealmHelperService.class);
        getDataService.setAction(RealmHelperService.ACTION_GET_DATA);
        startService(getDataService);
    }

    private void setUpReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The shared request queue is stopped and started again on every broadcast, before
                // the next step is chosen.
                WebRequest.getInstance(LoadingActivity.this).getRequestQueue().stop();
                WebRequest.getInstance(LoadingActivity.this).getRequestQueue().start();

                // Every case either sets this intent's action for the next step or nulls it to
                // leave for MainActivity.
                Intent nextStep = new Intent(context, RealmHelperService.class);
                error("receiver> " + intent.getAction());

                switch (intent.getAction()) {

                    case RealmHelperService.ACTION_ERROR_DATA:

                        Realm realm = Realm.getDefaultInstance();
                        // Read the value before closing, managed objects are unusable afterwards
                        long versionCode =
                                realm.where(Session.class).findFirst().getVersionCode();
                        realm.close();

                        // A negative stored version code stops the chain: the dialog retries from
                        // the first step or closes the activity, and the return skips starting any
                        // service or activity. A code of zero or more goes on to MainActivity with
                        // the data already stored.
                        if (versionCode < 0) {
                            new AlertDialog.Builder(context)
                                    .setCancelable(false)
                                    .setTitle("Error on Server side")
                                    .setMessage("An unexpected error has occurred while we were trying to get ZUO's data." +
                                            " Check your Internet connection before trying again.\n\n" +
                                            "Would you like to retry?")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            getDataFromServer();
                                        }
                                    })
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            finishApp();
                                        }
                                    })
                                    .show();

                            return;
                        }
                        nextStep = null;
                        break;

                    case RealmHelperService.ACTION_UPDATE_VERSION:
                        setStatusInfo("Loading Categories...");
                        nextStep.setAction(RealmHelperService.ACTION_GET_CATEGORIES);
                        break;

                    case RealmHelperService.ACTION_GET_CATEGORIES_FINISHED:
                        setStatusInfo("Loading Products...");
                        nextStep.setAction(RealmHelperService.ACTION_GET_PRODUCTS);
                        break;

                    // No status change here, so "Loading Products..." stays shown while the images
                    // load.
                    case RealmHelperService.ACTION_GET_PRODUCTS_FINISHED:
                        nextStep.setAction(RealmHelperService.ACTION_GET_PRODUCTS_IMAGES);
                        break;

                    case RealmHelperService.ACTION_GET_PRODUCTS_IMAGES_FINISHED:
                        setStatusInfo("Loading Lifestyles...");
                        nextStep.setAction(RealmHelperService.ACTION_GET_LIFESTYLES);
                        break;

                    // Both end the chain, since the last step has finished or the stored data
                    // needs no update.
                    case RealmHelperService.ACTION_GET_LIFESTYLES_FINISHED:
                    case RealmHelperService.ACTION_SAME_VERSION:
                        nextStep = null;
                        break;

                    default:
                        break;
                }

                System.gc();

                // Null leads to MainActivity; otherwise the service runs the action set in the
                // switch.
                if (nextStep == null)
                    nextActivity();
                else
                    startService(nextStep);

            }
        };

        // Only these seven actions reach onReceive, and each one has its own case in the switch.
        IntentFilter filter = new IntentFilter();
        filter.addAction(RealmHelperService.ACTION_GET_CATEGORIES_FINISHED);
        filter.addAction(RealmHelperService.ACTION_GET_PRODUCTS_FINISHED);
        filter.addAction(RealmHelperService.ACTION_GET_LIFESTYLES_FINISHED);
        filter.addAction(RealmHelperService.ACTION_GET_PRODUCTS_IMAGES_FINISHED);
        filter.addAction(RealmHelperService.ACTION_UPDATE_VERSION);
        filter.addAction(RealmHelperService.ACTION_SAME_VERSION);
        filter.addAction(RealmHelperService.ACTION_ERROR_DATA);

        registerReceiver(broadcastReceiver, filter);

    }

    private void setStatusInfo(String status) {
        this.statusStr = status;
        // Uses txtStatus, so it must only run after onCreate has found the view.
        txtStatus.setText(statusStr);
    }

    private void nextActivity() {
        rotate.cancel();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Ends the activity like nextActivity but without starting MainActivity.
     */
    private void finishApp() {
        rotate.cancel();
        finish();
    }

    private void error(String msg) {
    }


}
