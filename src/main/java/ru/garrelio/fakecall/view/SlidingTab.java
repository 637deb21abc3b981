/*
 * Lays out two half-width bars, two targets and two tabs across the control, and turns a press on
 * a tab into a horizontal drag. During a drag the grabbed side is kept in currentSlider and the
 * tab's displacement in dragOffset. layoutTab reads both, so a layout pass mid-drag leaves the tab
 * under the finger. On release the tab snaps back and the hint is cleared; onTrigger fires if the
 * release point passed the threshold, and the listener then hears NO_HANDLE.
 */
package ru.garrelio.fakecall.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Horizontal slide-to-answer control. The left tab answers and the right tab declines: a tab is
 * grabbed by pressing it, follows the finger, and triggers when it is released past the threshold
 * on the far side. Otherwise it goes back to its place.
 */
public class SlidingTab extends ViewGroup {
	public static final int NO_HANDLE = 0;
	public static final int LEFT_HANDLE = 1;
	public static final int RIGHT_HANDLE = 2;

	/**
	 * Share of the width, counted from the grabbed tab's own side, that the finger must pass.
	 */
	private static final float THRESHOLD = 2.0f / 3.0f;

	private final Slider leftSlider;
	private final Slider rightSlider;
	/**
	 * Reused for every hit test, so a press allocates no Rect.
	 */
	private final Rect hitRect = new Rect();
	private Slider currentSlider;
	/**
	 * X of the press; each move's displacement is measured from it.
	 */
	private float startX;
	/**
	 * Current shift of the grabbed tab from its laid-out place, in pixels; 0 whenever nothing is
	 * grabbed.
	 */
	private int dragOffset;
	private OnTriggerListener onTriggerListener;

	public interface OnTriggerListener {
		/**
		 * Called when a tab is released past the threshold, before the grab ends.
		 */
		void onTrigger(View v, int whichHandle);

		/**
		 * Called with the grabbed handle on a press, and with NO_HANDLE on release.
		 */
		void onGrabbedStateChange(View v, int grabbedState);
	}

	public SlidingTab(Context context) {
		this(context, null);
	}

	public SlidingTab(Context context, AttributeSet attrs) {
		super(context, attrs);
		leftSlider = new Slider(LEFT_HANDLE);
		rightSlider = new Slider(RIGHT_HANDLE);

		// Bars first and tabs last, so a dragged tab is drawn over the other side's bar.
		addView(leftSlider.bar);
		addView(rightSlider.bar);
		// Targets are added after the bars so a shown target is drawn over them, and before the
		// tabs so a tab passes over a target.
		addView(leftSlider.target);
		addView(rightSlider.target);
		addView(leftSlider.tab);
		addView(rightSlider.tab);
	}

	public void setLeftTabResources(int iconId, int targetId, int barId, int tabId) {
		leftSlider.setResources(iconId, targetId, barId, tabId);
	}

	public void setRightTabResources(int iconId, int targetId, int barId, int tabId) {
		rightSlider.setResources(iconId, targetId, barId, tabId);
	}

	public void setLeftHintText(int resId) {
		leftSlider.hintId = resId;
	}

	public void setRightHintText(int resId) {
		rightSlider.hintId = resId;
	}

