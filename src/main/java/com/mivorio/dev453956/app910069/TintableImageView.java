/*
 * Tints an ImageView's image with a ColorStateList, taken from the tintColor attribute or passed
 * to setTint. The tint is applied as a PorterDuff color filter whose color is picked from the
 * current drawable state. drawableStateChanged re-picks the color whenever the list varies by
 * state.
 */
package com.mivorio.dev453956.app910069;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 *  ImageView that tints its image with a ColorStateList according to the current drawable state.
 */
public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * SRC_IN keeps the image's alpha shape and replaces its colors with the tint color.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context,attrs,0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }

    private void applyTint() {
        if (tintList != null) {
            // A state with no matching entry yields 0, a fully transparent color.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
        if (context != null) {
            TintTypedArray a = null;
            try {
                a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                // A resource id of 0 means the attribute is absent or an inline color, so the
                // array resolves it directly. A reference goes through AppCompatResources, which
                // also loads color state list resources on older API levels.
                int colorResourceId = a.getResourceId(R.styleable.TintableImageView_tintColor,0);
                tintList = colorResourceId==0 ? a.getColorStateList(R.styleable.TintableImageView_tintColor) : AppCompatResources.getColorStateList(context,colorResourceId);

                applyTint();
            } catch (Resources.NotFoundException ignored){
                // use the default empty tint
            } finally {
                // Recycling in finally releases the array even when a lookup throws
                // NotFoundException, which leaves tintList null and the image untinted.
                if (a != null) {
                    a.recycle();
                }
            }
        }
    }

    public final void setTint(ColorStateList tintList, PorterDuff.Mode tintMode) {
        this.tintList = tintList;
        this.tintMode = tintMode;

        // A null list clears any filter, including one set by an earlier tint.
        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful list yields the same color in every state, so only stateful lists need
        // the filter refreshed.
        if (tintList != null && tintList.isStateful())
            applyTint();
    }
}
