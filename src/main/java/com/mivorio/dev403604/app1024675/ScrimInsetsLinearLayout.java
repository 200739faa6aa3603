/*
 * Paints a drawable over the edge strips covered by system window insets, on top of a vertical or
 * horizontal linear layout. The drawable comes from XML attributes at construction, when drawing
 * is also disabled. fitSystemWindows stores the insets, enables drawing only if a drawable exists
 * and posts a redraw. draw then paints the top, bottom, left and right strips after the children.
 */
package com.mivorio.dev403604.app1024675;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Custom LinearLayout that draws a "scrim" drawable over the system window insets.
 */
public class ScrimInsetsLinearLayout extends LinearLayout  {
	private Drawable scrimDrawable;

	private Rect insets;
	private Rect scrimBounds = new Rect();
	private InsetsCallback insetsCallback;

	public void setOnInsetsCallback(InsetsCallback callback) {
		insetsCallback = callback;
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
		TypedArray a = context.obtainStyledAttributes(
				attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (a == null) {
			return;
		}
		// Reads index 0 of the ScrimInsetsFrameLayout styleable, so this class shares that
		// attribute set. The result is null if the attribute is absent.
		scrimDrawable = a.getDrawable(0);
		a.recycle();
		// Keeps draw from being called until fitSystemWindows has supplied insets.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		// For example, a 720x1280 view with a top inset of 48 and a right inset of 96 gets a top
		// strip (0,0,720,48) and a right strip (624,48,720,1280). The bottom and left strips are
		// empty.
		if (insets != null && scrimDrawable != null) {
			int sc = canvas.save();
			// Translating by the scroll offset pins the strips to the visible edges. The matching
			// restoreToCount removes the shift.
			canvas.translate(getScrollX(), getScrollY());
			// Top
			scrimBounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Bottom
			scrimBounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Left
			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Right
			scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// The insets are copied so later changes to the caller's Rect do not affect the drawn
		// strips.
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		// Returning true consumes the insets, so the children do not receive them.
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			// Lets the drawable invalidate this view while it is attached. The callback is reset
			// on detach so the view is not held by the drawable.
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}

	public interface InsetsCallback {
	}
}
