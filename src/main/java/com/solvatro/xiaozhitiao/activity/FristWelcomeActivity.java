/*
 * Shows four inflated pages in a ViewPager, with a row of four dot images marking the current
 * page. The four views are built once and kept in pages; the adapter only adds a page to the
 * container when asked and removes it again later, so each view is reused. The start button on the
 * last page ends the screen. It opens MainActivity first only when the help extra is "not";
 * MineActivity passes "help", so a visit from there just closes.
 */
package com.solvatro.xiaozhitiao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.solvatro.xiaozhitiao.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导页(第一次打开, help="not")和帮助(个人中心): 四页, 最后一页的按钮开始
 */
public class FristWelcomeActivity extends BaseActivity {

	private ViewPager viewPager;
	/**
	 * Dot i belongs to page i; onPageSelected relies on both holding four entries.
	 */
	private ImageView[] dots = new ImageView[4];
	private List<View> pages = new ArrayList<View>();
	private String help;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fristwelcome);
		help = getIntent().getStringExtra("help");

		dots[0] = (ImageView) findViewById(R.id.page0);
		dots[1] = (ImageView) findViewById(R.id.page1);
		dots[2] = (ImageView) findViewById(R.id.page2);
		dots[3] = (ImageView) findViewById(R.id.page3);

		LayoutInflater inflater = LayoutInflater.from(this);
		pages.add(inflater.inflate(R.layout.whats1, null));
		pages.add(inflater.inflate(R.layout.whats2, null));
		pages.add(inflater.inflate(R.layout.whats3, null));
		pages.add(inflater.inflate(R.layout.whats4, null));

		// 最后一页: 第一次打开进入主界面, 从帮助进来的只关掉
		pages.get(3).findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if ("not".equals(help)) {
					startActivity(new Intent(FristWelcomeActivity.this, MainActivity.class));
				}
				finish();
			}
		});

		viewPager = (ViewPager) findViewById(R.id.whatsnew_viewpager);
		viewPager.setAdapter(new PagerAdapter() {

			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself as the key, so an identity check is
				// enough.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pages.get(position));
				return pages.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// The view stays in pages, so a later instantiateItem can add it again.
				container.removeView(pages.get(position));
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				for (int i = 0; i < dots.length; i++) {
					// Exactly one dot gets page_now; until the first page change the dots look as
					// the layout draws them.
					dots[i].setImageResource(i == position ? R.drawable.page_now : R.drawable.page);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}
}
