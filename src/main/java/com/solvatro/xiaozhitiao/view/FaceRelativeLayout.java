/*
 * Wires up the emoji picker once the layout's children are inflated. A seven-column grid of emoji
 * images is the pager's single page. Tapping a cell replaces the current selection in
 * et_sendmessage with the expression text built from the matching entry of
 * FaceConversionUtil.FACE_CODES. The grid's adapter counts FACE_RES, while a click looks up
 * FACE_CODES at the same position, so the two arrays must line up.
 */
package com.solvatro.xiaozhitiao.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solvatro.xiaozhitiao.R;
import com.solvatro.xiaozhitiao.uitl.FaceConversionUtil;

/**
 * Input bar with an emoji panel (layout custom_facerelativelayout). The panel ll_facechoose holds
 * one page of emoji (vp_contains); a tap puts the emoji's code at the cursor of et_sendmessage.
 * Showing the panel is left to the screens (their btn_face listeners).
 */
public class FaceRelativeLayout extends RelativeLayout {
	private EditText et_sendmessage;
	private View ll_facechoose;

	public FaceRelativeLayout(Context context) {
		super(context);
	}

	public FaceRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FaceRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// onFinishInflate runs after the XML children exist, so these ids must be inside this
		// layout. A missing id leaves its field null.
		et_sendmessage = (EditText) findViewById(R.id.et_sendmessage);
		ll_facechoose = findViewById(R.id.ll_facechoose);
		ViewPager vp_contains = (ViewPager) findViewById(R.id.vp_contains);

		GridView grid = new GridView(getContext());
		grid.setNumColumns(7);
		grid.setAdapter(new FaceAdapter());
		grid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Editable ed = et_sendmessage.getText();
				// Selection ends can come in either order and are -1 when there is no selection.
				// min/max puts them in order and max(0, ...) clamps them. For example, start 5 and
				// end 2 replace chars 2..5, while -1, -1 inserts at index 0.
				int start = Math.max(0, Math.min(et_sendmessage.getSelectionStart(),
						et_sendmessage.getSelectionEnd()));
				int end = Math.max(0, Math.max(et_sendmessage.getSelectionStart(),
						et_sendmessage.getSelectionEnd()));
				ed.replace(start, end, FaceConversionUtil.getInstace().getExpressionString(
						getContext(), FaceConversionUtil.FACE_CODES[position]));
			}
		});
		// There is one page. The same grid instance is added on instantiate and removed on
		// destroy, so it is never in two parents.
		final View[] pages = { grid };
		vp_contains.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Pages are keyed by the view itself, which is what instantiateItem returns.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pages[position]);
				return pages[position];
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
	}

	/**
	 * Hides the emoji panel. Returns whether it was showing.
	 */
	public boolean hideFaceView() {
		// The field is null before inflation finishes, and then there is nothing to hide.
		if (ll_facechoose != null && ll_facechoose.getVisibility() == View.VISIBLE) {
			ll_facechoose.setVisibility(View.GONE);
			return true;
		}
		return false;
	}

	/** The emoji cells (layout item_face). */
	private class FaceAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// The cell count follows FACE_RES. FACE_CODES needs at least as many entries for
			// getItem and for clicks.
			return FaceConversionUtil.FACE_RES.length;
		}

		@Override
		public Object getItem(int position) {
			return FaceConversionUtil.FACE_CODES[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled cell and only swaps its image.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_face,
						parent, false);
			}
			((ImageView) convertView.findViewById(R.id.item_iv_face))
					.setImageResource(FaceConversionUtil.FACE_RES[position]);
			return convertView;
		}
	}
}
