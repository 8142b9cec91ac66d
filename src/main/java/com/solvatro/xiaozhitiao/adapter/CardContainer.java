/*
 * Keeps at most MAX_VISIBLE cards as child views. fill inserts each new adapter item at child
 * index 0, so the last child, returned by getSelectedView, is the top card and is drawn last.
 * onInterceptTouchEvent and onTouchEvent share the down point, the velocity tracker and mDragging
 * to move and tilt the top card. release then either animates the card back or flings it away.
 * When a fling ends, removeCard drops the card, refills from mNextPosition and tells the
 * CardListner. mDismissing shuts out touches while a fling runs.
 */
package com.solvatro.xiaozhitiao.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.solvatro.xiaozhitiao.R;

import java.util.Random;

/**
 * A stack of cards from a ListAdapter: item 0 lies on top, then 1, 2, ... below it. The top card
 * can be dragged; let go far enough or fast enough it flies off and the next one is on top.
 * Layout attributes: android:gravity (where the cards sit) and orientation ordered|disordered
 * (disordered tilts the cards underneath a little).
 */
public class CardContainer extends AdapterView<ListAdapter> {

	public interface CardListner {
		/** The last card is gone. */
		void onCardEmpty();

		/** A new adapter put cards on the stack. */
		void onCardAdd();

		/** One card was flung off the stack. */
		void onCardDel();
	}

	/** Cards made ahead; more are taken from the adapter as cards go. */
	private static final int MAX_VISIBLE = 4;
	/**
	 * The orientation attribute value that turns on tilting; the default 0 means ordered.
	 */
	private static final int ORIENTATION_DISORDERED = 1;

	private ListAdapter mAdapter;
	private CardListner mCardListner;
	/**
	 * The adapter position fill creates next; it only grows until setAdapter resets it to 0.
	 */
	private int mNextPosition;
	private int mGravity;
	private boolean mDisordered;
	private final Random mRandom = new Random();
	/**
	 * Reused by onLayout for every card, so layout allocates nothing.
	 */
	private final Rect mBox = new Rect();
	private final Rect mOut = new Rect();

	private final int mTouchSlop;
	/**
	 * Fling threshold in pixels per second, 600 dp/s (for example 1200 px/s at density 2),
	 * matching the units of computeCurrentVelocity(1000).
	 */
	private final float mFlingVelocity;
	private VelocityTracker mVelocityTracker;
	private float mDownX, mDownY;
	private boolean mDragging;
	/** A card is flying off; touches wait until it is gone. */
	private boolean mDismissing;

	public CardContainer(Context context) {
		this(context, null);
	}

