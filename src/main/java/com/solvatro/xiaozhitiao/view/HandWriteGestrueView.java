/*
 * Captures finger handwriting on a gesture overlay, gathers each finished stroke into one growing
 * Gesture and hands it to a HandWriteGestrueViewListener; a second finger early in a touch turns
 * the touch into pinch-zoom callbacks instead. The inner OnGestureListener drives everything. A
 * touch-down resets the region rectangles, cancels any pending end-of-writing task and hides the
 * soft keyboard. Moves record region changes and detect the pinch. A touch-up either ends zoom
 * mode or posts the copying of the last stroke into dyna_ges_frist. A short tap is cleared after
 * 10 ms, while other writing is flushed one idle second later through runcleanGustrue,
 * fromGestureToBitmap and revityDate, all queued on mHandler, so the order of posted tasks
 * matters.
 */
package com.solvatro.xiaozhitiao.view;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.List;

public class HandWriteGestrueView extends GestureOverlayView {

	public Paint mGesturePaint;
	/**
	 * Set once in init from the screen width and passed to toMoveGesture; the drawn line width
	 * comes from getGestureStrokeWidth instead.
	 */
	public float strokwidth;

	private GestureStroke gs;
	private Gesture ges;
	/**
	 * Touch-down point of the current stroke, used for the region lookup and as the start of an
	 * empty gesture path when onGestureStarted flushes earlier writing.
	 */
	public float ges_cursor_x, ges_cursor_y;
	private int screenWidth;
	private HandWriteGestrueViewListener mHandWriteGestrueViewListener;
	private Handler mHandler = new Handler();
	private ClearGesture clearGesture = new ClearGesture();
	private HandWriteEnded handWriteEnded = new HandWriteEnded();
	// 图片的缩放比例
	public float matrix = 1.0f;
	// 灵敏度获取屏幕的长宽两边的1/2
	private int width_line = 0;
	/**
	 * width_line and height_line are filled lazily with half the view size at the end of a stroke
	 * while either is 0, and feed runcleanGustrue's small-writing test; setHeight_line can
	 * override the height.
	 */
	private int height_line = 0;
	/**
	 * Holds 1 once booleanPathRectF kept points inside dynaFrist, or 3 added by
	 * fromGestureToBitmap when 1 is missing; the accumulated gesture is emitted once per entry.
	 */
	private ArrayList<Integer> gesList = new ArrayList<Integer>();
	private Gesture dyna_ges_frist;
	private Context context;
	private RectF dynaFrist;
	private RectF extendRectF;
	private OverlayMessage overlayMesage;

