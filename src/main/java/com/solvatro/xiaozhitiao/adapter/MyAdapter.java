/*
 * Backs a list of papers: getView inflates or reuses a row, fills in the author, sex, time,
 * address and counts, then shows text, an image, a doodle or a mix depending on contentType. Each
 * clickable child gets a listener that posts a Message to the caller's Handler. Images come
 * through getBitmap, which tries a memory cache, then a file cache, and otherwise starts a
 * download task that is handed the row layout; doodles are loaded by TuyaTasks. The fields bitmap,
 * basePath and tuyaTask are overwritten on every getView call, so they only ever hold the most
 * recently bound row's values.
 */
package com.solvatro.xiaozhitiao.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvatro.xiaozhitiao.R;
import com.solvatro.xiaozhitiao.dao.CommentDB;
import com.solvatro.xiaozhitiao.entity.CommentMessage;
import com.solvatro.xiaozhitiao.entity.MyPaper;
import com.solvatro.xiaozhitiao.uitl.ImageCacheUtil;
import com.solvatro.xiaozhitiao.uitl.ImageDownloadTask;
import com.solvatro.xiaozhitiao.uitl.ImageFileCache;
import com.solvatro.xiaozhitiao.uitl.ImageMemoryCache;
import com.solvatro.xiaozhitiao.uitl.ImageUitl;
import com.solvatro.xiaozhitiao.uitl.RichWordUtil;
import com.solvatro.xiaozhitiao.uitl.StaticUtil;
import com.solvatro.xiaozhitiao.uitl.TimeUitl;
import com.solvatro.xiaozhitiao.uitl.TuyaTasks;
import com.solvatro.xiaozhitiao.view.TuYa;

import java.io.File;
import java.util.List;

public class MyAdapter extends BaseAdapter {



	/**
	 * Backing list, read by position in getCount, getItem, getView and the click listener; addItem
	 * appends to it but does not notify the list view itself.
	 */
	public List<MyPaper> myPapers;
	private Context context;
	/**
	 * Root folder on external storage; basePath adds the paper's id and paperId under it, and
	 * MakeThumbnail writes its PNG there.
	 */
	private String path = Environment.getExternalStorageDirectory().toString()
			+ "/thumnail";
	private String picname = "thumbnail.PNG";
	/**
	 * Receives every click as a Message whose what is one of the CLICK_INDEX constants and whose
	 * arg1 is the row position.
	 */
	private Handler handler;
	private String basePath;
	public CommentDB db;
	public CommentMessage commentMessage;
	public int isRed = 0;//评论是否有新评论
	/**
	 * Screen size handed to each ImageDownloadTask as its display width and height.
	 */
	private DisplayMetrics dm;

	/**
	 * Bundle key under which the clicked row's MyPaper is sent as a Serializable.
	 */
	public static final String BUNDLE_KEY_LIDATA = "MyPaper";
	//////用来区分哪一个控件
	public static final int CLICK_INDEX_ANWEI  = 0;//安慰
	public static final int CLICK_INDEX_SIXIN = 1;//私信
	public static final int CLICK_INDEX_COMMENT = 2;//评论
	public static final int CLICK_INDEX_MORE = 3;//更多
	/**
	 * Shared by the image area, the text area, the lis_l layout and the edit field, so a tap on
	 * any of them reports as a tap on the whole item.
	 */
	public static final int ClICK_INDEX_ITEM = 4;//item的点击
	
	/**
	 * Holds the image most recently returned by getBitmap; it is null while that image is still
	 * downloading.
	 */
	public Bitmap bitmap;
	public MyAdapter(List<MyPaper> myPapers, Context context, Handler handler, DisplayMetrics dm) {
		this.myPapers = myPapers;
		this.context = context;
		this.handler = handler;
		this.dm = dm;
	}

	@Override
	public int getCount() {
		return myPapers.size();
	}

	@Override
	public Object getItem(int position) {
		return myPapers.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift when items are inserted before a row.
		return position;
	}

