/*
 * Text view that always reports itself as focused and passes on only focus gains, so TextView
 * behaves as if focused, for example to run a marquee, without taking real focus.
 */
package com.mivorio.dev891087.app1017944;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView
{
	public ScrollingTextView(final Context context) {
		super(context);
	}

	public ScrollingTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * TextView checks isFocused, for example before starting a marquee, so returning true keeps
	 * that behaviour on even when another view holds focus.
	 */
	public boolean isFocused() {
        return true;
    }
    
	/**
	 * Focus losses are dropped and never reach TextView, so its focused-only state is not reset.
	 */
	protected void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect) {
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }
    
	/**
	 * Window focus losses are likewise swallowed, and only gains are passed to TextView.
	 */
	public void onWindowFocusChanged(final boolean hasWindowFocus) {
        if (hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }
}
