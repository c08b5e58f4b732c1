/*
 * Decorates a RecyclerView laid out in one orientation with dividers and padding chosen per item.
 * getItemOffsets reserves leading space for each item: edge padding at the first content position
 * and the last position, plus item padding and the divider's intrinsic size when shouldDivide
 * approves the item. onDraw paints the divider into the leading gap of each qualifying visible
 * child. Both methods ask shouldDivide, which lets a view holder implementing DividerAware decide
 * and otherwise falls back to defaultDivided, so the space and the drawing agree for the same
 * item.
 */
package com.mivorio.dev453956.app910069;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Item decoration capable of drawing dividers based on "dividable" implementation in the item view holder
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Only the theme's listDivider attribute is read, at index 0, so the divider matches the list
     * divider of the current theme.
     */
    private static final int[] ATTRS = new int[] {
            android.R.attr.listDivider
    };

    /**
     * Implemented by view holders that decide whether their own item gets a divider before it;
     * holders without it follow defaultDivided.
     */
    public interface DividerAware {
        boolean isDividerEnabled();
    }

    private Drawable divider;
    private int orientation;
    private int edgePadding;
    private int padding;
    /**
     * With hasHeader true, position 0 is treated as a header and the leading edge padding goes to
     * position 1 instead.
     */
    private boolean hasHeader;
    /**
     * The constructor never sets this, so it stays false and holders not implementing DividerAware
     * get no divider.
     */
    private boolean defaultDivided;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        final TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        divider = a.getDrawable(0);
        a.recycle();
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        hasHeader = true;
        Resources resources = context.getResources();
        // Edge padding starts equal to the item padding, both taken in pixels from the
        // material_padding dimension.
        padding = resources.getDimensionPixelOffset(R.dimen.material_padding);
        edgePadding = padding;
    }

    private boolean shouldDivide(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof DividerAware) {
            return ((DividerAware) holder).isDividerEnabled();
        }
        return defaultDivided;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);

        // Index of the first content item, which is 1 when a header occupies position 0.
        int firstPos = hasHeader ? 1 : 0;

        int start = 0;
        int end = 0;

        // Because of the else-if, an item that is both at firstPos and last gets start padding but
        // no end padding.
        if (position == firstPos) {
            start = edgePadding;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            end = edgePadding;
        }

        // Trace, vertical list, padding 16, edgePadding 16, divider height 2, dividable item at
        // position 1: start becomes 16 and then 32, so the top offset is 34 and the bottom is 0.
        // Position 0 never reserves divider space.
        if (position > 0 && shouldDivide(view, parent)) {
            start += padding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, start + divider.getIntrinsicHeight(), 0, end);
            } else {
                outRect.set(start + divider.getIntrinsicWidth(), 0, end, 0);

            }
        } else {
            // Items without a divider keep only their edge padding, on top and bottom for vertical
            // lists and on left and right for horizontal ones.
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, start, 0, end);
            } else {
                outRect.set(start, 0, end, 0);

            }
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int intrinsicHeight = divider.getIntrinsicHeight();
            // Starting at child index 1 skips the first attached child, so no divider is drawn
            // above the topmost visible item.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDivide(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Rounding the translation lets the divider follow a child during item
                    // animations. For a child with top 100, no margin or translation, and divider
                    // height 2, the divider spans 98 to 100, at the bottom of the gap reserved in
                    // getItemOffsets.
                    final int top = (int) (0.5f + child.getTranslationY())
                                    + child.getTop() - params.topMargin - intrinsicHeight;
                    divider.setBounds(left, top, right, top + intrinsicHeight);
                    divider.draw(canvas);

                }
            }

        } else {
            // Dividers in a horizontal list span the parent's height inside its vertical padding.
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            final int intrinsicHeight = divider.getIntrinsicHeight();

            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDivide(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int left = (int) (0.5f + child.getTranslationX())
                                     + child.getLeft() - params.leftMargin - intrinsicHeight;
                    divider.setBounds(left, top, left + intrinsicHeight, bottom);
                    divider.draw(canvas);
                }
            }
        }
    }
}
