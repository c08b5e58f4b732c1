package com.mivorio.dev453956.app910069;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout which draws a scrim drawable over the system window insets
 * (top, bottom, left and right edges) it receives in {@link #fitSystemWindows(Rect)}.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {

    /**
     * The drawable (gradient scrim) to apply over insets.
     */
    private Drawable scrim;

    /**
     * The system inset parts. Retrieved from
     * {@link #fitSystemWindows(Rect)}
     */
    private Rect insets;

    /**
     * Calculated from insets to display the scrim gradient Drawable.
     */
    private Rect scrimBounds; {
        // Reused for every edge on each draw so drawing allocates no new Rect.
        scrimBounds = new Rect();
    }

    /**
     * Callback set through {@link #setOnInsetsCallback(InsetsCallback)}.
     */
    private InsetsCallback insetsCallback;

    /**
     * Callback interface for inset changes.
     */
    public interface InsetsCallback {
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }

    /**
     * Retrieve our drawable values.
     */
    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray attributeArray = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout, defStyle, 0);

        if (attributeArray == null) {
            return;
        }

        // The scrim drawable stays null when the attribute is absent, and then
        // draw() paints nothing.
        scrim = attributeArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        attributeArray.recycle();

        // Drawing stays off until insets arrive; fitSystemWindows re-enables it only when a scrim
        // exists.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {

            // Draw the scrim (mimics inset/translucent system Window drawing)
            final int sc = canvas.save();
            // Cancels the scroll offset so the scrim stays on the window edges instead of moving
            // with scrolled content.
            canvas.translate(getScrollX(), getScrollY());

            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Side strips span only between the top and bottom strips, so corners are not painted
            // twice. With height 1000, top 24 and bottom 48, the left strip covers y 24 to 952.
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copies the insets because the caller may reuse the Rect it passed.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so children do not receive them and are not padded
        // for them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (scrim != null) {
            // Registers this view so the scrim can invalidate it; the callback is cleared on
            // detach.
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

    /**
     * Sets the InsetsCallback object for the ScrimInsets.
     */
    public void setOnInsetsCallback(InsetsCallback callback) {
        insetsCallback = callback;
    }

}
