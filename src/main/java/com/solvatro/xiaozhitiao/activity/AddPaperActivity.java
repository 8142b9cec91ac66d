/*
 * Lets a signed-in user compose a note that mixes handwritten glyphs, typed text, one background
 * image and a graffiti layer, then uploads it as a multipart form. onCreate wires the views,
 * starts a location service whose coordinates come back through the static locHandler, and starts
 * a once-per-second runnable that counts characters and keeps wordflag current. Handwriting
 * gestures become SVG strings and line-sized bitmaps inserted into the editor. Images go camera or
 * gallery, then crop, then ImageTask, which shrinks the picture, shows it as the editor background
 * and saves it to imagePath. On publish, wordflag, picflag and tuyaflag select contentType, and
 * getData builds the form fields for UploadUtils, whose JSON reply reaches addHandler.
 */
package com.solvatro.xiaozhitiao.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.gesture.Gesture;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.LocationData;
import com.solvatro.service.SvgParse;
import com.solvatro.xiaozhitiao.R;
import com.solvatro.xiaozhitiao.adapter.PaperChangeAdapter;
import com.solvatro.xiaozhitiao.dialog.AddImageDialog;
import com.solvatro.xiaozhitiao.dialog.CustomProgressDialog;
import com.solvatro.xiaozhitiao.dialog.ListViewDialog;
import com.solvatro.xiaozhitiao.dialog.NoteTextDialog;
import com.solvatro.xiaozhitiao.dialog.TextDialog;
import com.solvatro.xiaozhitiao.dialog.TextViewAddDialog;
import com.solvatro.xiaozhitiao.dialog.TextViewDialog;
import com.solvatro.xiaozhitiao.entity.User;
import com.solvatro.xiaozhitiao.model.PageModelInfo;
import com.solvatro.xiaozhitiao.service.LocationService;
import com.solvatro.xiaozhitiao.toast.ToastCustom;
import com.solvatro.xiaozhitiao.uitl.ContentUtil;
import com.solvatro.xiaozhitiao.uitl.DataUtil;
import com.solvatro.xiaozhitiao.uitl.DateUtil;
import com.solvatro.xiaozhitiao.uitl.HttpConnectManager;
import com.solvatro.xiaozhitiao.uitl.ImageUitl;
import com.solvatro.xiaozhitiao.uitl.ListViewHeight;
import com.solvatro.xiaozhitiao.uitl.LocationUtil;
import com.solvatro.xiaozhitiao.uitl.MultiformUploader.Filed;
import com.solvatro.xiaozhitiao.uitl.MultiformUploader.FiledType;
import com.solvatro.xiaozhitiao.uitl.MyNoteLengthFilter;
import com.solvatro.xiaozhitiao.uitl.SVGStringBuilder;
import com.solvatro.xiaozhitiao.uitl.StaticUtil;
import com.solvatro.xiaozhitiao.uitl.UploadUtils;
import com.solvatro.xiaozhitiao.view.ColorPickerDialog;
import com.solvatro.xiaozhitiao.view.HandWriteGestrueView;
import com.solvatro.xiaozhitiao.view.HandWriteGestrueView.HandWriteGestrueViewListener;
import com.solvatro.xiaozhitiao.view.MyNote;
import com.solvatro.xiaozhitiao.view.TuYa;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Implements the click, checked-change, item-click and long-click interfaces so this one instance
 * receives every button, checkbox and popup-list event and dispatches on the view id or list
 * position.
 */
