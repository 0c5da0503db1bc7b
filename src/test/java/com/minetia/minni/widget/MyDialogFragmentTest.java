/*
 * Shows a MyDialogFragment in a bare FragmentActivity with the two-button layout and checks what a
 * button click does. The click listener receives the view id, and the dialog closes at once only
 * when click-dismiss is on; otherwise it stays until setNeedDismiss(true). Clicks and dismissals
 * are recorded in two fields, which each test reads after idling the main looper.
 */
package com.minetia.minni.widget;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.minetia.minni.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyDialogFragmentTest {

    /**
     * View ids passed to onViewClick, in click order.
     */
    private final List<Integer> mClicks = new ArrayList<>();
    /**
     * Counts how often the IDismissListener ran; each test expects it to run at most once.
     */
    private int mDismissCount;

    // Built as BaseActivity's two-button dialogs are.
    private MyDialogFragment showTwoBtnDialog(FragmentActivity activity, boolean clickDismiss) {
        final MyDialogFragment dialogFragment = new MyDialogFragment();
        dialogFragment.setLayout(R.layout.layout_two_btn_dialog);
        dialogFragment.setClickDismiss(clickDismiss);
        dialogFragment.setOnMyDialogListener(new MyDialogFragment.OnMyDialogListener() {
            @Override
            public void initView(View view) {
                view.findViewById(R.id.tv1).setVisibility(View.GONE);
                ((TextView) view.findViewById(R.id.tv2)).setText("message");
                // Wires btn1 and btn2 to the fragment's click handling, which forwards their ids
                // to onViewClick.
                dialogFragment.setDialogViewsOnClickListener(view, R.id.btn1, R.id.btn2);
            }

            @Override
            public void onViewClick(int id) {
                mClicks.add(id);
            }
        });
        dialogFragment.show(activity.getSupportFragmentManager(), "MyDialogFragment");
        // The dismiss listener is set after show but before the looper is idled, so it is in place
        // before any click.
        dialogFragment.setOnDismiss(new MyDialogFragment.IDismissListener() {
            @Override
            public void onDismiss() {
                mDismissCount++;
            }
        });
        // show only commits the fragment transaction, and idling the looper is what builds the
        // view and shows the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return dialogFragment;
    }

    @Test
    public void clickReportsIdAndDismisses() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MyDialogFragment dialogFragment = showTwoBtnDialog(activity, true);
        assertNotNull(dialogFragment.getView());
        assertTrue(dialogFragment.getDialog().isShowing());

        dialogFragment.getView().findViewById(R.id.btn2).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, mClicks.size());
        assertEquals(R.id.btn2, (int) mClicks.get(0));
        // Dismissal removes the fragment, so its tag no longer finds it.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("MyDialogFragment"));
        assertEquals(1, mDismissCount);
    }

    @Test
    public void clickKeepsDialogWhenClickDismissIsOff() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MyDialogFragment dialogFragment = showTwoBtnDialog(activity, false);

        dialogFragment.getView().findViewById(R.id.btn1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(R.id.btn1, (int) mClicks.get(0));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("MyDialogFragment"));
        assertEquals(0, mDismissCount);

        // setNeedDismiss(true) alone closes the dialog without another click, and the dismiss
        // listener still runs exactly once.
        dialogFragment.setNeedDismiss(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("MyDialogFragment"));
        assertFalse(dialogFragment.isAdded());
        assertEquals(1, mDismissCount);
    }
}
