/*
 * Runs the app's main screen. onCreate builds the toolbar, a left drawer listing lifestyle
 * categories from Realm, and a right drawer that holds quotes in landscape or a user menu in
 * portrait, then places MainFragment and TopMenuFragment. Toolbar buttons and options menu items
 * both go through actionOnClick, which switches on the view or item id. Login passes through a
 * chain: the logged-off dialog, the sign-in dialog, then a WebRequest login whose reply comes back
 * to onResponse or onErrorResponse, which stores a User with id 0 in Realm. Any stored User counts
 * as logged in. Image download and deletion go through ImageClientManager, whose service
 * connection is opened in onStart and closed in onStop.
 */
package com.syleria.app.Activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daimajia.swipe.util.Attributes;
import com.syleria.app.Adapters.MultiLevelExpandableAdapter;
import com.syleria.app.Adapters.QuotesSwipeAdapter;
import com.syleria.app.Adapters.RightMenuAdapter;
import com.syleria.app.Dialogs.DialogLoggedIn;
import com.syleria.app.Dialogs.DialogLoggedOff;
import com.syleria.app.Dialogs.DialogSignIn;
import com.syleria.app.Fragments.DetailProductFragment;
import com.syleria.app.Fragments.FullScreenProductFragment;
import com.syleria.app.Fragments.MainFragment;
import com.syleria.app.Fragments.TopMenuFragment;
import com.syleria.app.Interfaces.FullScreenProductListener;
import com.syleria.app.Interfaces.ImageDownloaderClickListener;
import com.syleria.app.Interfaces.LoginRightMenuInterface;
import com.syleria.app.Interfaces.MenuItemClickListener;
import com.syleria.app.Interfaces.StartDetailActivityListener;
import com.syleria.app.Managers.ImageClientManager;
import com.syleria.app.Models.Product;
import com.syleria.app.Models.User;
import com.syleria.app.R;
import com.syleria.app.Utils;
import com.syleria.app.WebRequest;
import com.syleria.app.Widgets.DividerItemDecoration;

import io.realm.Realm;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen. Hosts all the products, and the options menu.
 */
