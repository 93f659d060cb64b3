/*
 * Frame layout that paints a scrim drawable over the system-window insets it receives. The
 * drawable is read from layout attributes at construction. fitSystemWindows stores and consumes
 * the insets and turns drawing on, then draw fills the four edge strips above the children. The
 * drawable is registered as a callback only while the view is attached.
 */
package com.mivorio.dev891087.app1017944;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout
{
	private Drawable scrim;
	private Rect insets;
	private Rect tempBounds;
	private InsetsCallback insetsCallback;

	public ScrimInsetsFrameLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.tempBounds = new Rect();
		this.readAttributes(context, attrs, 0);
	}

	public ScrimInsetsFrameLayout(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		this.tempBounds = new Rect();
		this.readAttributes(context, attrs, defStyle);
	}

	/**
	 * Takes the first attribute of the styleable as the scrim, recycles the array, and marks the
	 * view as not drawing itself until fitSystemWindows has insets to paint.
	 */
	private void readAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
		final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (attributes == null) {
			return;
		}
		this.scrim = attributes.getDrawable(0);
		attributes.recycle();
		this.setWillNotDraw(true);
	}

	/**
	 * Painted after super.draw so the strips cover the children. Example: a 1080x1920 view with
	 * insets top 60, bottom 120, left and right 0 gets a top strip 0..60, a bottom strip
	 * 1800..1920 and zero-width side strips.
	 */
	public void draw(final Canvas canvas) {
		super.draw(canvas);
		final int width = this.getWidth();
		final int height = this.getHeight();
		if (this.insets != null && this.scrim != null) {
			final int saveCount = canvas.save();
			// Translating by the scroll offset keeps the strips at the view's visible edges while
			// its content is scrolled.
			canvas.translate(this.getScrollX(), this.getScrollY());
			this.tempBounds.set(0, 0, width, this.insets.top);
			this.scrim.setBounds(this.tempBounds);
			this.scrim.draw(canvas);
			this.tempBounds.set(0, height - this.insets.bottom, width, height);
			this.scrim.setBounds(this.tempBounds);
			this.scrim.draw(canvas);
			this.tempBounds.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
			this.scrim.setBounds(this.tempBounds);
			this.scrim.draw(canvas);
			this.tempBounds.set(width - this.insets.right, this.insets.top, width, height - this.insets.bottom);
			this.scrim.setBounds(this.tempBounds);
			this.scrim.draw(canvas);
			canvas.restoreToCount(saveCount);
		}
	}

	/**
	 * Returns true without calling super, so the insets are consumed and the layout gains no
	 * padding from them; drawing is enabled only when a scrim exists.
	 */
	protected boolean fitSystemWindows(final Rect rect) {
		this.insets = new Rect(rect);
		this.setWillNotDraw(this.scrim == null);
		ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}

	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// While attached, the scrim can invalidate this view through the callback; detaching
		// clears it so the drawable no longer refers to the view.
		if (this.scrim != null) {
			this.scrim.setCallback(this);
		}
	}

	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (this.scrim != null) {
			this.scrim.setCallback(null);
		}
	}

	public void setOnInsetsCallback(final InsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

	public interface InsetsCallback
	{
	}
}