	public void setOnTriggerListener(OnTriggerListener listener) {
		onTriggerListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width is taken from the spec whatever its mode; the height is the taller tab's
		// natural height, fitted to the parent's spec by resolveSize.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int height = 0;
		for (Slider slider : new Slider[] { leftSlider, rightSlider }) {
			// Tabs and targets are measured at their natural size because onLayout places them by
			// their measured sizes.
			slider.tab.measure(unspecified, unspecified);
			slider.target.measure(unspecified, unspecified);
			height = Math.max(height, slider.tab.getMeasuredHeight());
		}
		height = resolveSize(height, heightMeasureSpec);
		// Each bar is measured at half the width and the full control height.
		int half = MeasureSpec.makeMeasureSpec(width / 2, MeasureSpec.EXACTLY);
		leftSlider.bar.measure(half, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		rightSlider.bar.measure(half, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l, height = b - t;
		leftSlider.bar.layout(0, 0, width / 2, height);
		rightSlider.bar.layout(width / 2, 0, width, height);
		// The left tab sits flush at the left edge and the right tab flush at the right; both are
		// centered vertically.
		leftSlider.layoutTab(0, height);
		rightSlider.layoutTab(width - rightSlider.tab.getMeasuredWidth(), height);
		// Each target marks the threshold on the far side of its tab.
		leftSlider.layoutTarget((int) (width * THRESHOLD), height);
		// With a width of 300 the targets are centered near x 200 and x 100.
		rightSlider.layoutTarget((int) (width * (1 - THRESHOLD)), height);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// A press clears any earlier grab. If it hits neither tab, returning false means
				// the rest of that gesture is not delivered here.
				currentSlider = null;
				// Both tabs are tested and the last hit wins, so where they overlap the right tab
				// is taken.
				for (Slider slider : new Slider[] { leftSlider, rightSlider }) {
					slider.tab.getHitRect(hitRect);
					if (hitRect.contains((int) x, (int) event.getY())) {
						currentSlider = slider;
					}
				}
				if (currentSlider == null) {
					return false;
				}
				startX = x;
				dragOffset = 0;
				currentSlider.showHint(true);
				setGrabbedState(currentSlider.handle);
				return true;
			case MotionEvent.ACTION_MOVE:
				if (currentSlider != null) {
					// The tab follows the finger but stays inside the control.
					View tab = currentSlider.tab;
					// offset is the total displacement since the press. It is clamped so the tab's
					// laid-out left edge (getLeft minus dragOffset) plus offset stays at or right
					// of 0, and its right edge at or left of the width: a left tab spanning 0 to
					// 60 in a 300-wide control can move from 0 to 240.
					int offset = (int) (x - startX);
					offset = Math.max(offset, -(tab.getLeft() - dragOffset));
					offset = Math.min(offset, getWidth() - (tab.getRight() - dragOffset));
					// offsetLeftAndRight moves by a delta, so only the change since the last move
					// is applied; dragOffset then records the new total.
					tab.offsetLeftAndRight(offset - dragOffset);
					dragOffset = offset;
					invalidate();
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (currentSlider != null) {
					Slider slider = currentSlider;
					// Only ACTION_UP can trigger; a cancel always snaps back. The left tab needs x
					// at or past two thirds of the width and the right tab x at or before one
					// third: in a 300-wide control a left drag released at 210 triggers, one
					// released at 190 does not.
					boolean triggered = event.getActionMasked() == MotionEvent.ACTION_UP
							&& (slider.handle == LEFT_HANDLE ? x >= getWidth() * THRESHOLD : x <= getWidth() * (1 - THRESHOLD));
					// The tab goes back to its place.
					slider.tab.offsetLeftAndRight(-dragOffset);
					// The grab is cleared before the listener runs, so a layout or touch caused
					// from inside onTrigger sees no grabbed tab.
					currentSlider = null;
					dragOffset = 0;
					slider.showHint(false);
					if (triggered && onTriggerListener != null) {
						onTriggerListener.onTrigger(this, slider.handle);
					}
					setGrabbedState(NO_HANDLE);
				}
				return true;
			default:
				return false;
		}
	}

	private void setGrabbedState(int grabbedState) {
		if (onTriggerListener != null) {
			onTriggerListener.onGrabbedStateChange(this, grabbedState);
		}
	}

	/**
	 * One side of the control: the tab with its icon, the bar it lies on, which shows the hint
	 * while grabbed, and the target.
	 */
	private class Slider {
		private final int handle;
		private final TextView bar;
		private final ImageView target;
		private final ImageView tab;
		/**
		 * String resource shown on the bar while this side is grabbed; 0, the default, means no
		 * text.
		 */
		private int hintId;

		Slider(int handle) {
			this.handle = handle;
			bar = new TextView(getContext());
			bar.setGravity(Gravity.CENTER);
			target = new ImageView(getContext());
			// Targets start hidden and are shown only while their side is grabbed.
			target.setVisibility(View.INVISIBLE);
			tab = new ImageView(getContext());
			tab.setScaleType(ImageView.ScaleType.CENTER);
		}

		void setResources(int iconId, int targetId, int barId, int tabId) {
			tab.setImageResource(iconId);
			tab.setBackgroundResource(tabId);
			target.setImageResource(targetId);
			bar.setBackgroundResource(barId);
		}

		void showHint(boolean show) {
			if (show && hintId != 0) {
				bar.setText(hintId);
			} else {
				bar.setText(null);
			}
			target.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		}

		void layoutTab(int left, int height) {
			int top = (height - tab.getMeasuredHeight()) / 2;
			// A tab that is being dragged keeps its displacement when the control is laid out
			// again.
			int offset = (this == currentSlider) ? dragOffset : 0;
			tab.layout(left + offset, top, left + offset + tab.getMeasuredWidth(), top + tab.getMeasuredHeight());
		}

		void layoutTarget(int centerX, int height) {
			// Centers the target horizontally on centerX and vertically in the control.
			int left = centerX - target.getMeasuredWidth() / 2, top = (height - target.getMeasuredHeight()) / 2;
			target.layout(left, top, left + target.getMeasuredWidth(), top + target.getMeasuredHeight());
		}
	}
}
