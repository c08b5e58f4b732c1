package com.mivorio.dev453956.app910069;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that scrolls its text like a marquee. It always reports itself as focused,
 * and only passes focus and window focus changes on to TextView when focus is gained,
 * so that losing focus does not stop the marquee.
 */
public class ScrollingTextView extends TextView
{
    public ScrollingTextView(Context context)
    {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
    {
        // Losing focus is not passed on, so TextView never sees a focus loss and the marquee keeps
        // running.
        if (gainFocus) {
            super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        }
    }

    @Override
    public boolean isFocused() {
        // TextView runs its marquee only while focused, so this view always reports focus.
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        // Losing window focus is swallowed for the same reason.
        if (hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }
}
