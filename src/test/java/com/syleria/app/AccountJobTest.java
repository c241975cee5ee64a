package com.syleria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.syleria.app.Activities.MainActivity;
import com.syleria.app.Activities.WebviewActivity;
import com.syleria.app.Dialogs.DialogSignIn;
import com.syleria.app.Models.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class AccountJobTest extends JobTestSupport {
    /**
     * Adapter positions in the right menu; moving these rows breaks every lookup below.
     */
    private static final int STOCK_REGISTER_ROW = 4;
    private static final int LOG_IN_OUT_ROW = 5;

    @Test
    public void logInFromTheRightMenuThenStockAndLogOut() throws Exception {
        final MainActivity main = launch();
        final RecyclerView menu = rightMenu(main);
        // Kept open for the whole test, so each query sees the writes made since the previous
        // step; it is closed at the end.
        Realm realm = Realm.getDefaultInstance();
        assertEquals("Log In", title(menu, LOG_IN_OUT_ROW));

        // Register, while logged off
        row(menu, STOCK_REGISTER_ROW).performClick();
        // getNextStartedActivity removes the intent it returns, so each call sees only starts made
        // since the last call.
        Intent register = shadowOf(main).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), register.getComponent().getClassName());
        assertTrue(register.getStringExtra("url").contains("register"));

        // Empty fields send nothing
        signIn(menu, "", "");
        // With empty fields the dialog's own check answers, so no request is sent.
        assertEquals("You should type email and/or password.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // A wrong password shows the server's error
        signIn(menu, "ana@example.com", "wrong");
        // The reply arrives asynchronously, so the test polls for the dialog title instead of
        // asserting right away.
        waitUntil("the server's error", () -> "Sign in failed".equals(latestTitle()));
        assertEquals("The e-mail or password is not correct.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // A rejected sign-in must store no user.
        assertEquals(0, realm.where(User.class).findAll().size());

        signIn(menu, "ana@example.com", "catalog1");
        waitUntil("the welcome", () -> "Welcome".equals(latestTitle()));
        // The user is stored under id 0, as the User model describes.
        User user = realm.where(User.class).equalTo("id", 0).findFirst();
        assertEquals("Ana Reyes", user.getName());
        assertEquals("501", user.getCustomerId());
        assertEquals("Log Out (Ana Reyes)", title(menu, LOG_IN_OUT_ROW));

        // Stock opens the page for this device and customer
        row(menu, STOCK_REGISTER_ROW).performClick();
        Intent stock = shadowOf(main).getNextStartedActivity();
        // Building the activity from the captured intent runs its onCreate, which loads the URL.
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, stock).setup().get();
        // setContentView was given the WebView itself, so it is the content frame's first child.
        String url = shadowOf((android.webkit.WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
        // Passing url as the message prints the loaded address if the check fails.
        assertTrue(url, url.contains("stockAvailability") && url.contains("id_device=device-1") && url.contains("customer_id=501"));

        // Log out: the logged-in dialog of a phone offers only "Log Out"
        row(menu, LOG_IN_OUT_ROW).performClick();
        AlertDialog loggedIn = ShadowAlertDialog.getLatestAlertDialog();
        // On a phone the dialog lists a single item.
        assertEquals(1, loggedIn.getListView().getAdapter().getCount());
        // Choosing that item must delete the stored user and set the row title back.
        shadowOf(loggedIn).clickOnItem(0);
        assertNull(realm.where(User.class).findFirst());
        assertEquals("Log In", title(menu, LOG_IN_OUT_ROW));
        realm.close();
    }

    @Test
    public void loginRepliesThatAreNotAUserOrFail() throws Exception {
        MainActivity main = launch();

        // The count is taken first because earlier toasts may already exist, so only the increase
        // is checked.
        int toasts = ShadowToast.shownToastCount();
        // A reply that is not JSON gives the generic server-response toast.
        main.onResponse("<html>Bad gateway</html>");
        assertEquals("There was a problem with server response", ShadowToast.getTextOfLatestToast());
        // An error reply also shows a toast, which the +2 confirms without checking its text.
        main.onResponse("{\"errors\":[{\"message\":\"no title\"}]}");
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        // A user reply lacking a field logs no one in.
        main.onResponse("{\"firstname\":\"Ana\",\"lastname\":\"Reyes\",\"email\":\"ana@example.com\"}");
        assertEquals(toasts + 3, ShadowToast.shownToastCount());
        assertEquals("There was a problem with server response", ShadowToast.getTextOfLatestToast());
        // null means no alert dialog has been shown at all.
        assertNull(latestTitle());
        Realm realm = Realm.getDefaultInstance();
        assertNull(realm.where(User.class).findFirst());
        realm.close();

        // A Volley failure shows an Error dialog rather than a toast.
        main.onErrorResponse(new VolleyError("timeout"));
        assertEquals("Error", latestTitle());
        assertEquals("Problem with the server, try again.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** Opens the log-in dialog from the right menu's user row and confirms it with these values. */
    private void signIn(RecyclerView menu, String email, String password) {
        row(menu, LOG_IN_OUT_ROW).performClick();
        // Item 0 of the first dialog opens the sign-in form.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        DialogSignIn dialog = (DialogSignIn) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.username)).setText(email);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the button posted before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String latestTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns the title, a CharSequence, into text; with no dialog shown it
        // returns null instead.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    private static RecyclerView rightMenu(MainActivity main) {
        NavigationView nav = main.findViewById(R.id.nav_view_right);
        ViewGroup container = nav.findViewById(R.id.side_menu_right_container);
        // The menu list is the container's last child.
        return (RecyclerView) container.getChildAt(container.getChildCount() - 1);
    }

    /** The row at this position, after laying the menu out again. */
    private static View row(RecyclerView menu, int position) {
        // A fixed 600 by 3000 layout binds the rows without a window;
        // findViewHolderForAdapterPosition returns null for a row that is not bound.
        menu.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 600, 3000);
        return menu.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(RecyclerView menu, int position) {
        return ((TextView) row(menu, position).findViewById(R.id.right_menu_title)).getText().toString();
    }
}