	public HandWriteGestrueView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
		addOnGestureListener();
	}

	/**
	 * Picks strokwidth from the screen width in pixels: up to 320 gives 1, up to 480 gives 3, up
	 * to 540 gives 4, up to 640 gives 5 and anything wider gives 6, so a 1080-pixel screen gets 6.
	 */
	private void init() {
		dyna_ges_frist = new Gesture();
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		if (screenWidth <= 320)
			strokwidth = 1;
		else if (screenWidth <= 480)
			strokwidth = 3;
		else if (screenWidth <= 540)
			strokwidth = 4;
		else
			if (screenWidth <= 640)
				strokwidth = 5;
			else if (screenWidth <= 720)
				strokwidth = 6;
			else if (screenWidth <= 800)
				strokwidth = 6;
			else
				strokwidth = 6;
		mGesturePaint = new Paint();
		mGesturePaint.setStyle(Style.STROKE);
		mGesturePaint.setStrokeJoin(Join.ROUND);
		mGesturePaint.setStrokeCap(Cap.ROUND);
		mGesturePaint.setDither(true);
		mGesturePaint.setStrokeWidth(getGestureStrokeWidth());
		// mpaint and effect are field initializers, which run before the constructor body that
		// calls init, so they already exist here.
		mpaint.setColor(Color.BLUE);// 画笔颜色为蓝色
		mpaint.setAntiAlias(true);// 设置画笔为抗锯齿
		mpaint.setPathEffect(effect);
	}

	public void addOnGestureListener() {
		OnGestureListener listener = new OnGestureListener() {

			@Override
			public void onGestureStarted(GestureOverlayView overlay,
					MotionEvent event) {
				if (HandWriteGestrueView.this.draw) {
					if (mHandWriteGestrueViewListener != null)
						mHandWriteGestrueViewListener.beginHandWrite();
					// initPath has to run before getPointPosition, because it rebuilds dynaFrist
					// as the full view rectangle that the lookup tests against.
					initPath();
					mGesturePaint.setStrokeWidth(getGestureStrokeWidth() + 2);
					ges_cursor_x = event.getX();
					ges_cursor_y = event.getY();
					currArea = getPointPosition(ges_cursor_x, ges_cursor_y);
					gesListl(event);
					gesListArea.removeAll(gesListArea);
					currAreaq = 0;
					oldAreaq = 0;
					pointCount = 0;
					iswriteing = true;
					setGestureVisible(true);
					InputMethodManager imm = (InputMethodManager) getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
		
					// Cancelling the pending HandWriteEnded lets a stroke started within one
					// second of the last touch-up keep adding to the same writing.
					mHandler.removeCallbacks(handWriteEnded);
					// A touch-down in a region that was already left flushes the earlier writing:
					// the overlay gets an empty gesture starting at the touch point,
					// fromGestureToBitmap(false) hands the old one over, and revityDate empties
					// gesListl. The region is then recorded again; with gesListl holding [1] and a
					// start in region 1, this runs once, because the cleared list ends the loop.
					for (int i = 0; i < gesListl.size(); i++) {

						if (currArea == gesListl.get(i)) {
							setGesture(new Gesture());
							Path path = getGesturePath();
							path.moveTo(ges_cursor_x, ges_cursor_y);

							fromGestureToBitmap(false);
							revityDate();
							currArea = getPointPosition(ges_cursor_x,
									ges_cursor_y);
							gesListl(event);
						}

					}
				}
			}

			@Override
			public void onGestureEnded(GestureOverlayView overlay,
					MotionEvent event) {

				if (draw)
				{
					Log.e("onGestureEnded", "onGestureEnded");
					// controlSize marks a pinch. Both spacings are reset, the overlay is cleared
					// without animation and shown again, and the listener gets
					// gestureControlGraffitiAndPhoto(1) and finishedZoom with the HTC flag.
					if (controlSize) {

						controlSize = false;
						lengthEnd = 0;
						lengthStart = 0;
						clear(false);
						setVisibility(VISIBLE);
						if (mHandWriteGestrueViewListener != null)
							mHandWriteGestrueViewListener
									.gestureControlGraffitiAndPhoto(1);
						if (!isHTC) {
							if (mHandWriteGestrueViewListener != null)
								mHandWriteGestrueViewListener
										.finishedZoom(isHTC);
						} else if (mHandWriteGestrueViewListener != null)
							mHandWriteGestrueViewListener.finishedZoom(isHTC);

					} else {
						pointCount = 0;
						// The last stroke of the overlay's gesture is the one that just ended.
						ges = overlay.getGesture();
						gs = ges.getStrokes().get(
								ges.getStrokesCount() - 1);
						if (width_line == 0 || height_line == 0) {
							width_line = getWidth() / 2;
							height_line = getHeight() / 2;
						}

						if (writeModel) {
							// Area splitting runs on the UI thread right after this event when
							// writeModel is on, before the tap-clear or finish task and the next stroke.
							mHandler.post(new Runnable() {

								@Override
								public void run() {

									booleanPathRectF(gs);

								}
							});
						}
						// A single stroke shorter than 20 counts as a tap: writing stops, singleup
						// is called and ClearGesture runs after 10 ms. Any other input schedules
						// HandWriteEnded one second later, which the next onGestureStarted
						// cancels.
						if (ges.getStrokes().size() < 2
								&& ges.getLength() < 20) {
							iswriteing = false;
							if (mHandWriteGestrueViewListener != null)
								mHandWriteGestrueViewListener.singleup(event);
							mHandler.postDelayed(clearGesture, 10);
						} else {
							mHandler.postDelayed(handWriteEnded, 1000);
						}
						photoflag = false;
						if (mHandWriteGestrueViewListener != null)
							mHandWriteGestrueViewListener
									.gestureBringBackToView();
					}
				}
			}

			@Override
			public void onGestureCancelled(GestureOverlayView overlay,
					MotionEvent event) {
				Log.e("onGestureCancelled", "onGestureCancelled");
			}

			@Override
			public void onGesture(GestureOverlayView overlay, MotionEvent event) {

				if (draw) {
					isselect = false;
					// pointCount counts move events since touch-down, so a second finger switches
					// to zoom mode only during the first 19 events.
					pointCount++;
					final int pointnumber = event.getPointerCount();
					Log.e("onGesture", "onGesture_____"
							+ overlay.getGesture().getStrokesCount());
					if (event != null) {
						ges = overlay.getGesture();
						currAreaChange = getPointPosition(event.getX(),
								event.getY());
						currAreaq = currAreaChange;
						booleanPath(event);
					}
					if (pointCount < 20 && pointnumber == 2 && !controlSize) {
						controlSize = true;
						setVisibility(INVISIBLE);
						// lengthStart is the finger spacing that later moves are measured against.
						lengthStart = spacing(event);
						String cellphoneBrand = Build.MODEL;

						// HTC品牌手机且屏宽大于320
						if ((cellphoneBrand.startsWith("htc") || cellphoneBrand
								.startsWith("HTC")) && screenWidth > 320) {
							isHTC = true;

						}
						if (mHandWriteGestrueViewListener != null)
							mHandWriteGestrueViewListener.gestureZoomBegin();
					}
					if (controlSize && pointnumber == 2) {
						if (mHandWriteGestrueViewListener != null)
							mHandWriteGestrueViewListener
									.gestureControlGraffitiAndPhoto(0);
						lengthEnd = spacing(event);
						// A spacing change above 10 pixels fires one zoom callback and moves the
						// baseline: from 50, a move to 58 does nothing, while 61 calls
						// gestureZoomOut and makes 61 the new base. Smaller changes keep the old
						// base, so slow motion still adds up.
						float gapLength = lengthEnd - lengthStart;

						if (gapLength == 0) {
							return;
						} else if (Math.abs(gapLength) > 10) {
							if (gapLength > 0) {
								// 放大
								if (mHandWriteGestrueViewListener != null)
									mHandWriteGestrueViewListener
											.gestureZoomOut();
							} else {
								// 缩小

								if (mHandWriteGestrueViewListener != null)
									mHandWriteGestrueViewListener
											.gestureZoomIn();
							}
							lengthStart = lengthEnd;

							return;
						}

					}
				}
			}
		};
		addOnGestureListener(listener);
	}

	int currAreaChange = 0;
	int currAreaq = 0;

	int oldAreaq = 0;
	private ArrayList<String> gesListArea = new ArrayList<>();// 动态线数组
	private List<Integer> gesListl = new ArrayList<Integer>();
	private int currArea = 0;
	private int oldArea = 0;
	Paint mpaint = new Paint();
	PathEffect effect = new DashPathEffect(new float[] { 5, 5, 5, 5 }, 1);

	/**
	 * Runs at each stroke start, setting dynaFrist and extendRectF to the view's current bounds
	 * and pathdyna to an empty path.
	 */
	public void initPath() {

		initRectFDynamic();
		Pathdyna();
	}

	private void initRectFDynamic() {
		this.dynaFrist = new RectF(0, 0, getWidth(), getHeight());
		this.extendRectF = new RectF(0, 0, getWidth(), getHeight());
	}

	private void Pathdyna() {
		this.pathdyna = new Path();
	}

	public void AddHandWriteGestrueViewListener(
			HandWriteGestrueViewListener listener) {
		mHandWriteGestrueViewListener = listener;
	}

	/**
	 * Short gestures below 15 skip conversion. Otherwise, in writeModel, a bounding box under a
	 * third of width_line wide and under a quarter of height_line tall sets inflate; a 720x1280
	 * view gives halves of 360 and 640, so the box must be under 120 wide and under 160 tall.
	 */
	private void runcleanGustrue() {
		iswriteing = false;
		if (!(ges.getLength() < 15)) {
			if (writeModel) {
				RectF r = ges.getBoundingBox();
				boolean inflate = false;
				if (r.width() < (width_line / 3) && r.height() < (height_line / 4)) {
					inflate = true;
				}
				fromGestureToBitmap(inflate);
				revityDate();
			}

		}
		// The overlay is cleared in every case, and isselect goes back to true.
		clear(false);
		isselect = true;

	}

	public boolean isdrawline = true;
	public int pathFlag = 11;
	Path pathdyna = new Path();

	/**
	 * While draw is set and a gesture exists, the gesture path is painted again with
	 * mGesturePaint, clipped to pathdyna, over the overlay's own drawing.
	 */
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (draw)
			if (getGesture() != null) {
				canvas.clipPath(pathdyna);
				canvas.drawPath(getGesture().toPath(), mGesturePaint);
			}
	}

	/**
	 * Empties all accumulation state after a flush. finishedHandWrite passes listGesture, listX
	 * and listY themselves, and this method empties them right after the call, so the listener has
	 * to use or copy them during that call.
	 */
	private void revityDate() {
		this.listDynamicFirstPoints.clear();
		gesListArea.removeAll(gesListArea);
		currAreaq = 0;
		oldAreaq = 0;
		this.listGesture.removeAll(this.listGesture);
		this.listX.clear();
		this.listY.clear();

		// 新的Gesture：旧的外框只会变大，会让下一次的小字按上次的书写居中
		this.dyna_ges_frist = new Gesture();
		gesList.removeAll(gesList);
		gesListl.removeAll(gesListl);
		currArea = 0;
		oldArea = 0;
	}

	/**
	 * Stores each region change as a string pair in gesListArea and skips a pair already stored in
	 * either order. With oldAreaq 0 the first region is only remembered. A move from 1 to 2 stores
	 * "2,1" and makes 2 the old region, while a move back to 1 finds "2,1", stores nothing and
	 * leaves oldAreaq at 2.
	 */
	private void booleanPath(MotionEvent e) {
		mGesturePaint.setColor(Color.LTGRAY);
		if (!gesListArea.contains(currAreaq + "," + oldAreaq)
				&& !gesListArea.contains(oldAreaq + "," + currAreaq)) {
			if (currAreaq != oldAreaq) {
				if (oldAreaq != 0) {
					gesListArea.add(currAreaq + "," + oldAreaq);
					oldAreaq = currAreaq;
				} else
					oldAreaq = currAreaq;
			}
		}
	}

	/**
	 * 生成的Path区域块
	 */
	ArrayList<GesturePoint> dynamic_points_first = new ArrayList<GesturePoint>();
	private List listDynamicFirstPoints = new ArrayList();
	ArrayList<GesturePoint> dynamic_hpoints_first = new ArrayList<GesturePoint>();

	/**
	 * 
	 * @param stroke
	 *            线条
	 */
	public void booleanPathRectF(GestureStroke stroke) {
		// stroke.points interleaves x and y, so the loop steps by 2 and reads one coordinate pair
		// per pass.
		float[] localPoints = stroke.points;
		String firstpqy = "";
		int count = localPoints.length;
		for (int i = 0; i < count; i += 2) {
			float x = localPoints[i];
			float y = localPoints[i + 1];
			GesturePoint point = new GesturePoint(x, y, 1L);

			// Points on the right or bottom edge or outside dynaFrist are dropped; each kept point
			// gets the fixed timestamp 1 and marks region 1 in gesList.
			if (x != getWidth() && y != getHeight()
					&& this.dynaFrist.contains(x, y)) { // 第一个点所在区块
				if (("" + firstpqy).endsWith("")) {
					this.dynamic_points_first.add(point);
					if (!this.gesList.contains(1))
						this.gesList.add(1);
					addStrokeToGesture(null, false);
				} else {
					this.dynamic_hpoints_first.add(point);
					this.dynamic_points_first.add(point);
					addStrokeToGesture(null, false);
				}
			} 
		}

		// All kept points become one new stroke of dyna_ges_frist, and nothing is added when none
		// were kept; the calls with null inside the loop add nothing.
		addStrokeToGesture(this.dynamic_points_first, true);

		if (dynamic_hpoints_first != null && dynamic_hpoints_first.size() > 0)
			this.listDynamicFirstPoints.add(dynamic_hpoints_first);
	}

	/**
	 * Appends the points as one stroke and then empties the passed list so the next stroke starts
	 * from nothing; an exception is swallowed and leaves the gesture as it was.
	 */
	private void addStrokeToGesture(ArrayList<GesturePoint> dynamic_points1st,
			boolean firstRectF) {
		try {
			if (dynamic_points1st != null && dynamic_points1st.size() > 0) {
				this.dyna_ges_frist.addStroke(new GestureStroke(
						dynamic_points1st));
				dynamic_points1st.clear();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 返回点所在区块：0 在右边或下边界上，1 在区域内，2 在区域外
	 * 
	 * @param currX
	 * @param currY
	 * @return
	 */
	private int getPointPosition(float currX, float currY) {
		// RectF.contains counts the left and top edges as inside but not the right and bottom
		// ones; in a 720-wide view, x = 720 gives 0 and x = -3 gives 2.
		if (currX == getWidth() || currY == getHeight())
			return 0;
		else if (this.dynaFrist.contains(currX, currY))
			return 1;
		else
			return 2;

	}

	/**
	 * Records the region being left, never the current one: starting from oldArea 0, region 1 is
	 * only remembered and a move to 2 adds 1. A region already in the list changes nothing, not
	 * even oldArea.
	 */
	private void gesListl(MotionEvent e) {
		if (!gesListl.contains(currArea)) {

			if (currArea != oldArea) {
				if (oldArea != 0) {
					gesListl.add(oldArea);

				}
				oldArea = currArea;
			}
		}
	}

	public boolean iswriteing = false;

	/**
	 * Runs 10 ms after a tap and acts only if no new stroke has begun and the gesture is still
	 * under 20; isselect is set either way.
	 */
	private final class ClearGesture implements Runnable {
		public void run() {
			if (!iswriteing && (ges.getLength() < 20)) {
				gesList.removeAll(gesList);
				// 点击不算书写：去掉booleanPathRectF为它加上的最后一笔（连同它在外框里的部分）
				ArrayList<GestureStroke> strokes = dyna_ges_frist.getStrokes();
				dyna_ges_frist = new Gesture();
				for (int i = 0; i < strokes.size() - 1; i++)
					dyna_ges_frist.addStroke(strokes.get(i));
				clear(false);
			}
			isselect = true;
		}
	}

	/**
	 * Runs one idle second after writing unless a new stroke or destroy removed it first.
	 */
	private final class HandWriteEnded implements Runnable {
		public void run() {
			runcleanGustrue();
		}
	}

	/**
	 * 将手势转换为bitmap
	 */
	public void fromGestureToBitmap(boolean inflate) {
		listGesture.removeAll(listGesture);
		listX.clear();
		listY.clear();
		if (!gesList.contains(1))
			gesList.add(3);

		for (Integer i : gesList) {
			if (dyna_ges_frist.getLength() > 20f) {
				toMoveGesture(dyna_ges_frist, strokwidth);
				listGesture.add(dyna_ges_frist);
			}
		}
		finishedHandWrite(listGesture, listX, listY, inflate, dynaFrist,
				extendRectF, null);
	}

	/**
	 * 当手势绘制完毕并开始手势合并
	 * 
	 * @param ges
	 * @param listX
	 * @param listY
	 * @param isRight
	 * @param dynaFrist
	 * @param extendRectF
	 * @param photoRectF
	 */
	private void finishedHandWrite(List<Gesture> ges, List<Float> listX,
			List<Float> listY, boolean isRight, RectF dynaFrist,
			RectF extendRectF, List<RectF> photoRectF) {// 手指抬起开始缩放区域合并
		// inflate arrives here as isRight, and photoRectF is null from this caller.
		if (mHandWriteGestrueViewListener != null)
			mHandWriteGestrueViewListener.finishedHandWrite(ges, listX, listY,
					isRight, dynaFrist, extendRectF, photoRectF);
	}

	/**
	 * Adds one X and one Y offset per call, the negated top-left corner of dynaFrist; since
	 * initPath places that corner at 0,0, both offsets are zero.
	 */
	public void toMoveGesture(Gesture ges, float strokwidth) {
		Path path = ges.toPath();
		RectF rect = new RectF();
		path.computeBounds(rect, true);// 获取本条线段的区域
		listX.add(-dynaFrist.left);
		listY.add(-dynaFrist.top);
	}

	/**
	 * A pinch calls gestureZoomBegin, then gestureControlGraffitiAndPhoto(0) with gestureZoomOut
	 * or gestureZoomIn, then gestureControlGraffitiAndPhoto(1) and finishedZoom. Writing calls
	 * beginHandWrite, singleup for taps, gestureBringBackToView and finishedHandWrite.
	 */
	public interface HandWriteGestrueViewListener {
		void finishedHandWrite(List<Gesture> ges, List<Float> listX,
				List<Float> listY, boolean isRight, RectF dynaFrist,
				RectF extendRectF, List<RectF> photoRectF);

		void beginHandWrite();

		void singleup(MotionEvent e);

		/**
		 * 手势放大，手势来控制photo缩放前的手势缩放
		 */
		void gestureZoomBegin();

		/**
		 * finish 拿到缩放比例后
		 */
		void finishedZoom(boolean isHTC);

		/**
		 * 这里恢复手势
		 */
		void gestureBringBackToView();

		void gestureZoomOut();

		void gestureZoomIn();

		/**
		 * 手势来控制涂鸦缩放和photo缩放
		 */
		void gestureControlGraffitiAndPhoto(int i);
	}

	/**
	 * Draws bitmap2 over a copy of bitmap1 at its bottom-right corner, shifted 5 pixels right and
	 * down so its last 5 rows and columns are cut off; 100x100 with 20x20 places it at 85,85. The
	 * result is ARGB_4444 and is null when bitmap1 is null; otherwise bitmap2 must not be null.
	 */
	public Bitmap compoundBitmap(Bitmap bitmap1, Bitmap bitmap2) {
		Bitmap bitmap;
		if (bitmap1 == null) {
			bitmap = null;
		} else {

			int w = bitmap1.getWidth();
			int h = bitmap1.getHeight();
			int ww = bitmap2.getWidth();
			int wh = bitmap2.getHeight();

			bitmap = Bitmap.createBitmap(w, h, Config.ARGB_4444);
			Canvas cv = new Canvas(bitmap);
			cv.drawBitmap(bitmap1, 0, 0, null);
			cv.drawBitmap(bitmap2, w - ww + 5, h - wh + 5, null);
			cv.save();
			cv.restore();
		}
		return bitmap;

	}

	/**
	 * 触碰两点间距离
	 */
	float lengthStart, lengthEnd;
	/**
	 * True from pinch detection until the touch ends; while set, touch-up finishes zooming instead
	 * of writing.
	 */
	private boolean controlSize = false;

	/**
	 * Distance between the first two pointers, so 0,0 and 30,40 give 50; the caller only calls it
	 * with two pointers down.
	 */
	private float spacing(MotionEvent event) {

		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	// 生成的大图
	private List<Gesture> listGesture = new ArrayList<Gesture>();
	// 每个大图X轴的偏移值
	private List<Float> listX = new ArrayList<Float>();
	// 每个大图Y轴的偏移值
	private List<Float> listY = new ArrayList<Float>();
	boolean isHTC = false;
	boolean recordFlag = false;

	boolean photoflag = false;

	public boolean writeModel = true;

	private int pointCount = 0;// 当前显示触碰数量

	/**
	 * Cleared by destroy; while false, every listener callback ignores touches and draw adds no
	 * gesture painting.
	 */
	public boolean draw = true;

	/**
	 * Recycles the bitmap unless it is null or already recycled.
	 */
	public void destory(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			// 回收
			bitmap.recycle();
		}
	}

	public void destroy() {
		// 停止未执行的书写结束任务和绘制，它们用下面置空的区域
		mHandler.removeCallbacks(handWriteEnded);
		draw = false;
		if (overlayMesage != null)
			overlayMesage.destroy();
		pathdyna = null;
		this.dynaFrist = null;
		this.extendRectF = null;
	}

	public boolean isselect = true;

	public void showToast(String mess, int x, int y) {
		showToast(mess, x, y, Gravity.BOTTOM + Gravity.LEFT);
	}

	/**
	 * The first call creates the OverlayMessage at y + 20, and later calls reuse it at x and y
	 * without that shift; Gravity.BOTTOM + Gravity.LEFT adds bits that don't overlap, so it equals
	 * OR-ing them.
	 */
	public void showToast(String mess, int x, int y, int gravity) {

		if (overlayMesage == null) {
			overlayMesage = OverlayMessage.getInstance(context, x, y + 20,
					gravity);
			overlayMesage.ShowMessage(mess);
		} else
			overlayMesage.ShowMessage(mess, x, y, gravity);
	}

	public boolean getIswriteing() {
		return iswriteing;
	}

	public int getHeight_line() {
		return height_line;
	}

	public void setHeight_line(int height_line) {
		this.height_line = height_line;
	}

}
