/*
 * A view group that shows up to six image addresses as square thumbnails in a three-column grid
 * with 2 dp gaps. setInsPhotos adds ImageView children only when more are needed; it loads the
 * visible ones and marks extra children GONE instead of removing them, so children are reused
 * across calls. Measuring and layout count only non-GONE children. A tap on a thumbnail passes its
 * index and the whole list to the listener.
 */
package com.minetia.minni.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.minetia.minni.core.R;
import com.minetia.minni.utils.Utils;

import java.util.ArrayList;

public class InsPhotoView extends ViewGroup implements View.OnClickListener {

    public interface OnItemClickListener {
        void onClick(int index, ArrayList<String> photos);
    }

    private static final int COLUMN_NUM = 3;
    private static final int MAX_SHOW_NUM = 6;

    private ArrayList<String> mPhotos;
    private OnItemClickListener mOnItemClickListener;
    private final int mSpace;

    public InsPhotoView(Context context) {
        this(context, null);
    }

    public InsPhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InsPhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mSpace = Utils.dip2px(context, 2);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setInsPhotos(ArrayList<String> photos) {
        mPhotos = photos;
        // With more than six photos, only the first six are shown, but the listener still receives
        // the full list.
        int showNum = photos == null ? 0 : Math.min(MAX_SHOW_NUM, photos.size());
        // The child pool only grows, and the visible children are always the first showNum.
        while (getChildCount() < showNum) {
            ImageView iv = new ImageView(getContext());
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setOnClickListener(this);
            addView(iv);
        }
        for (int i = 0; i < getChildCount(); i++) {
            ImageView iv = (ImageView) getChildAt(i);
            if (i < showNum) {
                iv.setVisibility(VISIBLE);
                Utils.loadImage(getContext().getApplicationContext(), R.drawable.default_avatar, photos.get(i), iv);
            } else {
                iv.setVisibility(GONE);
                // Clearing the drawable drops the image held by a hidden cell.
                iv.setImageDrawable(null);
            }
        }
        requestLayout();
    }

    @Override
    public void onClick(View v) {
        int index = indexOfChild(v);
        // Because the visible children form a prefix, a child's index equals its photo's position
        // in the list; the checks cover a null list or a tap arriving after the list shrank.
        if (mOnItemClickListener != null && mPhotos != null && index >= 0 && index < mPhotos.size()) {
            mOnItemClickListener.onClick(index, mPhotos);
        }
    }

    private int getShowNum() {
        int num = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() != GONE) {
                num++;
            }
        }
        return num;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int contentWidth = width - getPaddingLeft() - getPaddingRight();
        // Cell size: a content width of 330 px with 6 px gaps gives (330 - 12) / 3 = 106 px; very
        // narrow widths give 0 instead of a negative value.
        int cell = Math.max(0, (contentWidth - (COLUMN_NUM - 1) * mSpace) / COLUMN_NUM);
        int showNum = getShowNum();
        // Rows are rounded up, so four photos take two rows, giving a height of 2 × 106 + 6 = 218
        // plus padding.
        int rows = (showNum + COLUMN_NUM - 1) / COLUMN_NUM;
        int cellSpec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(cellSpec, cellSpec);
            }
        }
        int height = rows == 0 ? 0 : rows * cell + (rows - 1) * mSpace;
        // The width is taken from the spec size whatever its mode.
        setMeasuredDimension(width, height + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int index = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int cell = child.getMeasuredWidth();
            // Cells are placed by the count of visible children, in left-to-right, top-to-bottom
            // order.
            int left = getPaddingLeft() + (index % COLUMN_NUM) * (cell + mSpace);
            int top = getPaddingTop() + (index / COLUMN_NUM) * (cell + mSpace);
            child.layout(left, top, left + cell, top + cell);
            index++;
        }
    }
}