public class AddPaperActivity extends BaseActivity implements OnClickListener,
		OnCheckedChangeListener, OnItemClickListener,OnLongClickListener {
	/**
	 * True while the pen (handwriting) bar is active; the delete, space, enter and font buttons in
	 * onClick act only when it is true, and onItemClick sets it false for the keyboard and
	 * graffiti choices.
	 */
	private boolean isShouxie = true;
	/**
	 * Set true in onItemClick for the keyboard choice and reset to false at the end of that same
	 * call, so it is never true between calls.
	 */
	private boolean jianpanfocus = false;
	private AddPaperActivity context;
	private TextView cancle;
	private TextView save;
	private TextView wordNumber;
	private ImageView addImageView;
	private CheckBox namebutton;
	private CheckBox firebutton;
	private CheckBox addressTextView;
	/**
	 * Defaults to 1 and becomes 0 while namebutton is checked; sent unchanged as tip.releaseType.
	 */
	private int releaseType = 1;
	/**
	 * Recomputed on every click in onClick by comparing writenum with the trimmed text length,
	 * then sent as tip.hasWrite.
	 */
	private int hasWrite = 0;
	private User user;
	private AddressTask addressTask;
	private ImageTask imageTask;
	private TextView textView1;
	private TextView textView2;
	private TextView textView3;
	private TextView keyboard;
	private TextView delete;
	private TextView space;
	private TextView enter;
	private TextView handwrite;
	private HandWriteGestrueView goView_handWrite;
	private MyNote editPaper;
	/**
	 * The camera writes its photo to this directory and file, crop results are saved back to the
	 * same path, and tuya.save writes into the same directory, from which getData uploads
	 * tuya.pathinfo.
	 */
	private String localTempImgDir = "imagesww";
	private String localTempImgFileName = "photo.PNG";
	/**
	 * Request codes for the first step of image capture; the crop steps that follow use the
	 * literal codes 1 (after the camera) and 4 (after the gallery).
	 */
	private static final int GET_IMAGE_VIA_CAMERA = 2;
	private static final int GET_IMAGE_FILE_PHOTO = 3;
	private PopupWindow pop_shouxie;
	private View pop_shouxie_view;
	private PaperChangeAdapter adapter_model_change;
	private ListView paper_shouxie_lv;
	private RelativeLayout rl_img, rl_main;
	private ImageView iv_closeimg;
	// 编辑类型
	private LinearLayout note_bottom_tuya_ll;
	/**
	 * Only one of the two bottom bars is visible at a time: the pen/keyboard bar or the graffiti
	 * bar, switched in onItemClick and by note_bottom_tuya.
	 */
	private LinearLayout note_bottom_shouxie_ll;
	private TextView note_bottom_tuya;
	private TextView note_bottom_huabi;
	private TextView note_bottom_chexiao;
	private TextView note_bottom_huifu;
	private TextView note_bottom_qingkong;
	private TextView note_bottom_tiaoseban;
	// 涂鸦
	private int tuyaPaintColor = Color.RED;
	/**
	 * Graffiti layer; whether it has content is checked only on publish, where it also saves its
	 * paths for upload.
	 */
	private TuYa tuya;
	private Handler handler = new Handler();
	/**
	 * Scratch lists that hold values only while finishedHandWrite runs; they are rebuilt, filled,
	 * handed to the editor and set back to null on each call.
	 */
	List<Bitmap> bitmapList = null;
	List<StringBuilder> svgList = null;
	/**
	 * Size of each handwritten glyph bitmap, recomputed from the editor's line height and aspect
	 * ratio on every finished stroke batch.
	 */
	private int w = 0;
	private int h = 0;
	private int svgWidth = 0;//整个canvas的宽
	private int svgHeight = 0;//整个canvas的高
	private float matrix;
	/**
	 * SVG stroke color for new glyphs; replaced by DataUtil.NOTE_COLOR[pos_color] when the font
	 * dialog reports a choice.
	 */
	private String svg_paintcolor = "black";
	private float svgSize;
	private GestureDetector mGestureDetector;
	/**
	 * The last color index and stroke width from the font dialog; both are passed back into
	 * NoteTextDialog so it opens showing the current settings.
	 */
	private int pos_color = 0;
	private int cuxi = 10;

	public int numimg = 0;
	private int contentType;//内容类型0：纯文字 1：文字图像 2：文字涂鸦 3：文字图像涂鸦 4：图像 5：涂鸦  6：涂鸦图像
	private int paperType;//0：普通纸条 1：阅后即焚
	/**
	 * Set by firepaperHandler from the chosen list row (row 0 gives 1, row 7 gives 8) and reset to
	 * 0 whenever the fire checkbox is cleared.
	 */
	private int firetime;//焚烧时间（如果是普通纸条则为0）
	/**
	 * Gates the delete-image confirmation; set by both crop results and cleared by handledelpic.
	 */
	private boolean ishaveImg = false;
	private boolean flag = false;
	/**
	 * getData includes the address text only while this is true and the label already holds a
	 * looked-up address.
	 */
	private boolean addressflag = false;
	/**
	 * 0,0 means no fix has arrived yet; the address buttons refuse to look up an address in that
	 * case. locHandler fills both values once.
	 */
	private double lat = 0;
	private double lon = 0;
	private String addresscontent;
	private BMapManager bMapManager;
	private String mStrKey = "YOUR_BAIDU_MAP_KEY";
	/**
	 * Shared spinner for the upload and for ImageTask; AddressTask creates its own separate
	 * dialog.
	 */
	private CustomProgressDialog progressDialog;
	/**
	 * imageFile and imagePath name the same external-storage file: saveBitmap writes the processed
	 * picture there, and getData uploads it under the field name "image".
	 */
	public static final File imageFile = new File(Environment
			.getExternalStorageDirectory().toString(), "imageurl.PNG");
	public final static String imagePath = Environment
			.getExternalStorageDirectory() + "/imageurl.PNG";
	/**
	 * wordflag is refreshed every second by the runnable; picflag follows the image being added or
	 * deleted; tuyaflag is set on publish when the graffiti layer has content and cleared by the
	 * clear-graffiti and reset handlers.
	 */
	private boolean wordflag = false;
	private boolean picflag = false;
	private boolean tuyaflag = false;
	/**
	 * Editor content as produced by ContentUtil.getContent from the text and the editor's bitmap
	 * table, recomputed on every click and sent as tip.content.
	 */
	private String currentText;
	//过后即焚
	private boolean fireflag = true;
	//创建一个Hashtable实例

	Hashtable<String, PageModelInfo> pageModelInfos = new Hashtable<String, PageModelInfo>();

	/**
	 * Setup order matters: findview must run before initFocus, init and the length filter because
	 * all of them use editPaper or tuya found there.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The map manager is created and initialized with the key before anything else runs.
		initBMapManagerIfNeeded(this);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.addpaper);
		context = this;
		// getIsRegister() returning 1 puts every button and checkbox handler into a
		// login-prompt-only path.
		user = StaticUtil.getCurrUser(this);
		progressDialog = new CustomProgressDialog(context);
		CustomProgressDialog.createDialog(context);
		findview();
		initFocus();
		init();
		addEditTextChangeListener();
		startServer();
		// Stored in a static field so code outside this instance can post to it; a message with
		// what 1 and a non-null LocationData stores the coordinates and stops the location
		// service, so only the first fix is kept until the service runs again.
		locHandler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				switch (msg.what)
				{ 
				case 1:
					LocationData locData = (LocationData)msg.obj;
					if(locData != null)
					{
						lat = locData.latitude;
						lon = locData.longitude;
						Intent serverintent = new Intent(context,
                                LocationService.class); 
                   //已取得位置，停止定位服务
                        stopService(serverintent);
					}
					break;
				default:
					break;
				}
			}
		};
		// 监听输入，每秒读取一次
		handler.postDelayed(runnable, 1000);
	}

	
	private void addEditTextChangeListener() {
		// The 100-unit limit here matches the 100 that the runnable subtracts from when showing
		// the remaining count.
		editPaper.setFilters(new InputFilter[] { new MyNoteLengthFilter(100) });
	}
	
	public static Handler locHandler;
 	// 每秒统计一次编辑框内容的字数
		Runnable runnable = new Runnable() {
			// Counts the content with the editor's own calContentCount, stores it in writenum and
			// shows what is left; e.g. a count of 37 shows 余63字 and sets wordflag true, a count of
			// 0 sets it false. It re-posts itself each time, so it runs until onDestroy removes
			// it.
			@Override
			public void run() {
				int endcount = editPaper.calContentCount(editPaper.getEditableText()
						.toString());
				writenum = endcount;
				int len = 100 - endcount;
				wordNumber.setText("余"+ len+"字");//设置可发表字数
				handler.postDelayed(this, 1000);	
				if(endcount>0){
					wordflag = true;
				}else{
					wordflag = false;
				}
			}
		};
	@SuppressLint("NewApi")
	private void findview() {
		cancle = (TextView) findViewById(R.id.tv_cancle);
		cancle.setVisibility(View.VISIBLE);
		cancle.setText(getResources().getString(R.string.cancel));
		save = (TextView) findViewById(R.id.tv_clear);
		save.setVisibility(View.VISIBLE);
		save.setText(getResources().getString(R.string.fabiao));
		goView_handWrite = (HandWriteGestrueView) findViewById(R.id.gesture);
		//涂鸦
		tuya = (TuYa) findViewById(R.id.tuya);
		editPaper = (MyNote) findViewById(R.id.editcontent);
		editPaper.setDefaultTextSize(StaticUtil.dp2px(16, context));
		wordNumber = (TextView) findViewById(R.id.text_number);
		addImageView = (ImageView) findViewById(R.id.addimage);
		namebutton = (CheckBox) findViewById(R.id.namebtn);
		firebutton = (CheckBox) findViewById(R.id.firepaper);
		addressTextView = (CheckBox) findViewById(R.id.addresstext);
		textView1 = (TextView) findViewById(R.id.textView1);
		textView2 = (TextView) findViewById(R.id.textView2);
		textView3 = (TextView) findViewById(R.id.textView3);
		keyboard = (TextView) findViewById(R.id.bottom_open);
		delete = (TextView) findViewById(R.id.bottom_del);
		space = (TextView) findViewById(R.id.bottom_space);
		enter = (TextView) findViewById(R.id.bottom_enter);
		handwrite = (TextView) findViewById(R.id.bottom_font);
		rl_img = (RelativeLayout) findViewById(R.id.rl_img);
		iv_closeimg = (ImageView) findViewById(R.id.iv_closeimg);
		rl_main = (RelativeLayout) findViewById(R.id.rl_main);
		//bottom:
		note_bottom_tuya_ll = (LinearLayout) findViewById(R.id.note_bottom_tuya_ll);
		note_bottom_shouxie_ll = (LinearLayout) findViewById(R.id.note_bottom_shouxie_ll);
		note_bottom_tuya = (TextView) findViewById(R.id.note_bottom_tuya);
		note_bottom_huabi = (TextView) findViewById(R.id.note_bottom_huabi);
		note_bottom_chexiao = (TextView) findViewById(R.id.note_bottom_chexiao);
		note_bottom_huifu = (TextView) findViewById(R.id.note_bottom_huifu);
		note_bottom_qingkong = (TextView) findViewById(R.id.note_bottom_qingkong);
		note_bottom_tiaoseban = (TextView) findViewById(R.id.note_bottom_tiaoseban);

		// 添加点击监听
		cancle.setOnClickListener(this);
		save.setOnClickListener(this);
		addImageView.setOnClickListener(this);
		namebutton.setOnCheckedChangeListener(this);
		firebutton.setOnCheckedChangeListener(this);
		addressTextView.setOnCheckedChangeListener(this);
		textView1.setOnClickListener(this);
		textView2.setOnClickListener(this);
		textView3.setOnClickListener(this);
		keyboard.setOnClickListener(this);
		delete.setOnClickListener(this);
		space.setOnClickListener(this);
		enter.setOnClickListener(this);
		handwrite.setOnClickListener(this);
		iv_closeimg.setOnClickListener(this);
		// bottom:
		note_bottom_tuya.setOnClickListener(this);
		note_bottom_huabi.setOnClickListener(this);
		note_bottom_chexiao.setOnClickListener(this);
		note_bottom_huifu.setOnClickListener(this);
		note_bottom_qingkong.setOnClickListener(this);
		note_bottom_tiaoseban.setOnClickListener(this);
		// A single one-finger tap on the gesture view while its isselect is true focuses the
		// editor and moves the cursor to the tapped point. Because every callback returns false,
		// the detector never reports an event as handled, so the touch listener returns false and
		// the gesture view still receives every touch for its own stroke handling.
		mGestureDetector = new GestureDetector(this,new OnGestureListener() {
			
			@Override
			public boolean onSingleTapUp(MotionEvent event){
				if(event.getPointerCount()==1){
					if (goView_handWrite.isselect) {
						float x = event.getX();
						float y = event.getY();
						editPaper.setFocusableInTouchMode(true);
						editPaper.setFocusableInTouchMode(true);
						editPaper.requestFocus();
						// 将光标移到点击位置
						editPaper.moveCursorToIndex(x, y);
					}
				}

				return false;
			}
			
			@Override
			public void onShowPress(MotionEvent e) {
				
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
					float distanceY) {
				return false;
			}
			
			@Override
			public void onLongPress(MotionEvent e) {
				
			}
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
					float velocityY) {
				return false;
			}
			
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}
		});
		goView_handWrite.AddHandWriteGestrueViewListener(mHandWriteGestrueViewListener);
		// Feeds every touch on the handwriting view to the detector first; the detector's result
		// is returned as this listener's result.
		goView_handWrite.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});
	}
	
	/**
	 * Of all the callbacks here, only finishedHandWrite does any work; it turns finished strokes
	 * into editor content.
	 */
	private HandWriteGestrueViewListener mHandWriteGestrueViewListener = new HandWriteGestrueViewListener() {
		
		@Override
		public void singleup(MotionEvent event){
		}
		
		@Override
		public void gestureBringBackToView() {
		}
		
		@Override
		public void gestureControlGraffitiAndPhoto(int mode) {
		}
		
		@Override
		public void gestureZoomIn() {
		}
		
		@Override
		public void gestureZoomOut() {
		}

		// Each gesture becomes one SVG string drawn on a canvas the size of the whole editor and
		// one bitmap one line tall. Example: line height 40 on a 720×1200 editor gives w = 40 ×
		// (360 / 600) = 24, or 12 when flag halves it. The lists are inserted together, so index i
		// of the bitmaps always matches index i of the SVG strings.
		@Override
		public void finishedHandWrite(List<Gesture> ges, List<Float> listX,
				List<Float> listY, boolean flag,RectF dynaFrist,RectF extendRectF,List<RectF> gestureRectF) {
			if(editPaper!=null){
				int size = ges.size();
				bitmapList = new ArrayList<Bitmap>();
				svgList = new ArrayList<StringBuilder>();
				// Width is derived from the editor's half-width over half-height; the halves are
				// integer divisions, so odd sizes round down before the ratio is taken.
				h = editPaper.getLineHeight() ;
				w = (int) (h * ((float)(editPaper.getWidth()/2) / (editPaper.getHeight()/2)));
				if(flag){
					w = (int) (w*0.5);	
				}
				matrix = goView_handWrite.matrix;
				svgWidth = editPaper.getWidth() ;
				svgHeight = editPaper.getHeight() ;
				// The SVG stroke is three times the gesture view's current stroke width.
				svgSize = goView_handWrite.strokwidth*3;
				for (int i = 0; i < size; i++) {
						StringBuilder imgsvg = SVGStringBuilder.getSvg(svgWidth,svgHeight,ges.get(i), svg_paintcolor, svgSize,listX.get(i),listY.get(i),flag);
						Bitmap bitmap = SvgParse.getBitmapFromSvgString(AddPaperActivity.this,imgsvg.toString(), w, h);
						bitmapList.add(bitmap);
						svgList.add(imgsvg);
					}
				// The editor receives both lists; they are cleared and released right after, so
				// nothing here keeps references to the inserted bitmaps.
				editPaper.insertBitmap(bitmapList,svgList);
				bitmapList.clear();
				svgList.clear();
				bitmapList = null;
				svgList = null;
			}else{
				// Reached only when editPaper is null; the toast shows the flag value.
				new ToastCustom().makeText(getBaseContext(),String.valueOf(flag), 2,200).show();
			}
		}

		@Override
		public void beginHandWrite() {
		}

		@Override
		public void finishedZoom(boolean isHtc) {
			
		}

		@Override
		public void gestureZoomBegin() {
			
		}
	};
	/**
	 * Makes the editor focusable by touch and gives it focus, so the cursor is placed for
	 * handwriting and button input.
	 */
	private void initFocus() {
		editPaper.setFocusable(true);
		editPaper.setFocusableInTouchMode(true);
		editPaper.requestFocus();
	}

	private void init() {
		// Sizes the graffiti layer from the editor's measured and laid-out heights as they are
		// when this runs.
		tuya.init(editPaper.getMeasuredHeight(), null, 1,editPaper.getHeight());
	}
	
	/**
	 * Last count from the runnable; onClick compares it with the trimmed text length, so hasWrite
	 * is 1 whenever calContentCount and the plain length disagree and 0 when they match.
	 */
	private int writenum;

	/**
	 * Every click first refreshes currentText and hasWrite, then dispatches on the view id;
	 * unregistered users only get the login prompt.
	 */
	@Override
	public void onClick(View v) {
		if (user.getIsRegister() == 1) {
			new TextDialog(context, "该功能需要用户登录", "请进入个人中心登录或注册", false)
					.showDialog();
		} else {
			currentText = ContentUtil.getContent(editPaper.getText().toString()
					.trim(),editPaper.bitmapTables);
			if (writenum != editPaper.getText().toString().trim()
					.length()) {
				hasWrite = 1;
			} else {
				hasWrite = 0;
			}
			switch (v.getId()) {
			// 功能按钮
			case R.id.textView2:
				// Toggles burn-after-reading. Turning it off resets the type and time; turning it
				// on sets fireflag false before opening the time list, so the later
				// setChecked(true) from firepaperHandler does not open the list a second time
				// through onCheckedChanged.
				if (firebutton.isChecked()) {
					paperType = 0;
					firetime = 0;
					fireflag = true;
					firebutton.setChecked(false);
				} else {
					paperType = 1;
					fireflag = false;
					String[] fireTimeList = getResources().getStringArray(R.array.strFireList);
					ListViewDialog fireTimeDialog = new ListViewDialog(this,getResources().getString(R.string.firelist), fireTimeList, 9,firepaperHandler,true);
					fireTimeDialog.showDialog();
				}
				break;
			// Deletion is offered only when an image is present; the confirmation answers through
			// handledelpic.
			case R.id.iv_closeimg:
				if (ishaveImg) {
					new TextViewDialog(this, "图片编辑", "确认删除该图片？", false,
							handledelpic).showDialog();
				}
				break;
			case R.id.addimage:
				new AddImageDialog(context, "请选择图像", addImageHandel)
						.showDialog();
				break;
			case R.id.textView1:
				// The label mirrors the checkbox; setChecked also fires onCheckedChanged, which
				// sets releaseType to the same value again.
				if (namebutton.isChecked()) {
					releaseType = 0;
					namebutton.setChecked(false);
				} else {
					releaseType = 1;
					namebutton.setChecked(true);
				}
				break;
			case R.id.textView3:
				// Turning the address on needs both a network connection and a location fix;
				// otherwise a toast is shown and the checkbox is left unchecked.
				if (addressTextView.isChecked()) {
					addressflag = false;
					textView3.setText("所在位置");
					addressTextView.setChecked(false);
				} else {
					if (!new HttpConnectManager(context).checkNetworkInfo()) {
						new ToastCustom().makeText(context, "网络连接出错", 2, 200)
								.show();
					} else {
						if (lat == 0 && lon == 0) {
							new ToastCustom().makeText(context,
                                    "获取位置失败！请再次获取", 2, 200).show();
						} else {
							addressTask = new AddressTask(textView3, lat,lon);
							addressTask.execute();
							addressflag = true;
							addressTextView.setChecked(true);
						}
					}
				}

				break;
			// 编辑
			case R.id.bottom_open:
				// The popup is rebuilt on every press. The negative offset lifts it above the key:
				// with a list 300 px tall and a key 60 px tall, yOffset is −360, so the popup's
				// bottom lines up with the key's top.
				initModelPop();
				if (pop_shouxie.isShowing()) {
					pop_shouxie.dismiss();
				} else {
					pop_shouxie.setFocusable(true);
					int keyboardHeight = keyboard.getMeasuredHeight();
					int lvHeight = ListViewHeight.getHeight(paper_shouxie_lv);
					int yOffset = -(lvHeight + keyboardHeight);
					pop_shouxie.showAsDropDown(keyboard, 0, yOffset);
				}
				break;
			case R.id.bottom_del:
				// Delete, space, enter and font act only in pen mode; in keyboard mode the system
				// keyboard provides these.
				if (isShouxie) {
					backSpace();
				}
				break;
			case R.id.bottom_space:
				if (isShouxie) {
					// The space key inserts a tab, enter a newline, both at the selection start;
					// space() ignores the press when the cursor is at position 0.
					space("\t", editPaper.getSelectionStart());
				}
				break;
			case R.id.bottom_enter:
				if (isShouxie) {
					space("\n", editPaper.getSelectionStart());
				}
				break;
			case R.id.bottom_font:
				if (isShouxie) {
					// The dialog opens with the current color and width and replies through
					// generalHandler.
					new NoteTextDialog(context,generalHandler, getResources().getString(R.string.shouxiezitiset),pos_color,
							cuxi).showDialog();
				}
				break;
			case R.id.tv_cancle:
				// The confirmation replies through exitHandle.
				new TextViewAddDialog(context, "", "确定要取消当前编辑吗？", exitHandle).showDialog();
				break;
			// The graffiti layer is saved first so tuyaflag is known before the type is chosen.
			// The three flags map to contentType: text only 0, text+image 1, text+graffiti 2, all
			// three 3, image 4, graffiti 5, image+graffiti 6. E.g. text and graffiti without an
			// image gives 2. With nothing present, only a toast is shown and nothing is uploaded.
			case R.id.tv_clear:
				if (tuya.isHaveTuYa()==1) {
					tuyaflag = true;
					tuya.save(Environment.getExternalStorageDirectory()+"/"+localTempImgDir);
				}
				if (wordflag) {
					if (picflag) {
						if (tuyaflag) {
							contentType = 3;
							getData();
						} else {
							contentType = 1;
							getData();
						}
					} else {
						if (tuyaflag) {
							contentType = 2;
							getData();
						} else {
							contentType = 0;
							getData();
						}
					}

				} else {
					if (picflag) {
						if (tuyaflag) {
							contentType = 6;
							getData();
						} else {
							contentType = 4;
							getData();
						}
					} else {
						if (tuyaflag) {
							contentType = 5;
							getData();
						} else {
							if (!wordflag && !picflag && !tuyaflag) {
								new ToastCustom().makeText(context, "无发表内容！请输入", 2, 200)
										.show();
							}
						}
					}

				}
				break;
				
			case R.id.note_bottom_tuya:
				// Leaves the graffiti bar for the pen bar and shows the handwriting view again,
				// refocusing the editor.
				isShouxie = true;
				note_bottom_tuya_ll.setVisibility(View.GONE);
				note_bottom_shouxie_ll.setVisibility(View.VISIBLE);
				keyboard.setBackgroundResource(R.drawable.bottom_pen);
				goView_handWrite.setVisibility(View.VISIBLE);
				initFocus();
				break;
			case R.id.note_bottom_huabi:
				// Toggles between eraser and brush; the button image shows the tool that is active
				// after the press.
				if (tuya.isclearpaint) {
					tuya.enderaser();
					note_bottom_huabi.setBackgroundResource(R.drawable.bottom_huabi);
				} else {
					tuya.starteraser();
					note_bottom_huabi.setBackgroundResource(R.drawable.bottom_eraser);
				}
				break;
			case R.id.note_bottom_chexiao:
				tuya.chexiao();
				break;
			case R.id.note_bottom_huifu:
				tuya.huifu();
				break;
			case R.id.note_bottom_qingkong:
				// Clearing is confirmed first; the answer goes to handlercleartuya.
				new TextViewDialog(context, getResources().getString(R.string.youqingtishi),getResources().getString( R.string.cleartuya),false, handlercleartuya).showDialog();
				break;
			case R.id.note_bottom_tiaoseban:
				// Opens with the current graffiti color; a new color is stored and applied to the
				// layer immediately.
				ColorPickerDialog dialog = new ColorPickerDialog(context, R.style.EditDialog,
						tuyaPaintColor, new ColorPickerDialog.OnColorChangedListener() {
							public void colorChanged(int color) {
								tuyaPaintColor = color;
								tuya.setPaintColor(tuyaPaintColor);
							}
						});
				dialog.show();
				break;
			}

		}

	}

	/**
	 * 传入一个view将其转成图片
	 * 
	 * @param view
	 * @return
	 */
	public static Bitmap convertViewToBitmap(View view) {
		// 测量使得view指定大小
		view.measure(
				MeasureSpec.makeMeasureSpec(0,
						MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0,
						MeasureSpec.UNSPECIFIED));
		// 调用layout方法布局后，可以得到view的尺寸大小
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		// Measuring with UNSPECIFIED in both directions lets the view take its own preferred size,
		// and laying it out at that size gives the drawing cache real dimensions; the returned
		// bitmap is the view's own cache, not a copy.
		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();
		return bitmap;
	}

	// 返回结果
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Image capture is a two-step chain: camera (2) is followed by crop with code 1, gallery
		// (3) by crop with code 4, and both crop results end in ImageTask.
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled camera, gallery or crop returns here without touching state.
		if (resultCode != RESULT_OK)
			return;
		switch (requestCode) {
		// Result of cropping a gallery picture; any failure here, including missing data, is
		// caught and printed without changing state.
		case 4:
			try {
				// 获取裁剪后的图片，并显示出来
				Bitmap bitmap = (Bitmap) data.getParcelableExtra("data");
				String path = ImageUitl
						.saveBmpToSd(
								bitmap,
								Environment.getExternalStorageDirectory() + "/"
										+ localTempImgDir,
								localTempImgFileName);
				imageTask = new ImageTask(editPaper);
				imageTask.execute(path);// 后台处理，显示加载动画
				// After an image is accepted the close button is shown, and both flags record that
				// an image now exists.
				iv_closeimg.setVisibility(View.VISIBLE);
				ishaveImg = true;
				picflag = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case GET_IMAGE_VIA_CAMERA:

			// The camera was told to write its photo to this file, so the crop is started on that
			// file instead of on the result intent.
			File cropFile = new File(Environment.getExternalStorageDirectory()
					+ "/" + localTempImgDir + "/" + localTempImgFileName);
			Intent intentCamera = new Intent("com.android.camera.action.CROP");
			intentCamera.setType("image/*");
			intentCamera.setDataAndType(Uri.fromFile(cropFile), "image/png");
			intentCamera.putExtra("crop", "true");
			intentCamera.putExtra("aspectX", 1);// 宽高比
			intentCamera.putExtra("aspectY", 1);
			intentCamera.putExtra("outputX", 400);// 指定输出的图片大小
			intentCamera.putExtra("outputY", 320);
			intentCamera.putExtra("return-data", true);
			startActivityForResult(intentCamera, 1);
			break;
		// Result of cropping a camera photo; a missing intent or missing bitmap only shows a
		// toast.
		case 1:
			Bitmap bit = null;
			if (null != data) {
				bit = setPicToView(data);
			}
			if (null == bit) {
				new ToastCustom().makeText(context, "无法获取数据！", 2, 200).show();

			} else {

				// The cropped bitmap overwrites the camera file, and ImageTask then reads it from
				// that path.
				String path1 = ImageUitl
						.saveBmpToSd(
								bit,
								Environment.getExternalStorageDirectory() + "/"
										+ localTempImgDir,
								localTempImgFileName);
				imageTask = new ImageTask(editPaper);
				imageTask.execute(path1);// 后台处理，显示加载动画
				iv_closeimg.setVisibility(View.VISIBLE);
				ishaveImg = true;
				picflag = true;
			}
			break;
		/* 选择文件 */
		case GET_IMAGE_FILE_PHOTO:
			// Only origUri is passed on to the crop step.
			ContentResolver resolver = this.getContentResolver();
			Uri origUri = data.getData();
			try {
				MediaStore.Images.Media.getBitmap(resolver, origUri);
				String[] proj = { MediaStore.Images.Media.DATA };
				managedQuery(origUri, proj, null, null, null);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(origUri, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 400);
			intent.putExtra("outputY", 340);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, 4);
			break;

		default:
			break;
		}
	}

	/**
	 * Returns null when the intent has no extras or no "data" bitmap; the caller treats null as a
	 * failed crop.
	 */
	private Bitmap setPicToView(Intent picdata) {
		Bundle extras = picdata.getExtras();
		Bitmap photo = null;
		if (extras != null) {
			photo = (Bitmap) extras.getParcelable("data");
		}
		return photo;
	}

	/*
	 * 图像压缩
	 */
	private Bitmap compressImage(Bitmap image) {

		// Re-encodes as JPEG until the result is 150 KB or less, lowering quality by 5 on each
		// pass: the first pass in the loop uses quality 100 again, then 95, 90 and so on. E.g. if
		// 100 gives 180 KB and 95 gives 140 KB, the loop stops after the quality-95 pass.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
		int options = 100;
		while (baos.toByteArray().length / 1024 > 150) { // 循环判断如果压缩后图片是否大于150kb,大于继续压缩
			baos.reset();// 重置baos即清空baos
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
			options -= 5;// 每次都减少5
		}
		// The returned bitmap is decoded from the compressed bytes, so it carries the JPEG quality
		// loss.
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
		Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片
		return bitmap;
	}

	// 长按监听
	@Override
	public boolean onLongClick(View v) {
		// Returns false so the long click is not consumed.
		editPaper.getResources();
		return false;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (user.getIsRegister() == 1) {
			new TextDialog(context, "该功能需要用户登录", "请进入个人中心登录或注册", false)
					.showDialog();
		} else {
			switch (buttonView.getId()) {
			case R.id.namebtn:
				if (isChecked) {
					releaseType = 0;
				} else {
					releaseType = 1;
				}
				break;
			case R.id.firepaper:
				if (isChecked) {
					// fireflag is true unless onClick has just opened the time list itself; this
					// keeps a programmatic check from opening the list twice.
					if(fireflag == true){
                     paperType = 1;
   				     String[] fireTimeList = getResources().getStringArray(R.array.strFireList);
   					 ListViewDialog fireTimeDialog = new ListViewDialog(this, getResources().getString(R.string.firelist),fireTimeList, 9,  firepaperHandler,true);
   					 fireTimeDialog.showDialog();
					}
				} else {
					// Clearing the checkbox returns the note to an ordinary paper with no burn
					// time and re-arms the dialog.
					paperType = 0;
					firetime = 0;
					fireflag = true;
				}
				break;
			case R.id.addresstext:
				if (isChecked) {
					// Same checks as the textView3 path: network first, then a non-zero fix,
					// before the asynchronous lookup starts.
					if (!new HttpConnectManager(context).checkNetworkInfo()) {
						new ToastCustom().makeText(context, "网络连接出错", 2, 200)
								.show();
					} else {
						if (lat == 0 && lon == 0) {
							new ToastCustom().makeText(context,
                                    "获取位置失败！请再次获取", 2, 200).show();
						} else {
							addressTask = new AddressTask(textView3, lat,lon);
							addressTask.execute();
							addressflag = true;
						}
					}
				} else {
					addressflag = false;
					textView3.setText("所在位置");
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Builds a fresh popup each time it is called, listing the input modes from DataUtil. The
	 * popup is 1.5× the key width (an 80 px key gives 120 px); the empty BitmapDrawable background
	 * together with outside-touchable lets a touch outside close it.
	 */
	private void initModelPop() {
		pop_shouxie_view = LayoutInflater.from(this).inflate(R.layout.note_change, null);
		paper_shouxie_lv = (ListView) pop_shouxie_view.findViewById(R.id.note_change_lv);
		adapter_model_change = new PaperChangeAdapter(DataUtil.NOTE_TUYA_SOFT, DataUtil.NOTE_TUYA_SOFT_DRAWABLE, this);
		paper_shouxie_lv.setAdapter(adapter_model_change);
		paper_shouxie_lv.setOnItemClickListener(this);
		int w = keyboard.getMeasuredWidth() * 3/2;
		pop_shouxie = new PopupWindow(pop_shouxie_view, w, LayoutParams.WRAP_CONTENT, false);
		pop_shouxie.setBackgroundDrawable(new BitmapDrawable());
		pop_shouxie.setOutsideTouchable(true);
		pop_shouxie.setFocusable(true);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (pop_shouxie.isShowing()) {
			switch (position) {
			case 0:
				isShouxie = true;
				note_bottom_tuya_ll.setVisibility(View.GONE);
				note_bottom_shouxie_ll.setVisibility(View.VISIBLE);
				keyboard.setBackgroundResource(R.drawable.bottom_pen);
				goView_handWrite.setVisibility(View.VISIBLE);
				break;
			case 1:
				isShouxie = false;
				note_bottom_tuya_ll.setVisibility(View.GONE);
				note_bottom_shouxie_ll.setVisibility(View.VISIBLE);
				keyboard.setBackgroundResource(R.drawable.bottom_key);
				jianpanfocus = true;
				goView_handWrite.setVisibility(View.GONE);
				rl_main.bringChildToFront(editPaper);
				break;
			case 2:
				isShouxie = false;
				note_bottom_shouxie_ll.setVisibility(View.GONE);
				note_bottom_tuya_ll.setVisibility(View.VISIBLE);
				goView_handWrite.setVisibility(View.GONE);
				tuya.setVisibility(View.VISIBLE);
				rl_main.bringChildToFront(tuya);
				tuya.onResume(editPaper.getHeight(),0);
				editPaper.clearFocus();
				break;

			}

		}
		pop_shouxie.dismiss();
		if(jianpanfocus){
			jianpanfocus = false;
		}
	}

	/**
	 * Estimates the text height as lines × (line height + 1); e.g. 5 lines of 40 px give 205.
	 */
	public int getTheViewHeight() {
		// 计算auto height about textview
		int hh = editPaper.getLineCount()
				* (editPaper.getLineHeight() + 1);
		 return hh;
	}

	/**
	 * The text is copied before the delete so the removed range can be read from the old string
	 * afterwards.
	 */
	private void backSpace() {
		String tempString = editPaper.getText().toString();
		int cursorIndex = editPaper.getSelectionStart();
		/** 如果起始位置大于0，删除光标前面的一个字符 **/
		if (cursorIndex > 0) {
			// The editor handles the delete exactly as a hardware backspace.
			KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
			editPaper.onKeyDown(KeyEvent.KEYCODE_DEL, event);
			int endPositiondel = editPaper.getSelectionStart();
			/** 删除掉了ImageSpan **/
			if (endPositiondel != cursorIndex) {
				String deletedText = tempString.substring(endPositiondel, cursorIndex);
				if (deletedText.equals("\u200B")) {
					backSpace();
				}
			}
		}
	}
	/**
	 * Inserts text at index i, but only when the cursor is past position 0; callers pass the
	 * selection start, so at the very start of the text nothing is inserted.
	 */
	private void space(String text, int i) {
		int cursorIndex = editPaper.getSelectionStart();
		if (cursorIndex > 0) {
			Editable et = editPaper.getText();
			et.insert(i, new SpannableStringBuilder(text));
		}
	}
	
	/**
	 * Replaces the shared imageFile with a PNG of the bitmap. If the stream cannot be opened, the
	 * failure is swallowed, and the second try also absorbs the null stream when flushing.
	 */
	public static void saveBitmap(Bitmap bitmap) {
		// 如果缓存过，删除之
		if (imageFile.exists()) {
			imageFile.delete();
		}
		FileOutputStream fileOutputStream = null;
		try {
			// 1、创建缓存文件
			fileOutputStream = new FileOutputStream(imageFile);
			// 2、写入文件
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
		} catch (Exception e1) {
			e1.getStackTrace();
		}
		try {
			// 3、退出
			fileOutputStream.flush();
			fileOutputStream.close();
		} catch (Exception e) {
		}
	}
	/**
	 * Returns null if the file cannot be opened or decoded; a close failure is ignored.
	 */
	public Bitmap getBitmap(String name) {
		FileInputStream fis = null;
		Bitmap bitmap = null;
		try {
			fis = new FileInputStream(name);
			bitmap = BitmapFactory.decodeStream(fis);
		} catch (Exception e) {
		}
		try {
			fis.close();
		} catch (Exception e) {
		}
		return bitmap;
	}
	/**
	 * Nothing happens without a network connection; otherwise the spinner starts before the fields
	 * are built and stays up until addHandler stops it.
	 */
	private void getData() {
		if (!new HttpConnectManager(context).checkNetworkInfo()) {
			new ToastCustom().makeText(context, "网络连接出错", 2, 200).show();
		} else {
			progressDialog.startProgressDialog();
			progressDialog.setMessage("loading...");
			// Until AddressTask.onPostExecute has written the address, the note goes without one.
			if (addressflag && textView3.getText().toString().startsWith("所在位置:")) {
				// The label has the form 所在位置:<address>, and the five-character prefix is cut off;
				// e.g. 所在位置:人民路 becomes 人民路. A failed lookup leaves 未查到 as the address sent.
				addresscontent = textView3.getText().toString().trim()
						.substring(5);
			} else {
				addresscontent = "";
			}
			List<Filed> fileds = new ArrayList<Filed>();
			// Fields common to every type come first; tip.name is always sent empty.
			fileds.add(new Filed().setName("tip.userId")
					.setType(FiledType.text).setValue(user.getId()));
			fileds.add(new Filed().setName("tip.name").setType(FiledType.text)
					.setValue(""));
			fileds.add(new Filed().setName("tip.time").setType(FiledType.text)
					.setValue(DateUtil.getCurrentTime()));
			fileds.add(new Filed().setName("tip.contentType")
					.setType(FiledType.text).setValue(contentType));
			fileds.add(new Filed().setName("tip.paperType")
					.setType(FiledType.text).setValue(paperType));
			fileds.add(new Filed().setName("tip.fireTime")
					.setType(FiledType.text).setValue(firetime));
			fileds.add(new Filed().setName("tip.releaseType")
					.setType(FiledType.text).setValue(releaseType));
			fileds.add(new Filed().setName("tip.address")
					.setType(FiledType.text).setValue(addresscontent));
			fileds.add(new Filed().setName("tip.hasWrite")
					.setType(FiledType.text).setValue(hasWrite));
			// Attachments by type: tip.content for 0–3, the image file for 1, 3, 4 and 6, and the
			// graffiti path file for 2, 3, 5 and 6.
			if (contentType == 0) {
				fileds.add(new Filed().setName("tip.content")
						.setType(FiledType.text).setValue(currentText));
			} else if (contentType == 1) {
				fileds.add(new Filed().setName("tip.content")
						.setType(FiledType.text).setValue(currentText));
				fileds.add(new Filed().setName("image").setType(FiledType.file)
						.setValue(new File(imagePath)));
			} else if (contentType==2) {
				fileds.add(new Filed().setName("tip.content")
						.setType(FiledType.text).setValue(currentText));
				fileds.add(new Filed().setName("tuya").setType(FiledType.file)
						.setValue(new File(Environment.getExternalStorageDirectory()+"/"+localTempImgDir+"/tuya.pathinfo")));
			} else if(contentType==3) {
				fileds.add(new Filed().setName("tip.content")
						.setType(FiledType.text).setValue(currentText));
				fileds.add(new Filed().setName("image").setType(FiledType.file)
						.setValue(new File(imagePath)));
				fileds.add(new Filed().setName("tuya").setType(FiledType.file)
						.setValue(new File(Environment.getExternalStorageDirectory()+"/"+localTempImgDir+"/tuya.pathinfo")));
			} else if (contentType == 4) {
				fileds.add(new Filed().setName("image").setType(FiledType.file)
						.setValue(new File(imagePath)));
			}else if (contentType == 5) {
				fileds.add(new Filed().setName("tuya").setType(FiledType.file)
						.setValue(new File(Environment.getExternalStorageDirectory()+"/"+localTempImgDir+"/tuya.pathinfo")));
			}else if (contentType == 6) {
				fileds.add(new Filed().setName("image").setType(FiledType.file)
						.setValue(new File(imagePath)));
				fileds.add(new Filed().setName("tuya").setType(FiledType.file)
						.setValue(new File(Environment.getExternalStorageDirectory()+"/"+localTempImgDir+"/tuya.pathinfo")));
			}
			// 上传参数
			UploadUtils util = new UploadUtils(this, addHandler,
                    StaticUtil.url + "tip/tip_add.action", fileds);
			// The upload runs away from this method and reports back through addHandler.
			util.start();
		}
	}
	/**
	 * 添加
	 */
	Handler addHandler = new Handler() {
		// Expects a JSON body with a "result" object: error true shows its errorMessage, error
		// false opens MainActivity and finishes this screen, and a missing result shows a
		// network-error toast.
		public void handleMessage(Message msg) {
			progressDialog.stopProgressDialog();
			String jsonString = msg.obj.toString();
			JSONObject jsonObject = JSONObject.parseObject(jsonString);
			JSONObject jsonObject_result = jsonObject.getJSONObject("result");
			if (jsonObject_result != null) {
				Boolean error = jsonObject_result.getBoolean("error");
				if (error) {
					String errorMessage = jsonObject_result
							.getString("errorMessage");
					new ToastCustom().makeText(AddPaperActivity.this,
							errorMessage, 2, 200).show();
				} else {
					flag = true;
					if (flag) {
						Intent intent = new Intent(context, MainActivity.class);
						startActivity(intent);
						finish();
					}
				}
			} else {
				new ToastCustom().makeText(context, "网络连接出错", 2, 200).show();
			}
		};
	};
	/*
	 * 异步获取坐标数据
	 */
	private class AddressTask extends AsyncTask<Void, Void, String> {
		/**
		 * A dialog local to this task; it has the same name as the activity's spinner, so inside
		 * the task progressDialog means this one.
		 */
		private CustomProgressDialog progressDialog;
		private TextView textView;
		private double latitude;
		private double longitude;
		private ProgressDialog dialog;
		private String address;

		public AddressTask(TextView textView, double latitude, double longitude) {
			this.textView = textView;
			this.latitude = latitude;
			this.longitude = longitude;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new CustomProgressDialog(context);
			progressDialog.setCancelable(true);
			progressDialog.setMessage("正在查询,请稍候...");
			progressDialog.startProgressDialog();
		}

		@Override
		protected String doInBackground(Void... params) {
			Map<String, String> returnParam = null;
			try {
				LocationUtil locationUtil = new LocationUtil();
				returnParam = locationUtil.parseJson(latitude,longitude);
			} catch (Exception e) {

			}
			if (returnParam != null && "OK".equals(returnParam.get("status"))) {
				address = returnParam.get("address");
			} else {
				address = "未查到";
			}
			return address;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialog.stopProgressDialog();
			// Writes the address with the 所在位置: prefix that getData checks for and strips.
			textView.setText("所在位置:" + result);
		}
	}


	/*
	 * 把图像加载到界面上的异步类
	 */
	private class ImageTask extends AsyncTask<String, Void, Bitmap> {
		/**
		 * The editor whose background receives the processed image.
		 */
		private MyNote layout;

		public ImageTask(MyNote layout) {
			this.layout = layout;
		}

		/*
		 * 加载前显示进度框
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage("loading...");
			progressDialog.startProgressDialog();
		}

		@Override
		protected Bitmap doInBackground(String... params) {

			// Decoded at reduced size first, then JPEG-compressed to at most about 150 KB by
			// compressImage.
			Bitmap bit = ImageUitl.getSmallBitmap(params[0]);// 先按比例显示、压缩图像以不至于太大
			bit = compressImage(bit);// 然后在压缩质量以不至于生成的图片有太大
			return bit;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// The picture becomes the editor's background and is saved to imageFile, the file
			// getData uploads as "image".
			layout.setBackgroundDrawable(null);
			layout.setBackgroundDrawable(new BitmapDrawable(result));
			saveBitmap(result);
			progressDialog.stopProgressDialog();
		}
	}

	// 添加图片：相机或相册
	Handler addImageHandel = new Handler() {
		// what 0 starts the camera, what 1 the gallery; other values do nothing.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// The camera writes straight to localTempImgDir/localTempImgFileName, creating the
				// directory first; the result handler for GET_IMAGE_VIA_CAMERA crops that same
				// file.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {// 判断内存卡是否存在
					try {
						File file = new File(Environment
								.getExternalStorageDirectory()
								+ "/"
								+ localTempImgDir);
						if (!file.exists()) {
							file.mkdirs();
						}
						Intent intentFromCapture = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);// 跳转到相机Activity
						File cameraFile = new File(file, localTempImgFileName);// 保存照片的文件
						Uri photoUri = Uri.fromFile(cameraFile);
						intentFromCapture.putExtra("orientation", 0);// 设置照片的显示方向
						intentFromCapture
								.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
						startActivityForResult(intentFromCapture,
								GET_IMAGE_VIA_CAMERA);
					} catch (Exception e) {
						new ToastCustom().makeText(context, "没有存储目录", 2, 200).show();
					}

				} else {
					new ToastCustom().makeText(context, "没有存储卡", 2, 200).show();
				}
				break;
			case 1:
				Intent intentFromGallery = new Intent(Intent.ACTION_GET_CONTENT);
				intentFromGallery.setType("image/*"); // 设置文件类型
				startActivityForResult(intentFromGallery,GET_IMAGE_FILE_PHOTO);
				break;
			}
		}
	};
	
	/**
	 * what 1 is the confirmed clear: the layer is emptied and tuyaflag cleared so a later publish
	 * does not count graffiti unless new drawing sets it again.
	 */
	Handler handlercleartuya = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				tuya.clearn();
				tuyaflag = false;
				break;
			}
		}
	};
	/** 退出界面操作 */
	Handler exitHandle = new Handler() {
		// what 0 leaves for MainActivity; what 1 empties the text, background and graffiti and
		// clears all three content flags, keeping the screen open.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				Intent intent = new Intent(context, MainActivity.class);
				startActivity(intent);
				finish();
				break;
			case 1:
				editPaper.setText(null);
				editPaper.setBackgroundDrawable(null);
				wordflag = false;
				picflag = false;
				tuyaflag = false;
				tuya.clearn();
				break;
			}
		}
	};
	/** 普通笔输入 */
	Handler generalHandler = new Handler() {

		// DataUtil.FONT_SET carries a bundle with "color" (an index into DataUtil.NOTE_COLOR, used
		// for new SVG glyphs) and "cuxi" (the stroke width applied to the handwriting view at
		// once).
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DataUtil.FONT_SET:
				Bundle bd = msg.getData();
				pos_color = bd.getInt("color");
				cuxi = bd.getInt("cuxi");
				svg_paintcolor = DataUtil.NOTE_COLOR[pos_color];
				goView_handWrite.setGestureStrokeWidth(cuxi);
				goView_handWrite.invalidate();
				break;
			}

		}
	};
	/** 过后即焚 */
	Handler firepaperHandler = new Handler() {
		// Rows 0–7 of the fire-time list map to firetime 1–8 and check the box; e.g. what 3 gives
		// 4. A what of 8, or any value outside 0–7, changes nothing.
		public void handleMessage(android.os.Message msg) {
			int defaultNum = 8;
			if (defaultNum != msg.what) {
				if (msg.what == 0) {
					firetime = 1;
					firebutton.setChecked(true);
				} else if (msg.what == 1) {
					firetime = 2;
					firebutton.setChecked(true);
				} else if (msg.what == 2) {
					firetime = 3;
					firebutton.setChecked(true);
				} else if (msg.what == 3) {
					firetime = 4;
					firebutton.setChecked(true);
				} else if (msg.what == 4) {
					firetime = 5;
					firebutton.setChecked(true);
				} else if (msg.what == 5) {
					firetime = 6;
					firebutton.setChecked(true);
				} else if (msg.what == 6) {
					firetime = 7;
					firebutton.setChecked(true);
				} else if (msg.what == 7) {
					firetime = 8;
					firebutton.setChecked(true);
				}
			}

		}
	};

	/** 删除图片 */
	Handler handledelpic = new Handler() {
		// what 1 confirms deletion: both backgrounds are removed and the flags cleared so the next
		// publish no longer includes an image.
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				rl_img.setBackgroundDrawable(null);
				editPaper.setBackgroundColor(Color.WHITE);
				editPaper.setBackgroundDrawable(null);
				iv_closeimg.setVisibility(View.GONE);
				ishaveImg = false;
				picflag = false;
			}
		}
	};

	// 百度地图
	private void initBMapManagerIfNeeded(Context context) {
		// The manager is created once, but init runs on every call.
		if (bMapManager == null) {
			bMapManager = new BMapManager(context);
		}
		bMapManager.init(mStrKey, null);
	}
	//开启定位服务
	private void startServer(){
		 // Starts the location service whose fix arrives through locHandler; locHandler, textView3
		 // and onDestroy each stop it.
		 Intent serverintent = new Intent(this,
	               LocationService.class);
		 startService(serverintent); 
	}
	
	@Override
	protected void onDestroy() { 
		// Removing the callback ends the self-reposting count loop.
		handler.removeCallbacks(runnable);// 停止字数统计
		Intent serverintent = new Intent(this,
               LocationService.class);
         //停止定位服务
         stopService(serverintent);
         super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

}