public class MainActivity extends ParentActivity implements Response.Listener<String>, Response.ErrorListener,
        LoginRightMenuInterface, View.OnClickListener {
    String TAG = MainActivity.class.getSimpleName();


    /**
     * Request code for the storage permission prompt; onRequestPermissionsResult acts only on
     * results carrying this value.
     */
    private static final int REQUEST_CODE = 15;

    /**
     * Drawer layout of lifestyle options, settings option and about us.
     */
    private DrawerLayout drawerLayout;

    /**
     * Lister used to open Fragment that displays a full size product from the tapped index.
     */
    private FullScreenProductListener fullScreenProductListener;

    /**
     * Listener that opens the detail of the tapped product, given its ID.
     */
    private StartDetailActivityListener startDetailActivityListener;

    /**
     * Instance of Realm.
     */
    private Realm realm;

    /**
     * Customized toolbar.
     */
    private Toolbar toolbar;

    /**
     * Indicates that the search icon was tapped and the search view must be shown in the toolbar.
     */
    private boolean searchViewIsClicked;

    /**
     * ProgressDialog while the login request is processed.
     */
    private ProgressDialog progressDialog;

    /**
     * Adapter of the right side menu, holds the user row.
     */
    private RightMenuAdapter menuAdapter;

    /**
     * Adapter of the right side menu in landscape, the quotes. Released in onDestroy.
     */
    private QuotesSwipeAdapter quotesAdapter;

    /**
     * Connection interface to the Image Downloading Service.
     */
    private ImageClientManager imageClientManager;

    /**
     * Indicates if the service to download images is bound or not to the current Activity Context.
     */
    private boolean serviceBound;

    /**
     * Listener to the "download images" option of the right side menu.
     */
    private ImageDownloaderClickListener imageDownloaderClickListener;

    /**
     * Handles taps in both the logged-in and logged-off dialogs; it is built in setUpListeners and
     * given to each dialog when that dialog is shown.
     */
    private MenuItemClickListener menuItemClickListener;

    /**
     * Receives the email and password typed in the sign-in dialog and starts the login request.
     */
    private DialogSignIn.OnClickListener signInOnClickListener;

    /**
     * The order of steps matters: setUpListeners runs before any adapter or MainFragment is built,
     * because they are handed the listener fields, and context is assigned before the toolbar post
     * and the drawer adapters read it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // check if the window is in the correct orientation.
        if (orientationNeedsToChange()) {
            changeOrientation();
        }

        setUpListeners();

        setContentView(R.layout.activity_main);

        this.context = this;

        // Opened here and closed in onDestroy; this same instance backs the left drawer adapter,
        // the right menu adapter and every query in this class.
        realm = Realm.getDefaultInstance();

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            // Font for the title
            toolbar.setTitleTextAppearance(context, R.style.ToolbarStyle);

            // Each toolbar button reaches onClick, which forwards its view id to actionOnClick.
            setOnClickListener(toolbar.findViewById(R.id.search_icon), this);
            setOnClickListener(toolbar.findViewById(R.id.action_settings), this);
            setOnClickListener(toolbar.findViewById(R.id.action_login), this);
            setOnClickListener(toolbar.findViewById(R.id.action_favorite), this);
            setOnClickListener(toolbar.findViewById(R.id.side_menu), this);
        }

        setSupportActionBar(toolbar);

        // Posted so it runs after the toolbar has been laid out and getHeight returns a measured
        // size; by then the MainFragment committed further down is looked up by its tag.
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                final Drawable loadingErrorDrawable = ContextCompat.getDrawable(context, R.drawable.zuo_logo_hires);
                final Drawable loadingDrawable = ContextCompat.getDrawable(context, R.drawable.zuo_logo_hires_loading);

                // MULTIPLY tints the logo drawables: the failure one takes the load-failure color
                // and the placeholder takes the primary color.
                loadingErrorDrawable.setColorFilter(ContextCompat.getColor(context, R.color.image_on_load_fail), PorterDuff.Mode.MULTIPLY);
                loadingDrawable.setColorFilter(ContextCompat.getColor(context, R.color.zuoPrimary), PorterDuff.Mode.MULTIPLY);

                // Hands the two tinted drawables to Utils.getDisplayImageOptions as the loading
                // and failure images; its return value is not kept here.
                Utils.getDisplayImageOptions(loadingDrawable, loadingErrorDrawable);

                MainFragment mFragment = (MainFragment) getSupportFragmentManager().findFragmentByTag(MainFragment.TAG);
                // MainFragment builds its adapter using the measured toolbar height.
                mFragment.setAdapter(toolbar.getHeight());
            }
        });

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.drawable.zuo_logo);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The same string is passed as both the open and the close description of the drawer
        // toggle.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(
                this,
                this.drawerLayout,
                toolbar,
                R.string.app_name,
                R.string.app_name
        );

        this.drawerLayout.addDrawerListener(actionBarDrawerToggle);

        NavigationView leftNavigationView = (NavigationView) findViewById(R.id.nav_view_left);

        if (leftNavigationView != null) {
            // Left drawer: an expandable multi-level list read from the shared Realm instance.
            RecyclerView mRecyclerView = (RecyclerView) leftNavigationView.findViewById(R.id.rv_test_data);

            mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            MultiLevelExpandableAdapter mAdapter = new MultiLevelExpandableAdapter(this, realm);
            mRecyclerView.setAdapter(mAdapter);
            mRecyclerView.addItemDecoration(new DividerItemDecoration(this, null));
            mRecyclerView.setHasFixedSize(false);
        }


        // Built in code rather than inflated, and added to the right drawer's container only when
        // that NavigationView exists.
        RecyclerView mRecyclerView = new RecyclerView(context);


        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL,false);

        mRecyclerView.setLayoutManager(mLayoutManager);

        NavigationView rightNavigationView = (NavigationView) findViewById(R.id.nav_view_right);

        if (rightNavigationView != null) {
            LinearLayout container = (LinearLayout) rightNavigationView.findViewById(R.id.side_menu_right_container);

            // Right side menu: quotes in landscape, user menu in portrait
            if (isLandscape) {
                // Only one of quotesAdapter and menuAdapter is created per Activity instance, so
                // every later use of either one checks it for null first.
                quotesAdapter = new QuotesSwipeAdapter(context, true, false, this);
                quotesAdapter.setMode(Attributes.Mode.Single);
                mRecyclerView.setAdapter(quotesAdapter);
            } else {
                menuAdapter = new RightMenuAdapter(context, this, realm);
                // The right menu's download option leads into the same downloadImagesOption flow
                // as the settings dialog.
                menuAdapter.setImageDownloaderClickListener(imageDownloaderClickListener);
                mRecyclerView.setAdapter(menuAdapter);
            }

            container.addView(mRecyclerView);
        }

        android.support.v4.app.Fragment fragment = getSupportFragmentManager().findFragmentByTag(MainFragment.TAG);

        // A new MainFragment is added on first launch, or after a restore when the tag lookup
        // finds nothing; otherwise the restored fragment is kept.
        if (savedInstanceState == null || fragment == null) {
            MainFragment mFragment = new MainFragment();
            mFragment.setStartDetailActivityListener(startDetailActivityListener);

            this.changeFragment(R.id.contenido_fragmento, mFragment, null, MainFragment.TAG);
        }

        // TopMenuFragment is added only when absent, so a recreated Activity does not stack a
        // second copy.
        if (getSupportFragmentManager().findFragmentByTag(TopMenuFragment.TAG) == null)
            this.changeFragment(R.id.top_categories_container, new TopMenuFragment(), null, TopMenuFragment.TAG, false);


        // Synchronises the toggle's indicator with the drawer state once all views are set up.
        actionBarDrawerToggle.syncState();

        // Created here; its service connection is opened in onStart.
        imageClientManager = new ImageClientManager(this);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with stopServiceConnection in onStop, so the connection is held only between
        // onStart and onStop.
        imageClientManager.startServiceConnection();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Repeats the orientation check from onCreate each time the Activity returns to the
        // foreground.
        if (this.orientationNeedsToChange()) {
            this.changeOrientation();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        imageClientManager.stopServiceConnection();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the Realm instance opened in onCreate; quotesAdapter exists only when the
        // landscape right menu was built.
        realm.close();
        if (quotesAdapter != null) {
            quotesAdapter.release();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Search submissions arrive here; the query is passed on to FavoritesActivity under
        // SEARCH_QUERY instead of being handled on this screen.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);

            Intent searchIntent = new Intent(this.context, FavoritesActivity.class);
            searchIntent.putExtra(FavoritesActivity.SEARCH_QUERY, query);
            startActivity(searchIntent);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // While searchViewIsClicked is set, the menu holds only the expanded search view;
        // otherwise portrait inflates the regular toolbar menu and landscape adds no items.
        if (this.searchViewIsClicked) {
            this.getMenuInflater().inflate(R.menu.menu_search_view, menu);

            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            MenuItem searchItem = menu.findItem(R.id.search);
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

            searchView.setSearchableInfo(searchManager
                    .getSearchableInfo(getComponentName()));
            // Lets the search view span the whole toolbar width.
            searchView.setMaxWidth(Integer.MAX_VALUE);

            // Shows the view already expanded, since it only appears after the search icon was
            // tapped.
            searchView.setIconified(false);
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // search was closed
                    searchViewIsClicked = false;

                    // Rebuilds the menu so the else branch inflates the normal toolbar menu again;
                    // returning false keeps the SearchView's default close handling.
                    supportInvalidateOptionsMenu();

                    return false;
                }
            });
        } else {
            if (!isLandscape) {
                this.getMenuInflater().inflate(R.menu.menu_toolbar_portrait, menu);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu items pass themselves so the default branch of actionOnClick can read their title.
        return actionOnClick(item.getItemId(), item);
    }

    @Override
    public void onClick(View v) {
        // Toolbar views pass null for the item; only the options menu path supplies a MenuItem.
        actionOnClick(v.getId(), null);
    }

    /**
     * Handles the login reply: an "errors" array shows its first entry, otherwise the reply's user
     * fields are saved as the User with id 0 and a welcome dialog follows.
     */
    @Override
    public void onResponse(final String responseStr) {
        stopDialog();

        try {
            error("response> " + responseStr);

            final JSONObject response = new JSONObject(responseStr);

            // For example, {"errors":[{"title":"Login","message":"Bad password"}]} shows a dialog
            // titled "Login" with message "Bad password"; later entries in the array are ignored.
            if (response.has("errors")) {
                JSONObject error = response.getJSONArray("errors").getJSONObject(0);
                showDialogResponse(error.getString("title"), error.getString("message"));
            } else {

                // Read before the transaction, so a reply lacking a field stores nothing and is
                // reported below instead of welcoming a user who is not logged in.
                final User user = new User();
                // copyToRealmOrUpdate matches on the primary key, so with id fixed at 0 a second
                // login overwrites the stored user, and log-out looks up this same id. A reply
                // with firstname "A" and lastname "B" stores the name "A B".
                user.setId(0);
                user.setName(response.getString("firstname") + " " + response.getString("lastname"));
                user.setCustomerId(response.getString("customer_id"));
                user.setEmail(response.getString("email"));

                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        realm.copyToRealmOrUpdate(user);
                    }
                });

                if (menuAdapter != null) {
                    // The user row refresh is posted to the UI thread before the adapter is
                    // touched.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            menuAdapter.changeUserRow();
                        }
                    });
                }

                showDialogResponse("Welcome", null);
            }
        } catch (JSONException e) {
            // Reached for a body that is not JSON, an error entry lacking "title" or "message", or
            // a user reply lacking one of its fields.
            showMsg("There was a problem with server response");
            e.printStackTrace();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The progress dialog is dismissed first so the error dialog is not left behind it.
        stopDialog();

        error("error> " + error.toString());
        showDialogResponse("Error", "Problem with the server, try again.");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE) {
            // An empty result array counts as a denial, the same as a first entry that is not
            // granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startImageDownloaderService();
            } else {
                showMsg("Grant permission it's needed to be able to use this feature");
            }
        }
    }

    @Override
    public void loginClick() {
        // Same rule as the login button in actionOnClick: logged in whenever any User row exists.
        boolean isLogged = (realm.where(User.class).findAll().size() > 0) ? true : false;

        if (isLogged) {
            showLoggedInDialog();
        } else {
            showLoggedOffDialog();
        }
    }

    public void closeDrawer() {
        // Closes only the left (START) drawer; the right one is opened with Gravity.END in
        // actionOnClick.
        drawerLayout.closeDrawer(Gravity.START);
    }

    /**
     * Shared dispatcher for toolbar views and options menu items; every listed id is handled here
     * and returns true.
     */
    private boolean actionOnClick(int id, MenuItem item) {
        switch (id) {
            case R.id.search_icon:
                // Only sets the flag; the search view itself is built in onPrepareOptionsMenu
                // after the invalidate.
                searchViewIsClicked = true;
                supportInvalidateOptionsMenu();
                break;

            case R.id.action_settings:
                showSettingsDialog();
                break;

            case R.id.action_login:
                boolean isLogged = (realm.where(User.class).findAll().size() > 0) ? true : false;

                if (isLogged) {
                    showLoggedInDialog();
                } else {
                    showLoggedOffDialog();
                }
                break;

            case R.id.action_favorite:
                startActivity(new Intent(context, FavoritesActivity.class));
                break;

            case R.id.side_menu:
            // Both ids open the right-hand drawer.
            case R.id.settings_menu:
                this.drawerLayout.openDrawer(Gravity.END);
                break;

            default:
                // Any other id is taken as a lifestyle choice: the item title, upper-cased,
                // becomes the filter id, so a title "Home" sends "HOME" to updateGalleryAdapter,
                // and the item still goes on to the superclass handler.
                this.updateGalleryAdapter(item.getTitle().toString().toUpperCase());
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    public void launchAboutZuoActivity() {
        // Opens WebviewActivity on the view_info_url string resource, then closes the left drawer.
        Intent myIntent = new Intent(context, WebviewActivity.class);
        myIntent.putExtra("url", context.getString(R.string.view_info_url));
        context.startActivity(myIntent);
        drawerLayout.closeDrawer(Gravity.START);
    }

    private void error(String msg) {
    }

    private void showMsg(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Creates the callback objects kept in fields; onCreate calls it before handing them to
     * adapters, fragments and dialogs, which would otherwise receive null.
     */
    private void setUpListeners() {
        imageDownloaderClickListener = new ImageDownloaderClickListener() {
            @Override
            public void onDownloadImagesOptionPressed() {
                downloadImagesOption();
            }
        };

        fullScreenProductListener = new FullScreenProductListener() {
            @Override
            public void OnProductClicked(String imageUri) {
                FullScreenProductFragment fullScreenProductFragment = new FullScreenProductFragment();

                Bundle bundleFrag = new Bundle();
                // The image URI reaches the full-screen fragment under the "image" key.
                bundleFrag.putString("image", imageUri);
                fullScreenProductFragment.setArguments(bundleFrag);

                changeFragment(R.id.contenido_fragmento, fullScreenProductFragment, bundleFrag);
            }
        };

        startDetailActivityListener = new StartDetailActivityListener() {
            @Override
            public void startDetailActivity(String productId) {
                // The id is checked against Realm before the detail screen opens; an unknown id
                // only shows an alert.
                Product product = realm.where(Product.class).equalTo("id", productId).findFirst();

                if (product != null) {
                    DetailProductFragment detailProductFragment = new DetailProductFragment();
                    // Chains the full-screen listener so a tap inside the detail screen can open
                    // the enlarged image.
                    detailProductFragment.setFullScreenProductListener(fullScreenProductListener);

                    Bundle bundleFrag = new Bundle();
                    bundleFrag.putString("product_id", productId);
                    detailProductFragment.setArguments(bundleFrag);

                    changeFragment(R.id.contenido_fragmento, detailProductFragment, bundleFrag, DetailProductFragment.TAG);

                } else {
                    Utils.showAlertDialog(context, "Unavailable", "Product not available");
                }
            }
        };

        signInOnClickListener = new DialogSignIn.OnClickListener() {

            @Override
            public void onPositiveClick(String email, String password) {
                // Both fields must be non-empty. The request names this Activity as both success
                // and error listener, and the progress dialog stays up until stopDialog runs in
                // either callback.
                if (!email.equals("") && !password.equals("")) {
                    progressDialog = ProgressDialog.show(context, "Loading...", "Getting response from the server.", false);
                    WebRequest.getInstance(context).login(email, password, MainActivity.this, MainActivity.this);
                } else {
                    showDialogResponse(null, "You should type email and/or password.");
                }
            }
        };

        menuItemClickListener = new MenuItemClickListener() {
            @Override
            public void onItemClicked(int whichItem, boolean isLogged) {

                // In portrait the tapped position is shifted by one before matching the
                // DialogLoggedIn constants, so position 0 is matched as 1; landscape positions are
                // used as they are.
                if (isLogged) {
                    if (!isLandscape) {
                        whichItem++;
                    }
                    switch (whichItem) {
                        case DialogLoggedIn.STOCK_OPTION:
                            stock();
                            break;

                        case DialogLoggedIn.LOG_OUT_OPTION:
                            // Deletes the user stored under id 0, the id onResponse writes; when
                            // no such user exists the transaction changes nothing.
                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    User user = realm.where(User.class).equalTo("id", 0).findFirst();

                                    if (user != null) {
                                        user.deleteFromRealm();

                                        if (menuAdapter != null) {
                                            // The row refresh is posted to the UI thread instead
                                            // of running inside the transaction callback.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    menuAdapter.changeUserRow();
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                            break;
                    }
                } else { // NOT LOGGED IN
                    switch (whichItem) {
                        case DialogLoggedOff.LOGIN_OPTION:
                            showLogInDialog();
                            break;

                        case DialogLoggedOff.REGISTER_OPTION:
                            // Registration is started from this dialog only in landscape.
                            if (isLandscape) {
                                register();
                            }
                            break;
                    }
                }
            }
        };
    }

    // ---------- USER ---------- //

    private void stopDialog() {
        // Clears the field after cancelling, so a later call from either response path does
        // nothing.
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    public void showStock() {
        stock();
    }

    private void stock() {
        // Takes the first stored User for its customer id, which is sent to the web page.
        User user = realm.where(User.class).findFirst();

        // The device's ANDROID_ID is passed to WebviewActivity as an extra together with the
        // customer id.
        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        Intent myIntent = new Intent(context, WebviewActivity.class);
        myIntent.putExtra("url", "http://shop.example/index.php?route=api/information/stockAvailability");
        myIntent.putExtra("id_device", android_id);
        myIntent.putExtra("customer_id", user.getCustomerId());
        context.startActivity(myIntent);
    }

    public void showRegisterActivity() {
        register();
    }

    private void register() {
        Intent myIntent = new Intent(context, WebviewActivity.class);
        myIntent.putExtra("url", "http://shop.example/index.php?route=api/register");
        context.startActivity(myIntent);
    }

    /**
     * A null title or message is left out, so callers can show just one of them;
     * setCancelable(false) means only the OK button, which has no listener, dismisses it.
     */
    private void showDialogResponse(String title, String msg) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, null);

        if (title != null) {
            dialog.setTitle(title);
        }
        if (msg != null) {
            dialog.setMessage(msg);
        }

        dialog.show();
    }

    public void updateGalleryAdapter(String lifestyleId) {
        // Closes the left drawer, returns the back stack to the MainFragment state, then asks that
        // fragment to reload with the given lifestyle id.
        drawerLayout.closeDrawer(Gravity.START);

        popBackStackToState(MainFragment.TAG);

        MainFragment mFragment = (MainFragment) getSupportFragmentManager().findFragmentByTag(MainFragment.TAG);
        mFragment.updateDataSet(lifestyleId);
    }

    private void showSettingsDialog() {
        new AlertDialog.Builder(context)
                .setTitle("Choose an option")
                .setItems(R.array.settings_dialog_menu, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Indices follow the order of R.array.settings_dialog_menu: 0 starts a
                        // download, 1 deletes images, and any other index does nothing.
                        if (which == 0) {
                            downloadImagesOption();
                        } else if (which == 1) {
                            deleteImages();
                        }
                    }
                })
                .show();
    }

    private void downloadImagesOption() {
        // Three gates in order: the service must be bound, no download may be running, and the
        // user must confirm before permissions are checked.
        if (imageClientManager.isServiceBound()) {
            if (imageClientManager.isServiceRunning()) {
                Toast.makeText(context, "Download process are currently executing on a background thread.", Toast.LENGTH_LONG).show();
            } else {
                Utils.showAlertDialog(context, "Alert",
                        "You're about to download 400 MB, please stand by. \n\nThis process might slows down your device's performance.\n\nWould you like to continue?",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                checkPermissions();
                            }
                        }, true);
            }
        } else {
            showMsg("Service is not ready");
        }
    }

    private void checkPermissions() {
        // Runtime permission prompts exist only from API 23 (M); on earlier versions the
        // permission is granted at install time, so the service starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // The answer arrives in onRequestPermissionsResult, which starts the service only
                // when the permission is granted.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
            } else {
                startImageDownloaderService();
            }
        } else {
            startImageDownloaderService();
        }
    }

    private void startImageDownloaderService() {
        // Binding is checked again here because this also runs from onRequestPermissionsResult,
        // some time after the check in downloadImagesOption.
        if (imageClientManager.isServiceBound()) {
            imageClientManager.startImageDownloadingProcess();
        } else {
            showMsg("Service is not ready");
        }
    }

    public void deleteImages() {
        // Deletion is refused while a download is running; binding is checked only after the user
        // confirms.
        if (imageClientManager.isServiceRunning()) {
            Toast.makeText(context, "Images are currently being downloaded, this action can't be executed now",
                    Toast.LENGTH_LONG).show();
        } else {
            Utils.showAlertDialog(context, "Alert",
                    "You're about to delete the files from this device. This can't be undone.\n\nWould you like to continue?",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (imageClientManager.isServiceBound()) {
                                imageClientManager.deleteZuoImages();
                            } else {
                                showMsg("Service is not ready");
                            }
                        }
                    }, true);
        }
    }

    // ---------- DIALOGS ----------- //

    private void showLoggedOffDialog() {
        DialogLoggedOff dialog = new DialogLoggedOff(context);
        // Both account dialogs share menuItemClickListener, which tells them apart by its isLogged
        // argument.
        dialog.setMenuItemClickListener(menuItemClickListener);
        dialog.show();
    }

    private void showLoggedInDialog() {
        DialogLoggedIn dialogLoggedIn = new DialogLoggedIn(context);
        dialogLoggedIn.setMenuItemClickListener(menuItemClickListener);
        dialogLoggedIn.show();
    }

    private void showLogInDialog() {
        DialogSignIn dialog = new DialogSignIn(context);
        // The sign-in dialog passes its fields to signInOnClickListener, which starts the login
        // request.
        dialog.setOnClickListener(signInOnClickListener);
        dialog.show();
    }
}
