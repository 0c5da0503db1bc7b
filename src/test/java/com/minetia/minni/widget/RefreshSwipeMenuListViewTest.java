/*
 * Builds a RefreshSwipeMenuListView in a plain Activity with a text header, three rows and a
 * one-item delete swipe menu, and drives it with synthetic touch gestures. A left swipe on a row
 * opens its menu, a tap inside the open menu reports that item and closes it, and a tap elsewhere
 * on a row is an ordinary item click. Menu clicks are logged as position:index:menu size strings
 * and item clicks as positions, and each gesture is checked against these lists.
 */
package com.minetia.minni.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.minetia.minni.utils.Utils;
import com.minetia.minni.widget.library.SwipeMenu;
import com.minetia.minni.widget.library.SwipeMenuCreator;
import com.minetia.minni.widget.library.SwipeMenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RefreshSwipeMenuListViewTest {

    private final List<String> mMenuClicks = new ArrayList<>();
    private final List<Integer> mItemClicks = new ArrayList<>();

    private void idle() {
        // Runs one second of main-looper time, so scroll animations and posted layout passes
        // finish before the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Sends one gesture: a down at fromX, then ten evenly spaced moves 10 ms apart if fromX
     * differs from toX, then an up at toX at 120 ms; equal x values make a tap with no moves.
     */
    private void touch(RefreshSwipeMenuListView listView, float fromX, float toX, float y) {
        long downTime = SystemClock.uptimeMillis();
        listView.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, fromX, y, 0));
        if (fromX != toX) {
            for (int i = 1; i <= 10; i++) {
                // For example, a swipe from 380 to 275 moves to 369.5, 359 and so on, and the
                // tenth move lands exactly on 275.
                float x = fromX + (toX - fromX) * i / 10;
                listView.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
            }
        }
        listView.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 120, MotionEvent.ACTION_UP, toX, y, 0));
        idle();
    }

    // Set up as ChatListFragment sets up its list: a top layout header, then the adapter, mode 0, a delete menu.
    @Test
    public void menuItemClickReachesListenerWithRow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        final RefreshSwipeMenuListView listView = new RefreshSwipeMenuListView(activity);
        root.addView(listView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(root);

        TextView topLayout = new TextView(activity);
        topLayout.setText("top");
        listView.addHeaderView(topLayout);
        listView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                new ArrayList<>(Arrays.asList("chat0", "chat1", "chat2"))));
        listView.setListViewMode(0);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mItemClicks.add(position);
            }
        });
        final int menuWidth = Utils.dip2px(activity, 70);
        listView.setMenuCreator(new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem openItem = new SwipeMenuItem(activity);
                openItem.setBackground(new ColorDrawable(Color.RED));
                openItem.setWidth(menuWidth);
                openItem.setTitle("delete");
                openItem.setTitleSize(15);
                openItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(openItem);
            }
        });
        listView.setOnMenuItemClickListener(new RefreshSwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                mMenuClicks.add(position + ":" + index + ":" + menu.getMenuItems().size());
            }
        });
        idle();

        int width = listView.getWidth();
        assertTrue(width > 0);
        // The test adds one header and expects two, so the list view adds the other itself.
        assertEquals(2, listView.getHeaderViewsCount());
        // This is the row of adapter item 1, chat1: two headers plus 1 give list position 3, and
        // subtracting the first visible position turns that into a child index.
        View row = listView.getChildAt(listView.getHeaderViewsCount() + 1 - listView.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f;

        // A left drag of 1.5 menu widths, e.g. 105 px for a 70 px menu, must leave the row
        // scrolled by exactly one menu width and must not count as an item click.
        touch(listView, width - 20, width - 20 - menuWidth * 1.5f, y);
        assertEquals(menuWidth, row.getScrollX());
        assertTrue(mItemClicks.isEmpty());

        // A tap half a menu width from the right edge lands on the delete item, and the menu must
        // close again afterwards.
        touch(listView, width - menuWidth / 2f, width - menuWidth / 2f, y);
        // The menu listener gets position 1, which does not count the headers, along with index 0
        // and a one-item menu.
        assertEquals(Arrays.asList("1:0:1"), mMenuClicks);
        assertEquals(0, row.getScrollX());
        assertTrue(mItemClicks.isEmpty());

        touch(listView, width / 2f, width / 2f, y);
        // A tap in the middle of the closed row is an item click at list position 3, which counts
        // the two headers.
        assertEquals(Arrays.asList(3), mItemClicks);
    }
}
