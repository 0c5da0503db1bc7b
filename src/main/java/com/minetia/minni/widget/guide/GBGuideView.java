/*
 * Draws a full-screen guide overlay: a translucent dark scrim with optional holes cut around
 * target views, plus bitmap or styled-text hints placed relative to those targets. Callers queue
 * groups of requests, and only the head group is laid out, by the inner helper. The helper
 * resolves each request's target rectangle and content rectangle in repeated passes, so a request
 * anchored to another request resolves after its anchor. onDraw reads the helper's resolved list
 * and cached text layouts. Any touch fades the view out; then the next group is laid out or, when
 * none remain, the view removes itself from its parent.
 */
package com.minetia.minni.widget.guide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.minetia.core.util.BaseUtils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;

/**
 * 引导页显示View
 */
@SuppressLint("ClickableViewAccessibility")
public class GBGuideView extends View {
    /**
     * Used only to cut highlight holes out of the scrim; its transfer mode is set before that draw
     * and cleared right after.
     */
    private final Paint paintX = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final GBGuideViewHelper mHelper;
    /**
     * Queue of request groups. Element 0 is the group on screen, and it leaves the queue only when
     * its fade-out animation ends.
     */
    private final ArrayList<ArrayList<GBGuideViewRequest>> tasksGroup = new ArrayList<>();
    /**
     * Animates from 1 to 0 and drives the view's alpha during dismissal; the same instance is
     * reused for every group, which is why its listeners are replaced on each dismiss.
     */
    private final ValueAnimator animator;

    /**
     * An Activity is required because the helper reads window flags, the content view size and the
     * status bar height from it.
     */
    public GBGuideView(Activity context) {
        super(context);
        mHelper = new GBGuideViewHelper(context);
        animator = ValueAnimator.ofFloat(1, 0);
    }

    public GBGuideView(Activity context, AttributeSet attrs) {
        super(context, attrs);
        mHelper = new GBGuideViewHelper(context);
        animator = ValueAnimator.ofFloat(1, 0);
    }

    /**
     * Rejects a null list or any request with a null dependency before queueing, so a bad group
     * never enters the queue. An empty list is accepted and queued; when shown, it gives a scrim
     * with no content.
     */
    public void addGuideRequests(ArrayList<GBGuideViewRequest> requests) throws Exception {
        if (requests == null) {
            throw new Exception("Bad GuideRequests!");
        }
        for (GBGuideViewRequest GBGuideViewRequest : requests) {
            if (GBGuideViewRequest.mDependency == null) {
                throw new Exception("Bad Dependency!");
            }
        }
        tasksGroup.add(requests);
        // Only the first queued group is laid out now; later groups wait until the group on screen
        // is dismissed.
        if (tasksGroup.size() == 1) {
            mHelper.processGuideViewRequest(requests);
            GBGuideView.this.invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        Path path = null;
        // Gathers every requested highlight into one path, so a single clear pass cuts all holes;
        // the path stays null when no request asks for one.
        for (GBGuideViewRequest GBGuideViewRequest : mHelper.mRequests) {
            if (GBGuideViewRequest.needHighLightDependency) {
                if (path == null) {
                    path = new Path();
                }
                if (GBGuideViewRequest.mHighLightShape == GBGuideView_HighLight_Circle) {
                    // The circle's radius is half the target width plus 4dp of margin. For an
                    // 80px-wide target at 2x density, the radius is 40 + 8 = 48px, centred on the
                    // target.
                    path.addCircle(GBGuideViewRequest.mDependencyRect.centerX(), GBGuideViewRequest.mDependencyRect.centerY(), GBGuideViewRequest.mDependencyRect.width() / 2 + BaseUtils.dp2px(4.0F), Path.Direction.CW);
                } else if (GBGuideViewRequest.mHighLightShape == GBGuideView_HighLight_Rect) {
                    path.addRect(GBGuideViewRequest.mDependencyRect, Path.Direction.CW);
                } else if (GBGuideViewRequest.mHighLightShape == GBGuideView_HighLight_RoundRect) {
                    // Corner radius is half the height, so the rectangle is drawn with fully
                    // rounded ends.
                    path.addRoundRect(GBGuideViewRequest.mDependencyRect, GBGuideViewRequest.mDependencyRect.height() / 2, GBGuideViewRequest.mDependencyRect.height() / 2, Path.Direction.CW);
                }
            }
        }
        if (path != null) {
            // The scrim and the clearing path go into an offscreen layer, so CLEAR erases only
            // scrim pixels inside the layer rather than punching through to the window beneath;
            // restoring the layer composites the result.
            int count = canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), null, Canvas.ALL_SAVE_FLAG);
            canvas.drawColor(Color.parseColor("#A0000000"));
            paintX.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawPath(path, paintX);
            canvas.restoreToCount(count);
            paintX.setXfermode(null);
        } else {
            // With no highlights, the scrim is drawn straight onto the canvas without an offscreen
            // layer.
            canvas.drawColor(Color.parseColor("#A0000000"));
        }

