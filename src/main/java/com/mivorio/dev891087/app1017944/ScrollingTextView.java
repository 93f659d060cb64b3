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

	public ScrollingTextView(final Context context, final AttributeSet set) {
		super(context, set);
	}

	public ScrollingTextView(final Context context, final AttributeSet set, final int n) {
		super(context, set, n);
	}

	/**
	 * Always reporting focus keeps TextView's marquee scrolling while another view really has
	 * focus.
	 */
	public boolean isFocused() {
        return true;
    }
    
	/**
	 * Only focus gains reach TextView. Losses are dropped, so the marquee is never stopped.
	 */
	protected void onFocusChanged(final boolean b, final int n, final Rect rect) {
        if (b) {
            super.onFocusChanged(b, n, rect);
        }
    }
    
	public void onWindowFocusChanged(final boolean b) {
        if (b) {
            super.onWindowFocusChanged(b);
        }
    }
}
