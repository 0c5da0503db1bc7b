/*
 * Replacement span that paints a filled rounded rectangle and draws its own StaticLayout text on
 * it. update sets the width and builds the layout that getSize, getTextHeight and draw all read,
 * so it must run before the span is measured or drawn. The padding reported by the extras methods
 * is the margin drawTagRect adds around the text.
 */
package com.minetia.minni.widget.guide;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ReplacementSpan;

import com.minetia.core.util.BaseUtils;

public class ReDrawSpan extends ReplacementSpan implements IGuideSpan {

    private int mRadiusPx;
    private int mWidth;
    private int mBgColor;

    /**
     * Converted to px once per instance; the extras methods report twice these values.
     */
    private int mPaddingVertical = (int) BaseUtils.dp2px(8.0F);//Top/Bottom
    private int mPaddingHonrizonal = (int) BaseUtils.dp2px(8.0F);//Left/Right

    private StaticLayout mLayout;

    @Override
    public int getExtrasHonrizonalSpace() {
        return mPaddingHonrizonal * 2;
    }

    @Override
    public int getExtrasVerticalSpace() {
        return mPaddingVertical * 2;
    }

    /**
     * 默认左右Padding为8dp
     *
     * @param radiusPx  半径
     * @param bgColor   背景颜色
     */
    public ReDrawSpan(int radiusPx, int bgColor) {
        this.mRadiusPx = radiusPx;
        this.mBgColor = bgColor;
    }

    /**
     * Changes only the reported width; the layout keeps the width from the last update.
     */
    public void setWidth(int width) {
        this.mWidth = width;
    }

    @Override
    public void update(int width, String value, float textSize, int textColor, Layout.Alignment alignment) {
        mWidth=width;
        //创建画笔对象
        TextPaint tvPaint =new TextPaint();
        //设置字体大小
        tvPaint.setTextSize(textSize);
        //设置字体颜色
        tvPaint.setColor(textColor);
        //抗锯齿
        tvPaint.setAntiAlias(true);

        // Wraps value to mWidth with no extra line spacing and with font padding; getTextHeight
        // and drawTagRect use the resulting height.
        mLayout = new StaticLayout(value, tvPaint, mWidth, alignment, 1.0F, 0.0F, true);
    }

    @Override
    public int getTextHeight() {
        return mLayout.getHeight();
    }

    /**
     * Reports mWidth whatever the characters, and copies the paint's font metrics so the line
     * keeps its normal height.
     */
    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
            fm.ascent = fontMetricsInt.ascent;
            fm.descent = fontMetricsInt.descent;

            fm.leading = fontMetricsInt.leading;
            fm.top = fontMetricsInt.top;
            fm.bottom = fontMetricsInt.bottom;
        }
        return mWidth;
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        if (start == 0) {//Only draw once.
            drawTagRect(canvas, x, y, paint);
            drawTagText(canvas, text, start, end, y, paint);
        }
    }

    private void drawTagRect(Canvas canvas, float x, int y, Paint paint) {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(mBgColor);
        // Coordinates start at the canvas origin, not x or y: width 200, layout height 60 and 16
        // px padding give (-16, -16, 216, 76), framing the layout drawn at the origin.
        RectF rect = new RectF(-mPaddingHonrizonal,
                -mPaddingVertical,
                mWidth + mPaddingHonrizonal,
                mLayout.getHeight() + mPaddingVertical);
        canvas.drawRoundRect(rect, mRadiusPx, mRadiusPx, paint);
    }

    private void drawTagText(Canvas canvas, CharSequence text, int start, int end, int y, Paint paint) {
        // Draws the text laid out by update; the span's own characters and range are not used.
        mLayout.draw(canvas);
    }
}
