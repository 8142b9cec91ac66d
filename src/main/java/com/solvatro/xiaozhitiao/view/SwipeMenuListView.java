/*
 * Adds swipe-to-reveal row menus to a ListView by wrapping the adapter in MenuAdapter. MenuAdapter
 * hands out MenuRow containers whose menu is laid out just past the right edge and revealed by
 * scrolling the row. onInterceptTouchEvent sees the down first; onDown records it and may close an
 * open menu. Either it or onTouchEvent turns a mostly horizontal move into a swipe through
 * checkSwipe. onTouchEvent then drags the row and, on release, snaps it open or closed. mTouchRow
 * is the row under the current gesture and mOpenRow is the single row left open.
 */
package com.solvatro.xiaozhitiao.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import com.solvatro.xiaozhitiao.entity.SwipeMenu;
import com.solvatro.xiaozhitiao.entity.SwipeMenuCreator;
import com.solvatro.xiaozhitiao.entity.SwipeMenuItem;

/**
 * A ListView whose rows, swiped left, show a menu of buttons (made by the SwipeMenuCreator) at
 * their right. Each adapter row is put in a MenuRow that holds the row and its menu side by side
 * and scrolls sideways. Plain item clicks work as in a ListView; a tap while a menu is open
 * only closes it.
 */
public class SwipeMenuListView extends ListView {

	public interface OnMenuItemClickListener {
		/** index = order the item was added to the menu; return false to close the menu. */
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	public interface OnSwipeListener {
		void onSwipeStart(int position);

		void onSwipeEnd(int position);
	}

	private SwipeMenuCreator mMenuCreator;
	private OnMenuItemClickListener mOnMenuItemClickListener;
	private OnSwipeListener mOnSwipeListener;

	/**
	 * Scaled from the system's touch slop. A horizontal move must exceed it to become a swipe.
	 */
	private final int mTouchSlop;
	private float mDownX, mDownY;
	/**
	 * The row's scroll when the swipe started, so dragging an already open row continues from
	 * where it is.
	 */
	private int mStartScroll;
	private MenuRow mTouchRow;
	/**
	 * At most one row is left open. A down anywhere except on its menu closes it.
	 */
	private MenuRow mOpenRow;
	private boolean mSwiping;
	/** This touch closed an open menu and does nothing else. */
	private boolean mSwallow;

	public SwipeMenuListView(Context context) {
		this(context, null);
	}

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		mMenuCreator = menuCreator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mOnMenuItemClickListener = listener;
	}

	public void setOnSwipeListener(OnSwipeListener listener) {
		mOnSwipeListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The old adapter's rows go away, so no open row can remain.
		mOpenRow = null;
		super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
	}

	/** Returns true when the touch only closes an open menu. */
	private boolean onDown(MotionEvent ev) {
		mDownX = ev.getX();
		mDownY = ev.getY();
		mSwiping = false;
		mSwallow = false;
		int pos = pointToPosition((int) mDownX, (int) mDownY);
		// pointToPosition gives an adapter position, while the child index counts from the first
		// visible row.
		View child = pos == INVALID_POSITION ? null : getChildAt(pos - getFirstVisiblePosition());
		mTouchRow = child instanceof MenuRow ? (MenuRow) child : null;
		if (mOpenRow != null) {
			// The visible menu spans from width - scrollX to the row's right edge. With a 1080 px
			// row scrolled 300 px, a down at row-x 900 hits the menu and passes through to its
			// button, while a down at 500 closes the menu.
			boolean onMenu = mOpenRow == mTouchRow && mDownX - mOpenRow.getLeft() >= mOpenRow.getWidth() - mOpenRow.getScrollX();
			if (!onMenu) {
				mOpenRow.smoothTo(0);
				mOpenRow = null;
				// The whole gesture is consumed: intercepting the down keeps children from seeing
				// it, and onTouchEvent eats the rest until up or cancel.
				mSwallow = true;
			}
		}
		return mSwallow;
	}