	public void addItem(MyPaper myPaper){
		myPapers.add(myPaper);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		MyPaper myPaper = (MyPaper) getItem(position);
		// Child views are looked up only when a row is first inflated; a recycled row brings its
		// ViewHolder back through the tag.
		if(convertView == null){
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.mywrite_list_item, parent,false);
			holder.headImageView = (RelativeLayout) convertView.findViewById(R.id.headImage);
			holder.sexImageView = (ImageView) convertView.findViewById(R.id.sexImageview);
			holder.nameTextView =(TextView) convertView.findViewById(R.id.username);
			holder.timeTextView = (TextView) convertView.findViewById(R.id.fabutime);
			holder.addressTextView = (TextView) convertView.findViewById(R.id.address);
			holder.addressImageView = (ImageView) convertView.findViewById(R.id.addressimageview);
			holder.layout = (RelativeLayout) convertView.findViewById(R.id.list_image);
			holder.layout2 = (LinearLayout) convertView.findViewById(R.id.list_text);
			holder.contentTextView = (TextView) convertView.findViewById(R.id.content1);
			holder.contentTextView2 = (TextView) convertView.findViewById(R.id.content2);
			holder.layout3 = (LinearLayout) convertView.findViewById(R.id.lis_l);
			holder.anweiTextView = (TextView) convertView.findViewById(R.id.anweinumber);
			holder.commentTextView = (TextView) convertView.findViewById(R.id.commentnumber);
			holder.anweiImageView =  (ImageView) convertView.findViewById(R.id.anwei);
			holder.commentImageView =  (ImageView) convertView.findViewById(R.id.comment);
			holder.sixinImageView = (ImageView) convertView.findViewById(R.id.sixin);
			holder.moreImageView = (ImageView) convertView.findViewById(R.id.genduo);
			holder.v_tuya = (TuYa) convertView.findViewById(R.id.v_tuya);
			holder.editText = (EditText) convertView.findViewById(R.id.edit);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}

		// Recomputed for each row, e.g. id 7 and paperId 12 give path + "/7/12"; MakeThumbnail
		// reads this field, so it reflects the last row bound.
		basePath = path + "/" +myPaper.id+"/"+myPaper.paperId;
		
		/////初始化头像信息
		if(myPaper.releaseType == 0){//////发布方式0为匿名，1为非匿名
			holder.headImageView.setBackgroundResource(R.drawable.niming);
			holder.nameTextView.setText("匿名");
		}else{
			Bitmap b = ImageCacheUtil.getHeadBitmap(context, myPaper.headImageUrl, holder.headImageView);
			Drawable drawable = new BitmapDrawable(b);
			holder.headImageView.setBackgroundDrawable(drawable);
			// Only the local reference is dropped before asking for a collection; the bitmap is
			// not recycled, since the drawable still draws it.
			if(b != null && !b.isRecycled()){
				b = null;
				System.gc();
			}
			holder.nameTextView.setText(myPaper.name);
		}
		if(myPaper.sex == 0){//0为男，1为女
			holder.sexImageView.setBackgroundResource(R.drawable.boy);
		}else{
			holder.sexImageView.setBackgroundResource(R.drawable.girl);
		}
		String time = TimeUitl.getTimeFormatText(myPaper.time);
		holder.timeTextView.setText(time);
		// An empty address shows the gray marker; a null address takes the red branch, because
		// equals is called on the literal.
		if("".equals(myPaper.address)){
			holder.addressImageView.setBackgroundResource(R.drawable.map_gray);
		}else{
			holder.addressImageView.setBackgroundResource(R.drawable.map_red);
		}
		holder.addressTextView.setText(myPaper.address);
		holder.anweiTextView.setText(myPaper.anweiNum);
		// Picks the second comment icon whenever the paper's isRed is non-zero.
		if(myPaper.isRed==0){
			holder.commentImageView.setBackgroundResource(R.drawable.review);
		}else{
			holder.commentImageView.setBackgroundResource(R.drawable.review_1);
		}
		holder.commentTextView.setText(myPaper.commentNum);

		
		
