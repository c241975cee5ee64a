/*
 * Drives the tablet layout of the main screen with simulated touches. One test waits for the first
 * lifestyle picture in the gallery and pinches it in and out, checking that the gallery cannot
 * scroll sideways while the picture is zoomed. It then taps a product marker on the picture and
 * expects the detail page of that product. The other test taps the drawer's information row. Both
 * start from launch in JobTestSupport, and pinch builds its two-finger events through fingers.
 */
package com.syleria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.syleria.app.Activities.MainActivity;
import com.syleria.app.Fragments.DetailProductFragment;
import com.syleria.app.Widgets.TouchImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The landscape tablet gallery (job 3) and the drawer's information row (job 13). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land")
public class GalleryJobTest extends JobTestSupport {

    @Test
    public void markersOpenTheirProductAndPinchZooms() throws Exception {
        MainActivity main = launch();
        RecyclerView gallery = (RecyclerView) main.findViewById(R.id.recyclerView);
        // The zoomable picture is the first child of the gallery's first item view.
        final TouchImageView image = (TouchImageView) ((ViewGroup) gallery.getChildAt(0)).getChildAt(0);
        // Lifestyle 1 (200 x 150) with the markers of products 1 at (50, 90) and 3 at (140, 110).
        waitUntil("the lifestyle picture", () -> image.getDrawable() != null
                && image.getDrawable().getIntrinsicWidth() * 3 == image.getDrawable().getIntrinsicHeight() * 4);

        // A half-distance of 100 to 300 spreads the fingers from 200 to 600 px apart, which zooms
        // in, so the gallery must stop scrolling sideways. A half-distance of 300 to 20 brings
        // them to 40 px apart, which zooms back out and frees the scrolling.
        pinch(image, 100, 300);
        assertFalse(gallery.getLayoutManager().canScrollHorizontally());
        pinch(image, 300, 20);
        assertTrue(gallery.getLayoutManager().canScrollHorizontally());

        Drawable picture = image.getDrawable();
        // The marker of product 3 is scaled from the 200 x 150 picture to the drawable's own size.
        // It is then mapped through the current image matrix into view coordinates, so the tap
        // lands on the marker whatever offset and scale the pinches left behind.
        float[] marker = {140f / 200 * picture.getIntrinsicWidth(), 110f / 150 * picture.getIntrinsicHeight()};
        image.getImageMatrix().mapPoints(marker);
        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, marker[0], marker[1], 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, marker[0], marker[1], 0));
        // Idling runs the fragment change that the tap posted before the fragment manager is
        // asked.
        shadowOf(Looper.getMainLooper()).idle();

        Fragment detail = main.getSupportFragmentManager().findFragmentById(R.id.contenido_fragmento);
        assertEquals(DetailProductFragment.class, detail.getClass());
        assertEquals("3", detail.getArguments().getString("product_id"));
    }

    @Test
    public void drawerRowOpensTheInformationPage() throws Exception {
        MainActivity main = launch();
        // Clicks the row labelled "View information" in the drawer list, then checks that the
        // information page opens.
        BrowseJobTest.click((RecyclerView) main.findViewById(R.id.rv_test_data), "View information");
        BrowseJobTest.assertOpensInformationPage(app);
    }

    /** Two fingers on the view's middle row, moving from half apart to half apart. */
    private static void pinch(View view, float from, float to) {
        long t = SystemClock.uptimeMillis();
        // Pointer index 1 moved into the action's index bits marks the second finger as the one
        // going down or up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(fingers(view, t, MotionEvent.ACTION_DOWN, 1, from));
        view.dispatchTouchEvent(fingers(view, t, MotionEvent.ACTION_POINTER_DOWN | second, 2, from));
        // Ten moves, 10 ms apart, each step a tenth of the way. For 100 to 300 the half-distances
        // are 120, 140, and so on up to 300.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(fingers(view, t + i * 10, MotionEvent.ACTION_MOVE, 2, from + (to - from) * i / 10));
        }
        view.dispatchTouchEvent(fingers(view, t + 110, MotionEvent.ACTION_POINTER_UP | second, 2, to));
        // The final UP carries only the first finger, because the second has already lifted.
        view.dispatchTouchEvent(fingers(view, t + 120, MotionEvent.ACTION_UP, 1, to));
    }

    private static MotionEvent fingers(View view, long time, int action, int count, float half) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer 0 sits half to the left of the centre and pointer 1 half to the right, both
            // on the middle row, so the fingers are always twice half apart.
            coords[i].x = view.getWidth() / 2f + (i == 0 ? -half : half);
            coords[i].y = view.getHeight() / 2f;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Down time and event time share one value. Meta state, button state, device id, edge
        // flags, source and flags are all 0, and both precisions are 1.
        return MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
