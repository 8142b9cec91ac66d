/*
 * Finger-drawing layer that records strokes into an offscreen ARGB_4444 bitmap of w by h and draws
 * it, scaled by tuyascale, under the stroke in progress. init must run before touch or drawing
 * calls, since it creates the paint, path, stroke table and bitmap canvas. Each finished stroke is
 * kept twice: as a TuYaStackEntity in list_path under its stroke number, and as point data in
 * mPathInfo for save and load. Undo and redo flip an entry's state between 1 and 2, rebuild the
 * bitmap and replay every entry whose state is not 1 through draw(). A stroke that ends near the
 * bottom grows the bitmap by 300 px and reports the new height to the listener.
 */
package com.solvatro.xiaozhitiao.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.solvatro.xiaozhitiao.entity.TuYaStackEntity;
import com.solvatro.xiaozhitiao.model.PathInfo;
import com.solvatro.xiaozhitiao.model.SerPointser;
import com.solvatro.xiaozhitiao.uitl.StaticUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class TuYa extends View {

	/**
	 * In eraser mode the live path is drawn into the offscreen bitmap on every frame, so the
	 * erased area leaves the stored pixels while the finger moves instead of only being shown.
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		if (bitmap != null && isdraw) {
			canvas.scale(tuyascale, tuyascale);
			canvas.drawBitmap(bitmap, 0, 0, null);
			// 用于擦除操作
			if (isclearpaint)
				this.canvas.drawPath(path, paint);
			else {
				canvas.drawPath(path, paint);

			}

			// draw() sets this flag; the next frame schedules one more redraw and drops the
			// current path.
			if (draw) {
				invalidate();
				path = new Path();
				type = "";
				draw = false;
			}

		}

	}

	/**
	 * Backed by the bitmap cached under "tuya"; it is replaced whenever that bitmap is recreated.
	 */
	private Canvas canvas;
	private float cur_x, cur_y;// cur_x,cur_y就是手指的坐标
	private Path path;// 创建路径并计算
	private Paint paint;// 画图的踪迹
	/**
	 * Stroke number to stroke; state 1 marks an undone stroke, which draw skips.
	 */
	private Hashtable<Integer, TuYaStackEntity> list_path;
	private TuYaStackEntity stack;

	private Bitmap bitmap = null;
	private TuYaViewChangeListener listener = null;// 监听高度改变
	private boolean draw = false;
	private boolean isdraw = true;
	private int h;
	private int positionscreen = 0;// 卷轴屏序号
	/**
	 * Key for the next stroke; after a load it equals the loaded count.
	 */
	private int numpath = 0;// 记录笔记的笔画笔锋数
	private String type = "";
	public boolean isclearpaint = false;
	/**
	 * Key of the latest active stroke; undo decrements it and redo increments it.
	 */
	private int indexchexiao;
	private int color = Color.RED;
	public boolean issave = true;

	private List<SerPointser> mPoints;
	private PathInfo mPathInfo;
	private float scale = 1.0f;
	/**
	 * Number of strokes from the last load; undo never goes below it.
	 */
	private int oldsize = 0;

	private boolean isPointerDown = false;
	/**
	 * Holds the current bitmap under the single key "tuya"; the methods that recreate the bitmap
	 * look it up there to recycle it.
	 */
	@SuppressLint("NewApi")
	private LruCache<String, Bitmap> lrucache = new LruCache<String, Bitmap>(
			100);
	/**
	 * Measured view height, refreshed on each layout and each touch-down, used to tell when a
	 * stroke ends near the bottom.
	 */
	private int tuyaheight;
	private float tuyascale = 1.0f;
	private int w;

	public TuYa(Context context, AttributeSet attrs) {
		super(context, attrs);
		SharedPreferences sp = context.getSharedPreferences(
				StaticUtil.SCREEN_SP, Context.MODE_PRIVATE);
		// Width falls back to 450 dp converted to px when none is stored.
		w = sp.getInt(StaticUtil.SCREEN_WIDTH,
				StaticUtil.dp2px(450, context));
	}

	public boolean isIssave() {
		return issave;
	}

	public void setIssave(boolean issave) {
		this.issave = issave;
	}

	/**
	 * 初始化画板，创建新的路径记录和画布
	 * 
	 * @param height
	 *            画布高度
	 * @param url
	 *            路径文件位置，为null时不加载
	 * @param scale
	 *            缩放系数
	 * @param last_viewheight
	 *            上次的视图高度，小于0时使用height
	 */
	@SuppressLint("NewApi")
	public void init(int height, String url, float scale, int last_viewheight) {
		try {

			this.scale = scale;
			if (last_viewheight < 0) {
				h = height;
			} else {

				// 百分比×缩放系数
				h = (int) (last_viewheight * scale) + 1;

			}
			mPathInfo = new PathInfo();

			// Creates the pen paint, which setPaintColor and onTouchEvent need.
			enderaser();
			// 获取画笔对象
			path = new Path();
			list_path = new Hashtable<Integer, TuYaStackEntity>();
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);

			lrucache.put("tuya", bitmap);
			canvas = new Canvas(lrucache.get("tuya"));
			canvas.drawBitmap(lrucache.get("tuya"), 0, 0, null);
			ViewTreeObserver vto = this.getViewTreeObserver();
			// A new listener is added on every init call.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					tuyaheight = getMeasuredHeight();// 每次布局时更新tuyaheight

				}
			});
			if (url != null) {
				load(url);
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	/**
	 * 用来控制该画板是否画线参与重绘，false只是仅当显示操作效果，不能画图
	 * 
	 * @param flag
	 */
	public void setIsDraw(boolean flag) {
		isdraw = flag;

	}

	/**
	 * 更换重新加载
	 * 
	 * @param height
	 */
	@SuppressLint("NewApi")
	public boolean onResume(int height, int scrolly) {
		if (h != height) {
			try {
				if (!lrucache.get("tuya").isRecycled()) {
					lrucache.get("tuya").recycle();
					System.gc();
				}
				h = height;
				bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
				lrucache.put("tuya", bitmap);
				canvas = new Canvas(lrucache.get("tuya"));
				canvas.drawBitmap(lrucache.get("tuya"), 0, 0, null);
				draw();
				setScrollY(scrolly);

			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;

	}

	public void setPaintColor(int color) {
		this.color = color;
		paint.setColor(color);
	}

	public void addTuYaViewChangeListener(
			TuYaViewChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * 涂鸦缩放
	 * 
	 * @param s
	 */
	public void tuYaScale(float s) {
		// Multiplies the current scale, e.g. 1.0 × 2 × 0.5 returns to 1.0.
		tuyascale = tuyascale * s;
		invalidate();// 重绘

	}

	public float getTuYaScale() {
		return tuyascale;
	}

	public void setTuYaScale(float tuyascale) {
		this.tuyascale = tuyascale;
	}

	public void setIsScale(boolean isscalev) {
		isPointerDown = isscalev;
	}

	float lastmovex = 0;
	float lastmovey = 0;
	boolean ismove = false;
	int movecount = 0;

	@SuppressLint({ "NewApi", "ClickableViewAccessibility" })
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Dividing by tuyascale and adding the scaled scroll gives bitmap coordinates, e.g. scale
		// 2, touch x 100 and scrollX 40 give 50 + 20 = 70.
		float x = event.getX() / tuyascale;
		float y = event.getY() / tuyascale;
		// paint is rebuilt on every event for the current mode; the pen colour survives because it
		// is kept in color.
		if (!isclearpaint)
			enderaser();
		else
			starteraser();

		int topscrolly = (int) (getScrollY() / tuyascale);
		int leftscrollx = (int) (getScrollX() / tuyascale);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:

			isPointerDown = false;
			path = new Path();// 重新开始一个新路径
			tuyaheight = this.getMeasuredHeight();
			// 获取坐标
			cur_x = leftscrollx + x;
			cur_y = topscrolly + y;
			path.moveTo(cur_x, cur_y);
			if (mPathInfo != null) {
				mPoints = new ArrayList<SerPointser>();
				mPoints.add(new SerPointser(cur_x, cur_y));
			}

			break;
		case MotionEvent.ACTION_MOVE:
			if (!isPointerDown) {
				// Mixes the stored bitmap point with the raw new point; used only to see whether
				// the delta changed.
				float mx = cur_x - x;
				float my = cur_y - y;
				// movecount counts moves whose delta changed. A stroke is kept only if it
				// exceeds 1, so taps and near-still touches are discarded.
				if (mx != lastmovex || my != lastmovey) {
					movecount++;
					ismove = true;
				}
				if (mPathInfo != null)
					mPoints.add(new SerPointser(cur_x, cur_y));
				lastmovex = mx;
				lastmovey = my;

				// 用二次贝塞尔曲线连接前后两点，使线条平滑
				path.quadTo(cur_x, cur_y, leftscrollx + x, topscrolly + y);
				cur_x = leftscrollx + x;
				cur_y = topscrolly + y;
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:// 其他手指按下,双指放大缩小手势放复制操作
			// Set by a second finger, this makes the rest of the gesture ignored until the next
			// ACTION_DOWN clears it.
			isPointerDown = true;
			break;
		case MotionEvent.ACTION_UP:
			if (!isPointerDown) {

				if (mPathInfo != null && ismove) {
					mPoints.add(new SerPointser(cur_x, cur_y));
				}
				if (movecount > 1 && ismove) {
					// numpath goes to both records, and changestate later uses that one index for
					// list_path and for mPathInfo.mSerPaths.
					mPathInfo.create();
					mPathInfo.add(mPoints, paint.getColor(),
							paint.getStrokeWidth(), 0, numpath, positionscreen,
							false, isclearpaint);

					canvas.drawPath(path, paint);

					// Copies are stored because path is reset below and paint is rebuilt on later
					// events.
					list_path.put(numpath, new TuYaStackEntity(
							new Path(path), new Paint(paint), positionscreen, 0,
							numpath, false, isclearpaint));

					// 更新顺序 下面实为记录当前的笔画笔锋数加1
					indexchexiao = numpath;
					numpath++;
					issave = false;

					path.reset();

					// 高度问题
					if (y > tuyaheight - 50) {
						if (Math.abs(tuyaheight + getScrollY()
								- canvas.getHeight()) <= 5
								&& !isclearpaint) {
							h += 300;
							// creatbitmap starts blank, so draw() replays all strokes into the
							// taller bitmap.
							creatbitmap();
							setScrollY(getScrollY());

							draw();
							if (listener != null)
								listener.viewHeightChange(canvas.getHeight());
						}

					}
				}
				ismove = false;
				movecount = 0;
				lastmovex = 0;
				lastmovey = 0;
			}
			break;
		default:
			break;
		}

		invalidate();// 重绘可以让线条更流畅不断线
		return true;
	}

	/**
	 * 获取画布高度
	 * 
	 * @return
	 */
	public int getDrawHeight() {

		return canvas.getHeight();
	}

	/**
	 * 撤销功能 获取数组容量，获取指针，改变指针，重绘，改变指针状态
	 */
	public void chexiao() {

		// Example: load 3 strokes, then draw 2, and indexchexiao is 4; undo applies to 4 and 3,
		// then stops at 2 because it is below oldsize.
		if (indexchexiao > -1 && list_path.size() > indexchexiao) {
			if (indexchexiao >= oldsize) {// 对不是本次加载画笔不做处理
				type = "chexiao";
				change();
				indexchexiao--;
			}

		}

	}

	/**
	 * 恢复功能 获取当前数值，再加一，改变画板，重新记录，改变指针状态
	 */
	public void huifu() {
		// Moves the index forward first, then flips that stroke back.
		if (indexchexiao < list_path.size() - 1) {
			type = "huifu";
			indexchexiao++;
			change();

		}
	}

	/**
	 * 改变画笔
	 */
	@SuppressLint("NewApi")
	private void change() {
		// Any state other than 1 becomes 1 and state 1 becomes 2, so undo and redo share this
		// method before the full rebuild.
		stack = list_path.get(indexchexiao);
		int state = stack.getState(); // 获取当前的状态

		int index = stack.getIndex(); // 获取修改的是哪一画笔
		if (index <= list_path.size()) {
			// 根据状态确定撤消恢复
			if (state == 1)
				changestate(index, 2);
			else
				changestate(index, 1);
			creatbitmap();
			draw();
			if (listener != null)
				listener.viewHeightChange(canvas.getHeight());
			invalidate();

		}
	}

	@SuppressLint("NewApi")
	private void creatbitmap() {
		// bitmap只回收用到的那份缓存的
		if (!lrucache.get("tuya").isRecycled()) {
			lrucache.get("tuya").recycle();
			System.gc();
		}
		bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
		lrucache.put("tuya", bitmap);
		canvas = new Canvas(lrucache.get("tuya"));
		canvas.drawBitmap(lrucache.get("tuya"), 0, 0, null);
		invalidate();
	}

	/**
	 * 改变状态
	 * 
	 * @param index
	 * @param state
	 */
	private void changestate(int index, int state) {
		// Any exception is swallowed, so a missing entry can leave one or both records unchanged.
		try {
			list_path.get(index).setState(state);
			mPathInfo.mSerPaths.get(index).state = state;
		} catch (Exception e) {

		}

	}

	/**
	 * 清空画板 bitmap回收 画笔清除 记录归零
	 */
	public void clearn() {
		// Resets counters and records, so undo history and loaded strokes are gone and later
		// strokes start at key 0.
		issave = false;

		creatbitmap();

		mPathInfo = new PathInfo();
		list_path.clear();

		numpath = 0;
		indexchexiao = 0;
		oldsize = 0;
		path.reset();
		invalidate();

	}

	/**
	 * 开始橡皮擦
	 */
	public void starteraser() {
		isclearpaint = true;
		paint = new Paint();
		paint.setColor(Color.WHITE);
		// DST_OUT clears existing pixels where the stroke's alpha falls; the stroke is 10 px wide
		// against the pen's 4.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		paint.setAntiAlias(true);
		paint.setStrokeWidth(10);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setDither(true);// 防抖动
	}

	/**
	 * 结束橡皮参数
	 */
	public void enderaser() {
		isclearpaint = false;
		paint = new Paint();
		paint.setColor(color);
		paint.setXfermode(null);// 去除擦除模式
		paint.setAntiAlias(true);
		paint.setStrokeWidth(4.0f);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setDither(true);// 防抖动
	}

	@SuppressLint("NewApi")
	public void tuyaclear() {
		creatbitmap();
		setScrollY(0);
		draw();
		invalidate();

	}

	// 重绘所有未撤销的笔画
	public void draw() {

		// Tells onDraw to drop the live path after this replay.
		draw = true;
		// Assumes list_path keys run from 0 to size-1 without gaps. This leaves path pointing at the
		// last replayed stroke, and paint a copy of its paint, until the next touch replaces them.
		for (int i = 0; i < list_path.size(); i++) {
			if (list_path.get(i).getState() != 1) {

				path = new Path();
				paint = new Paint();
				paint.set(list_path.get(i).getPaint());
				path = list_path.get(i).getPath();
				canvas.drawPath(path, paint);
			}

		}
		invalidate();

	}

	/**
	 * 生成批注文件:路径序列化到本地
	 */
	public void save(String path) {

		// Writes only when something changed since issave was last set true.
		if (mPathInfo != null && !issave) {
			mPathInfo.save(path);

		}
	}

	/**
	 * Returns 1 if any stroke is not undone, otherwise 0.
	 */
	public int isHaveTuYa() {
		for (int i = 0; i < list_path.size(); i++) {
			if (list_path.get(i).getState() != 1) {
				return 1;
			}

		}

		return 0;
	}

	/**
	 * 加载文件到view里,从本地将路径序列加载回来
	 * 
	 * @param path
	 */
	public void load(String path) {

		File f = new File(path);
		// A missing file keeps the current mPathInfo, or creates an empty one, and leaves the
		// drawing as is.
		if (!f.exists()) {
			if (mPathInfo == null)
				mPathInfo = new PathInfo();
			return;
		} else {

			mPathInfo = PathInfo.load(path);
			// transfer receives the init scale, so loaded strokes follow the current sizing.
			list_path = mPathInfo.transfer(scale);

			if (list_path.size() != 0) {
				numpath = list_path.size();
				// Set to the count, one past the last key; chexiao's size check then blocks undo
				// until a new stroke is drawn.
				indexchexiao = numpath;
			}

			oldsize = list_path.size();
			draw();
		}
	}

	/**
	 * 增加加载路径序列的方法
	 * 
	 * @param pathInfo
	 */
	public void load(PathInfo pathInfo) {

		mPathInfo = pathInfo;
		// Same steps as load(String), without reading a file.
		list_path = mPathInfo.transfer(scale);
		if (list_path.size() != 0) {
			numpath = list_path.size();
			indexchexiao = numpath;
		}

		oldsize = list_path.size();
		draw();

	}

	/**
	 * 回收涂鸦占用的bitmap内存
	 */
	@SuppressLint("NewApi")
	public void onClose() {
		try {
			if (lrucache != null) {
				if (lrucache != null && lrucache.get("tuya") != null) {
					// lrucache becomes null, so after onClose this view must not be initialised or
					// redrawn.
					lrucache.get("tuya").recycle();
					lrucache = null;
					System.gc();
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * tuYa同外界交互接口
	 * 
	 */
	public interface TuYaViewChangeListener {
		public void viewHeightChange(int height);

		public void zoomView(float scale);
	}
}
