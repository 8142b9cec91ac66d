/*
 * Shows a share preview of one MyPaper in an AlertDialog, filling the text, picture and doodle
 * views according to paper.contentType. On OK it captures the whole preview layout, sharePart, to
 * basePath/thumbnail.PNG. showDialog sets item, basePath and textType, and MakeThumbnail then
 * reads them. Its onPreExecute builds the drawing cache on the UI thread and doInBackground writes
 * the PNG. onPostExecute then dismisses the dialog and, if a path came back, sends the Handler a
 * message whose what is number and whose obj is textType.
 */
package com.solvatro.xiaozhitiao.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvatro.xiaozhitiao.R;
import com.solvatro.xiaozhitiao.entity.MyPaper;
import com.solvatro.xiaozhitiao.toast.ToastCustom;
import com.solvatro.xiaozhitiao.uitl.ImageCacheUtil;
import com.solvatro.xiaozhitiao.uitl.ImageDownloadTask;
import com.solvatro.xiaozhitiao.uitl.ImageFileCache;
import com.solvatro.xiaozhitiao.uitl.ImageMemoryCache;
import com.solvatro.xiaozhitiao.uitl.ImageUitl;
import com.solvatro.xiaozhitiao.uitl.RichWordUtil;
import com.solvatro.xiaozhitiao.uitl.StaticUtil;
import com.solvatro.xiaozhitiao.uitl.TuyaTask;
import com.solvatro.xiaozhitiao.view.TuYa;

import java.io.File;

public class ShareToQQDialog {
	private AlertDialog alert;
	private Item item;
	private Context context;
	private MyPaper paper;
	private Handler handler;
	/**
	 * Caller-supplied value placed in Message.what when the thumbnail is saved.
	 */
	private int number;
	private String title;
	/**
	 * Last render task, kept so that a repeated OK tap can cancel it while it is running.
	 */
	private MakeThumbnail thumbnail;
	private String path=Environment.getExternalStorageDirectory().toString()+"/thumnail";
	private String basePath;
	private String picname="thumbnail.PNG";
	private TuyaTask tuyaTask;
	/**
	 * The contentType matched by the switch, sent as Message.obj. It stays 0 when no case matches.
	 */
	private int textType;
	/**
	 * Picture from ImageCacheUtil.getHeadBitmap for the types that show one.
	 */
	private Bitmap bitmap;
	public ShareToQQDialog(Context context,int number,Handler handler,MyPaper paper,String title){
		this.context=context;
		this.paper=paper;
		this.number=number;
		this.handler=handler;
		this.title=title;
	}
	
