/*
 * A horizontal pager. Each child is measured with the container's specs and laid out side by side,
 * and scrolling shows one child at a time. Moves during a touch drag the content. On release, a
 * fast fling or the nearest half decides the target page. snapToScreen animates there with a
 * Scroller that computeScroll advances each frame, while mCurScreen tracks the page and
 * OnViewChangeListener hears every change.
 */
package com.lanrerix;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/***
 * 横向分页容器：每个子视图一页，滑动或 snapToScreen 换页，换页时回调 OnViewChangeListener
 */
public class ScrollLayout extends ViewGroup {
	/**
	 * Fling threshold in pixels per second, compared with the velocity computed over 1000 ms.
	 */
	private static final int SNAP_VELOCITY = 600;
	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mCurScreen = 0;
	private float mLastMotionX;
	private OnViewChangeListener mOnViewChangeListener;

	public ScrollLayout(Context context) {
		this(context, null);
	}

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			// Each child gets the parent's own specs, so every page has the container's width.
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int width = child.getMeasuredWidth();
			// Children sit one page-width apart starting from x = 0. With 480-pixel pages, child 2
			// spans 960 to 1440.
			child.layout(left, 0, left + width, child.getMeasuredHeight());
			left += width;
		}
	}

	/***
	 * 切换到指定页
	 */
	public void snapToScreen(int whichScreen) {
		// Clamps the target to 0 through childCount - 1. With no children the result is 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		// Distance from the current scroll to the target page's left edge. Width 480, scroll 300
		// and page 1 give 180.
		int delta = whichScreen * getWidth() - getScrollX();
		// The duration is two milliseconds per pixel, so 180 pixels take 360 ms.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		invalidate();
		// The listener fires only on an actual page change, and it fires at the start of the
		// animation, not when it ends.
		if (whichScreen != mCurScreen) {
			mCurScreen = whichScreen;
			if (mOnViewChangeListener != null) {
				mOnViewChangeListener.OnViewChange(mCurScreen);
			}
		}
	}

	public int getCurScreen() {
		return mCurScreen;
	}

	public void setOnViewChangeListener(OnViewChangeListener listener) {
		mOnViewChangeListener = listener;
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset is true while the animation runs. Each frame scrolls to the current
		// point and requests another draw.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A touch during an animation stops it where it is, so the drag continues from the
			// visible position.
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// The content follows the finger: moving right by 10 pixels scrolls left by 10.
			scrollBy((int) (mLastMotionX - x), 0);
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			// A positive velocity is a swipe to the right, which goes to the previous page;
			// snapToScreen clamps at either end.
			if (velocityX > SNAP_VELOCITY) {
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY) {
				snapToScreen(mCurScreen + 1);
			} else {
				// 停在超过一半的那一页
				int width = Math.max(getWidth(), 1);
				// Width 480 and scroll 700 give (700 + 240) / 480 = 1. The width is at least 1, so
				// this never divides by zero.
				snapToScreen((getScrollX() + width / 2) / width);
			}
			// The tracker is recycled at the end of each gesture and obtained again on the next
			// event.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			break;
		}
		// The view always consumes the event, so it receives the rest of the gesture.
		return true;
	}
}
