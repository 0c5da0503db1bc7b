/*
 * Contract for a span that lays out its own text at a given width and reports padding and text
 * height.
 */
package com.minetia.minni.widget.guide;

import android.text.Layout;

public interface IGuideSpan {

    int getExtrasHonrizonalSpace();

    int getExtrasVerticalSpace();

    int getTextHeight();


    void update(int width, String text, float textSize, int textColor, Layout.Alignment alignment);
}