		/////设置文章的的具体内容
		if(null != bitmap&&!bitmap.isRecycled()){
			bitmap = null;
		}
		// Types 0 to 3 carry text: 0 is text only, 1 adds an image, 2 a doodle, 3 both. Types 4 to
		// 6 show the same media without text, and any larger type shows only the empty image area.
		if(myPaper.contentType < 4) {//content_type在0-3之间
			if(myPaper.contentType==0) {
				holder.layout.setVisibility(View.GONE);
				holder.layout2.setVisibility(View.VISIBLE);
				holder.contentTextView.setVisibility(View.GONE);
				holder.contentTextView2.setVisibility(View.VISIBLE);
				SpannableStringBuilder spn = null;
				try {
					// Parses the rich-text markup, passing 35dp converted to pixels; if parsing
					// throws, the raw content is shown as plain text instead.
					spn = RichWordUtil.parseXML(myPaper.content.toString(), StaticUtil.dp2px(35, context)).getWords();
				} catch (Exception e) {
					spn = new SpannableStringBuilder();
					spn.append(myPaper.content);
					e.printStackTrace();
				}
				holder.contentTextView2.setText(spn);
			}else{
				holder.layout.setVisibility(View.VISIBLE);
				holder.layout2.setVisibility(View.GONE);
				holder.contentTextView.setVisibility(View.VISIBLE);
				holder.contentTextView2.setVisibility(View.GONE);
				SpannableStringBuilder spn = null;
				try {
					spn = RichWordUtil.parseXML(myPaper.content.toString(), StaticUtil.dp2px(35, context)).getWords();
				} catch (Exception e) {
					spn = new SpannableStringBuilder();
					spn.append(myPaper.content);
					e.printStackTrace();
				}
				holder.contentTextView.setText(spn);
				if(myPaper.contentType==1) {
					if (myPaper.imageUrl != null && !myPaper.imageUrl.equals("")) {
						// Resets the doodle view, which a recycled row may still be showing from
						// an earlier paper.
						holder.v_tuya.setVisibility(View.GONE);
						// The URL tag is set before getBitmap, whose download task is handed this
						// same layout.
						holder.layout.setTag(myPaper.imageUrl);
						bitmap = getBitmap(context, myPaper, holder.layout, myPaper.contentType);
						Drawable drawable = new BitmapDrawable(bitmap);
						holder.layout.setBackgroundDrawable(drawable);

					}
				}else if(myPaper.contentType==2){
					if(myPaper.tuyaUrl != null && !myPaper.tuyaUrl.equals("")){
						// Clears any image left on a recycled layout, since this type shows only
						// the doodle.
						holder.layout.setBackgroundDrawable(null);
						holder.v_tuya.setVisibility(View.VISIBLE);
						// Every bind starts a new TuyaTasks, even for a doodle loaded before; the
						// field keeps only the latest task.
						tuyaTask = new TuyaTasks(holder.v_tuya,context);
						tuyaTask.execute(myPaper.tuyaUrl);
					}
				}else if(myPaper.contentType==3){
					if(myPaper.tuyaUrl != null && !myPaper.tuyaUrl.equals("")){
						holder.v_tuya.setVisibility(View.VISIBLE);
						tuyaTask = new TuyaTasks(holder.v_tuya,context);
						tuyaTask.execute(myPaper.tuyaUrl);
					}
					if(myPaper.imageUrl != null && !myPaper.imageUrl.equals("")){
						holder.layout.setTag(myPaper.imageUrl);
						bitmap = getBitmap(context, myPaper, holder.layout, myPaper.contentType);
						Drawable drawable = new BitmapDrawable(bitmap);
						holder.layout.setBackgroundDrawable(drawable);
					}
				}
			}
		}else{
			holder.layout.setVisibility(View.VISIBLE);
			holder.layout2.setVisibility(View.GONE);
			holder.contentTextView2.setVisibility(View.GONE);
			holder.contentTextView.setVisibility(View.GONE);
			if(myPaper.contentType==4){
				if(myPaper.imageUrl != null&&!myPaper.imageUrl.equals("")) {
					holder.v_tuya.setVisibility(View.GONE);
					holder.layout.setTag(myPaper.imageUrl);
					bitmap = getBitmap(context, myPaper, holder.layout, myPaper.contentType);
					Drawable drawable = new BitmapDrawable(bitmap);
					holder.layout.setBackgroundDrawable(drawable);

				}
			}else if(myPaper.contentType==5){
				if(myPaper.tuyaUrl != null && !myPaper.tuyaUrl.equals("")){
					holder.layout.setBackgroundDrawable(null);
					holder.v_tuya.setVisibility(View.VISIBLE);
					tuyaTask = new TuyaTasks(holder.v_tuya,context);
					tuyaTask.execute(myPaper.tuyaUrl);
				}
			}else if(myPaper.contentType==6){
				if(myPaper.tuyaUrl != null && !myPaper.tuyaUrl.equals("")){
					holder.v_tuya.setVisibility(View.VISIBLE);
					tuyaTask = new TuyaTasks(holder.v_tuya,context);
					tuyaTask.execute(myPaper.tuyaUrl);
				}
				if(myPaper.imageUrl != null && !myPaper.imageUrl.equals("")){
					holder.layout.setTag(myPaper.imageUrl);
					bitmap = getBitmap(context, myPaper, holder.layout, myPaper.contentType);
					Drawable drawable = new BitmapDrawable(bitmap);
					holder.layout.setBackgroundDrawable(drawable);
				}
			}
		}