        for (GBGuideViewRequest GBGuideViewRequest : mHelper.mRequests) {
            if (GBGuideViewRequest.mContent instanceof Bitmap) {
                Bitmap bitmap = (Bitmap) GBGuideViewRequest.mContent;
                // Bitmaps are drawn at the top-left of their content rect; the reverse translate
                // below keeps the next request's coordinates unshifted.
                canvas.translate(GBGuideViewRequest.mContentRect.left, GBGuideViewRequest.mContentRect.top);
                canvas.drawBitmap(bitmap, 0, 0, mHelper.paint);
                canvas.translate(-GBGuideViewRequest.mContentRect.left, -GBGuideViewRequest.mContentRect.top);
            } else if (GBGuideViewRequest.mContent instanceof SpannableString) {
                SpannableString span = (SpannableString) GBGuideViewRequest.mContent;
                // A layout is cached under this index because every SpannableString request in
                // mRequests went through configContent with the same index.
                StaticLayout layout = mHelper.layouts.get(GBGuideViewRequest.index);
                IGuideSpan[] guideSpans = span.getSpans(0, span.length(), IGuideSpan.class);
                if (guideSpans != null && guideSpans.length > 0) {
                    // With a guide span, the text is centred in the content rect. If the rect is
                    // 300 wide and the layout is 200 wide, x shifts by rect.left + 50; vertically,
                    // the span's text height is used instead of the layout height.
                    canvas.translate(GBGuideViewRequest.mContentRect.left + ((GBGuideViewRequest.mContentRect.width() - layout.getWidth()) / 2), GBGuideViewRequest.mContentRect.top + ((GBGuideViewRequest.mContentRect.height() - guideSpans[0].getTextHeight()) / 2));
                } else {
                    canvas.translate(GBGuideViewRequest.mContentRect.left, GBGuideViewRequest.mContentRect.top);
                }
                layout.draw(canvas);
                if (guideSpans != null && guideSpans.length > 0) {
                    // Undoes exactly the translation applied above, so the canvas is back at the
                    // origin for the next request.
                    canvas.translate(-(GBGuideViewRequest.mContentRect.left + ((GBGuideViewRequest.mContentRect.width() - layout.getWidth()) / 2)), -(GBGuideViewRequest.mContentRect.top + ((GBGuideViewRequest.mContentRect.height() - guideSpans[0].getTextHeight()) / 2)));
                } else {
                    canvas.translate(-GBGuideViewRequest.mContentRect.left, -GBGuideViewRequest.mContentRect.top);
                }
            }
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch is consumed and starts dismissal, so touches never reach views under the
        // overlay.
        dismiss();
        return true;
    }

