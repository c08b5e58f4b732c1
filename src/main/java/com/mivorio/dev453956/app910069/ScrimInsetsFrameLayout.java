/*
 * FrameLayout that records the window insets it receives and paints a foreground drawable over
 * those inset bands along its edges, on top of its children.
 */
package com.mivorio.dev453956.app910069;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

    private OnInsetsCallback insetsCallback;
    private Drawable scrim;
    private Rect insets;
    private Rect scrimBounds = new Rect();

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrim(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrim(context, attrs, defStyle);
    }

    /**
     * Reads the insetForeground drawable. Drawing stays off until fitSystemWindows supplies
     * insets, so a view that never gets them skips draw work.
     */
    private void initScrim(Context ctx, AttributeSet attrs, int defStyle) {
        TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }

        scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();

        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas c) {
        // Children are drawn first, so the scrim lies on top of them.
        super.draw(c);

        final int width = getWidth();
        final int height = getHeight();
        if (insets != null && scrim != null) {
            final int state = c.save();
            // Translating by the scroll offset keeps the bands at the view's visible edges when
            // its content is scrolled.
            c.translate(getScrollX(), getScrollY());

            // The top and bottom bands span the full width, and the side bands fill only the
            // height between them, so no corner is painted twice. For example, a 1080 by 1920 view
            // with insets top 63, bottom 126, left 0 and right 0 gets bands from 0 to 63 and from
            // 1794 to 1920, plus zero-width sides.
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(c);

            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(c);

            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(c);

            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(c);

            c.restoreToCount(state);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The insets are copied into a new Rect owned by this view. Returning true consumes them,
        // so children do not also apply them.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        ViewCompat.postInvalidateOnAnimation(this);

        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Registering this view as the drawable's callback lets an animated or state-changing
            // drawable request redraws. The callback is cleared on detach so the drawable no
            // longer refers to the view.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {
        this.insetsCallback = onInsetsCallback;
    }

    public static interface OnInsetsCallback {
    }
}