	public void showDialog(){
		alert=new AlertDialog.Builder(context).create();
		item=new Item();
		View view=LayoutInflater.from(context).inflate(R.layout.shareqqdialog, null);
		item.sharePart=(LinearLayout) view.findViewById(R.id.share_layout);
		item.shareImage=(RelativeLayout) view.findViewById(R.id.share_image);
		item.shareTuYa=(TuYa) view.findViewById(R.id.share_tuya);
		item.shareLayout=(LinearLayout) view.findViewById(R.id.share_text);
		item.shareContent=(TextView) view.findViewById(R.id.share_content);
		item.shareContent2=(TextView) view.findViewById(R.id.share_content2);
		item.shareToTitle=(TextView) view.findViewById(R.id.shareto_title);
		item.shareToTitle.setText(title); 
		item.okBtn=(TextView) view.findViewById(R.id.sharebtn);
		item.cancleBtn=(ImageView) view.findViewById(R.id.canclebtn);
		
		// Example: paper.id 7 and paperId 42 place the PNG at path + "/7/42/thumbnail.PNG".
		basePath=path+"/"+paper.id+"/"+paper.paperId;
		// Rich text is parsed once before the switch, even for types 4 to 6, which hide the text
		// views. A parse error falls back to the plain content string.
		SpannableStringBuilder content;
		try{
			content=RichWordUtil.parseXML(paper.content.toString(), StaticUtil.dp2px(35, context)).getWords();
		}catch(Exception e){
			 content=new SpannableStringBuilder();
			 content.append(paper.content.toString());
			 e.printStackTrace();
		}
		// 0 shows only the text panel. 1, 2 and 3 show text over the image panel with a picture, a
		// doodle or both. 4, 5 and 6 drop the text and show a picture, a doodle or both.
		switch (paper.contentType) {
		case 0:
			item.shareImage.setVisibility(View.GONE);
			item.shareLayout.setVisibility(View.VISIBLE);
			item.shareContent2.setText(content);
			textType=0;
			break;
		case 1:
			item.shareImage.setVisibility(View.VISIBLE);
			item.shareLayout.setVisibility(View.GONE);
			item.shareContent.setText(content);
			bitmap=ImageCacheUtil.getHeadBitmap(context, paper.imageUrl, item.shareImage);
			item.shareImage.setBackgroundDrawable(new BitmapDrawable(bitmap));
			textType=1;
			break;
		case 2:{
			item.shareImage.setVisibility(View.VISIBLE);
			item.shareLayout.setVisibility(View.GONE);
			item.shareContent.setText(content);
			tuyaTask=new TuyaTask(item.shareTuYa);
			// The doodle arrives asynchronously in shareTuYa, so it may still be loading when the
			// dialog appears.
			tuyaTask.execute(paper.tuyaUrl);
			textType=2;
			break;
		}
		case 3:{
			item.shareImage.setVisibility(View.VISIBLE);
			item.shareLayout.setVisibility(View.GONE);
			item.shareContent.setText(content);
			bitmap=ImageCacheUtil.getHeadBitmap(context, paper.imageUrl, item.shareImage);
			item.shareImage.setBackgroundDrawable(new BitmapDrawable(bitmap));
			tuyaTask=new TuyaTask(item.shareTuYa);
			tuyaTask.execute(paper.tuyaUrl);
			textType=3;
			break;
		}
		case 4:
			item.shareImage.setVisibility(View.VISIBLE);
			item.shareLayout.setVisibility(View.GONE);
			item.shareContent.setVisibility(View.GONE);
			item.shareTuYa.setVisibility(View.GONE);
			bitmap=ImageCacheUtil.getHeadBitmap(context, paper.imageUrl, item.shareImage);
			item.shareImage.setBackgroundDrawable(new BitmapDrawable(bitmap));
			textType=4;
			break;
		case 5:{
			item.shareImage.setVisibility(View.VISIBLE);
			item.shareLayout.setVisibility(View.GONE);
			item.shareContent.setVisibility(View.GONE);
			item.shareTuYa.setVisibility(View.VISIBLE);
			tuyaTask=new TuyaTask(item.shareTuYa);
			tuyaTask.execute(paper.tuyaUrl);
			textType=5;
			break;
		}
		case 6:{
			item.shareImage.setVisibility(View.VISIBLE);
			item.shareLayout.setVisibility(View.GONE);
			item.shareContent.setVisibility(View.GONE);
			bitmap=ImageCacheUtil.getHeadBitmap(context, paper.imageUrl, item.shareImage);
			item.shareImage.setBackgroundDrawable(new BitmapDrawable(bitmap));
			item.shareTuYa.setVisibility(View.VISIBLE);
			tuyaTask=new TuyaTask(item.shareTuYa);
			tuyaTask.execute(paper.tuyaUrl);
			textType=6;
			break;
		}
		// Unknown types leave the views as inflated and textType unchanged.
		default:
			break;
		}
		alert.setView(view, 0, 0, 0, 0);
		alert.show();
		// Cancel closes the preview without rendering or messaging.
		item.cancleBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				alert.dismiss();
			}
			
		});
		item.okBtn.setOnClickListener(new View.OnClickListener(){		
			@Override
			public void onClick(View v) {
				// Cancelling the running render means only the newest task reaches onPostExecute
				// and sends the message.
				if((thumbnail!=null)&&(thumbnail.getStatus()==AsyncTask.Status.RUNNING)){
					thumbnail.cancel(true);
				}
				thumbnail=new MakeThumbnail();
				// sharePart is captured for every type, so the PNG holds whichever panels the
				// switch left visible.
				thumbnail.execute(item.sharePart);
				// Dismissed in onPostExecute: dismissing detaches the preview, which destroys
				// the drawing cache the render is reading.
			}		
		});
	}
	
	/**
	 * Checks the memory cache, then the file cache, then starts a download with out as its target.
	 * It returns null for type 5 and whenever neither cache has the picture.
	 */
	public Bitmap getBitmap(Context context,String url,RelativeLayout out,int contentType){
		Bitmap bitmap=null;
		if(contentType==5){
			bitmap=null;
		}else{
			ImageMemoryCache cache=new ImageMemoryCache(context);
			ImageFileCache filecache=new ImageFileCache();
			bitmap=cache.getBitmapFromCache(url);
			if(bitmap==null){
				bitmap=filecache.getImage(url);
				if(bitmap==null){
					ImageDownloadTask task=new ImageDownloadTask();
					task.execute(url,out);
				}else{
					// A file-cache hit is promoted to memory for later lookups.
					cache.addBitmapToCache(url, bitmap);
				}
			}
		}	
		return bitmap;	
	}
	
	/**
	 * View references found once in showDialog and shared with the listeners and MakeThumbnail.
	 */
	public class Item{
		LinearLayout sharePart;
		RelativeLayout shareImage;
		LinearLayout shareLayout;
		TextView shareContent;
		TextView shareContent2;
		TextView shareToTitle;
		TuYa shareTuYa;
		TextView okBtn;
		ImageView cancleBtn;	
	}
	
	// Renders the whole share preview into a PNG under basePath, then notifies the handler with the content type
	private class MakeThumbnail extends AsyncTask<LinearLayout,Void,Void>{
		/**
		 * Progress indicator shown from onPreExecute until onPostExecute.
		 */
		private CustomProgressDialog dialog;
		// 缩略图的路径，没写成时为null
		private String saved;
			@Override
			protected Void doInBackground(LinearLayout... params) {
				try{
	            	// buildDrawingCache ran in onPreExecute, on the UI thread that also changes the
	            	// preview; with caching disabled, getDrawingCache only returns what it drew.
			        Bitmap b1 = params[0].getDrawingCache();
			        // A null cache skips the write and leaves saved null, which leads to the retry
			        // toast.
			        if(b1!=null){
			        	Bitmap bt=Bitmap.createBitmap(b1);
			        	if(bt==null){
			        		new ToastCustom().makeText(context, "分享内容为空!请重试", 2.0, Toast.LENGTH_SHORT).show();
	                        return null;
			        	}
			        	// The old thumbnail is removed first, so each share of this paper
			        	// overwrites a single file.
			        	File file=new File(basePath+"/"+picname);
			        	if(file.exists()){
			        		file.delete();
			        	}
			        	saved=ImageUitl.saveBmpToSd(bt, basePath, picname);
			        }
	            	// Releases the cache built in onPreExecute; this is skipped if an earlier step
	            	// throws.
	            	params[0].destroyDrawingCache();
	            }catch(OutOfMemoryError e){
	            	e.printStackTrace();
	            }catch(Exception e){
	            	e.printStackTrace();
	            }
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				alert.dismiss();
				Message msg=new Message();
				msg.what=number;
				// obj is the boxed textType; for example, contentType 3 sends what=number and
				// obj=Integer 3.
				msg.obj=textType;
				if(saved!=null){
					handler.sendMessage(msg);
				}else{
					new ToastCustom().makeText(context, "分享内容为空!请重试", 2.0, Toast.LENGTH_SHORT).show();
				}
				dialog.stopProgressDialog();
				
			}

			@Override
			protected void onPreExecute() {
				// Runs on the UI thread so that the capture matches the preview as currently laid
				// out.
				item.sharePart.setDrawingCacheEnabled(false);
				item.sharePart.buildDrawingCache();
				dialog = CustomProgressDialog.createDialog(context);
		        dialog.setMessage("loading...");
		        dialog.setCancelable(true);
		        dialog.startProgressDialog();
		        super.onPreExecute();
			}
		}
}