		/*------------------------------分割线，以下为事件-----------------------------------------*/
		holder.anweiImageView.setOnClickListener(new OnItemChildClickListener(CLICK_INDEX_ANWEI, position));
		holder.sixinImageView.setOnClickListener(new OnItemChildClickListener(CLICK_INDEX_SIXIN, position));
		holder.commentImageView.setOnClickListener(new OnItemChildClickListener(CLICK_INDEX_COMMENT, position));
		holder.moreImageView.setOnClickListener(new OnItemChildClickListener(CLICK_INDEX_MORE, position));
		holder.layout.setOnClickListener(new OnItemChildClickListener(ClICK_INDEX_ITEM, position));
		holder.layout2.setOnClickListener(new OnItemChildClickListener(ClICK_INDEX_ITEM, position));
		holder.layout3.setOnClickListener(new OnItemChildClickListener(ClICK_INDEX_ITEM, position));
		holder.editText.setOnClickListener(new OnItemChildClickListener(ClICK_INDEX_ITEM, position));
		return convertView;
	}

	private class OnItemChildClickListener implements View.OnClickListener {

		private int clickIndex;
		private int position;

		public OnItemChildClickListener(int clickIndex, int position){
			this.clickIndex = clickIndex;
			this.position = position;
		}

		public void onClick(View view) {
			Message msg = new Message();
			msg.what = clickIndex;
			msg.arg1 = position;
			Bundle b = new Bundle();
			// The paper is read from myPapers when the click happens, not when the row was bound.
			b.putSerializable(BUNDLE_KEY_LIDATA, myPapers.get(position));
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}
	/**
	 * 读取文本图片的方法
	 * @param context
	 * @param myPaper
	 * @param layout
     * @param contentType
     * @return
     */
	public Bitmap getBitmap(Context context, MyPaper myPaper,RelativeLayout layout ,int contentType){
		Bitmap bitmap2;
		// Type 5 is doodle-only, so no image lookup is made and null is returned.
		if(contentType == 5){
			bitmap2 = null;
		}else{
			// Lookup order is memory, then file, then network. A file hit is added to the memory
			// cache for later binds; a full miss returns null after starting the download with the
			// layout as its target.
			ImageMemoryCache memoryCache = new ImageMemoryCache(context);
			ImageFileCache fileCache = new ImageFileCache();
			bitmap2 = memoryCache.getBitmapFromCache(myPaper.imageUrl);
			if(bitmap2==null){
				bitmap2 = fileCache.getImage(myPaper.imageUrl);
				if(bitmap2==null){
					ImageDownloadTask imageDownloadTask=new ImageDownloadTask();
					// The task gets the screen width and height from dm along with the URL and the
					// target layout.
					imageDownloadTask.setDisplayWidth(dm.widthPixels);
					imageDownloadTask.setDisplayHeight(dm.heightPixels);
					imageDownloadTask.execute(myPaper.imageUrl,layout);
				}else{
					memoryCache.addBitmapToCache(myPaper.imageUrl, bitmap2);
				}
			}
		}
		return bitmap2;
	}
	private TuyaTasks tuyaTask;

	/**
	 * 获得涂鸦背景图片
	 * @param context
	 * @param url
	 * @param layout
	 */
	public void getTuyaBitmap(Context context,String url,TuYa layout){
		// url is treated as a local file path: an existing file is loaded straight into the TuYa
		// view, otherwise TuyaTasks is started with the same string.
		File file = new File(url);
		if(!file.exists()){
			tuyaTask = new TuyaTasks(layout,context);
			tuyaTask.execute(url);
		}else{
			layout.load(url);
		}
	}
	
	/**
	 * Renders the given layout's drawing cache into a bitmap and saves it as picname under
	 * basePath, replacing any earlier file.
	 */
	private class MakeThumbnail extends AsyncTask<RelativeLayout,Void,Void>{
		private ProgressDialog dialog;
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
		}

		@Override
		protected Void doInBackground(RelativeLayout... params) {
			try{
				params[0].setDrawingCacheEnabled(false);
				params[0].buildDrawingCache();
				Bitmap newbt;
				Bitmap bt = params[0].getDrawingCache();
				if(bt != null) {
					// A copy is taken because the drawing cache is destroyed at the end of this
					// method.
					newbt = Bitmap
							.createBitmap(bt);
					String picpath = null;
					File file = new File(basePath + "/" + picname);
					if (file.exists()) {
						file.delete();
					}
					// Retries the save until ImageUitl returns a path.
					while (picpath == null)
						picpath = ImageUitl.saveBmpToSd(newbt, basePath, picname);
				}

				//将动态缓存中的绘图缓存消除掉
				params[0].destroyDrawingCache();
			}catch(OutOfMemoryError e){
				// OutOfMemoryError is an Error, not an Exception, so it needs its own catch;
				// either way the failure is logged and the task returns null.
				e.printStackTrace();
			} catch (Exception e){
				e.printStackTrace();
			}
			return null;
		}
	}

}