	/** Starts a sideways swipe of the touched row once the finger moved sideways past the slop. */
	private boolean checkSwipe(MotionEvent ev) {
		// A row without menu items never swipes.
		if (mTouchRow == null || mTouchRow.menuWidth() == 0) {
			return false;
		}
		float dx = ev.getX() - mDownX, dy = ev.getY() - mDownY;
		// A swipe needs more than the slop sideways and more sideways than vertical movement. A
		// rightward drag counts only when the row is already scrolled open.
		if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(dy) || (dx > 0 && mTouchRow.getScrollX() == 0)) {
			return false;
		}
		mSwiping = true;
		mStartScroll = mTouchRow.getScrollX();
		if (getParent() != null) {
			// Stops an enclosing scroll container from taking the gesture in the middle of a
			// swipe.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		// The list forgets the press it started, so no click or long press follows.
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
		if (mOnSwipeListener != null) {
			mOnSwipeListener.onSwipeStart(mTouchRow.position);
		}
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (onDown(ev)) {
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Once swiping, intercepting sends the child a cancel and routes the rest of the
			// gesture to onTouchEvent.
			if (mSwiping || checkSwipe(ev)) {
				return true;
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (mSwallow) {
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				mSwallow = false;
			}
			return true;
		}
		// Moves can arrive here without passing through intercept when no child took the down, so
		// the swipe check is repeated here.
		if (action == MotionEvent.ACTION_MOVE && !mSwiping) {
			checkSwipe(ev);
		}
		if (!mSwiping) {
			return super.onTouchEvent(ev);
		}
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			// Dragging left grows the scroll. From start 0, a finger 120 px left of the down gives
			// 120, which scrollMenu clamps to [0, menuWidth].
			mTouchRow.scrollMenu(mStartScroll + (int) (mDownX - ev.getX()));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mSwiping = false;
			// Snaps open once past half the menu width: with a 300 px menu, 151 opens fully and
			// 150 closes.
			if (mTouchRow.getScrollX() > mTouchRow.menuWidth() / 2) {
				mTouchRow.smoothTo(mTouchRow.menuWidth());
				mOpenRow = mTouchRow;
			} else {
				mTouchRow.smoothTo(0);
			}
			if (mOnSwipeListener != null) {
				mOnSwipeListener.onSwipeEnd(mTouchRow.position);
			}
			break;
		}
		return true;
	}

	private SwipeMenu createMenu() {
		SwipeMenu menu = new SwipeMenu();
		// Only called from getView when mMenuCreator is set, and each row gets its own menu
		// object.
		mMenuCreator.create(menu);
		return menu;
	}

	/** One list row: the adapter's view, and right of it the menu, scrolled into sight by a swipe. */
	private class MenuRow extends ViewGroup {
		/**
		 * The adapter's view, kept at child index 0 and handed back as convertView when the row is
		 * recycled.
		 */
		View content;
		LinearLayout menuView;
		SwipeMenu menu;
		/**
		 * The adapter position last bound in getView, reported to the menu-click and swipe
		 * listeners.
		 */
		int position;
		/**
		 * The running snap animation. It is cancelled before any new scroll so that two animations
		 * never fight.
		 */
		private ValueAnimator animator;

		MenuRow(Context context, View content) {
			super(context);
			setContent(content);
		}

		void setContent(View view) {
			if (content != null) {
				removeView(content);
			}
			content = view;
			addView(view, 0);
		}