	public CardContainer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CardContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CardContainer);
		mGravity = a.getInt(R.styleable.CardContainer_android_gravity, Gravity.CENTER);
		mDisordered = a.getInt(R.styleable.CardContainer_orientation, 0) == ORIENTATION_DISORDERED;
		a.recycle();
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mFlingVelocity = 600 * context.getResources().getDisplayMetrics().density;
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	/** Replaces the whole stack with the adapter's cards, item 0 on top. */
	@Override
	public void setAdapter(ListAdapter adapter) {
		for (int i = 0; i < getChildCount(); i++) {
			// Stops any running snap-back or fling animation on the old cards before they are
			// removed.
			getChildAt(i).animate().cancel();
		}
		// Removes the children without a layout pass for each one; a single requestLayout follows
		// after fill.
		removeAllViewsInLayout();
		mAdapter = adapter;
		mNextPosition = 0;
		mDragging = false;
		mDismissing = false;
		fill();
		requestLayout();
		invalidate();
		// The first adapter is set before its listener; later ones tell the listener at once,
		// before the caller goes on to the top card (a post would undo its countdown display).
		if (mCardListner != null) {
			// The listener hears onCardAdd when at least one card was made, and onCardEmpty for an
			// empty or null adapter.
			if (getChildCount() > 0) {
				mCardListner.onCardAdd();
			} else {
				mCardListner.onCardEmpty();
			}
		}
	}

	public void setCardListner(CardListner cardListner) {
		mCardListner = cardListner;
	}

	/** The top card. */
	@Override
	public View getSelectedView() {
		return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
	}

	@Override
	public void setSelection(int position) {
		throw new UnsupportedOperationException("CardContainer has no selection");
	}

	/** Adds the adapter's next cards under the stack. */
	private void fill() {
		// Example: with 10 items, setAdapter makes positions 0 to 3; each fling frees a slot, and
		// position 4, then 5, joins at the bottom.
		while (mAdapter != null && getChildCount() < MAX_VISIBLE && mNextPosition < mAdapter.getCount()) {
			// convertView is always null, so every card is a new view from the adapter.
			View card = mAdapter.getView(mNextPosition, null, this);
			LayoutParams lp = card.getLayoutParams();
			if (lp == null) {
				lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}
			// Only cards placed under an existing card tilt, by a random angle in [-4, 4) degrees;
			// the first card on an empty stack stays straight.
			if (mDisordered && getChildCount() > 0) {
				card.setRotation(mRandom.nextFloat() * 8 - 4);
			}
			// Index 0 places the card below all others; true skips the layout request, which the
			// callers make afterwards.
			addViewInLayout(card, 0, lp, true);
			mNextPosition++;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = 0, h = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			w = Math.max(w, child.getMeasuredWidth());
			h = Math.max(h, child.getMeasuredHeight());
		}
		w += getPaddingLeft() + getPaddingRight();
		h += getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(Math.max(w, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(h, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		mBox.set(getPaddingLeft(), getPaddingTop(), r - l - getPaddingRight(), b - t - getPaddingBottom());
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Every card gets the same gravity inside the padded box, so cards of equal size line
			// up exactly.
			Gravity.apply(mGravity, child.getMeasuredWidth(), child.getMeasuredHeight(), mBox, mOut);
			child.layout(mOut.left, mOut.top, mOut.right, mOut.bottom);
		}
	}

	private boolean onTopCard(View top, float x, float y) {
		// Tests against the layout bounds, so any translation or rotation of the card is ignored.
		return x >= top.getLeft() && x < top.getRight() && y >= top.getTop() && y < top.getBottom();
	}

	private void startTouch(MotionEvent ev) {
		mDownX = ev.getX();
		mDownY = ev.getY();
		mDragging = false;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
		}
		mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(ev);
	}

	/** Starts the drag once the finger has moved past the touch slop. */
	private boolean checkDrag(MotionEvent ev) {
		// Example: with a slop of 16 px, moving 10 px across and 13 px down gives a distance of
		// 16.4 and starts the drag.
		if (!mDragging && Math.hypot(ev.getX() - mDownX, ev.getY() - mDownY) > mTouchSlop) {
			mDragging = true;
			if (getParent() != null) {
				// Keeps a scrolling parent from taking over the gesture once the card is being
				// dragged.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		return mDragging;
	}

	// Only a real drag is taken from the card, so buttons on it keep their clicks.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		View top = getSelectedView();
		if (top == null || mDismissing) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startTouch(ev);
			// The down event is only recorded here, so child views still receive it and buttons on
			// the card keep working.
			return false;
		case MotionEvent.ACTION_MOVE:
			// A gesture becomes a drag only if it started inside the top card's bounds.
			if (mVelocityTracker == null || !onTopCard(top, mDownX, mDownY)) {
				return false;
			}
			mVelocityTracker.addMovement(ev);
			return checkDrag(ev);
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		View top = getSelectedView();
		if (top == null || mDismissing) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A down outside the top card is refused, which leaves the rest of the gesture to
			// other views.
			if (!onTopCard(top, ev.getX(), ev.getY())) {
				return false;
			}
			startTouch(ev);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mVelocityTracker == null) {
				return false;
			}
			mVelocityTracker.addMovement(ev);
			if (checkDrag(ev)) {
				float dx = ev.getX() - mDownX;
				top.setTranslationX(dx);
				top.setTranslationY(ev.getY() - mDownY);
				// The tilt is 15 degrees per full view width of horizontal drag; 200 px on a 600
				// px view gives 5 degrees. max(1, ...) avoids dividing by zero before layout.
				top.setRotation(15f * dx / Math.max(1, getWidth()));
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mVelocityTracker == null) {
				return false;
			}
			mVelocityTracker.addMovement(ev);
			mVelocityTracker.computeCurrentVelocity(1000);
			float vx = mVelocityTracker.getXVelocity();
			float vy = mVelocityTracker.getYVelocity();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			if (mDragging) {
				// A cancelled gesture passes up as false, so release always puts the card back.
				release(top, ev.getActionMasked() == MotionEvent.ACTION_UP, vx, vy);
			}
			mDragging = false;
			return true;
		default:
			return true;
		}
	}

	/** Flings the card off when dragged over a third of the width or let go fast, else puts it back. */
	private void release(final View top, boolean up, float vx, float vy) {
		float dx = top.getTranslationX(), dy = top.getTranslationY();
		boolean fast = Math.hypot(vx, vy) > mFlingVelocity;
		// Example: on a view 900 px wide, far needs the card more than 300 px from where it
		// started.
		boolean far = Math.hypot(dx, dy) > getWidth() / 3f;
		if (!up || !(fast || far)) {
			top.animate().translationX(0).translationY(0).rotation(0).setDuration(200);
			return;
		}
		// The throw follows the velocity when fast, otherwise the drag offset. Example: a slow
		// drag of dx 400, dy 0 on a 900×1200 view gives dist 1800 and an end translation of x
		// 2200.
		float dirX = fast ? vx : dx, dirY = fast ? vy : dy;
		double len = Math.max(1, Math.hypot(dirX, dirY));
		float dist = 1.5f * Math.max(getWidth(), getHeight());
		// Both touch handlers return false until the end action clears this.
		mDismissing = true;
		top.animate().translationX(dx + (float) (dirX / len * dist)).translationY(dy + (float) (dirY / len * dist))
				.setDuration(250).withEndAction(new Runnable() {
					@Override
					public void run() {
						mDismissing = false;
						// setAdapter may already have removed this card; only a card still in this
						// view is removed.
						if (top.getParent() == CardContainer.this) {
							removeCard(top);
						}
					}
				});
	}

	/**
	 * The card is removed before fill, so the freed slot is refilled first. empty is therefore
	 * true only once the adapter has no items left, and onCardDel always comes before onCardEmpty.
	 */
	private void removeCard(View top) {
		removeViewInLayout(top);
		fill();
		View next = getSelectedView();
		if (next != null) {
			// The new top card loses any tilt that fill gave it.
			next.setRotation(0);
		}
		requestLayout();
		invalidate();
		boolean empty = getChildCount() == 0;
		if (mCardListner != null) {
			mCardListner.onCardDel();
			if (empty) {
				mCardListner.onCardEmpty();
			}
		}
	}
}
