package com.mivorio.dev453956.app910069;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * A LinearLayout panel that reads its animation duration from the layout attributes
 * and can hide itself at the end of an animation.
 */
public class SlidingPanel extends LinearLayout
{
	/**
	 * The animation duration, read from the layout attributes (300 by default).
	 */
	private int duration = 300;
	
	/**
	 * Whether the panel is hidden.
	 */
	private boolean hidden = false;
	
	/**
	 * Fade animation loaded from resources.
	 */
	private Animation fadeAnimation = null;
	
	/**
	 * <p>
	 * Simple Constructor method
	 * </p>
	 * 
	 * @param context	Main Activity context
	 * @param attrs	The attributes provided in the Layout XML
	 */
    public SlidingPanel(Context context, AttributeSet attrs) 
    {
    	super(context, attrs);
    	
    	TypedArray a = context.obtainStyledAttributes(attrs,
    			R.styleable.SlidingPanel, 0, 0);
    	
	    // 300 ms is used when the attribute is missing.
	    duration = a.getInt(R.styleable.SlidingPanel_panelDuration, 300);	    
	    a.recycle();

	    fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

    /**
     * <p>
     * AnimationListener that hides the panel when an animation ends.
     * </p>
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
	    public final void onAnimationEnd(Animation animation) {
	    	// Hides the panel fully (GONE) so it takes no layout space after the animation.
	    	setVisibility(View.GONE);
	    }
	    public final void onAnimationRepeat(Animation animation) {}
	    public final void onAnimationStart(Animation animation) {}
	};


    /**
     * Stores the state of a SlidingPanel when it is being serialized
     */
    static class SavedState extends View.BaseSavedState {
		@SuppressWarnings("UnusedDeclaration")
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		int savedValue;

		/**
		 * Field read order must match writeToParcel: superclass state first, then savedValue.
		 */
		private SavedState(Parcel in) {
			super(in);
			savedValue = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(savedValue);
		}
	}
}
