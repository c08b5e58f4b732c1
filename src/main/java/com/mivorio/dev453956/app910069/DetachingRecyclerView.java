/*
 * A RecyclerView that clears its adapter and recycles its item views each time it is detached from
 * its window. All three constructors pass straight to RecyclerView.
 */
package com.mivorio.dev453956.app910069;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
  public DetachingRecyclerView(Context context)
  {
    super(context);
  }
  public DetachingRecyclerView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
  public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onDetachedFromWindow()
  {
    // Passing true to swapAdapter removes and recycles the existing item views as the adapter is
    // cleared.
    super.onDetachedFromWindow();

    // Release the adapter when the view leaves the window.
    swapAdapter(null, true);
  }
}
