/*
 * A dialog fragment whose content and behaviour are supplied by its caller. setLayout gives the
 * layout resource, and the listener fills the inflated view in initView and receives the ids of
 * views registered through setDialogViewsOnClickListener. A click dismisses the dialog unless
 * setClickDismiss(false) was called. If the fragment's state is already saved, dismissal is
 * deferred through mNeedDismiss and carried out in onResume. The dismiss listener is called at
 * most once per instance.
 */
package com.minetia.minni.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public class MyDialogFragment extends DialogFragment implements View.OnClickListener {

    public interface OnMyDialogListener {
        void initView(View view);

        void onViewClick(int id);
    }

    public interface IDismissListener {
        void onDismiss();
    }

    private int mLayoutId;
    private OnMyDialogListener mOnMyDialogListener;
    private IDismissListener mDismissListener;
    private boolean mClickDismiss = true;
    /**
     * Set when a dismiss is requested while the fragment cannot dismiss yet; onResume performs it
     * and clears the flag.
     */
    private boolean mNeedDismiss;
    private boolean mDismissNotified;

    public void setLayout(int layoutId) {
        mLayoutId = layoutId;
    }

    public void setOnMyDialogListener(OnMyDialogListener listener) {
        mOnMyDialogListener = listener;
    }

    public void setOnDismiss(IDismissListener listener) {
        mDismissListener = listener;
    }

    public void setClickDismiss(boolean clickDismiss) {
        mClickDismiss = clickDismiss;
    }

    public void setNeedDismiss(boolean needDismiss) {
        mNeedDismiss = needDismiss;
        // The dismiss happens at once only when the fragment is resumed and its state is not
        // saved; otherwise the flag waits for onResume.
        if (needDismiss && isResumed() && !isStateSaved()) {
            mNeedDismiss = false;
            dismiss();
        }
    }

    /**
     * Ids that have no matching view inside the given view are skipped.
     */
    public void setDialogViewsOnClickListener(View view, int... ids) {
        if (view == null || ids == null) {
            return;
        }
        for (int id : ids) {
            View child = view.findViewById(id);
            if (child != null) {
                child.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        // Re-created by the system after its host was destroyed: the layout and the listener
        // were not kept, so there is nothing to show.
        if (mLayoutId == 0 || mOnMyDialogListener == null) {
            // Turning off the dialog before dismissing means no dialog window is created for a
            // fragment that has nothing to show.
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mLayoutId == 0) {
            // With no layout there is no view.
            return null;
        }
        View view = inflater.inflate(mLayoutId, container, false);
        if (mOnMyDialogListener != null) {
            mOnMyDialogListener.initView(view);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            Window window = dialog.getWindow();
            // The transparent window background lets the layout's own background show. The window
            // spans the full width, and its height wraps the content.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mNeedDismiss) {
            mNeedDismiss = false;
            dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        if (mOnMyDialogListener != null) {
            mOnMyDialogListener.onViewClick(v.getId());
        }
        if (mClickDismiss && isAdded()) {
            // Dismissing after the state is saved would commit a fragment transaction then, which
            // the support library rejects, so the request is deferred instead.
            if (isStateSaved()) {
                mNeedDismiss = true;
            } else {
                dismiss();
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The flag limits the listener to a single call even if onDismiss runs again.
        if (!mDismissNotified) {
            mDismissNotified = true;
            if (mDismissListener != null) {
                mDismissListener.onDismiss();
            }
        }
    }
}