    private void dismiss() {
        // Ignores touches while a fade is already under way, so one dismissal pops exactly one
        // group.
        if (animator.isStarted() || animator.isRunning()) {
            return;
        }
        animator.setDuration(250);
        // Clears listeners from earlier dismissals so callbacks do not stack up on the reused
        // animator.
        animator.removeAllListeners();
        animator.removeAllUpdateListeners();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Alpha follows the animated value from 1 down to 0 over 250 ms.
                ViewHelper.setAlpha(GBGuideView.this, (float) animation.getAnimatedValue());
                GBGuideView.this.invalidate();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Drops the group that was just faded out; the next group, if any, is now at the
                // head.
                tasksGroup.remove(0);
                // When no groups remain, the overlay detaches itself from its parent view.
                if (tasksGroup.isEmpty()) {
                    ((ViewGroup) (GBGuideView.this.getParent())).removeView(GBGuideView.this);
                } else {
                    // Old layouts and resolved requests are cleared before the next group is laid
                    // out, since layout keys reuse list indices starting from 0; alpha then
                    // returns to 1 so the new group is visible.
                    mHelper.reset();
                    mHelper.processGuideViewRequest(tasksGroup.get(0));
                    GBGuideView.this.invalidate();
                    GBGuideView.this.setAlpha(1);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    /**
     * Placement codes read by calculateContentRect; any other value leaves the content rect at
     * zero before adjustment.
     */
    public static final int GBGuideViewLocation_Above = 1;
    public static final int GBGuideViewLocation_Below = 2;
    public static final int GBGuideViewLocation_Left = 3;
    public static final int GBGuideViewLocation_Right = 4;
    public static final int GBGuideViewLocation_Center = 5;
    /**
     * Highlight shape codes compared in onDraw; an unmatched value adds nothing to the path, yet
     * the scrim still goes through the layer branch.
     */
    public static final int GBGuideView_HighLight_Circle = 22;
    public static final int GBGuideView_HighLight_Rect = 11;
    public static final int GBGuideView_HighLight_RoundRect = 33;

    /**
     * Resolves the current group's geometry and holds the state onDraw reads: the resolved request
     * list, the text layouts and the paint used to draw bitmaps and text.
     */
    private class GBGuideViewHelper {
        /**
         * Keyed by each request's index in its group list, which processGuideViewRequest assigns.
         */
        public final SparseArray<StaticLayout> layouts;
        private final Activity aty;
        private final TextPaint paint;
        /**
         * Requests from the current group whose dependency rect could be resolved; onDraw iterates
         * only these.
         */
        private final ArrayList<GBGuideViewRequest> mRequests;

        public GBGuideViewHelper(Activity aty) {
            this.aty = aty;
            layouts = new SparseArray<>();
            paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            mRequests = new ArrayList<>();
        }

        public void reset() {
            layouts.clear();
            mRequests.clear();
        }

        /**
         * Resolves the group in passes over the list. A pass that resolves at least one request
         * restarts the scan; a pass that resolves none ends the loop. For [B anchored to A, A
         * anchored to a view], pass one fails B and resolves A, and pass two resolves B.
         */
        public void processGuideViewRequest(ArrayList<GBGuideViewRequest> requests) {
            if (requests == null || requests.size() == 0) {
                return;
            }
            // Starts as the full group and shrinks to the unresolved requests as each one
            // resolves.
            ArrayList<GBGuideViewRequest> vias = new ArrayList<>(requests);
            boolean progressed = false;
            for (int i = 0; i < requests.size(); i++) {
                GBGuideViewRequest GBGuideViewRequest = requests.get(i);
                if (vias.contains(GBGuideViewRequest)) {
                    // The index is set before configuration because configContent uses it as the
                    // layout key.
                    GBGuideViewRequest.index = i;
                    if (configRequest(GBGuideViewRequest)) {
                        vias.remove(GBGuideViewRequest);
                        progressed = true;
                    }
                }
                if (vias.isEmpty()) {
                    break;
                }
                // At the end of a pass, i = -1 plus the loop increment restarts the scan at 0.
                if (i == requests.size() - 1) {
                    if (!progressed) {
                        break;
                    }
                    progressed = false;
                    i = -1;
                }
            }
            // Resolved requests are added to mRequests, in list order.
            mRequests.addAll(requests);
            // Requests still unresolved after the last pass are left out, so they are neither
            // drawn nor highlighted.
            mRequests.removeAll(vias);
        }

        /**
         * Returns true once the request's dependency rect is known and its content has been
         * placed; a request dependency counts only after its own content rect exists.
         */
        private boolean configRequest(GBGuideViewRequest GBGuideViewRequest) {
            if (GBGuideViewRequest.mDependency == null) {
                return false;
            }
            if (GBGuideViewRequest.mDependency instanceof View) {
                View v = (View) GBGuideViewRequest.mDependency;
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                int top = location[1];
                // getLocationOnScreen includes the status bar, so outside full-screen mode its
                // height is subtracted to get coordinates within the overlay.
                if (!isFullScreen(aty)) {
                    top = location[1] - getStatusBarHeight(aty);
                }
                GBGuideViewRequest.mDependencyRect = new RectF(location[0], top, location[0] + v.getWidth(), top + v.getHeight());
                configContent(GBGuideViewRequest);
                return true;
            } else if (GBGuideViewRequest.mDependency instanceof GBGuideViewRequest) {
                GBGuideViewRequest request = (GBGuideViewRequest) GBGuideViewRequest.mDependency;
                if (request.mContentRect != null) {
                    // The dependency's content rect object is shared, not copied, so a later
                    // reassignment of the anchor's rect is not seen here unless it is reassigned
                    // too.
                    GBGuideViewRequest.mDependencyRect = request.mContentRect;
                    configContent(GBGuideViewRequest);
                    return true;
                }
            }
            return false;
        }

        /**
         * Computes the content rect, and for text also caches a StaticLayout. Null content leaves
         * mContentRect untouched, so requests anchored to this one stay unresolved unless a rect
         * was set by hand.
         */
        private void configContent(GBGuideViewRequest GBGuideViewRequest) {
            if (GBGuideViewRequest.mContent == null) {
                return;
            }
            if (GBGuideViewRequest.mContent instanceof Bitmap) {
                Bitmap bitmap = (Bitmap) GBGuideViewRequest.mContent;
                GBGuideViewRequest.mContentRect = calculateContentRect(GBGuideViewRequest, bitmap.getWidth(), bitmap.getHeight(), GBGuideViewRequest.offsetX, GBGuideViewRequest.offsetY, GBGuideViewRequest.mLocation);
            } else if (GBGuideViewRequest.mContent instanceof SpannableString) {
                SpannableString span = (SpannableString) GBGuideViewRequest.mContent;
                // The default width cap is half the activity's content view width; for example,
                // 540px on a 1080px-wide content view.
                int maxTextWidth = GBGuideViewRequest.textWidth == GBGuideViewTextWidth_Default ? aty.findViewById(Window.ID_ANDROID_CONTENT).getWidth() / 2 : GBGuideViewRequest.textWidth;
                paint.setTypeface(GBGuideViewRequest.fontFace);
                float maxContentWidth = 0;
                // For multi-line text, the natural width is the widest line, not the sum of all
                // lines.
                if (span.toString().contains("\n")) {
                    String[] lines = span.toString().split("\n");
                    float maxLineWidth = 0;
                    int lineStart = 0;
                    for (int i = 0; i < lines.length; i++) {
                        String line = lines[i];
                        float lineWidth = 0;
                        for (int j = 0; j < line.length(); j++) {
                            // Only characters covered by an AbsoluteSizeSpan add width, each
                            // measured at that span's size; unsized characters count as 0.
                            AbsoluteSizeSpan[] absoluteSizeSpan = span.getSpans(lineStart + j, lineStart + j + 1, AbsoluteSizeSpan.class);
                            if (absoluteSizeSpan != null && absoluteSizeSpan.length > 0) {
                                paint.setTextSize(absoluteSizeSpan[0].getSize());
                                lineWidth += paint.measureText(line, j, j + 1);
                            }
                        }
                        maxLineWidth = Math.max(lineWidth, maxLineWidth);
                        // The extra 1 skips the newline, which split removed, so lineStart stays
                        // aligned with span offsets.
                        lineStart += line.length() + 1;
                    }
                    maxContentWidth += maxLineWidth;
                } else {
                    for (int j = 0; j < span.length(); j++) {
                        AbsoluteSizeSpan[] absoluteSizeSpan = span.getSpans(j, j + 1, AbsoluteSizeSpan.class);
                        if (absoluteSizeSpan != null && absoluteSizeSpan.length > 0) {
                            paint.setTextSize(absoluteSizeSpan[0].getSize());
                            maxContentWidth += paint.measureText(span, j, j + 1);
                        }
                    }
                }
                // The natural width is clamped to the cap. For example, a 700px natural width with
                // a 540px cap lays text out at 540px, wrapping as needed.
                maxContentWidth = Math.min(maxContentWidth, maxTextWidth);

                IGuideSpan textSpan = null;
                IGuideSpan[] guideSpans = span.getSpans(0, span.length(), IGuideSpan.class);
                if (guideSpans != null && guideSpans.length > 0) {
                    textSpan = guideSpans[0];
                    ForegroundColorSpan[] foregroundSpans = span.getSpans(0, span.length(), ForegroundColorSpan.class);
                    AbsoluteSizeSpan[] sizeSpans = span.getSpans(0, span.length(), AbsoluteSizeSpan.class);
                    // The first guide span receives the layout width, the plain text, the first
                    // size span's size (or the paint's size), the first colour (or black) and the
                    // alignment.
                    guideSpans[0].update((int) maxContentWidth, GBGuideViewRequest.mContent.toString(), (sizeSpans == null || sizeSpans.length <= 0) ? paint.getTextSize() : sizeSpans[0].getSize(), (foregroundSpans == null || foregroundSpans.length <= 0) ? Color.BLACK : foregroundSpans[0].getForegroundColor(), GBGuideViewRequest.alignment);
                }

                TextPaint textPaint0 = new TextPaint(paint);
                // The first layout uses the clamped width; the paint copy carries the text size
                // last set during measuring.
                StaticLayout layout0 = new StaticLayout((CharSequence) GBGuideViewRequest.mContent, textPaint0, (int) maxContentWidth, GBGuideViewRequest.alignment, 1.0f, 0.0f, true);
                int widthToFit = widthToFit(layout0);
                // If wrapping leaves every line shorter than the layout width, the text is laid
                // out again at the widest line's right edge. For example, if lines at 540 end by
                // 400, the new width is 400, so the content rect hugs the text.
                if (widthToFit < (int) maxContentWidth) {
                    TextPaint textPaint1 = new TextPaint(paint);
                    StaticLayout staticLayout = new StaticLayout((CharSequence) GBGuideViewRequest.mContent, textPaint1, widthToFit, GBGuideViewRequest.alignment, 1.0f, 0.0f, true);
                    layouts.put(GBGuideViewRequest.index, staticLayout);
                } else {
                    layouts.put(GBGuideViewRequest.index, layout0);
                }

                // With a guide span, height comes from the span's text height and both dimensions
                // add the span's extra spacing; otherwise the layout's own size is used.
                if (textSpan != null) {
                    GBGuideViewRequest.mContentRect = calculateContentRect(GBGuideViewRequest, layouts.get(GBGuideViewRequest.index).getWidth() + textSpan.getExtrasHonrizonalSpace(),
                            textSpan.getTextHeight() + textSpan.getExtrasVerticalSpace(), GBGuideViewRequest.offsetX, GBGuideViewRequest.offsetY, GBGuideViewRequest.mLocation);
                } else {
                    GBGuideViewRequest.mContentRect = calculateContentRect(GBGuideViewRequest, layouts.get(GBGuideViewRequest.index).getWidth(), layouts.get(GBGuideViewRequest.index).getHeight(), GBGuideViewRequest.offsetX, GBGuideViewRequest.offsetY, GBGuideViewRequest.mLocation);
                }
            }
        }

        /**
         * Returns the largest line right edge, truncated to int; returns 0 for a layout with no
         * lines.
         */
        private int widthToFit(Layout layout) {
            int maxWidth = 0;
            for (int i = 0; i < layout.getLineCount(); i++) {
                maxWidth = Math.max((int) layout.getLineRight(i), maxWidth);
            }
            return maxWidth;
        }

        /**
         * Places a box of vWidth by vHeight beside the dependency rect, offset by offsetX/offsetY,
         * then shifts it on screen. Above with dependency (100,200,300,260), size 120x40 and zero
         * offsets gives left 140, right 260, bottom 200, top 160.
         */
        private RectF calculateContentRect(GBGuideViewRequest GBGuideViewRequest, float vWidth, float vHeight, int offsetX, int offsetY, int location) {
            RectF contentRect = new RectF();
            // Without a dependency rect, the box stays at all zeros, which adjustContentRect may
            // then shift.
            if (GBGuideViewRequest.mDependencyRect != null) {
                if (location == GBGuideViewLocation_Above) {
                    contentRect.left = (GBGuideViewRequest.mDependencyRect.right - GBGuideViewRequest.mDependencyRect.left) / 2 + GBGuideViewRequest.mDependencyRect.left + offsetX - vWidth / 2;
                    contentRect.right = contentRect.left + vWidth;
                    contentRect.bottom = GBGuideViewRequest.mDependencyRect.top + offsetY;
                    contentRect.top = contentRect.bottom - vHeight;
                } else if (location == GBGuideViewLocation_Below) {
                    contentRect.left = (GBGuideViewRequest.mDependencyRect.right - GBGuideViewRequest.mDependencyRect.left) / 2 + GBGuideViewRequest.mDependencyRect.left + offsetX - vWidth / 2;
                    contentRect.right = contentRect.left + vWidth;
                    contentRect.top = GBGuideViewRequest.mDependencyRect.bottom + offsetY;
                    contentRect.bottom = contentRect.top + vHeight;
                } else if (location == GBGuideViewLocation_Left) {
                    contentRect.top = (GBGuideViewRequest.mDependencyRect.bottom - GBGuideViewRequest.mDependencyRect.top) / 2 + GBGuideViewRequest.mDependencyRect.top + offsetY - vHeight / 2;
                    contentRect.bottom = contentRect.top + vHeight;
                    contentRect.right = GBGuideViewRequest.mDependencyRect.left + offsetX;
                    contentRect.left = contentRect.right - vWidth;
                } else if (location == GBGuideViewLocation_Right) {
                    contentRect.top = (GBGuideViewRequest.mDependencyRect.bottom - GBGuideViewRequest.mDependencyRect.top) / 2 + GBGuideViewRequest.mDependencyRect.top + offsetY - vHeight / 2;
                    contentRect.bottom = contentRect.top + vHeight;
                    contentRect.left = GBGuideViewRequest.mDependencyRect.right + offsetX;
                    contentRect.right = contentRect.left + vWidth;
                } else if (location == GBGuideViewLocation_Center) {
                    float dX = (GBGuideViewRequest.mDependencyRect.right - GBGuideViewRequest.mDependencyRect.left) / 2 + GBGuideViewRequest.mDependencyRect.left + offsetX;
                    float dY = (GBGuideViewRequest.mDependencyRect.bottom - GBGuideViewRequest.mDependencyRect.top) / 2 + GBGuideViewRequest.mDependencyRect.top + offsetY;
                    contentRect.left = dX - vWidth / 2;
                    contentRect.right = contentRect.left + vWidth;
                    contentRect.top = dY - vHeight / 2;
                    contentRect.bottom = dY + vHeight / 2;
                }
            }
            RectF adjustRect = adjustContentRect(contentRect);
            if (!adjustRect.equals(contentRect)) {
                if (GBGuideViewRequest.mDependency instanceof GBGuideViewRequest) {
                    GBGuideViewRequest request = (GBGuideViewRequest) GBGuideViewRequest.mDependency;
                    // When the box had to be shifted and its anchor is another request, the
                    // anchor's content rect is moved by the same vertical amount, and this
                    // request's dependency rect follows it, keeping the pair together.
                    request.mContentRect = new RectF(request.mContentRect.left, request.mContentRect.top + (adjustRect.top - contentRect.top), request.mContentRect.right, request.mContentRect.bottom + (adjustRect.bottom - contentRect.bottom));
                    GBGuideViewRequest.mDependencyRect = request.mContentRect;
                }
            }
            return adjustRect;
        }

        /**
         * Returns a copy of the rect translated back inside the content view. Each axis gets one
         * shift, and the right and bottom checks run last, so a rect larger than the view ends up
         * aligned to its right or bottom edge.
         */
        private RectF adjustContentRect(RectF contentRect) {
            View parent = aty.findViewById(Window.ID_ANDROID_CONTENT);
            float translationX = 0, translationY = 0;
            if (contentRect.left < 0) {
                translationX = -contentRect.left;
            }
            if (contentRect.right > parent.getWidth()) {
                translationX = -(contentRect.right - parent.getWidth());
            }
            int statusBarHeight = 0;
            // Only in full-screen mode is the top limit the status bar height; otherwise content
            // may start at 0.
            if (isFullScreen(aty)) {
                statusBarHeight = getStatusBarHeight(aty);
            }
            // For example, with a 60px status bar and top at 20, the rect moves down by 40.
            if (contentRect.top < statusBarHeight) {
                translationY = statusBarHeight - contentRect.top;
            }
            if (contentRect.bottom > parent.getHeight()) {
                translationY = -(contentRect.bottom - parent.getHeight());
            }
            return new RectF(contentRect.left + translationX, contentRect.top + translationY, contentRect.right + translationX, contentRect.bottom + translationY);
        }

        /**
         * Looks up the platform status bar dimension by name and returns 0 when the resource is
         * not found.
         */
        private int getStatusBarHeight(Context context) {
            int result = 0;
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = context.getResources().getDimensionPixelSize(resourceId);
            }
            return result;
        }

        // Full screen when the window flags are exactly 66816, or the status bar is translucent
        private boolean isFullScreen(Activity activity) {
            return (activity.getWindow().getAttributes().flags == 66816) || ((activity.getWindow().getAttributes().flags
                    & 0x4000000) == 0x4000000);
        }
    }

    /**
     * Sentinel for textWidth, meaning use half the content view width.
     */
    public static final int GBGuideViewTextWidth_Default = -1;

    /**
     * Describes one hint: what it is anchored to, what it shows, where it goes and whether the
     * anchor is highlighted. Concrete subclasses are created by callers.
     */
    public static abstract class GBGuideViewRequest {
        /**
         * Position in the group list, assigned during processing and used as the text layout key.
         */
        private int index;
        /**
         * Expected to be a View or another request; configRequest resolves nothing else.
         */
        private Object mDependency;
        private Object mContent;
        private int mLocation = GBGuideViewLocation_Above;
        /**
         * Filled in by processing: the anchor's on-screen box and the placed content box.
         */
        private RectF mDependencyRect, mContentRect;
        private int textWidth = GBGuideViewTextWidth_Default;
        private Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
        private Typeface fontFace;
        private int offsetX = 0, offsetY = 0;
        private boolean needHighLightDependency = false;
        private int mHighLightShape = GBGuideView_HighLight_Circle;

        public GBGuideViewRequest(View dependency, SpannableString mContent, int mLocation, int offsetX, int offsetY) {
            this((Object) dependency, (Object) mContent, mLocation, offsetX, offsetY);
        }

        public GBGuideViewRequest(GBGuideViewRequest dependency, SpannableString mContent, int mLocation, int offsetX, int offsetY) {
            this((Object) dependency, (Object) mContent, mLocation, offsetX, offsetY);
        }

        public GBGuideViewRequest(View dependency, Bitmap mContent, int mLocation, int offsetX, int offsetY) {
            this((Object) dependency, (Object) mContent, mLocation, offsetX, offsetY);
        }

        public GBGuideViewRequest(GBGuideViewRequest dependency, Bitmap mContent, int mLocation, int offsetX, int offsetY) {
            this((Object) dependency, (Object) mContent, mLocation, offsetX, offsetY);
        }

        /**
         * The typed overloads all funnel here; content is used only when it is a Bitmap or
         * SpannableString.
         */
        public GBGuideViewRequest(Object dependency, Object mContent, int mLocation, int offsetX, int offsetY) {
            this.mDependency = dependency;
            this.mContent = mContent;
            this.mLocation = mLocation;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }

        public GBGuideViewRequest(View dependency, SpannableString mContent, int mLocation, int offsetX, int offsetY, int textWidth) {
            this((Object) dependency, (Object) mContent, mLocation, offsetX, offsetY);
            this.textWidth = textWidth;
        }

        public GBGuideViewRequest(GBGuideViewRequest dependency, SpannableString mContent, int mLocation, int offsetX, int offsetY, int textWidth) {
            this((Object) dependency, (Object) mContent, mLocation, offsetX, offsetY);
            this.textWidth = textWidth;
        }

        public GBGuideViewRequest(View dependency, SpannableString mContent, int mLocation, int offsetX, int offsetY, int textWidth, Layout.Alignment alignment) {
            this((Object) dependency, (Object) mContent, mLocation, offsetX, offsetY);
            this.textWidth = textWidth;
            this.alignment = alignment;
        }

        public GBGuideViewRequest(GBGuideViewRequest dependency, SpannableString mContent, int mLocation, int offsetX, int offsetY, int textWidth, Layout.Alignment alignment) {
            this((Object) dependency, (Object) mContent, mLocation, offsetX, offsetY);
            this.textWidth = textWidth;
            this.alignment = alignment;
        }

        public void setFontFace(Typeface fontFace) {
            this.fontFace = fontFace;
        }

        public void setNeedHighLightDependency(boolean needHighLightDependency) {
            this.needHighLightDependency = needHighLightDependency;
        }

        /**
         * Shape must be one of the GBGuideView_HighLight_ codes for a hole to be cut.
         */
        public void setNeedHighLightDependency(boolean needHighLightDependency, int mHighLightShape) {
            this.needHighLightDependency = needHighLightDependency;
            this.mHighLightShape = mHighLightShape;
        }

        public void setmDependency(Object mDependency) {
            this.mDependency = mDependency;
        }

        public void setOffsetX(int offsetX) {
            this.offsetX = offsetX;
        }

        public void setOffsetY(int offsetY) {
            this.offsetY = offsetY;
        }

        public void setTextWidth(int textWidth) {
            this.textWidth = textWidth;
        }

        public void setAlignment(Layout.Alignment alignment) {
            this.alignment = alignment;
        }

        public void setmLocation(int mLocation) {
            this.mLocation = mLocation;
        }

        public void setmContent(Object mContent) {
            this.mContent = mContent;
        }

        /**
         * Processing overwrites this when the request resolves, so a hand-set value lasts only
         * until then.
         */
        public void setmDependencyRect(RectF mDependencyRect) {
            this.mDependencyRect = mDependencyRect;
        }

        public void setmContentRect(RectF mContentRect) {
            this.mContentRect = mContentRect;
        }

        @Override
        public String toString() {
            return "GBGuideViewRequest{" +
                    "mDependency=" + mDependency +
                    ", mContent=" + mContent +
                    ", mDependencyRect=" + mDependencyRect +
                    ", mContentRect=" + mContentRect +
                    '}';
        }
    }
}