		void setMenu(final SwipeMenu swipeMenu) {
			menu = swipeMenu;
			menuView = new LinearLayout(getContext());
			menuView.setOrientation(LinearLayout.HORIZONTAL);
			for (int i = 0; i < swipeMenu.getMenuItems().size(); i++) {
				SwipeMenuItem item = swipeMenu.getMenuItems().get(i);
				LinearLayout button = new LinearLayout(getContext());
				button.setGravity(Gravity.CENTER);
				button.setBackgroundDrawable(item.getBackground());
				if (item.getIcon() != 0) {
					ImageView icon = new ImageView(getContext());
					icon.setImageResource(item.getIcon());
					button.addView(icon);
				}
				final int index = i;
				// index is the item's order in the menu. position and menu are read at click time,
				// so a recycled row reports its current binding.
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// A listener returning true keeps the menu open. A false return, or no
						// listener, closes it and clears it as the open row.
						if (mOnMenuItemClickListener == null
								|| !mOnMenuItemClickListener.onMenuItemClick(position, menu, index)) {
							smoothTo(0);
							if (mOpenRow == MenuRow.this) {
								mOpenRow = null;
							}
						}
					}
				});
				menuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(),
						LinearLayout.LayoutParams.MATCH_PARENT));
			}
			addView(menuView);
		}

		int menuWidth() {
			int w = 0;
			if (menu != null) {
				for (SwipeMenuItem item : menu.getMenuItems()) {
					w += item.getWidth();
				}
			}
			return w;
		}

		void scrollMenu(int x) {
			// Clamps to [0, menuWidth]: a drag past the menu stops at fully open, and a rightward
			// drag past closed stops at 0.
			scrollTo(Math.max(0, Math.min(menuWidth(), x)), 0);
		}

		/**
		 * Jumps straight to closed without animation, cancelling any snap in progress. getView
		 * uses it when a row is rebound.
		 */
		void closeNow() {
			if (animator != null) {
				animator.cancel();
			}
			scrollTo(0, 0);
		}

		void smoothTo(int x) {
			if (animator != null) {
				animator.cancel();
			}
			// Runs for 200 ms from the current scroll, so a snap after a partial drag starts where
			// the finger left the row.
			animator = ValueAnimator.ofInt(getScrollX(), x).setDuration(200);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator a) {
					scrollTo((Integer) a.getAnimatedValue(), 0);
				}
			});
			animator.start();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			ViewGroup.LayoutParams lp = content.getLayoutParams();
			// The content takes the full width and its own height rule, and the row's height is
			// the content's height.
			content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					getChildMeasureSpec(heightMeasureSpec, 0, lp == null ? LayoutParams.WRAP_CONTENT : lp.height));
			int height = content.getMeasuredHeight();
			if (menuView != null) {
				// The menu gets exactly the summed item widths and the content's height. It does
				// not add to the row's measured width.
				menuView.measure(MeasureSpec.makeMeasureSpec(menuWidth(), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			}
			setMeasuredDimension(width, height);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int w = r - l, h = b - t;
			content.layout(0, 0, w, h);
			if (menuView != null) {
				// The menu starts at the row's right edge and stays off screen until scrollX moves
				// the children left.
				menuView.layout(w, 0, w + menuView.getMeasuredWidth(), h);
			}
		}
	}

	/** Hands the adapter's rows out inside MenuRows; everything else is the adapter's. */
	private class MenuAdapter implements WrapperListAdapter {
		private final ListAdapter mAdapter;

		MenuAdapter(ListAdapter adapter) {
			mAdapter = adapter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every view this adapter returns is a MenuRow and view types pass through unchanged,
			// so a recycled view can be cast.
			MenuRow row = (MenuRow) convertView;
			// The wrapped adapter gets its own earlier view back, unwrapped from the row.
			View content = mAdapter.getView(position, row == null ? null : row.content, parent);
			if (row == null) {
				row = new MenuRow(getContext(), content);
			} else if (row.content != content) {
				row.setContent(content);
			}
			// The menu is built once per row object and kept across rebinds.
			if (row.menu == null && mMenuCreator != null) {
				row.setMenu(createMenu());
			}
			row.position = position;
			// A recycled row may have been open for another position. Closing it here keeps an
			// open menu from following the row while scrolling.
			row.closeNow();
			if (mOpenRow == row) {
				mOpenRow = null;
			}
			return row;
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return mAdapter;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return mAdapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return mAdapter.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mAdapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mAdapter.unregisterDataSetObserver(observer);
		}

		@Override
		public int getCount() {
			return mAdapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mAdapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return mAdapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return mAdapter.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return mAdapter.isEmpty();
		}
	}
}
